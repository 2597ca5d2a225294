/*
 * An AutoCompleteTextView that filters even with empty text and re-runs its filter when focus
 * returns. It also opts out of autofill and, on Android versions above M, sizes its dropdown to
 * the room below the field.
 */
package com.galtelio.jonasapp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MINIMUM_HEIGHT = 80;
    private static final int MAXIMUM_HEIGHT = 400;
    /**
     * Lets the first focus gain pass without filtering; every later focus gain refilters with the
     * current text.
     */
    private boolean mFirstLoad              = true;

    public CustomAutoCompleteTextView(Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(Context context,
                                      AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context,
                                      AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }




    // show the 'autocomplete' data again when the field regains focus
    @Override
    protected void onFocusChanged(boolean focused,
                                  int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused && getAdapter() != null) {
            if (mFirstLoad == false) {
                performFiltering(getText(), 0);
            } else {
                mFirstLoad = false;
            }
        }
    }

    @Override
    public void showDropDown() {

        // dynamically set the dropdown height to the space below the field
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            Rect bounds = new Rect();
            getWindowVisibleDisplayFrame(bounds);
            int[] location = new int[2];
            getLocationOnScreen(location);

            // Values are screen pixels. If the visible frame ends at 1800 and the field's bottom
            // is at 1500, 300 is free and becomes the height. 800 free is capped at 400, and under
            // 80 leaves the height unchanged.
            int y           = location[1] + getHeight();
            int belowHeight = bounds.bottom - y;

            if (belowHeight >= MINIMUM_HEIGHT) {

                if (belowHeight > MAXIMUM_HEIGHT) {

                    setDropDownHeight(MAXIMUM_HEIGHT);
                } else {

                    setDropDownHeight(belowHeight);
                }
            }
        }

        super.showDropDown();
    }

    @Override
    public int getAutofillType () {
        // Keeps the system autofill service from offering values for this field.
        return AUTOFILL_TYPE_NONE;
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so any text length, including empty, triggers filtering.
        return true;
    }
}
