/*
 * Stand-in for the download library (com.jdb.networklibs.download), which no registry serves:
 * runs transfers one after another off the main thread and tells the mediator how each ended.
 */
package com.jdb.networklibs.download;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskCenter {

    private static final String TAG = "TaskCenter";
    private static final TaskCenter INSTANCE = new TaskCenter();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile DownloadListener mMediator;

    public static TaskCenter getInstance() {
        return INSTANCE;
    }

    public void setNotificationMediator(DownloadListener mediator) {
        mMediator = mediator;
    }

    public void addDownloadTask(final TransferInfo info) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = info.getTransferPath().startsWith("http")
                            ? download(info.getTransferPath())
                            : Base64.decode(info.getTransferPath(), Base64.DEFAULT);
                    try (OutputStream out = new FileOutputStream(new File(info.getLocalPath(), info.getFileName()))) {
                        out.write(data);
                    }
                    info.setStatus(TransferStatus.Success);
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG, "transfer failed: " + info.getFileName(), e);
                    info.setStatus(TransferStatus.Failed);
                }
                DownloadListener mediator = mMediator;
                if (mediator != null) {
                    mediator.sendMessage(info);
                }
            }
        });
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
