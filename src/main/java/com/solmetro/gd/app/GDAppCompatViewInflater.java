/*
 * Swaps AppCompat's standard text and search widgets for their GD widget subclasses during layout
 * inflation. createView matches the tag name from the layout against both the short GD names and
 * the library class names, then calls the matching protected factory method. Each factory builds
 * the GD widget from the given context and attributes. Any other tag name makes createView return
 * null.
 */
package com.solmetro.gd.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;

import com.solmetro.gd.widget.GDAppCompatAutoCompleteTextView;
import com.solmetro.gd.widget.GDAppCompatCheckedTextView;
import com.solmetro.gd.widget.GDAppCompatEditText;
import com.solmetro.gd.widget.GDAppCompatMultiAutoCompleteTextView;
import com.solmetro.gd.widget.GDAppCompatSearchView;
import com.solmetro.gd.widget.GDAppCompatTextView;
import com.solmetro.gd.widget.GDTextInputEditText;

public class GDAppCompatViewInflater extends AppCompatViewInflater {

    @Override
    protected AppCompatTextView createTextView(Context context, AttributeSet attrs) {
        // createView reaches these factories through ordinary method calls, so a subclass that
        // overrides one factory also changes what createView returns for that tag.
        return new GDAppCompatTextView(context, attrs);
    }

    @Override
    protected AppCompatMultiAutoCompleteTextView createMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        return new GDAppCompatMultiAutoCompleteTextView(context, attrs);
    }

    @Override
    protected AppCompatCheckedTextView createCheckedTextView(Context context, AttributeSet attrs) {
        return new GDAppCompatCheckedTextView(context, attrs);
    }

    @Override
    protected AppCompatEditText createEditText(Context context, AttributeSet attrs) {
        return new GDAppCompatEditText(context, attrs);
    }

    protected SearchView createSearchView(Context context, AttributeSet attrs) {
        return new GDAppCompatSearchView(context, attrs);
    }

    @Override
    protected AppCompatAutoCompleteTextView createAutoCompleteTextView(Context context, AttributeSet attrs) {
        return new GDAppCompatAutoCompleteTextView(context, attrs);
    }

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {

        // This stays null when no case matches, so a tag such as "Button" yields null. A null name
        // would make the switch throw NullPointerException.
        View view = null;

        // the name of the view decides which GDAppCompat view is created
        switch (name) {
            // Each pair of labels sends the short GD tag and the full library class name to the
            // same factory, so layouts may use either form.
            case "androidx.appcompat.widget.AppCompatEditText":
            case "GDAppCompatEditText":
                view = createEditText(context, attrs);
                break;
            case "GDAppCompatCheckedTextView":
            case "androidx.appcompat.widget.AppCompatCheckedTextView":
                view = createCheckedTextView(context, attrs);
                break;
            case "GDAppCompatMultiAutoCompleteTextView":
            case "androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView":
                view = createMultiAutoCompleteTextView(context, attrs);
                break;
            case "GDAppCompatSearchView":
            case "androidx.appcompat.widget.SearchView":
                view = createSearchView(context, attrs);
                break;
            case "GDAppCompatTextView":
            case "androidx.appcompat.widget.AppCompatTextView":
                view = createTextView(context, attrs);
                break;
            case "GDAppCompatAutoCompleteTextView":
            case "androidx.appcompat.widget.AppCompatAutoCompleteTextView":
                view = createAutoCompleteTextView(context, attrs);
                break;
            // The Material library's TextInputEditText is also replaced, so this switch covers
            // more than the AppCompat classes.
            case "GDTextInputEditText":
            case "com.google.android.material.textfield.TextInputEditText":
                view = createTextInputEditText(context, attrs);
                break;
        }

        return view;
    }

    /**
     * The declared return type is AppCompatEditText, so GDTextInputEditText must be assignable to
     * it for this to compile.
     */
    protected AppCompatEditText createTextInputEditText(Context context, AttributeSet attrs) {
        return new GDTextInputEditText(context, attrs);
    }
}
