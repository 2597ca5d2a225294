/*
 * Hosts a WebView that loads the app's start page, adds pull-to-refresh and back navigation, and
 * answers the page's file inputs with an image chooser. onCreateView wires the WebView, seeds
 * cookies from AppManager and loads the page, while a touch listener decides when the
 * SwipeRefreshLayout may take a drag. When the page asks for a file, CHOWebChromeClient builds the
 * chooser intent and keeps the page's callback in a field. The chooser starts only once camera and
 * storage permissions are both granted, either at once or later from onRequestPermissionsResult,
 * and onActivityResult hands the chosen Uri back. onPause, onResume and the public load helpers
 * assume onCreateView found the WebView.
 */
package com.galtelio.jonasapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BrowserFragment extends Fragment {

    // Constants used for the purpose of the file chooser list we show when a user taps on the button which opens the file chooser
    private static final int INPUT_IMAGE_FILE_REQUEST_CODE = 1;

    // Permission request codes
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 101;

    // Other variables
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Set in onCreateView and reassigned by onShowFileChooser to whichever WebView raised the file
     * request.
     */
    private WebView _webViewer;
    private CHOWebViewClient _webViewerClient;
    /**
     * Read from the fragment arguments and overwritten by loadURL; onCreateView loads the start
     * page, not this value.
     */
    private String _webViewURLToLoad;
    /**
     * Set by an ACTION_DOWN in the top 100 pixels; while false, move events keep pull-to-refresh
     * disabled.
     */
    private boolean _checkSwipeRefresh = false;
    /**
     * Stays -1 until the first ACTION_DOWN records its y coordinate.
     */
    private float _initialTouchY = -1;

    /**
     * Callback from the page's file input, answered with a Uri array or null; onActivityResult
     * clears it after answering.
     */
    private ValueCallback<Uri[]> _inputImageFilePathCallback;

    /**
     * Kept in a field because permission results can arrive after onShowFileChooser returns, and
     * the chooser is launched from there.
     */
    private Intent chooserIntent;
    private Uri _selectedPhotoUri;
    /**
     * Uri and path name the same camera output file: the Uri goes to the camera app, the path to
     * the media scanner.
     */
    private String _selectedPhotoPath;

    /**
     * Non-static, so it can write the fragment's WebView, callback and chooser fields; the
     * activity is used for the package manager and FileProvider.
     */
    public class CHOWebChromeClient extends WebChromeClient {
        private Activity _currentMainActivity;

        public CHOWebChromeClient(Activity openerActivity) {
            this._currentMainActivity = openerActivity;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            _webViewer = webView;
            _inputImageFilePathCallback = filePathCallback;

            // The camera output file is set up only when some app can handle image capture.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(_currentMainActivity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                // Create an image file name
                @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // Photos go to the external Pictures directory, in a subfolder named after the
                // app; mkdirs creates it and any parents if missing.
                File storageDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/" + AppManager.getAppDisplayName());
                storageDir.mkdirs();
                // File name is IMG_, then a timestamp of pattern yyyyMMdd_HHmmss, then .jpg.
                String imageFileName = "IMG_" + timeStamp + ".jpg";
                photoFile = new File(storageDir, imageFileName);
                // Same location as photoFile, kept as a string for addPhotoSelectedToGallery.
                _selectedPhotoPath = android.os.Environment.getExternalStorageDirectory() + "/" + android.os.Environment.DIRECTORY_PICTURES + "/" + AppManager.getAppDisplayName() + "/" + imageFileName;
                // The camera gets a content Uri from the FileProvider whose authority is the
                // package name plus .provider; getUriForFile throws if no provider with that
                // authority covers the file.
                _selectedPhotoUri = FileProvider.getUriForFile(_currentMainActivity, _currentMainActivity.getPackageName() + ".provider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _selectedPhotoUri);
                // These grants let the receiving camera app write to the output Uri.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Create a Photo gallery intent
            Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Create a File Gallery intent
            Intent fileGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileGalleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser's main target is any app returning an openable image; the camera and
            // gallery-pick intents are added as extra entries.
            fileGalleryIntent.setType("image/*");

            Intent[] intentArray = {takePictureIntent, contentSelectionIntent};

            chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileGalleryIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Each check returns true when it had to ask. Because of short-circuiting, storage is
            // checked only once the camera is granted; if either is missing,
            // onRequestPermissionsResult launches the chooser later.
            if (!requestCameraPermission() && !requestWriteExternalStoragePermission()) {
                // Launch the chooser
                startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
            }

            // Returning true tells the WebView this request is handled, so the stored callback is
            // what answers the page.
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check to see if this response is from the file chooser.
        // If you don't call this, the file input in the web view will not work.
        Uri[] imageFilePathUri = null;
        // Only a chooser result with a pending callback is handled; everything else falls to the
        // else branch.
        if (requestCode == INPUT_IMAGE_FILE_REQUEST_CODE && _inputImageFilePathCallback != null) {
            // A cancel answers the page with null, so the input is released with no file.
            if (resultCode == Activity.RESULT_CANCELED) { // cancelled
                imageFilePathUri = null;
            } else if (data != null) { // can be photo or gallery
                // A camera capture to EXTRA_OUTPUT returns no data Uri, so a missing Uri means the
                // photo sits at _selectedPhotoUri.
                if (data.getData() == null) { // is photo
                    // Scanned first so the new photo also appears in the device gallery.
                    addPhotoSelectedToGallery();
                    String dataStringPhoto = _selectedPhotoUri.toString();
                    if (dataStringPhoto != null)
                        imageFilePathUri = new Uri[]{Uri.parse(dataStringPhoto)};
                    else
                        imageFilePathUri = null;
                } else {
                    // A gallery or file pick returns its own content Uri, passed on as a
                    // one-element array.
                    String dataStringGallery = data.getDataString();
                    if (dataStringGallery != null)
                        imageFilePathUri = new Uri[]{Uri.parse(dataStringGallery)};
                    else
                        imageFilePathUri = null;
                }
            } else { // is photo
                // A null Intent with a non-cancel result is also treated as a camera capture.
                addPhotoSelectedToGallery();
                String dataStringPhoto = _selectedPhotoUri.toString();
                if (dataStringPhoto != null)
                    imageFilePathUri = new Uri[]{Uri.parse(dataStringPhoto)};
                else
                    imageFilePathUri = null;
            }
            // Answered once and cleared, so a later result cannot reach an input that was already
            // answered.
            _inputImageFilePathCallback.onReceiveValue(imageFilePathUri);
            _inputImageFilePathCallback = null;
        } else {
            // Any other request code, or a result with no callback pending, shows this toast
            // before the base class handles it.
            Toast.makeText(this.getActivity(), "There seems to be a problem updating the photo. Please try again.", Toast.LENGTH_LONG).show();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Broadcasts a scan request for _selectedPhotoPath, which onShowFileChooser must have set.
     */
    private void addPhotoSelectedToGallery() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(_selectedPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments must return a bundle; an absent key leaves the URL null.
        _webViewURLToLoad = arguments.getString("webViewURLToLoad");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the browser.xml
        View browserView = inflater.inflate(R.layout.browser, container, false);

        // Looked up only on the first view creation; later calls keep the earlier reference.
        if (_swipeRefreshLayout == null) {
            _swipeRefreshLayout = browserView.findViewById(R.id.WebViewerSwipeRefreshLayout);
        }

        _webViewer = browserView.findViewById(R.id.WebViewerInContentLayout);

        if (_webViewer != null) {

                _webViewer.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                // Until AppManager reports the page finished loading, every touch is consumed, so
                // the page can't be scrolled and refresh can't start.
                if (!AppManager.getDidFinishLoadingPageOnWebViewStatus()) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _initialTouchY = event.getY();
                    // Only a touch starting near the top can arm refresh; e.g. a down at y=40 arms
                    // it, a down at y=300 does not.
                    if (_initialTouchY >= 0 && _initialTouchY <= 100)
                        _checkSwipeRefresh = true;
                    else
                        _checkSwipeRefresh = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A lifted finger records a tap and re-enables refresh for the next gesture.
                    AppManager.setDidTapOnWebViewStatus(true);
                    _swipeRefreshLayout.setEnabled(true);
                } else {
                    // For moves after an unarmed down, refresh stays off so ordinary scrolling in
                    // the page wins.
                    if (!_checkSwipeRefresh) {
                        _swipeRefreshLayout.setEnabled(false);
                        return false;
                    }

                    // Armed gestures allow refresh only when dragging downward; e.g. down at 40,
                    // move to 120 enables it, move back to 20 disables it.
                    if (_initialTouchY < event.getY()) {
                        _swipeRefreshLayout.setEnabled(true);
                    } else {
                        _swipeRefreshLayout.setEnabled(false);
                    }
                }
                // Returning false lets the WebView still handle every touch once the page has
                // loaded.
                return false;
                    }
                });

            // Together these fit wide pages to the screen width on first load.
            _webViewer.getSettings().setLoadWithOverviewMode(true);
            _webViewer.getSettings().setUseWideViewPort(true);

            // Disable the ability to display Zoom buttons
            _webViewer.getSettings().setDisplayZoomControls(false);

            // Allow zooming with fingers
            _webViewer.getSettings().setBuiltInZoomControls(true);

            _webViewer.getSettings().setJavaScriptEnabled(true);

            // Never load plain http content into a secure page
            _webViewer.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);


            // The Chrome client receives the activity so it can resolve intents and build
            // FileProvider Uris.
            CHOWebChromeClient webChromeClient = new CHOWebChromeClient(getActivity());
            _webViewer.setWebChromeClient(webChromeClient);

            WebView.setWebContentsDebuggingEnabled(true);

            // Built with the inflated view as well as the activity.
            _webViewerClient = new CHOWebViewClient(getActivity(), browserView);

            _webViewer.setWebViewClient(_webViewerClient);

            String domain = AppManager.getDomain();
            String pushNotificationDeviceTokenString = AppManager.getDeviceToken();
            String deviceIDString = AppManager.getDeviceID();
            // Stored as 1 or 0 and sent as text in the cookie below.
            Integer allowPushNotificationInteger = AppManager.isPushNotificationAllowed() ? 1 : 0;

            CookieManager cookieManager = CookieManager.getInstance();
            // Each value is wrapped in double quotes, e.g. AllowPushNotification="1" when pushes
            // are allowed.
            cookieManager.setCookie(domain, "PushNotificationDeviceToken=\"" + pushNotificationDeviceTokenString + "\"");
            cookieManager.setCookie(domain, "DeviceID=\"" + deviceIDString + "\"");
            cookieManager.setCookie(domain, "AllowPushNotification=\"" + allowPushNotificationInteger.toString() + "\"");

            // Runs after the three device cookies are set for the domain.
            AppManager.loadCookies();

            // When QA screenshots are on, nothing is loaded here.
            if (!AppManager.shouldGenerateQAScreenshots()) {

                // On the ClubHouse Online target the start page loads only for a logged-in user;
                // other targets always load it.
                if (AppManager.isClubHouseOnlineAppTarget()) {
                    if (AppManager.getIsUserLoggedInStatus()) {
                        _webViewer.loadUrl(AppManager.getStartPage());
                    }
                } else {
                    _webViewer.loadUrl(AppManager.getStartPage());
                }

            }

            _webViewer.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back goes through web history on key release; with no history, returning
                    // false leaves back to the activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && _webViewer.canGoBack()) {
                        _webViewer.goBack();
                        return true;
                    }
                    return false;
                }
            });
        }

        return browserView;
    }

    /*
     * on onPause in the activity, the webView needs to be paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed with the fragment.
        _webViewer.onPause();
    }

    /*
     * on onResume in the activity, the webView needs to be resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        _webViewer.onResume();
    }

    public void loadURL(String url) {
        // Recorded before loading, so _webViewURLToLoad tracks the last URL requested through this
        // method.
        _webViewURLToLoad = url;
        _webViewer.loadUrl(url);
    }

    public void loadJavascript(String javascript) {
        // Result is discarded because no callback is given.
        _webViewer.evaluateJavascript(javascript, null);
    }

    public void clearWebViewCache() {
        // true also clears disk-cached files, not only memory.
        _webViewer.clearCache(true);
    }

    /**
     * Returns true when camera permission is missing and a request or explanation is now in
     * progress, so the caller must not launch the chooser; returns false when already granted.
     */
    private boolean requestCameraPermission() {
        boolean showingError = false;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial an explanation is shown first; its positive button
            // re-requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                // Precondition: you only get here after the user has previously denied the request.
                String cancelActionTitle = "Cancel";
                String okayActionTitle = "Show permissions";
                String titleString = "";
                String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera and photo library.";

                AlertDialog.Builder alertDialog = new AlertDialog.Builder((getActivity()))
                        .setTitle(titleString)
                        .setMessage(messageString)
                        .setCancelable(true)
                        .setPositiveButton(okayActionTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.CAMERA},
                                        CAMERA_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(cancelActionTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining or dismissing answers the page with null so the file
                                // input is released.
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        });
                alertDialog
                        .show();

            } else {
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);

                // The callback method gets the result of the request.
            }

            // Reached for both the dialog and the direct request, since the result arrives later
            // either way.
            showingError = true;
        }
        return showingError;
    }

    /**
     * Same contract as requestCameraPermission, for write access to external storage.
     */
    private boolean requestWriteExternalStoragePermission() {
        boolean showingError = false;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Precondition: you only get here after the user has previously denied the request.
                String cancelActionTitle = "Cancel";
                String okayActionTitle = "Show permissions";
                String titleString = "";
                String messageString = "\"" + AppManager.getAppDisplayName() + "\" app needs access to device camera and photo library.";

                AlertDialog.Builder alertDialog = new AlertDialog.Builder((getActivity()))
                        .setTitle(titleString)
                        .setMessage(messageString)
                        .setCancelable(true)
                        .setPositiveButton(okayActionTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(cancelActionTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining or dismissing answers the page with null so the file
                                // input is released.
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                _inputImageFilePathCallback.onReceiveValue(null);
                            }
                        });
                alertDialog
                        .show();
            } else {
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);

                // The callback method gets the result of the request.
            }

            showingError = true;
        }
        return showingError;
    }

    /**
     * Continues the chain from onShowFileChooser: camera, then storage, then the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With the camera granted, storage is checked next; the chooser starts now
                    // only if storage is already granted.
                    if (!requestWriteExternalStoragePermission()) {
                        startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
                    }
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    _inputImageFilePathCallback.onReceiveValue(null);

                    String titleString = "Functionality Limited";
                    String optionTitle = "Dismiss";
                    String messageString = "Since camera access has not been granted, this app will not be able to add or upload photo. " +
                            "However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder((getActivity()))
                            .setTitle(titleString)
                            .setMessage(messageString)
                            .setCancelable(true)
                            .setPositiveButton(optionTitle, null);
                    alertDialog
                            .show();
                }
                return;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage is the last check, so a grant here launches the chooser built
                    // earlier.
                    startActivityForResult(chooserIntent, INPUT_IMAGE_FILE_REQUEST_CODE);
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    _inputImageFilePathCallback.onReceiveValue(null);

                    String titleString = "Functionality Limited";
                    String optionTitle = "Dismiss";
                    String messageString = "Since photo library access has not been granted, this app will not be able to add or upload photo. " +
                            "However, this permission access can still be changed under \"Settings -> Apps -> " + AppManager.getAppDisplayName() + " -> Permissions\".";
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder((getActivity()))
                            .setTitle(titleString)
                            .setMessage(messageString)
                            .setCancelable(true)
                            .setPositiveButton(optionTitle, null);
                    alertDialog
                            .show();
                }
                return;
            }
        }
    }
}
