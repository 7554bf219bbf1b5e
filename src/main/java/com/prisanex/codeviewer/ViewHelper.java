package com.prisanex.codeviewer;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

class ViewHelper
{
	/**
	 * Each row is a palette in COLOR_KEYS order, as 24-bit RGB without alpha; e.g. 0x66EE means
	 * 0x0066EE.
	 */
	static final int[][] THEME_COLORS = {
		{0x000000, 0x22BB00, 0xEE3300, 0x66EE, 0x4488, 0x880088, 0x888866, 0xFFFFEE} ,
		{0xAAAAAA, 0x668800, 0xFF6600, 0x3388FF, 0x88AACC, 0xCC66CC, 0xCCCC66, 0} ,
	};
	/**
	 * Order is fixed. The index is shared by colors, the SettingsFragment color rows and
	 * THEME_COLORS columns, and the strings are preference keys.
	 */
	static final String[] COLOR_KEYS = {"text", "comment", "string", "number", "keyword", "pragma", "lines", "background"};
	
	/**
	 * Pixel height of one unwrapped line of text in a default TextView style.
	 */
	static int measureTextHeight(final Context context, final String text) {
		TextView heightMeasure = new TextView(context);
		//large width avoids text wrapping
		final int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		final int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		heightMeasure.setText(text);
		heightMeasure.measure(width, height);
		return heightMeasure.getMeasuredHeight();
	}
	
	/**
	 * Styles the TextView equal to text with colors[0] at 1.11 × lineHeight, and the first
	 * TextView that differs with colors[4] at lineHeight. Sizes are in pixels, so a lineHeight of 36
	 * gives 39.96 px. Returns the parent of the first view, or null.
	 */
	static ViewGroup highlightMatching(final CodeViewerActivity activity, final View view, final String text) {
		TextView text_view = findTextView(view, text, true);
		ViewGroup container = null;
		if (text_view != null) {
			text_view.setTextColor(activity.navigationState.colors[0]);
			text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.11f * activity.navigationState.lineHeight);
			activity.textColorViews.add(text_view);
			if (text_view.getParent() instanceof ViewGroup) container = (ViewGroup) text_view.getParent();
		}
		text_view = findTextView(view, text, false);
		if (text_view != null) {
			text_view.setTextColor(activity.navigationState.colors[4]);
			text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.0f * activity.navigationState.lineHeight);
			activity.keywordColorViews.add(text_view);
		}
		return container;
	}
	
	/**
	 * Depth-first search. With match true it returns the first TextView whose text equals text,
	 * and with match false the first whose text differs. A null view or any exception gives null.
	 */
	static TextView findTextView(final View view, final String text, final boolean match) {
		if (view == null) return null;
		try {
			if (view instanceof TextView) {
				//look for view matching the specified string
				TextView text_view = (TextView) view;
				final boolean matching = text.compareTo(text_view.getText().toString()) == 0;
				if (!match && !matching) return text_view; //if not looking for a match, return first view with different text
				if (match && matching) return text_view; //if looking for a match, return matching view
			}
			if (view instanceof ViewGroup) {
				ViewGroup container = (ViewGroup) view;
				for (int i = 0; i < container.getChildCount(); i++) {
					//descend into hierarchy, depth-first order
					TextView result = findTextView(container.getChildAt(i), text, match);
					if (result != null) return result;
				}
			}
		}
		catch (final Throwable thr) {}
		return null;
	}
	
	/**
	 * Formats the low 24 bits as six lowercase hex digits, e.g. 0xFF22BB00 gives "#22bb00".
	 */
	static String colorToHex(final int color) {
		final int intColor = color & 0xFFFFFF;
		StringBuilder hex = new StringBuilder("#");
		// Shifts 20, 16, …, 0 take six nibbles, most significant first.
		for (int shift = 20; shift >= 0; shift -= 4) {
			int digit = (intColor >> shift) & 0xF;
			if (digit < 10) {
				hex.append((char) ('0' + digit));
			}
			else {
				hex.append((char) ('a' + digit - 10));
			}
		}
		return hex.toString();
	}

	static boolean isDigit(final char character) {
		return character >= '0' && character <= '9';
	}
	
	/**
	 * ASCII letters and '_' only; digits and '$' are not accepted.
	 */
	static boolean isIdentifierStart(final char character) {
		return character >= 'a' && character <= 'z' || character >= 'A' && character <= 'Z' || character == '_';
	}
	
	static boolean isDirectory(final String filename) {
		// A null, missing or non-directory path gives false.
		if (filename == null) return false;
		final File file = new File(filename);
		return file.exists() && file.isDirectory();
	}
	
	/**
	 * ASCII hex digits only, in either case.
	 */
	static boolean isHexDigit(final char c) {
		final boolean lower = c >= 'a' && c <= 'f';
		final boolean upper = c >= 'A' && c <= 'F';
		return isDigit(c) || lower || upper;
	}
}
