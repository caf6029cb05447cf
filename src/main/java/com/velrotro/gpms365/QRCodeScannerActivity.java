/*
 * Shows the camera preview full screen and tries to read a QR code from every preview frame. The
 * camera is opened in onResume and released in onPause. The preview starts once the surface
 * exists, so surfaceCreated relies on the camera already being open. Each frame's luminance goes
 * to ZXing's QRCodeReader. The first frame that decodes ends the activity with its text; frames
 * without a code are ignored.
 */
package com.velrotro.gpms365;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera. Returns RESULT_OK with the text under SCANNER_RESULT_DATA and
 * the CallbackFuncName extra it was started with; Back returns RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class QRCodeScannerActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public static final String SCANNER_RESULT_DATA = "SCANNER_RESULT_DATA";
    private static final String BUNDLE_KEY_CALLBACK_FUNCTION_NAME = "CallbackFuncName";
    private static final String TAG = "QRCodeScanner";

    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open returns the first back-facing camera, or null when there is none. The screen
        // then finishes with no result set, which the caller receives as RESULT_CANCELED.
        mCamera = Camera.open();
        if (mCamera == null) {
            finish();
            return;
        }
        // Preview callbacks arrive on the thread that opened the camera, here the main thread, so
        // onPreviewFrame may call finish directly.
        mCamera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is unhooked before release so no frame reaches a released camera.
            // Clearing the field lets the next onResume start fresh.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can come up while no camera is open, for example after Camera.open returned
        // null; there is then nothing to preview.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "cannot show the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The first width × height bytes of the frame are read as gray values, with the crop set
        // to the whole frame and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent result = new Intent();
            result.putExtra(SCANNER_RESULT_DATA, text);
            // The caller's callback name is echoed back with the text so the caller can route it;
            // it is null when the caller gave none.
            result.putExtra(BUNDLE_KEY_CALLBACK_FUNCTION_NAME, getIntent().getStringExtra(BUNDLE_KEY_CALLBACK_FUNCTION_NAME));
            setResult(RESULT_OK, result);
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: keep scanning.
        } finally {
            // Clears the reader's state after every frame, whether the decode succeeded or failed.
            mReader.reset();
        }
    }
}
