package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

/**
 * SearchView whose query field follows the GD keyboard policy.
 */
public class GDAppCompatSearchView extends SearchView {

	public GDAppCompatSearchView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		GDViewSetup();
	}

	private void GDViewSetup() {
		if (isInEditMode())
			return;

		final TextView queryField = findViewById(androidx.appcompat.R.id.search_src_text);
		GDDLPKeyboardControl.getInstance().configureDLPKeyboardOptions(queryField);
	}
}
