/*
 * Lets the user attach one photo and a description to the location mapping chosen on the previous
 * screen, then hands both to an e-mail app. A photo comes either from a camera app, which writes
 * into a file reserved here and shared through a FileProvider URI, or from a content picker whose
 * result is copied into a file in the same app pictures folder. The current file is tracked in
 * mPhotoPath. The camera file is held in mCameraPhotoPath while the camera app is open, and both
 * survive recreation through the saved instance state. displayPhoto decodes a downsampled,
 * EXIF-rotated preview, shows it and stores it on the mapping. sendReport reuses the file for the
 * mail attachment.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddPhotoActivity extends BaseActivity {

    private static final String TAG = "AddPhoto";

    // Activity request codes
    private static final int TAKE_PHOTO_REQUEST_CODE = 1;
    /**
     * Both request codes come back through onActivityResult. The camera case also depends on
     * mCameraPhotoPath having been set before the camera app was launched.
     */
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 2;

    // Permission request codes
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    // Saved state keys
    private static final String STATE_PHOTO_PATH = "PhotoPath";
    /**
     * These keys carry both file paths across recreation. A rotation or process restart can happen
     * while the camera app or picker is in front, and the result then arrives in a new instance.
     */
    private static final String STATE_CAMERA_PHOTO_PATH = "CameraPhotoPath";

    // Longest side of the photo preview
    private static final int PHOTO_PREVIEW_MAX_SIZE = 1024;

    /**
     * This is the selected location from AppManager. onCreate finishes at once when it is null, so
     * every later method can use it without checking. It receives the decoded preview bitmap and,
     * on sending, the description.
     */
    private Mapping311 mMapping311;
    private EditText mDescriptionEditText;
    private ImageView mPhotoImageView;

    /**
     * The file this screen owns for the report. replacePhoto deletes the previous file when a
     * different one takes its place, and displayPhoto clears this path when the file can't be
     * decoded.
     */
    private String mPhotoPath; // photo added to the report
    /**
     * This is non-null only between launching the camera and handling its result. onActivityResult
     * clears it before it checks anything else.
     */
    private String mCameraPhotoPath; // file the camera app writes into

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.add_photo);

        // setup upper action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setup title
        try {
            // The whole title is spanned with the app font. Any failure, such as a missing font,
            // falls through to the plain string title.
            SpannableStringBuilder actionBarTitle = new SpannableStringBuilder(getString(R.string.add_photo_title));
            actionBarTitle.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, actionBarTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(actionBarTitle);
        } catch (Exception e) {
            actionBar.setTitle(R.string.add_photo_title);
        }

        // location chosen on the previous screen
        mMapping311 = AppManager.getSelected311Mapping();
        // Returning right after finish() keeps the rest of onCreate from touching the views or
        // dereferencing the null mapping.
        if (mMapping311 == null) {
            finish();
            return;
        }

        // init controls
        TextView locationTextView = findViewById(R.id.ReportLocationText);
        try {
            locationTextView.setTypeface(AppManager.getLeftMenuUserFont());
        } catch (Exception e) {
            // keep the default font
        }
        locationTextView.setText(mMapping311.getLocation());

        mDescriptionEditText = findViewById(R.id.ReportDescriptionEditText);
        mPhotoImageView = findViewById(R.id.ReportPhotoImageView);

        Button takePhotoButton = findViewById(R.id.TakePhotoButton);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                takePhoto();
            }
        });

        Button choosePhotoButton = findViewById(R.id.ChoosePhotoButton);
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                choosePhoto();
            }
        });

        Button sendReportButton = findViewById(R.id.SendReportButton);
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendReport();
            }
        });

        // On recreation both paths come back from the bundle. The mapping's stored description is
        // prefilled only on a fresh start, so text restored into the field is not overwritten.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            mCameraPhotoPath = savedInstanceState.getString(STATE_CAMERA_PHOTO_PATH);
        } else {
            String description = mMapping311.getDescription();
            if (description != null && !description.isEmpty()) {
                mDescriptionEditText.setText(description);
            }
        }

        // The bitmap itself is not saved, so after recreation the preview is decoded again from
        // the file.
        if (mPhotoPath != null) {
            displayPhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving mCameraPhotoPath lets a camera result that reaches a recreated activity still
        // find the file the camera app wrote.
        outState.putString(STATE_PHOTO_PATH, mPhotoPath);
        outState.putString(STATE_CAMERA_PHOTO_PATH, mCameraPhotoPath);
    }

    // action when the home (up) button is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCameraPermission returns true when it had to ask, either with a rationale dialog or
     * with the system request. In that case the camera is started later from
     * onRequestPermissionsResult, once the permission is granted.
     */
    private void takePhoto() {
        if (!requestCameraPermission()) {
            startCamera();
        }
    }

    private void startCamera() {
        // The target file is reserved first so that the camera app writes the full-size image into
        // it through EXTRA_OUTPUT. A null result means the pictures folder is unavailable.
        File photoFile = createPhotoFile("jpg");
        if (photoFile == null) {
            showPhotoErrorMessage();
            return;
        }

        // The authority is the package name plus ".provider", the same one sendReport uses for the
        // attachment URI.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Both grant flags are needed because the camera app writes into the URI, and it must be
        // able to open it first.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            // The path is stored before launching because the result may arrive in a recreated
            // instance. If no camera app exists, the path is cleared and the reserved file is
            // removed again.
            mCameraPhotoPath = photoFile.getAbsolutePath();
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            mCameraPhotoPath = null;
            photoFile.delete();
            showMessage("", "There is no camera app on this device to take a photo.");
        }
    }

    private void choosePhoto() {
        // GET_CONTENT with CATEGORY_OPENABLE asks only for URIs that openInputStream can read. If
        // no app handles it, the gallery PICK intent is tried, and failing that a message is
        // shown.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        try {
            startActivityForResult(contentSelectionIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // fall back to the photo gallery
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(galleryIntent, CHOOSE_PHOTO_REQUEST_CODE);
            } catch (ActivityNotFoundException e2) {
                showMessage("", "There is no photo gallery on this device to choose a photo from.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                // A null path means there is no pending capture, for example when a result arrives
                // that this instance did not launch, so it is ignored.
                if (mCameraPhotoPath == null) return;

                File cameraPhotoFile = new File(mCameraPhotoPath);
                // The path is cleared before the checks, so the same file is never handled twice
                // by a later result.
                mCameraPhotoPath = null;

                // A capture counts only when the result is OK and the file is non-empty. On cancel
                // the file is deleted silently. On OK with a 0-byte file it is deleted and the
                // error toast is shown.
                if (resultCode == Activity.RESULT_OK && cameraPhotoFile.length() > 0) {
                    replacePhoto(cameraPhotoFile.getAbsolutePath());
                } else {
                    cameraPhotoFile.delete();
                    if (resultCode == Activity.RESULT_OK) {
                        showPhotoErrorMessage();
                    }
                }
                break;

            case CHOOSE_PHOTO_REQUEST_CODE:
                // A cancelled picker simply leaves the current photo in place.
                if (resultCode != Activity.RESULT_OK) return;

                if (data == null || data.getData() == null) {
                    showPhotoErrorMessage();
                    return;
                }

                // keep our own copy so that it can be shared with the e-mail app
                File chosenPhotoFile = copyChosenPhoto(data.getData());
                if (chosenPhotoFile == null) {
                    showPhotoErrorMessage();
                    return;
                }

                replacePhoto(chosenPhotoFile.getAbsolutePath());
                break;
        }
    }

    /**
     * The old file is deleted only when its path differs from the new one, so re-adding the same
     * path does not destroy the photo just chosen.
     */
    private void replacePhoto(String photoPath) {
        if (mPhotoPath != null && !mPhotoPath.equals(photoPath)) {
            new File(mPhotoPath).delete();
        }

        mPhotoPath = photoPath;
        displayPhoto();
    }

    private void displayPhoto() {
        // When decoding fails, the path, the preview and the mapping's photo are all cleared
        // together, so the screen never shows a photo that won't be attached.
        Bitmap photo = decodePhoto(mPhotoPath);
        if (photo == null) {
            mPhotoPath = null;
            mPhotoImageView.setImageDrawable(null);
            mPhotoImageView.setVisibility(View.GONE);
            mMapping311.setPhoto(null);
            return;
        }

        mPhotoImageView.setImageBitmap(photo);
        mPhotoImageView.setVisibility(View.VISIBLE);
        mMapping311.setPhoto(photo);
    }

    /**
     * Decoding happens in two passes: a bounds-only pass reads the size, then the image is decoded
     * at a power-of-two sample size. For 4000x3000, 4000/2=2000 is at least 1024 so the size
     * becomes 2, then 4000/4=1000 is below 1024, so it stops at 2 and decodes 2000x1500. Each
     * decoded side ends below 2048. Returns null for a null path or an undecodable file.
     */
    private Bitmap decodePhoto(String photoPath) {
        if (photoPath == null) return null;

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, boundsOptions);

        int sampleSize = 1;
        while ((boundsOptions.outWidth / (sampleSize * 2) >= PHOTO_PREVIEW_MAX_SIZE)
                || (boundsOptions.outHeight / (sampleSize * 2) >= PHOTO_PREVIEW_MAX_SIZE)) {
            sampleSize *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        Bitmap photo = BitmapFactory.decodeFile(photoPath, decodeOptions);
        if (photo == null) return null;

        // camera photos are often stored sideways with an EXIF orientation
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(photoPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            Log.d(TAG, "unable to read photo orientation: " + e.getLocalizedMessage());
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The rotation is applied with filtering on, and the result replaces the decoded
            // bitmap. For 90 and 270 it swaps width and height.
            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        }

        return photo;
    }

    /**
     * Only a File path is returned here; nothing is created on disk until a writer opens it. It
     * returns null when external storage is unavailable or the folder can't be made. The
     * millisecond timestamp keeps successive names distinct.
     */
    private File createPhotoFile(String extension) {
        // app's own pictures folder: under the provider's external path and needs no storage permission
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) return null;
        if (!storageDir.exists() && !storageDir.mkdirs()) return null;

        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        return new File(storageDir, "IMG_" + timeStamp + "." + extension);
    }

    /**
     * The file extension follows the picked content's MIME type, for example "image/png" gives
     * "png", and falls back to "jpg" when the type or mapping is unknown. The bytes are then
     * copied in 8 KB chunks into a new file. On an I/O or permission error the partial file is
     * deleted and null is returned.
     */
    private File copyChosenPhoto(Uri photoUri) {
        String extension = null;
        String mimeType = getContentResolver().getType(photoUri);
        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        if (extension == null) {
            extension = "jpg";
        }

        File photoFile = createPhotoFile(extension);
        if (photoFile == null) return null;

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(photoUri);
            if (inputStream == null) return null;

            outputStream = new FileOutputStream(photoFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "unable to copy the chosen photo: " + e.getLocalizedMessage());
            photoFile.delete();
            return null;
        } finally {
            // The streams are closed in finally on both the success path and the error path; a
            // failure while closing is ignored.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return photoFile;
    }

    private void sendReport() {
        // The trimmed text must be non-empty, so a description of only spaces is rejected. The
        // trimmed value is what gets stored on the mapping and sent.
        String description = mDescriptionEditText.getText().toString().trim();
        if (description.isEmpty()) {
            showMessage("", "Please describe the problem before sending the report.");
            return;
        }

        mMapping311.setDescription(description);

        // e-mail addresses of the chosen location
        List<String> emailAddressesList = new ArrayList<>();
        // Recipients are trimmed, and null or blank entries are dropped. A null array yields an
        // empty recipient list rather than an error.
        String[] emailAddresses = mMapping311.getEmailAddressessArray();
        if (emailAddresses != null) {
            for (String emailAddress : emailAddresses) {
                if (emailAddress != null && !emailAddress.trim().isEmpty()) {
                    emailAddressesList.add(emailAddress.trim());
                }
            }
        }

        String location = mMapping311.getLocation();
        // The location is appended when present, for example "Report a Problem - Lobby"; otherwise
        // the plain subject is used.
        String subject = "Report a Problem";
        if (location != null && !location.isEmpty()) {
            subject = subject + " - " + location;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressesList.toArray(new String[0]));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, description);

        // The photo is attached only if its file still exists. Its MIME type comes from the file
        // extension, so a ".png" file gives "image/png", with "image/jpeg" as the fallback.
        // Without a photo the type is "message/rfc822".
        File photoFile = (mPhotoPath == null) ? null : new File(mPhotoPath);
        if (photoFile != null && photoFile.exists()) {
            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);

            String photoMimeType = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(photoFile.getName());
            if (extension != null) {
                photoMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
            if (photoMimeType == null) {
                photoMimeType = "image/jpeg";
            }

            emailIntent.setType(photoMimeType);
            emailIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            emailIntent.setType("message/rfc822");
        }

        // If no e-mail app exists, the screen stays open with the description and photo intact,
        // and nothing is broadcast.
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            showMessage("", "There is no e-mail app on this device to send the report.");
            return;
        }

        // close the location list as well (ChooseLocationActivity listens for this)
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish_activity"));

        finish();
    }

    /**
     * Returns false only when the camera permission is already granted, so the caller starts the
     * camera itself. Otherwise it returns true after showing the rationale dialog or issuing the
     * request directly. Choosing Cancel in the rationale dialog leaves the request unsent and
     * starts nothing.
     */
    private boolean requestCameraPermission() {
        boolean showingError = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Precondition: you only get here after the user has previously denied the request.
                String cancelActionTitle = "Cancel";
                String okayActionTitle = "Show permissions";
                String titleString = "";
                String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera to take a photo.";

                new AlertDialog.Builder(this)
                        .setTitle(titleString)
                        .setMessage(messageString)
                        .setCancelable(true)
                        .setPositiveButton(okayActionTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AddPhotoActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        CAMERA_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(cancelActionTitle, null)
                        .show();
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            }

            showingError = true;
        }
        return showingError;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;

        // An empty results array, as from an interrupted request, is treated the same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            String titleString = "Functionality Limited";
            String messageString = "Since camera access has not been granted, this app will not be able to take a photo. " +
                    "However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
            new AlertDialog.Builder(this)
                    .setTitle(titleString)
                    .setMessage(messageString)
                    .setCancelable(true)
                    .setPositiveButton("Dismiss", null)
                    .show();
        }
    }

    private void showPhotoErrorMessage() {
        Toast.makeText(this, "There seems to be a problem adding the photo. Please try again.", Toast.LENGTH_LONG).show();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
