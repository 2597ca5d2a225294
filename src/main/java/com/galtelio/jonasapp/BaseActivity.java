/*
 * Gives activities a shared spinner progress dialog, a hidden setup-error view they can show or
 * hide, and lifecycle hooks that pass pause and resume state to AppManager. onCreate builds the
 * dialog with an empty message, so the show and hide methods rely on onCreate having run. The
 * error view must be added with setupViewForPageNotFoundError before it is displayed or removed.
 * Its action button calls didTapActionButton, which does nothing here, so a subclass overrides it
 * to react to the tap.
 */
package com.galtelio.jonasapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Shown as the error view's message text; the button uses the title on the next line.
     */
    public static final String PAGE_NOT_FOUND_ERROR_MESSAGE_POS_ON_BROWSER_APP = "Setup has not been completed.\n\nOne or more of the following settings has not been configured correctly:\nPOS URL and/or Terminal ID\n\nPlease update settings and try again.";
    public static final String PAGE_NOT_FOUND_ACTION_TITLE_POS_ON_BROWSER_APP = "Configure Settings";

    private ProgressDialog mProgressDialog;
    private View mPageNotFoundView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupProgressDialog("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes true while paused; onResume passes false, so the flag is true only while this
        // activity is in the background.
        AppManager.setAllowCheckInWhenAppPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.setAllowCheckInWhenAppPaused(false);
        // Orientation is applied only for the POS-on-browser target, and again on every resume, so
        // a changed mask takes effect on the next return.
        if (AppManager.isPOSonBrowserAppTarget()) {
            setRequestedOrientation(AppManager.getAppOrientationMask());
        }

    }

    /**
     * Only the first call builds the dialog, so a later call with a different name leaves the
     * message unchanged; use showProgressDialog(String) to change it.
     */
    public void setupProgressDialog(String progressDialogName) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.AppTheme_ProgressDialog);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(progressDialogName);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    public void showProgressDialog() {
        // Guard makes repeated calls harmless while the dialog is already up.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void showProgressDialog(String progressDialogName) {
        if (!mProgressDialog.isShowing()) {
            // The message changes only if the dialog is hidden; while it is showing, the new text
            // is ignored.
            mProgressDialog.setMessage(progressDialogName);
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    public void setupViewForPageNotFoundError(ViewGroup container) {
        // Built once; later calls, even with another container, return without adding anything.
        if (mPageNotFoundView == null) {
            mPageNotFoundView = getLayoutInflater().inflate(R.layout.page_not_found_view, null, false);
            // Inflated with no parent, so match-parent LinearLayout params are set by hand before
            // the view is added.
            mPageNotFoundView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView errorIconImageView = mPageNotFoundView.findViewById(R.id.ErrorIconImageView);
            errorIconImageView.setImageResource(R.drawable.outline_error_outline_black_48dp);
            TextView errorMessageTextView = mPageNotFoundView.findViewById(R.id.ErrorMessageText);
            errorMessageTextView.setText(PAGE_NOT_FOUND_ERROR_MESSAGE_POS_ON_BROWSER_APP);

            Button actionButton = mPageNotFoundView.findViewById(R.id.ActionButton);
            actionButton.setText(PAGE_NOT_FOUND_ACTION_TITLE_POS_ON_BROWSER_APP);
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    didTapActionButton();
                }
            });
            container.addView(mPageNotFoundView);
            // Hidden right after adding, so it takes no space until displayed.
            mPageNotFoundView.setVisibility(View.GONE);
        }
    }

    public void displayViewForPageNotFoundError() {
        if (mPageNotFoundView.getVisibility() == View.GONE) {
            mPageNotFoundView.setVisibility(View.VISIBLE);
        }
    }

    public void removeDisplayedViewForPageNotFoundError() {
        if (mPageNotFoundView.getVisibility() == View.VISIBLE) {
            mPageNotFoundView.setVisibility(View.GONE);
        }
    }

    /**
     * Empty hook for the error view's button; subclasses override it.
     */
    public void didTapActionButton() {

    }


}
