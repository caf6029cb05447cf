/*
 * Exercises saving a long-pressed WebView image. longPressImage fakes an image hit test, builds
 * the WebView fragment's context menu and returns its saveImage item, and saveAndWaitForToast
 * invokes that item and waits for exactly one new "Download finished" toast. The save completes
 * asynchronously, so the wait alternates sleeping with draining the main looper. The tests check
 * that an http address without iscopy=true gets no item, and where files land under DCIM: a
 * repeated name gains a six-digit suffix, and a data URI becomes a pay- file. A failed download
 * must leave no file and no toast.
 */
package com.velrotro.gpms365;

import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SaveImageTest extends AppTestBase {

    /**
     * Seven bytes: the start of a PNG signature plus filler. The tests compare saved bytes and
     * never decode an image.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * Set by every longPressImage call, so it is only meaningful after at least one long press.
     */
    private File mDcim;

    /** Long-presses an image with the given address and returns the menu's save item, or null. */
    private MenuItem longPressImage(String address) {
        mDcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Makes the WebView report that the press landed on an image with this address.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, address));
        // A real menu builder, so that a returned item can be cast to MenuItemImpl and invoked.
        ContextMenuBuilder menu = new ContextMenuBuilder(webView.getContext());
        MainActivity activity = (MainActivity) controller.get();
        activity.getWebViewFragment().onCreateContextMenu(menu, webView, null);
        // null when the fragment added no save item for this address.
        return menu.findItem(R.id.saveImage);
    }

    private void saveAndWaitForToast(MenuItem item) throws Exception {
        // The baseline keeps a toast shown earlier from satisfying the wait.
        int toasts = ShadowToast.shownToastCount();
        ((MenuItemImpl) item).invoke();
        // At most 100 rounds of 50 ms, about five seconds. Each round idles the main looper so
        // that work posted back to it, such as the toast, runs.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpImageIsSavedIntoDcimAndAgainUnderATimeSuffix() throws Exception {
        // Both paths are served so that the loop can save the same image with the extension and
        // without it.
        files.put("/img/pic.png", PNG);
        files.put("/img/pic", PNG);
        startMain();
        for (String ext : new String[]{".png", ""}) {
            saveAndWaitForToast(longPressImage(serverUrl() + "/img/pic" + ext + "?iscopy=true"));
            // The first save is named after the last path segment, with the query dropped:
            // pic.png, then pic.
            assertArrayEquals(PNG, Files.readAllBytes(new File(mDcim, "pic" + ext).toPath()));

            saveAndWaitForToast(longPressImage(serverUrl() + "/img/pic" + ext + "?iscopy=true"));
            // A second save of the same name puts a six-digit suffix before the extension, for
            // example pic_123456.png.
            String[] saved = mDcim.list((dir, name) -> name.matches("pic_\\d{6}" + Pattern.quote(ext)));
            assertEquals(1, saved.length);
            assertArrayEquals(PNG, Files.readAllBytes(new File(mDcim, saved[0]).toPath()));
        }
    }

    @Test
    public void dataUriImageIsDecodedIntoPayFile() throws Exception {
        startMain();
        saveAndWaitForToast(longPressImage("data:image/png;base64,iVBORwECAw=="));
        String[] saved = mDcim.list((dir, name) -> name.matches("pay-\\d{8}_\\d{6}\\.png"));
        assertEquals(1, saved.length);
        // The saved file must equal PNG, so the base64 payload in the data URI must decode to
        // exactly those seven bytes.
        assertArrayEquals(PNG, Files.readAllBytes(new File(mDcim, saved[0]).toPath()));
    }

    @Test
    public void plainHttpImageHasNoMenuAndFailedDownloadNoToast() throws Exception {
        files.put("/ok.png", PNG);
        startMain();
        // The same kind of address without iscopy=true yields no save item.
        assertNull(longPressImage(serverUrl() + "/img/pic.png"));

        ((MenuItemImpl) longPressImage(serverUrl() + "/missing.png?iscopy=true")).invoke();
        saveAndWaitForToast(longPressImage(serverUrl() + "/ok.png?iscopy=true"));
        assertTrue(new File(mDcim, "ok.png").exists());
        assertFalse(new File(mDcim, "missing.png").exists());
    }
}
