/*
 * Stand-in for the download library (com.jdb.networklibs.download), which no registry serves:
 * one transfer, from its transfer path (an http(s) URL or base64 data) to localPath/fileName.
 */
package com.jdb.networklibs.download;

public class TransferInfo {

    private final int mTaskId;
    private String mLocalPath;
    private String mFileName;
    private String mTransferPath;
    private volatile TransferStatus mStatus = TransferStatus.Waiting;

    public TransferInfo(int taskId) {
        mTaskId = taskId;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getTransferPath() {
        return mTransferPath;
    }

    public void setTransferPath(String transferPath) {
        mTransferPath = transferPath;
    }

    public TransferStatus getStatus() {
        return mStatus;
    }

    void setStatus(TransferStatus status) {
        mStatus = status;
    }
}
