/*
 * A TypefaceSpan that draws and measures text with a given Typeface object instead of a family
 * name; with a null typeface it behaves as the plain family span.
 */
package com.galtelio.jonasapp;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface _typeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {

		super(family);

		_typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {

		if (_typeface == null) {
			super.updateDrawState(ds);
			return;
		}

		applyCustomTypeface(ds, _typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {

		if (_typeface == null) {
			super.updateMeasureState(paint);
			return;
		}

		applyCustomTypeface(paint, _typeface);
	}

	/**
	 * Any style the paint already had but the new typeface lacks is faked. For a bold-italic paint
	 * (3) and a bold typeface (1), 3 & ~1 = 2, so only the italic skew is added.
	 */
	private static void applyCustomTypeface(Paint paint, Typeface typeface) {

		int oldStyle;
		Typeface oldTypeface = paint.getTypeface();
		if (oldTypeface == null) {
			oldStyle = Typeface.NORMAL;
		} else {
			oldStyle = oldTypeface.getStyle();
		}

		// keep the bold / italic of the text when the typeface itself does not have it
		int fakeStyle = oldStyle & ~typeface.getStyle();
		if ((fakeStyle & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fakeStyle & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(typeface);
	}
}
