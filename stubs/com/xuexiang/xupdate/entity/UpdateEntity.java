/*
 * Stand-in for XUpdate (com.xuexiang.xupdate), which no registry here serves: the newer version
 * that the version server offers.
 */
package com.xuexiang.xupdate.entity;

public class UpdateEntity {

    private final String mVersionName;
    private final String mUpdateContent;
    private final String mDownloadUrl;

    public UpdateEntity(String versionName, String updateContent, String downloadUrl) {
        mVersionName = versionName;
        mUpdateContent = updateContent;
        mDownloadUrl = downloadUrl;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getUpdateContent() {
        return mUpdateContent;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }
}
