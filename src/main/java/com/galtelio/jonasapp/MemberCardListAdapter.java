/*
 * Builds the member card screen as a fixed list of rows: position 0 holds the barcode/QR-code type
 * radio buttons, position 1 an instruction line, position 2 the member's name, number and code
 * image, and every later position a done row. getView picks or reuses a layout per position and
 * hands it to bindData, which fills it from AppManager and the public selectedCodeType field. The
 * generated barcode and QR-code bitmaps are cached in fields so that redrawing row 2 does not
 * regenerate them. If an image cannot be produced, an alert offers to close the hosting activity.
 */
package com.galtelio.jonasapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * Adapter used to build the member card list UI.
 */
public class MemberCardListAdapter extends BaseAdapter {
    /**
     * Inflates the per-row layouts; obtained once from the activity in the constructor.
     */
    private LayoutInflater inflater;
    /**
     * Kept so that dismissing the code-image error dialog can finish this activity.
     */
    private Activity currentActivity;
    /**
     * Row count returned by getCount; it is unboxed there, so a null count throws a
     * NullPointerException when the list asks for its size.
     */
    private Integer itemsCount;

    /**
     * Code type to display, compared against MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE; any
     * other value is treated as QR code. A change made from outside is picked up the next time row
     * 2 is drawn.
     */
    public int selectedCodeType;
    /**
     * Code type that row 2's current layout was inflated for; getView compares it with
     * selectedCodeType to decide whether row 2 needs a new layout.
     */
    private int prevSelectedCodeType;

    /**
     * Each bitmap is generated at most once, on first successful use, and reused for the lifetime
     * of this adapter.
     */
    private Bitmap barcodeBitmap, qrcodeBitmap;
    /**
     * Set once the error dialog has been shown and never cleared, so at most one error dialog
     * appears per adapter.
     */
    private boolean isShowingCodeImageError;

    /**
     * Leaves selectedCodeType and prevSelectedCodeType at their default of 0; because they are
     * equal, no forced re-inflation happens until selectedCodeType is changed.
     */
    public MemberCardListAdapter(Activity currentAc, Integer count) {
        inflater = (LayoutInflater) currentAc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentActivity = currentAc;
        itemsCount = count;
    }

    /**
     * Seeds both code-type fields with the same value, so the first draw of row 2 does not count
     * as a type change.
     */
    public MemberCardListAdapter(Activity currentAc, Integer count, int initialCodeType) {
        inflater = (LayoutInflater) currentAc.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentActivity = currentAc;
        itemsCount = count;

        selectedCodeType = initialCodeType;
        prevSelectedCodeType = initialCodeType;
    }

    /**
     * Together with isEnabled returning false, this makes every row non-selectable and
     * non-clickable in the list.
     */
    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public boolean isEnabled(int i) { return false; }

    @Override
    public int getCount() { return itemsCount; }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Positions 0, 1 and 2 each get their own view type; all later positions share type 3. For
     * example, position 5 maps to type 3 and therefore receives a done-row layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        else if (position == 1) {
            return 1;
        }
        else if (position == 2) {
            return 2;
        }
        else {
            return 3;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        //when the user changes code type, regenerate the qr/barcode image
        boolean indexTypeChanged = prevSelectedCodeType != selectedCodeType;
        // The change is acted on only while row 2 is being drawn, because only row 2's layout
        // depends on the code type. Rows 0 and 1 are rebound in place by bindData.
        if (indexTypeChanged && getItemViewType(i) == 2) {
            prevSelectedCodeType = selectedCodeType;
            indexTypeChanged = true;
        }
        else {
            indexTypeChanged = false;
        }

        // A recycled row-2 view may still hold the layout for the other code type, so a type
        // change forces a fresh inflate even when a view is supplied.
        if (view == null || indexTypeChanged) {
            int type = getItemViewType(i);
            if (type == 0) {
                view = inflater.inflate(R.layout.member_card_code_type_segmented_ctrl_item, viewGroup,
                        false);
            } else if (type == 1){
                view = inflater.inflate(R.layout.member_card_instruction_item, viewGroup, false);
            } else if (type == 2){
                //regenerate barcode image to reflect change
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    view = inflater.inflate(R.layout.member_card_barcode_item, viewGroup, false);
                }
                else {
                    view = inflater.inflate(R.layout.member_card_qrcode_item, viewGroup, false);
                }
            } else {
                view = inflater.inflate(R.layout.member_card_done_item, viewGroup, false);
            }
        }

        // Every row, whether new or recycled, is rebound, so its radio button state, text and
        // image always reflect the current selectedCodeType.
        return bindData(view, i);
    }

    /**
     * Fills the given row view with the member card data.
     * @param view The inflated view.
     * @param pos The position of the view in the list.
     * @return The {@link View} inflated corresponding to specific position.
     */
    public View bindData(View view, int pos) {
        // Switches on the list position rather than the view type, so positions 3 and above fall
        // through and are returned unchanged.
        switch (pos) {
            case 0:
                // Only the matching radio button is checked.
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    RadioButton barcodeRadio = (RadioButton) view.findViewById(R.id.BarcodeTypeRadio);
                    barcodeRadio.setChecked(true);
                }
                else {
                    RadioButton qrCodeRadio = (RadioButton) view.findViewById(R.id.QRcodeTypeRadio);
                    qrCodeRadio.setChecked(true);
                }
                break;
            case 1:
                TextView tv = (TextView) view.findViewById(R.id.MemberCardInstructionItem);
                if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                    tv.setText("Present barcode to scan.");
                }
                else {
                    tv.setText("Present QR code to scan.");
                }
                break;
            case 2:
                //name
                String name = AppManager.getUsername();
                String memberNum = AppManager.getUserMemberNumber();
                TextView nametv = (TextView) view.findViewById(R.id.MemberCardUsernameItem);
                nametv.setText(name);
                //number
                TextView numbertv = (TextView) view.findViewById(R.id.UserMemberNumberItem);
                numbertv.setText(memberNum);
                //image
                ImageView imgView = (ImageView) view.findViewById(R.id.MemberCardBarcodeImageView);
                Bitmap bitmap = null;
                try {
                    if (selectedCodeType == MemberCardActivity.MEMBER_CARD_CODE_TYPE_BARCODE) {
                        //check if barcode data has already been generated, if so just reuse that
                        boolean alreadyHasBarcodeData = barcodeBitmap != null;
                        if (alreadyHasBarcodeData) {
                            imgView.setImageBitmap(barcodeBitmap);
                            // Leaves the switch directly, skipping handleGeneratingCodeImageError;
                            // the error check is not needed here because the cached bitmap is
                            // non-null.
                            break;
                        }

                        //generate new barcode and save it
                        bitmap = AppManager.generateCodeAsBitmap(memberNum,
                                BarcodeFormat.CODE_128, 800, 550);
                        imgView.setImageBitmap(bitmap);
                        barcodeBitmap = bitmap;
                    }
                    else {
                        //check if qrcode data has already been generated, if so just reuse that
                        boolean alreadyHasQRcodeData = qrcodeBitmap != null;
                        if (alreadyHasQRcodeData) {
                            imgView.setImageBitmap(qrcodeBitmap);
                            break;
                        }

                        //generate new qr code and save it
                        bitmap = AppManager.generateCodeAsBitmap(memberNum,
                                BarcodeFormat.QR_CODE, 800, 800);
                        imgView.setImageBitmap(bitmap);
                        qrcodeBitmap = bitmap;
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // Reached only when a new image was attempted; a null result from generation also
                // counts as a failure.
                handleGeneratingCodeImageError(bitmap, imgView);
                break;
        }

        return view;
    }

    private void handleGeneratingCodeImageError(Bitmap bitmap, ImageView imgView) {
        boolean isInvalidCodeImage = bitmap == null;
        // Shows nothing when the bitmap exists or when an error dialog has already been shown by
        // this adapter.
        if (isInvalidCodeImage && !isShowingCodeImageError) {
            isShowingCodeImageError = true;
            new AlertDialog.Builder
                    (imgView.getContext())
                    .setTitle("Member Card Failure")
                    .setMessage("There seems to be a problem generating the member card.\n\nPlease try again later.")
                    .setCancelable(true)
                    .setPositiveButton("Dismiss",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    currentActivity.finish();
                                }
                            })
                    .show();
        }
    }
}
