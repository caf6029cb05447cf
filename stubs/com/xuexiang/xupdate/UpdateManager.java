/*
 * Stand-in for XUpdate (com.xuexiang.xupdate), which no registry here serves: fetches the version
 * JSON off the main thread ({"versionCode", "versionName", "updateContent", "downloadUrl"}, as
 * stubs/server/version.json) and, when its version code is above the app's own, hands it to the
 * prompter on the main thread.
 */
package com.xuexiang.xupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class UpdateManager {

    private static final String TAG = "XUpdate";

    public static class Builder {
        private final Context mContext;
        private String mUpdateUrl;
        private IUpdatePrompter mPrompter;

        Builder(Context context) {
            mContext = context;
        }

        public Builder updateUrl(String updateUrl) {
            mUpdateUrl = updateUrl;
            return this;
        }

        public Builder updatePrompter(IUpdatePrompter prompter) {
            mPrompter = prompter;
            return this;
        }

        public void update() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This stub reads the lower-case keys versionCode, versionName,
                        // updateContent and downloadUrl, while XUpdate's default parser expects
                        // its own result shape with keys such as VersionCode, VersionName,
                        // ModifyContent and DownloadUrl.
                        JSONObject json = new JSONObject(fetch(mUpdateUrl));
                        long ownCode = mContext.getPackageManager()
                                .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                        if (json.getLong("versionCode") <= ownCode) {
                            return;
                        }
                        final UpdateEntity entity = new UpdateEntity(json.getString("versionName"),
                                json.optString("updateContent"), json.getString("downloadUrl"));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mPrompter.showPrompt(entity);
                            }
                        });
                    } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "update check failed: " + mUpdateUrl, e);
                    }
                }
            }, TAG).start();
        }
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
