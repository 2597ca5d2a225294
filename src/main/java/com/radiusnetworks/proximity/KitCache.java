/*
 * Caches the raw kit response for each kit URL as a UTF-8 file in a private directory, one file
 * per URL. The file name is a hex digest of the URL. save writes the full text to a temporary file
 * and only then renames it over the cache file. load reads the whole file and parses it with
 * Kit.valueOf, giving null for a missing, unreadable or unparsable file. Both methods are
 * synchronized on the instance, so one cache's save and load do not interleave.
 */
package com.radiusnetworks.proximity;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.model.Kit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Keeps the last kit received from the server for each kit URL, so a started manager has its
 * regions before (or without) a sync.
 */
public class KitCache {
    private static final String TAG = "KitCache";
    private static final String CACHE_DIRECTORY = "proximity_kit_cache";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File directory;

    public KitCache(Context context) {
        // The application context's files directory is used, so the path does not depend on which
        // Context was passed.
        this.directory = new File(context.getApplicationContext().getFilesDir(), CACHE_DIRECTORY);
    }

    /**
     * Stores the kit server's response for the given kit URL, replacing any earlier one.
     */
    public synchronized void save(String url, String responseString) {
        // Null input is dropped silently and any earlier cached kit is kept.
        if (url == null || responseString == null) {
            return;
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(TAG, "Unable to create the kit cache directory " + directory);
            return;
        }
        File target = fileFor(url);
        // The temporary file sits next to its target, for example kit_<hex>.json.tmp.
        File temp = new File(directory, target.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(responseString.getBytes(UTF_8));
            // The stream is closed and cleared before the rename, so the finally block does not
            // close it a second time.
            out.close();
            out = null;
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to cache the kit for " + url, e);
            // Removes a partial or unrenamed temporary file; the target is left as it was before
            // the call.
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @return the kit cached for the given kit URL, or null if none (or it cannot be read).
     */
    public synchronized Kit load(String url) {
        if (url == null) {
            return null;
        }
        File file = fileFor(url);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return Kit.valueOf(new String(buffer.toByteArray(), UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the cached kit for " + url, e);
        } catch (JSONException e) {
            Log.w(TAG, "Discarding an unreadable cached kit for " + url, e);
            file.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private File fileFor(String url) {
        return new File(directory, "kit_" + digest(url) + ".json");
    }

    private static String digest(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(value.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask turns the signed byte into 0 to 255, so byte -1 becomes "ff"; each byte
                // gives two digits, 40 in all for SHA-1.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the name falls back to the hex of the string's hash code, at most 8
            // digits.
            return Integer.toHexString(value.hashCode());
        }
    }
}
