/*
 * Streams the body of an HTTP GET into a local file, sending an authentication cookie taken from
 * AppManager, and reports the result through a FileDownloaderInterface callback. Success is
 * reported with the caller's path string rather than the output file's path, and only after the
 * streams are closed and the connection is dropped. Any IOException leads to the failure callback
 * instead.
 */
package com.galtelio.jonasapp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Used to download files

public class FileDownloader {

    private static final int  MEGABYTE = 1024 * 1024;

    public static void downloadFile(String fileUrl, String fileCompletePath, File dlOutputFile, FileDownloaderInterface interfaceOutput) {

        try {
            URL newURL = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) newURL.openConnection();
            // The cookie has to be set before connect(), because request properties can't be
            // changed once the connection is open.
            String cookie = ".ASPXFORMSAUTH=" + AppManager.getCHOAuthenticationID();
            urlConnection.setRequestProperty("Cookie", cookie);

            urlConnection.connect();

            try (InputStream input = urlConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(dlOutputFile)) {
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength;

                // read returns -1 at end of stream, which ends the loop, and each pass writes only
                // the bytes it just read, so a short last chunk is not padded.
                while((bufferLength = input.read(buffer)) > 0){
                    outputStream.write(buffer, 0, bufferLength);
                }
            } finally {
                urlConnection.disconnect();
            }

            interfaceOutput.fileDownloadSuccess(fileCompletePath);

        } catch (FileNotFoundException e) {
            interfaceOutput.fileDownloadFailure();
            e.printStackTrace();
        } catch (MalformedURLException e) {
            interfaceOutput.fileDownloadFailure();
            e.printStackTrace();
        } catch (IOException e) {
            interfaceOutput.fileDownloadFailure();
            e.printStackTrace();
        }
    }
}
