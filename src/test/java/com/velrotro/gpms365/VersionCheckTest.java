/*
 * Checks how the app reacts to the version answer it fetches from the test server when
 * MainActivity starts. An unreachable server or a non-JSON answer leaves an error dialog that
 * cannot be cancelled. A maintenance flag leaves a cancelable maintenance dialog, a newer version
 * a prompt whose positive button opens the download address, and the current version nothing. One
 * test holds the server's reply until the activity is destroyed, to check that a late failure
 * shows no dialog.
 */
package com.velrotro.gpms365;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VersionCheckTest extends AppTestBase {

    @Test
    public void serverDownShowsErrorDialogThatCannotBeCancelled() throws Exception {
        // Stopping with no delay makes the check's connection fail.
        server.stop(0);
        startMain();
        assertNotNull(dialogMessage());
        // Not cancelable, so back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void unreadableAnswerShowsErrorDialog() throws Exception {
        // The body "<html>" cannot be parsed as JSON.
        files.put("/version.json", "<html>".getBytes());
        startMain();
        assertNotNull(dialogMessage());
    }

    @Test
    public void failureAnsweredAfterThePageClosedShowsNothing() throws Exception {
        // Holds every request until the activity has been destroyed.
        CountDownLatch closed = new CountDownLatch(1);
        // The root context is replaced, so every path, the version request included, blocks and
        // then gets a 500 with no body (length -1).
        server.removeContext("/");
        server.createContext("/", exchange -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // The activity is torn down while its check still waits on the latch.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // The failure is released only after destroy, and settle then lets it be delivered.
        closed.countDown();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void maintenanceShowsCancelableMaintenanceDialog() throws Exception {
        serveVersion(true, 110610, "1.7.10610");
        startMain();
        // The message is the wc_maintenece string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wc_maintenece), dialogMessage());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void newerVersionIsPromptedAndUpdateOpensDownload() throws Exception {
        serveVersion(false, 110700, "1.8.0");
        MainActivity activity = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // alertTitle is the title view of the support-library alert layout.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("New version 1.8.0", title.getText().toString());
        assertEquals("Bug fixes", dialogMessage());
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        settle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address comes from the served version answer, opened as an ACTION_VIEW
        // intent.
        assertEquals("http://example.com/app.apk", download.getDataString());
    }

    @Test
    public void sameVersionShowsNoDialogOnAnyResume() throws Exception {
        startMain();
        // The pause and resume run the check again, and it must still show no dialog.
        controller.pause().resume();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
