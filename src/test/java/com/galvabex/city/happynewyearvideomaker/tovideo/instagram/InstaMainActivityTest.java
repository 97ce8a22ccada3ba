package com.galvabex.city.happynewyearvideomaker.tovideo.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvabex.city.happynewyearvideomaker.R;
import com.galvabex.city.happynewyearvideomaker.tovideo.activity.SelectImageActivity;
import com.galvabex.city.happynewyearvideomaker.tovideo.utils.PreferenceManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import instagram.InstagramStandIn;
import unnamed.ImageDatabase;
import unnamed.InstaImage;
import unnamed.SelectionStore;

@RunWith(RobolectricTestRunner.class)
public class InstaMainActivityTest {

    /**
     * Temporary folder whose image files the server lists as the user's photos.
     */
    File photos;
    InstagramStandIn instagram;

    @Before
    public void setUp() throws Exception {
        SelectionStore.instagramImages.clear();
        SelectionStore.selectedImages.clear();
        SelectionStore.selectedCount = 0;
        // A new folder for each test; two images mean a successful load shows exactly two cells,
        // which the waits for a count of 2 rely on.
        photos = Files.createTempDirectory("photos").toFile();
        Files.copy(Paths.get("src/main/res/drawable/ic_back.png"), new File(photos, "a.png").toPath());
        Files.copy(Paths.get("src/main/res/drawable/ic_next.png"), new File(photos, "b.png").toPath());
        startInstagram();
    }

    @After
    public void tearDown() {
        // Stops the server and destroys the ImageLoader singleton when it was set up, so the next
        // test starts with a fresh loader and an empty memory cache.
        instagram.stop();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private void startInstagram() throws Exception {
        // Port 0 lets the system choose a free port; InstagramSession reads the property on every
        // request, so calling this again moves later requests to the new server.
        instagram = new InstagramStandIn(photos, 0, "tester");
        System.setProperty("instagram.api", instagram.address());
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 rounds of 20 ms, about ten seconds, running the pending main-looper
        // tasks each round so that posted listener calls happen; the final assert fails the test
        // when the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.rvAlbumList);
    }

    private static void waitForPhotos(Activity activity, int count) throws Exception {
        // The adapter is checked for null first, since the failure tests expect no adapter at all
        // when loading fails.
        waitFor(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getItemCount() == count);
    }

    private static View cell(Activity activity, int position) {
        // Returns the holder only for a position that is laid out; with two cells both are on
        // screen after setup.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Adds a photo with the given pick index straight to the shared list, so a screen opened
     * afterwards shows it without any sign-in.
     */
    private static InstaImage photo(int selectionIndex) {
        InstaImage image = new InstaImage();
        image.imageUrl = "http://127.0.0.1:9/full" + selectionIndex + ".png";
        image.thumbnailUrl = "http://127.0.0.1:9/thumb" + selectionIndex + ".png";
        image.selectionIndex = selectionIndex;
        SelectionStore.instagramImages.add(image);
        return image;
    }

    private static WebView signInPage() {
        // The sign-in page is the WebView that authorize set as the only child of the latest
        // dialog's content view.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens the screen with no token and does the sign-in page's part: the stand-in's redirect
     * goes to the WebView's client.
     */
    private ActivityController<InstaMainActivity> signIn() throws Exception {
        ActivityController<InstaMainActivity> controller = Robolectric.buildActivity(InstaMainActivity.class).setup();
        WebView page = signInPage();
        // The server answers authorize with a 302 whose Location holds the redirect; redirects are
        // not followed, so the header can be read instead of the redirect URL being fetched.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Handing the redirect to the page's client starts the token exchange just as a real
        // navigation would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, connection.getHeaderField("Location"));
        return controller;
    }

    @Test
    public void firstSignInFillsTheGridAndStoresTheUserName() throws Exception {
        // The adapter appears only after the token exchange and the media load have finished on
        // the background thread, hence the wait.
        InstaMainActivity activity = signIn().get();
        waitForPhotos(activity, 2);
        // Three columns are expected, along with the user name saved from the token answer and a
        // count of 0, since nothing is picked yet.
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertEquals("tester", PreferenceManager.getInstaUsername());
        assertEquals("Photos (0)", title(activity));
    }

    @Test
    public void signedInOpenConnectsAndLoadsThePhotos() throws Exception {
        waitForPhotos(signIn().get(), 2);
        // Clearing the held list makes the second screen load again; the token saved by the first
        // sign-in is expected to skip the sign-in page and show a progress dialog instead.
        SelectionStore.instagramImages.clear();
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("Connecting to Instagram...", ((ShadowProgressDialog) shadowOf(connecting)).getMessage());
        waitForPhotos(activity, 2);
        // The progress dialog is expected to be closed once the photos are shown.
        assertFalse(connecting.isShowing());
    }

    @Test
    public void failedSignInOrLoadClosesTheScreen() throws Exception {
        // Three failures in turn: an error redirect, a code the server never issued so the token
        // exchange gets a 400, and a cancelled sign-in dialog.
        String[] redirects = {InstaMainActivity.sessionParam + "?error=access_denied",
                InstaMainActivity.sessionParam + "?code=never-issued", null};
        for (String redirect : redirects) {
            InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
            WebView page = signInPage();
            if (redirect == null) {
                ShadowDialog.getLatestDialog().cancel();
            } else {
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            }
            // Each failure is expected to finish the screen without an adapter ever being set.
            waitFor(activity::isFinishing);
            assertNull(grid(activity).getAdapter());
        }

        // A restarted stand-in no longer knows the stored token.
        waitForPhotos(signIn().get(), 2);
        // The property now names the new server, whose token set is empty, so the media request
        // made with the stored token is answered with 400 and is expected to close the screen too.
        instagram.stop();
        startInstagram();
        SelectionStore.instagramImages.clear();
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertNull(grid(activity).getAdapter());
    }

    @Test
    public void reopenShowsTheHeldListWithItsPicks() {
        // One picked and one unpicked photo, with the count set to match by hand, since photo()
        // does not change it.
        photo(0);
        photo(-1);
        SelectionStore.selectedCount = 1;
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        // A held list is expected to show at once with no dialog, so no network call is made.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(activity, 0).findViewById(R.id.tvPick).getVisibility());
        assertEquals(View.GONE, cell(activity, 1).findViewById(R.id.tvPick).getVisibility());
        assertEquals("Photos (1)", title(activity));
    }

    @Test
    public void tapsPickInOrderAndUnpick() {
        InstaImage first = photo(-1);
        InstaImage second = photo(-1);
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        // Each tap is expected to take the current count as its index, 0 and then 1, and the
        // second shows as "2" because the label is 1-based.
        cell(activity, 0).performClick();
        cell(activity, 1).performClick();
        // Running the looper lets the rebinds queued by notifyItemChanged happen before the cells
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, first.selectionIndex);
        assertEquals(1, second.selectionIndex);
        assertEquals("2", ((TextView) cell(activity, 1).findViewById(R.id.tvPick)).getText().toString());
        assertEquals("Photos (2)", title(activity));

        // Unpicking the first photo leaves the second at index 1 and drops the title count to 1.
        cell(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, first.selectionIndex);
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.tvPick).getVisibility());
        assertEquals("Photos (1)", title(activity));
    }

    @Test
    public void nextHandsEveryPickOnInPickOrder() throws Exception {
        // The stored index id 5 is the base from which the handed-on items are numbered.
        PreferenceManager.setIndexId(5);
        SelectionStore.GalleryAlbum album = new SelectionStore.GalleryAlbum();
        SelectionStore.GalleryImage gallery = new SelectionStore.GalleryImage();
        gallery.selectionIndex = 3;
        gallery.uri = Uri.parse("content://media/42");
        album.images.add(gallery);
        SelectionStore.galleryAlbums.add(album);
        // The same album goes into both gallery lists, and both are expected to be empty after
        // Next.
        SelectionStore.cachedAlbums.add(album);
        SelectionStore.DropboxFolder folder = new SelectionStore.DropboxFolder();
        SelectionStore.DropboxFile dropbox = new SelectionStore.DropboxFile();
        dropbox.selectionIndex = 0;
        dropbox.path = "/dropbox.jpg";
        folder.files.add(dropbox);
        folder.selectedCount = 1;
        SelectionStore.dropboxFolders.add(folder);
        SelectionStore.FacebookImage facebook = new SelectionStore.FacebookImage();
        facebook.selectionIndex = 2;
        facebook.url = "http://facebook/photo.jpg";
        SelectionStore.facebookImages.add(facebook);
        // Pick order is spread over the sources: 0 Dropbox, 1 Instagram, 2 Facebook, 3 gallery, so
        // the handed-on list has to merge them by selectionIndex.
        InstaImage insta = photo(1);

        // The instaidx extra is expected to be passed on unchanged to the next screen.
        Intent intent = new Intent().putExtra("instaidx", 7);
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class, intent).setup().get();
        activity.findViewById(R.id.ivBtnNext).performClick();
        Dialog preparing = ShadowDialog.getLatestDialog();
        assertEquals("Preparing...", ((ShadowProgressDialog) shadowOf(preparing)).getMessage());
        // Preparation runs in the background, and the wait ends once the next activity has been
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("instaidx", 0));
        assertFalse(preparing.isShowing());
        // selectedImages is expected in pick order 0 to 3, each with its own address as its path,
        // with a content URI for the gallery pick.
        String[] paths = {"/dropbox.jpg", insta.imageUrl, "http://facebook/photo.jpg", "content://media/42"};
        // From a stored 5, the Dropbox, Instagram and Facebook picks are expected to get 6, 7 and
        // 8, the gallery pick 5, and 9 is expected to be stored afterwards.
        int[] indexIds = {6, 7, 8, 5};
        for (int i = 0; i < 4; i++) {
            assertEquals(paths[i], SelectionStore.selectedImages.get(i).path);
            assertEquals(indexIds[i], SelectionStore.selectedImages.get(i).indexId);
        }
        assertEquals(9, PreferenceManager.getIndexId());
        // After handing on, the Dropbox and Instagram picks go back to -1 and the folder count to
        // 0, the Instagram list keeps its photo, and the gallery, Facebook and cached album lists
        // are emptied.
        assertEquals(-1, dropbox.selectionIndex);
        assertEquals(0, folder.selectedCount);
        assertEquals(-1, insta.selectionIndex);
        assertEquals(1, SelectionStore.instagramImages.size());
        assertTrue(SelectionStore.galleryAlbums.isEmpty() && SelectionStore.facebookImages.isEmpty()
                && SelectionStore.cachedAlbums.isEmpty());

        // Reads the rows written through insertImage; the highest indexid is 8, the Facebook pick,
        // third in selectedImages, so the first row's _id has to equal its rowId and fromfacebook
        // is 1.
        Cursor rows = new ImageDatabase(activity).getReadableDatabase()
                .rawQuery("SELECT _id, fromfacebook FROM images ORDER BY indexid DESC", null);
        assertEquals(4, rows.getCount());
        rows.moveToFirst();
        assertEquals(SelectionStore.selectedImages.get(2).rowId, rows.getLong(0));
        assertEquals(1, rows.getInt(1));
        rows.close();
    }

    @Test
    public void nextWithNothingPickedAsksForOneAndStays() throws Exception {
        // A single unpicked photo, so Next finds no picks.
        photo(-1);
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        activity.findViewById(R.id.ivBtnNext).performClick();
        Dialog preparing = ShadowDialog.getLatestDialog();
        // The toast is expected after the background check, with the progress dialog closed, the
        // screen left open and nothing started.
        waitFor(() -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preparing.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesTheScreenWithResultOk() {
        photo(-1);
        InstaMainActivity activity = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        // Back is expected to finish the screen with RESULT_OK even when nothing is picked.
        activity.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void thumbnailsLoadThroughTheLoaderAndStopDropsTheMemoryCache() throws Exception {
        // Thumbnails come from the server's /thumbnail/ path, and the wait ends once the
        // ImageLoader has set a decoded bitmap on the cell.
        ActivityController<InstaMainActivity> controller = signIn();
        waitForPhotos(controller.get(), 2);
        ImageView thumbnail = cell(controller.get(), 0).findViewById(R.id.ivThumb);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertFalse(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        // Pausing and stopping the screen is expected to empty the loader's memory cache.
        controller.pause().stop();
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
    }
}
