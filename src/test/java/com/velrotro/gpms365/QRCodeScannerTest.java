package com.velrotro.gpms365;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * android.hardware.Camera and Camera.Parameters are deprecated platform classes, and this
 * suppression keeps their use here from raising warnings.
 */
@SuppressWarnings("deprecation")
public class QRCodeScannerTest extends AppTestBase {

    /**
     * Side in pixels of both the preview size openScanner sets and every frame the tests build, so
     * the frame lengths match the preview.
     */
    private static final int SIZE = 200;

    /** Starts the scanner as the page asks for it and returns it with its 200x200 camera preview. */
    private ActivityController<QRCodeScannerActivity> openScanner(MainActivity main) throws Exception {
        // The callback name given here, onScan, is what the result intent's CallbackFuncName extra
        // and the final script are asserted to carry.
        navigate("native://app/v2/openqrcodescanner?callback=onScan");
        // Peeking leaves the request recorded on MainActivity. If the navigation started nothing,
        // request is null and the next line fails.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        ActivityController<QRCodeScannerActivity> scanner =
                Robolectric.buildActivity(QRCodeScannerActivity.class, request.intent).setup();
        // The scanner's private mCamera field must already hold its camera once setup() has run
        // the create and resume steps.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        // Overrides whatever preview size the activity chose, so that it matches the SIZE x SIZE
        // frames the tests feed.
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        return scanner;
    }

    private static void preview(ActivityController<QRCodeScannerActivity> scanner, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(scanner.get(), "mCamera");
        // Delivers the frame through the preview callback the activity registered on its camera,
        // the same path a real preview frame takes.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** An NV21 frame: the luminance of the QR code, then neutral colour. */
    private static byte[] qrFrame(String text) throws Exception {
        // QRCodeWriter scales the code, with its quiet zone, into a SIZE x SIZE matrix, where true
        // marks a dark module.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        // NV21 holds width*height luminance bytes followed by half as many interleaved chroma
        // bytes: for 200 that is 40000 + 20000 = 60000.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        // 128 is the neutral chroma midpoint. The loop below overwrites only the first 40000
        // bytes, so the chroma plane keeps this value.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Row-major luminance index: x=3, y=2 gives 2*200+3 = 403. Dark modules become 0
                // and light ones 255, which is stored as the signed byte -1.
                frame[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedTextReachesThePageCallback() throws Exception {
        MainActivity main = startMain();
        ActivityController<QRCodeScannerActivity> scanner = openScanner(main);
        // The quotes in the text check that the callback argument is escaped, as asserted at the
        // end.
        preview(scanner, qrFrame("hello \"qr\""));
        QRCodeScannerActivity activity = scanner.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("onScan", result.getStringExtra("CallbackFuncName"));
        // The camera is read before teardown, so its release can be checked afterwards.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        scanner.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());

        // Replays the scanner's result into MainActivity's onActivityResult with the original
        // request intent.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, result);
        settle();
        // Unescaped, the expected script is onScan("hello \"qr\""): the scanned quotes are
        // backslash-escaped inside a double-quoted string.
        assertEquals("onScan(\"hello \\\"qr\\\"\")", lastJs());
    }

    @Test
    public void frameWithoutCodeKeepsScanningAndBackCallsNothing() throws Exception {
        MainActivity main = startMain();
        ActivityController<QRCodeScannerActivity> scanner = openScanner(main);
        byte[] blank = new byte[SIZE * SIZE * 3 / 2];
        // A uniform luminance of 200 has no finder patterns, so nothing can be decoded from this
        // frame.
        Arrays.fill(blank, (byte) 200);
        preview(scanner, blank);
        assertFalse(scanner.get().isFinishing());
        scanner.get().onBackPressed();
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        // No result is replayed into MainActivity here, so a null lastJs() shows that no page
        // script was recorded.
        assertNull(lastJs());
    }
}
