package com.galtelio.jonasapp;

// Interface used for downloading files

public interface FileDownloaderInterface {
    // Callbacks that notify caller if file download was success
    public void fileDownloadSuccess(String fileCompletePath);
    /**
     * Called after any I/O error; no cause is passed on.
     */
    public void fileDownloadFailure();
}
