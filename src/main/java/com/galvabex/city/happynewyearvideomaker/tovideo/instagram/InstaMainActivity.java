/*
 * Lets the user pick Instagram photos in a three-column grid, then turns every pending selection
 * in the gallery, Dropbox, Instagram and Facebook lists of SelectionStore into SelectedImage
 * records. On create, an already filled SelectionStore.instagramImages is shown at once. Otherwise
 * an InstagramSession either fetches media with a stored token or starts authorization, and its
 * success callback runs BuildListTask to copy the session's URLs into that list. The Next button
 * starts PrepareSelectionTask, which writes each selection to ImageDatabase and
 * SelectionStore.selectedImages, and that task starts SortAlbumsTask, which orders them and opens
 * SelectImageActivity. All of this state passes through the static SelectionStore lists, so the
 * tasks have to run in that order.
 */
package com.galvabex.city.happynewyearvideomaker.tovideo.instagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvabex.city.happynewyearvideomaker.R;
import com.galvabex.city.happynewyearvideomaker.tovideo.activity.SelectImageActivity;
import com.galvabex.city.happynewyearvideomaker.tovideo.utils.PreferenceManager;
import com.galvabex.city.happynewyearvideomaker.tovideo.view.CustomTextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import unnamed.ImageDatabase;
import unnamed.InstaImage;
import unnamed.InstaImageAdapter;
import unnamed.InstagramSession;
import unnamed.SelectedImage;
import unnamed.SelectionStore;

public class InstaMainActivity extends Activity {

    /**
     * Passed to InstagramSession as its third constructor argument; public and static, so it can
     * be read without an instance.
     */
    public static String sessionParam = "89B1EC85847BF5E25894C1CF7A2921774D632204241CDBE88BE3859F6662DF70";

    Context context;

    RecyclerView recyclerView;
    InstaImageAdapter adapter;
    ImageLoader imageLoader;

    Toolbar toolbar;
    /**
     * Static so the static updateTitle can reach it; it holds the view set by the latest initViews
     * call, so updateTitle only works once initViews has run.
     */
    static CustomTextView toolbarTitle;
    ImageButton backButton;
    ImageButton nextButton;

    /**
     * Snapshot of the SelectionStore.instagramImages size taken in onCreate; zero means the list
     * still has to be loaded from Instagram.
     */
    int instaImageCount = 0;
    /**
     * Read from the "instaidx" extra (0 when absent) and passed unchanged to SelectImageActivity
     * when Next completes.
     */
    int instaIndex;

    private InstagramSession instaSession;
    /**
     * Given to the session: success builds the grid from the session's URL lists; failure just
     * closes the activity without showing the error text.
     */
    InstagramSession.Listener loginCallback = new InstagramSession.Listener() {

        @Override
        public void onSuccess() {
            new BuildListTask().execute();
        }

        @Override
        public void onFail(String error) {
            finish();
        }
    };


    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                // A new non-cancelable dialog is made on each tap; it stays up through
                // PrepareSelectionTask and SortAlbumsTask and is dismissed by whichever task ends
                // the chain.
                prepareDialog = new ProgressDialog(context);
                prepareDialog.setMessage("Preparing...");
                prepareDialog.setCancelable(false);
                prepareDialog.show();
                new PrepareSelectionTask().execute();
        }
    };


    /**
     * connectDialog covers the media fetch and is dismissed in BuildListTask.onPostExecute;
     * prepareDialog covers the Next chain.
     */
    ProgressDialog connectDialog = null;
    ProgressDialog prepareDialog = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        context = this;
        initImageLoader();

        instaIndex = getIntent().getIntExtra("instaidx", 0);

        toolbar = findViewById(R.id.toolbar);
        initViews();
        initRecyclerView();

        // SelectionStore is static and outlives this activity, so a list filled on an earlier
        // visit is reused without any login or network fetch.
        instaImageCount = SelectionStore.instagramImages.size();
        if (instaImageCount <= 0) {
            instaSession = new InstagramSession(this, "YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET", sessionParam, false, 0L, 0L, false);
            instaSession.setListener(loginCallback);

            // With a stored token, media is fetched directly under a progress dialog; without one,
            // authorize is called instead and no dialog is shown.
            if (instaSession.hasAccessToken()) {
                // The dialog is skipped while the activity is already finishing, since it could
                // not be shown on a closing window.
                if (!isFinishing()) {
                    connectDialog = new ProgressDialog(this);
                    connectDialog.setCancelable(false);
                    connectDialog.setMessage("Connecting to Instagram...");
                    connectDialog.show();
                }
                instaSession.fetchMedia();
            } else {
                instaSession.authorize();
            }
        } else {
            adapter = new InstaImageAdapter(context, imageLoader);
            recyclerView.setAdapter(adapter);
        }

    }

    private void initViews() {
        toolbarTitle = findViewById(R.id.toolbar_title);
        updateTitle();
        backButton = findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);
    }

    /**
     * Shows the running selection count, e.g. 3 selected images give "Photos (3)"; static so it
     * can be called without an activity instance.
     */
    public static void updateTitle() {
        toolbarTitle.setText("Photos (" + SelectionStore.selectedCount + ")");
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.rvAlbumList);
        // Three images per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, otherwise the
        // caller would receive the default result.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader == null) {
            initImageLoader();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the loader and dropping its memory cache releases bitmaps while the activity is
        // hidden; the disk cache is kept.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }

    }

    private void initImageLoader() {
        // Weak references let the system reclaim cached bitmaps, RGB_565 uses 2 bytes per pixel
        // instead of 4, and each image fades in over 400 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()
                ).build();

        // ImageLoader is a process-wide singleton, so this configuration is shared with every
        // other user of it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Copies the session's parallel URL lists into SelectionStore.instagramImages, each entry
     * unselected (selectionIndex -1), then shows the grid and stores the user name.
     */
    class BuildListTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Old entries are cleared on the UI thread before the background loop adds the new
            // ones, so a refetch does not duplicate images.
            if (SelectionStore.instagramImages.size() > 0) {
                SelectionStore.instagramImages.clear();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // imageUrls and thumbnailUrls are read at the same index, so thumbnailUrls needs at
            // least as many entries as imageUrls.
            final int size = instaSession.imageUrls.size();
            for (int instaCount = 0; instaCount < size; instaCount++) {
                InstaImage instaImage = new InstaImage();
                instaImage.imageUrl = instaSession.imageUrls.get(instaCount);
                instaImage.thumbnailUrl = instaSession.thumbnailUrls.get(instaCount);
                instaImage.selectionIndex = -1;
                SelectionStore.instagramImages.add(instaImage);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (connectDialog != null && connectDialog.isShowing()) {
                connectDialog.dismiss();
            }
            adapter = new InstaImageAdapter(context, imageLoader);
            recyclerView.setAdapter(adapter);
            // Stored under "instausername" so the account name survives restarts.
            PreferenceManager.setInstaUsername(instaSession.getUserName());
        }
    }


    /**
     * Collects selections from the four sources into SelectionStore.selectedImages and the
     * database, then clears or resets the source lists on the UI thread.
     */
    class PrepareSelectionTask extends AsyncTask<Void, Void, String> {

        ImageDatabase database = null;

        private PrepareSelectionTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // Opened on the UI thread before doInBackground uses it for every insert; an
                // IOException is only printed.
                database = new ImageDatabase(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Gallery pass: each image with selectionIndex >= 0 becomes a local SelectedImage
            // carrying its media id and URI string.
            final int size = SelectionStore.galleryAlbums.size();

            for (int i = 0; i < size; i++) {
                final int imageCount = SelectionStore.galleryAlbums.get(i).images.size();
                for (int j = 0; j < imageCount; j++) {
                    final int selectionIndex = SelectionStore.galleryAlbums.get(i).images.get(j).selectionIndex;
                    if (selectionIndex >= 0) {
                        SelectedImage item = new SelectedImage();
                        // indexId comes from a persisted counter bumped once per item, e.g. with
                        // the counter at 5 and three selections the items get 5, 6 and 7 and 8 is
                        // stored, so ids keep rising across runs.
                        item.indexId = PreferenceManager.getIndexId();
                        PreferenceManager.setIndexId(item.indexId + 1);
                        item.mediaId = SelectionStore.galleryAlbums.get(i).images.get(j).mediaId;
                        item.path = SelectionStore.galleryAlbums.get(i).images.get(j).uri.toString();
                        item.rowId = -1;
                        item.isRemote = false;
                        item.selectionIndex = selectionIndex;
                        item.fromFacebook = false;
                        database.insertImage(item);
                        SelectionStore.selectedImages.add(item);
                    }
                }
            }

            // Dropbox pass: items are remote with no media id; each file's selection and each
            // folder's selectedCount are reset after copying, so the Dropbox lists end with
            // nothing selected.
            final int size1 = SelectionStore.dropboxFolders.size();
            for (int i = 0; i < size1; i++) {
                final int size2 = SelectionStore.dropboxFolders.get(i).files.size();
                for (int j = 0; j < size2; j++) {
                    final int selectionIndex = SelectionStore.dropboxFolders.get(i).files.get(j).selectionIndex;
                    if (selectionIndex >= 0) {
                        SelectedImage drop = new SelectedImage();
                        drop.indexId = PreferenceManager.getIndexId();
                        PreferenceManager.setIndexId(drop.indexId + 1);
                        drop.mediaId = -1;
                        drop.path = SelectionStore.dropboxFolders.get(i).files.get(j).path.toString();
                        drop.rowId = -1;
                        drop.isRemote = true;
                        drop.selectionIndex = selectionIndex;
                        drop.fromFacebook = false;
                        SelectionStore.dropboxFolders.get(i).files.get(j).selectionIndex = -1;
                        database.insertImage(drop);
                        SelectionStore.selectedImages.add(drop);
                    }
                }
                SelectionStore.dropboxFolders.get(i).selectedCount = 0;
            }

            // Instagram pass: the full-size image URL, not the thumbnail, becomes the path, and
            // the entry's selection is reset to -1.
            final int instaSize = SelectionStore.instagramImages.size();
            for (int i = 0; i < instaSize; i++) {
                int selectionIndex = SelectionStore.instagramImages.get(i).selectionIndex;
                if (selectionIndex >= 0) {
                    SelectedImage instaSelection = new SelectedImage();
                    instaSelection.indexId = PreferenceManager.getIndexId();
                    PreferenceManager.setIndexId(instaSelection.indexId + 1);
                    instaSelection.mediaId = -1;
                    instaSelection.path = SelectionStore.instagramImages.get(i).imageUrl;
                    instaSelection.rowId = -1;
                    instaSelection.isRemote = true;
                    instaSelection.selectionIndex = selectionIndex;
                    instaSelection.fromFacebook = false;
                    SelectionStore.instagramImages.get(i).selectionIndex = -1;
                    database.insertImage(instaSelection);
                    SelectionStore.selectedImages.add(instaSelection);
                }
            }

            // Facebook pass: items get fromFacebook true and isRemote false; their selections are
            // not reset here because onPostExecute clears the whole list once anything is
            // selected.
            final int facebookCount = SelectionStore.facebookImages.size();

            for (int i = 0; i < facebookCount; i++) {
                final int selectionIndex = SelectionStore.facebookImages.get(i).selectionIndex;
                if (selectionIndex >= 0) {
                    SelectedImage facebookSelection = new SelectedImage();
                    facebookSelection.indexId = PreferenceManager.getIndexId();
                    PreferenceManager.setIndexId(facebookSelection.indexId + 1);
                    facebookSelection.mediaId = -1;
                    facebookSelection.path = SelectionStore.facebookImages.get(i).url;
                    facebookSelection.rowId = -1;
                    facebookSelection.isRemote = false;
                    facebookSelection.selectionIndex = selectionIndex;
                    facebookSelection.fromFacebook = true;
                    database.insertImage(facebookSelection);
                    SelectionStore.selectedImages.add(facebookSelection);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // selectedImages is not cleared by this task, so entries from earlier runs also count;
            // when it is empty the user stays on this screen and the dialog is closed.
            if (SelectionStore.selectedImages.size() > 0) {

                // Gallery, Facebook and cached lists are emptied once their selections are copied;
                // the Instagram and Dropbox lists are kept with their selections reset.
                if (SelectionStore.galleryAlbums.size() > 0) {
                    SelectionStore.galleryAlbums.clear();
                }
                if (SelectionStore.facebookImages.size() > 0) {
                    SelectionStore.facebookImages.clear();
                }
                if (SelectionStore.cachedAlbums.size() > 0) {
                    SelectionStore.cachedAlbums.clear();
                }
                if (SelectionStore.cachedImages.size() > 0) {
                    SelectionStore.cachedImages.clear();
                }
                new SortAlbumsTask().execute();
            } else {
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                if (prepareDialog != null && prepareDialog.isShowing()) {
                    prepareDialog.dismiss();
                }
            }

        }
    }


    /**
     * Sorts selectedImages by getOrder ascending, e.g. orders 2, 0, 1 become 0, 1, 2, then opens
     * SelectImageActivity.
     */
    class SortAlbumsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Collections.sort(SelectionStore.selectedImages, new Comparator<SelectedImage>() {
                @Override
                public int compare(SelectedImage image, SelectedImage other) {
                    return Integer.valueOf(image.getOrder()).compareTo(Integer.valueOf(other.getOrder()));
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // prepareDialog is always set here, because this task is only started by
            // PrepareSelectionTask, which only the Next button starts after creating the dialog.
            if (prepareDialog.isShowing()) {
                prepareDialog.dismiss();
            }

            Intent intent = new Intent(InstaMainActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            // CLEAR_TOP closes the activities above an existing SelectImageActivity in the task,
            // this one included, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

}
