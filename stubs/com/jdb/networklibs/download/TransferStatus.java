/*
 * Stand-in for the download library (com.jdb.networklibs.download), which no registry serves.
 */
package com.jdb.networklibs.download;

public enum TransferStatus {
    Waiting, Success, Failed
}
