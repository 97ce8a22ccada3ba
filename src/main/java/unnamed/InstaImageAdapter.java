/*
 * Shows SelectionStore.instagramImages as grid cells, loads each thumbnail by URL through the
 * given ImageLoader, and marks a picked photo with its 1-based pick number. A tap toggles the
 * photo. Picking gives it the current shared selectedCount as its index and then raises the count,
 * and unpicking sets -1 and lowers the count. After each tap the cell is rebound and
 * InstaMainActivity.updateTitle is called, so the title follows the shared count.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvabex.city.happynewyearvideomaker.R;
import com.galvabex.city.happynewyearvideomaker.tovideo.instagram.InstaMainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Cells over SelectionStore.instagramImages. A tap picks a photo with the next pick order or
 * unpicks it, and the title shows the new count.
 */
public class InstaImageAdapter extends RecyclerView.Adapter<InstaImageAdapter.Holder> {

    Context context;
    ImageLoader imageLoader;

    public InstaImageAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_insta_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final InstaImage image = SelectionStore.instagramImages.get(position);
        imageLoader.displayImage(image.thumbnailUrl, holder.thumbnail);
        // selectionIndex is 0-based, so pick order 0 shows as "1"; the text is set even for a
        // hidden label, so a recycled cell never keeps an old number.
        holder.pick.setVisibility(image.selectionIndex >= 0 ? View.VISIBLE : View.GONE);
        holder.pick.setText(String.valueOf(image.selectionIndex + 1));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unpicking clears only this photo; the other picks keep their indexes, and only
                // the shared count goes down.
                if (image.selectionIndex >= 0) {
                    image.selectionIndex = -1;
                    SelectionStore.selectedCount--;
                } else {
                    image.selectionIndex = SelectionStore.selectedCount;
                    SelectionStore.selectedCount++;
                }
                // The position is read when the tap happens, not captured at bind time, so the
                // refreshed cell is the one the holder shows now even if the list moved after
                // binding.
                notifyItemChanged(holder.getAdapterPosition());
                InstaMainActivity.updateTitle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return SelectionStore.instagramImages.size();
    }

    /**
     * Holds a cell's thumbnail and pick label, looked up once when the view is created and reused
     * on every rebind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView pick;

        Holder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.ivThumb);
            pick = view.findViewById(R.id.tvPick);
        }
    }
}
