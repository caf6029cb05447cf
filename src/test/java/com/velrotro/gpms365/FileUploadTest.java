/*
 * Tests the page's file chooser: the chooser intent it starts, and what goes back to the page's
 * callback for a picked image, a camera photo, a cancel and the older openFileChooser path. Each
 * test starts MainActivity and registers a fake camera app so the camera option is offered. It
 * then opens the chooser through the WebChromeClient and answers it with receiveResult.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileUploadTest extends AppTestBase {

    /**
     * What the page's callback received; mAnswered tells a null answer apart from no answer at
     * all.
     */
    private Uri[] mPicked;
    private Uri mPickedOld;
    private boolean mAnswered;

    private final ValueCallback<Uri[]> mCallback = value -> {
        mAnswered = true;
        mPicked = value;
    };

    /** Opens the page's file chooser with a camera app on the device; returns the chooser asked for. */
    private Intent openChooser() throws Exception {
        MainActivity activity = startMain();
        // A fake activity with an ACTION_IMAGE_CAPTURE filter, so resolveActivity finds a camera
        // and the chooser gets the camera intent.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // true means the app has taken charge of the chooser and will answer mCallback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, mCallback, null));
        // peek leaves the intent queued; it is the chooser the answer is later keyed to.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    private File photo(Intent chooser) {
        // The camera intent is the first initial intent, and its output URI names the file made
        // for the photo.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    private void answer(Intent chooser, int resultCode, Intent data) throws Exception {
        // Delivered as onActivityResult to the activity that started the chooser.
        shadowOf(controller.get()).receiveResult(chooser, resultCode, data);
        settle();
    }

    @Test
    public void pickedImageGoesBackToThePage() throws Exception {
        Intent chooser = openChooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        File photo = photo(chooser);
        // The photo file already exists before any answer, created empty for the camera.
        assertTrue(photo.getName().endsWith(".jpg") && photo.exists());

        answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/1")}, mPicked);
        // Once the user picks an image, the unused photo file is deleted.
        assertFalse(photo.exists());
    }

    @Test
    public void cameraPhotoGoesBackWhenNoDataReturns() throws Exception {
        for (Intent data : new Intent[]{null, new Intent()}) {
            Intent chooser = openChooser();
            answer(chooser, Activity.RESULT_OK, data);
            assertArrayEquals(new Uri[]{Uri.fromFile(photo(chooser))}, mPicked);
        }
    }

    @Test
    public void cancelAnswersNullAndRemovesThePhoto() throws Exception {
        Intent chooser = openChooser();
        answer(chooser, Activity.RESULT_CANCELED, null);
        // The page is answered with null on cancel, and the flag shows it was answered at all.
        assertTrue(mAnswered);
        assertNull(mPicked);
        assertFalse(photo(chooser).exists());
    }

    /** The media store as a picker's content URI names it. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/storage/DCIM/picked" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void olderChooserGetsTheFileBehindThePickedContentUri() throws Exception {
        // Registers the provider under the authority picked.media, so the content resolver routes
        // the picked URI to it.
        Robolectric.setupContentProvider(MediaProvider.class, "picked.media");
        MainActivity activity = startMain();
        // The older chooser takes a single-Uri callback and is answered with the file behind the
        // content URI, found through the DATA column.
        shadowOf(webView).getWebChromeClient().openFileChooser(value -> mPickedOld = value, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).peekNextStartedActivityForResult();
        answer(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.media/images/7")));
        assertEquals(Uri.fromFile(new File("/storage/DCIM/picked7.jpg")), mPickedOld);
    }
}
