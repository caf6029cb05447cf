/*
 * Builds chooser intents that let the user pick an image from any app offering openable image
 * content.
 */
package com.velrotro.gpms365.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtils {

    /** A chooser of the image picker, with the camera (writing to outputUri) when one is there. */
    public static Intent startCameraAndPicker(Activity activity, Uri outputUri, String title) {
        Intent chooser = startImagePicker(title);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera option is added only when some activity handles ACTION_IMAGE_CAPTURE;
        // otherwise the chooser offers pickers alone and outputUri goes unused.
        if (camera.resolveActivity(activity.getPackageManager()) != null) {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // EXTRA_INITIAL_INTENTS lists the camera in the chooser beside the apps that match the
            // picker.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        return chooser;
    }

    public static Intent startImagePicker(String title) {
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType("image/*");
        return Intent.createChooser(picker, title);
    }
}
