/*
 * Search bar that inflates its own search button, query field and clear button and forwards user
 * activity to listeners set by its owner. Typing reports each change to the query listener.
 * Tapping the field or the search button reports a search click. Focus changes toggle the clear
 * button and hide the keyboard. close can be reached from the clear button, the accessibility
 * delegate or outside callers; it drops focus, hides the clear button, notifies the close listener
 * and empties the field.
 */
package com.solmetro.launcher.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solmetro.gd.widget.GDEditText;

import resources.Ids;
import resourceids.LayoutIds;

public class AppsSearchView extends LinearLayout {
    private OnFocusChangedListener focusChangedListener;
    private OnQueryTextListener queryListener;
    private View.OnClickListener searchClickListener;
    private OnCloseListener closeListener;
    private GDEditText queryEditText;
    private View clearButton;

    public AppsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppsSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View rootView = inflate(getContext(), LayoutIds.appsSearchView, this);
        ImageButton searchButton = rootView.findViewById(Ids.searchButton);
        queryEditText = rootView.findViewById(Ids.queryEditText);
        clearButton = rootView.findViewById(Ids.clearButton);

        // Shows the clear button only if the field already holds focus when it is inflated.
        clearButton.setVisibility(queryEditText.isFocused() ? VISIBLE : GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query listener is called without a null check, so it has to be set before
                // the first text change.
                queryListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        queryEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				// The first tap release while the clear button is hidden counts as starting a
				// search. It reports a search click and reveals the clear button, so later taps do
				// nothing here.
				if (event.getAction() == MotionEvent.ACTION_UP && clearButton.getVisibility() != VISIBLE) {
                    if (searchClickListener != null) {
                        searchClickListener.onClick(v);
                    }
                    clearButton.setVisibility(VISIBLE);
                }
				// Returning false leaves the touch to the field itself, so the field still gets
				// focus and places the cursor.
				return false;
            }
        });

        setAccessibilityDelegate(new AccessibilityCloseDelegate());

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchClickListener != null) {
                    searchClickListener.onClick(v);
                }
            }
        });

        queryEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button stays visible after focus is lost if the trimmed text is not
                // empty.
                clearButton.setVisibility(hasFocus || !getText().isEmpty() ? VISIBLE : GONE);
                // Like the query listener, the focus listener is called with no null check.
                focusChangedListener.onFocusChanged(hasFocus);
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)queryEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        return super.dispatchTouchEvent(motionEvent);
    }

    public String getText() {
        return queryEditText.getText().toString().trim();
    }

    public void close() {
        // Clearing focus first fires the focus listener, which may show the clear button; the next
        // line hides it regardless.
        queryEditText.clearFocus();

        clearButton.setVisibility(GONE);
        if (closeListener != null) {
            closeListener.onClose();
        }

        // Emptying the field fires onTextChanged, which passes an empty string to the query
        // listener, so this step is skipped when no query listener is set.
        if (queryListener != null) {
            queryEditText.setText("");
        }
    }

    public void showKeyboard() {
        // Focus is requested first so that the soft keyboard opens for the query field.
        queryEditText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) queryEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(queryEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the query field is enabled or disabled; the layout's own enabled state and the
        // buttons are left as they were.
        queryEditText.setEnabled(enabled);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnFocusChangedListener(OnFocusChangedListener listener) {
        focusChangedListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchClickListener(View.OnClickListener listener) {
        searchClickListener = listener;
    }

    public interface OnFocusChangedListener {
        boolean onFocusChanged(boolean hasFocus);
    }

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    // Closes the search when accessibility focus leaves it
    private class AccessibilityCloseDelegate extends View.AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            // Closes the search when a child reports that accessibility focus was cleared, the
            // field has no input focus and the clear button has no accessibility focus. The event
            // is still passed on.
            if (!queryEditText.isFocused() && !clearButton.isAccessibilityFocused() && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                AppsSearchView.this.close();
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
