/*
 * Stand-in for the download library (com.jdb.networklibs.download), which no registry serves:
 * told when a transfer has ended.
 */
package com.jdb.networklibs.download;

public interface DownloadListener {
    void sendMessage(TransferInfo transferInfo);
}
