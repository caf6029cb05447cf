/*
 * Update prompt for the XUpdate library. Given a newer version, it shows a dialog titled with the
 * version name, with the update notes as its message. Update hands the download URL to whichever
 * app handles ACTION_VIEW for it; Cancel only closes the dialog.
 */
package com.velrotro.gpms365.core.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.velrotro.gpms365.R;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;

/**
 * Tells the user of a newer version: its name and notes, and an update button that opens the
 * download URL.
 */
public class CustomUpdatePrompter implements IUpdatePrompter {

    /**
     * Used both to build the dialog, which needs a context that can show windows such as an
     * Activity, and to start the view intent.
     */
    private final Context mContext;

    public CustomUpdatePrompter(Context context) {
        mContext = context;
    }

    @Override
    public void showPrompt(final UpdateEntity updateEntity) {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.wc_new_version, updateEntity.getVersionName()))
                .setMessage(updateEntity.getUpdateContent())
                .setPositiveButton(R.string.wc_string_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog buttons close the dialog themselves after the click, so
                        // nothing here dismisses it.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateEntity.getDownloadUrl())));
                    }
                })
                .setNegativeButton(R.string.wc_string_cancel, null)
                .show();
    }
}
