/*
 * Keeps at most one dialog request pending and shows it only while the host is resumed. showDialog
 * wraps the build-and-show in a Runnable held in mPendingDialog. If the host is already resumed,
 * the Runnable runs at once through onPostResume; otherwise the host's next onPostResume runs it.
 * A second request before that replaces the first. Running a request first dismisses any dialog
 * still up. The host must forward onResume, onPostResume, onPause and onDestroy in lifecycle
 * order.
 */
package com.velrotro.gpms365;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows the screen's dialogs, one at a time. A dialog asked for while the screen is paused waits
 * until it resumes; the dialog showing is dismissed when the screen is destroyed.
 */
public class AllInOneController {

    public interface ConfirmDialog {
        void confirmDialog();

        int getNegativeTitle();
    }

    private AlertDialog mDialog;
    private Runnable mPendingDialog;
    private boolean mResumed;

    public void showDialog(final Activity activity, final String msg, final boolean cancelable, final ConfirmDialog confirmDialog) {
        mPendingDialog = new Runnable() {
            @Override
            public void run() {
                dismiss();
                // Without a ConfirmDialog the button is labelled with the confirm string, and a
                // click only closes the dialog.
                int title = confirmDialog != null ? confirmDialog.getNegativeTitle() : R.string.wc_string_confirm;
                mDialog = new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setCancelable(cancelable)
                        .setNegativeButton(title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmDialog != null) {
                                    confirmDialog.confirmDialog();
                                }
                            }
                        })
                        .show();
            }
        };
        if (mResumed) {
            onPostResume();
        }
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPostResume() {
        if (mPendingDialog != null) {
            Runnable show = mPendingDialog;
            // Cleared before running, so the request runs once and a request queued from inside
            // the run is kept.
            mPendingDialog = null;
            show.run();
        }
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        // Dropping the pending request keeps it from running after the screen is gone.
        mPendingDialog = null;
        dismiss();
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Reset even when the dialog was already closed, so a later dismiss has nothing stale to
        // act on.
        mDialog = null;
    }
}
