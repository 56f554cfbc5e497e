/*
 * Extends the Material text input field so that touch, drag, selection, context-menu, visibility
 * and long-click handling pass through a GDDLPWidgetUtil built in the constructors, while autofill
 * is turned off for the view and its descendants. Keyboard options and the input connection are
 * both handed to the GDDLPKeyboardControl singleton. saveState and restoreState keep the text and
 * the password-visibility state in a Bundle under keys built from the enclosing TextInputLayout's
 * id. In edit mode no helper is created, so every call on it is guarded by a null check.
 */
package com.solmetro.gd.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.textclassifier.TextClassifier;

import com.solmetro.gd.content_Impl.GDClipboardUtils;
import com.solmetro.gd.devicesecurity.StringFormatter;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class GDTextInputEditText extends TextInputEditText {
    /**
     * Null only in edit mode, where GDViewSetup returns before creating it.
     */
    private GDDLPWidgetUtil gdDLPWidgetUtil;
    private static final String VISIBILITY_TOGGLED_KEY_PREFIX = "PasswordVisibilityToggled";
    private static final String INPUT_FIELD_TEXT_KEY_PREFIX = "TextInputFieldText";

    /**
     * Each constructor ends in GDViewSetup, so outside edit mode the helper exists once
     * construction returns.
     */
    public GDTextInputEditText(Context context) {
        super(context);

        GDViewSetup();
    }

    public GDTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        GDViewSetup();
    }

    public GDTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        GDViewSetup();
    }

    private void GDViewSetup() {
        if (isInEditMode()) {
            return;
        }
        // The setter lets the helper install its own listener through
        // super.setOnLongClickListener; going through this class's override would pass the
        // listener back to the helper instead of to the view.
        gdDLPWidgetUtil = new GDDLPWidgetUtil( this, new GDDLPWidgetUtil.LongClickListenerSetter() {
            @Override
            public final void setPrivateLongClickListener(OnLongClickListener l) {
                setPrivateLongClickListenerImp(l);
            }
        });
        GDDLPKeyboardControl.getInstance().configureDLPKeyboardOptions(this);
        gdDLPWidgetUtil.initialize();
    }

    private void setPrivateLongClickListenerImp(OnLongClickListener l) {
        super.setOnLongClickListener(l);
    }


    /**
     * Values offered by the autofill service are ignored, matching the NONE type, null value and
     * exclusion reported below.
     */
    @Override
    public final void autofill(SparseArray<AutofillValue> values) {
        // disable auto fill
    }

    @Override
    public final void autofill(AutofillValue value){

    }

    @Override
    public final int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    @Override
    public final AutofillValue getAutofillValue() {
        return null;
    }

    @Override
    public final int getImportantForAutofill() {
        return View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS;
    }

    /**
     * Sets the classifier again on every lookup from the current secure-clipboard setting, so a
     * change to that setting applies on the next call; passing null lets TextView use its default
     * classifier.
     */
    @Override
    public final TextClassifier getTextClassifier() {
        GDClipboardUtils gdClipboardUtils = GDClipboardUtils.getInstance(getContext());
        if(gdClipboardUtils.isGDSecureClipBoardEnabled()){
            setTextClassifier(TextClassifier.NO_OP);
        }else {
            setTextClassifier(null); //Return handling back To SDK
        }
        return super.getTextClassifier();
    }

    @Override
    public final void setTextClassifier(TextClassifier textClassifier){
        super.setTextClassifier(textClassifier);
    }


    @Override
    public TextDirectionHeuristic getTextDirectionHeuristic() {
        // An explicit RTL or LTR layout direction fixes the text direction; any other value leaves
        // the choice to TextView.
        int layoutDirection = getLayoutDirection();
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() set text layout to RTL\n");
            return TextDirectionHeuristics.RTL;
        }
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() set text layout to LTR\n");
            return TextDirectionHeuristics.LTR;
        }
        GTLog.DBGPRINTF(16, "getTextDirectionHeuristic() call super method\n");
        return super.getTextDirectionHeuristic();
    }

    /**
     * Walks up the ancestors and returns the nearest TextInputLayout, or null once a parent is not
     * a View, as at the top of the hierarchy.
     */
    protected TextInputLayout getTextInputLayout()
    {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            if (parent instanceof TextInputLayout)
                return (TextInputLayout)parent;
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        // The keyboard control receives the created connection, and its return value is what this
        // view hands to the input method.
        return GDDLPKeyboardControl.getInstance().configureInputConnection(ic, getContext());
    }

    @Override
    public boolean onDragEvent(DragEvent event)
    {
        if(gdDLPWidgetUtil!=null) {
        // HANDLED returns false and SUPRESS returns true, both without calling super; NONE and any
        // other value fall through to the default drag handling.
        switch (gdDLPWidgetUtil.handleDragEvent(event)) {
            case DLP_ACTION_HANDLED:
                return false;
            case DLP_ACTION_SUPRESS:
                 return true;
            default:
                case DLP_ACTION_NONE:
                    break;
            }
        }
        return super.onDragEvent(event);
    }

    @Override
    public void onProvideAutofillStructure(ViewStructure structure, int flags) {
        super.onProvideAutofillStructure(structure, flags);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if(gdDLPWidgetUtil!=null) {
            gdDLPWidgetUtil.onSelectionChanged(selStart, selEnd);
        }
    }
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (gdDLPWidgetUtil!=null){
            // With the helper present its answer replaces TextView's handling entirely; without it
            // no menu action runs and false is returned.
            return gdDLPWidgetUtil.handleTextContextMenuItem(id);
        }
        return false;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(gdDLPWidgetUtil!=null) {
        // Same mapping as onDragEvent: only NONE, an unknown result or a missing helper reach the
        // default touch handling.
        switch (gdDLPWidgetUtil.handleTouchEvent(event)){
            case DLP_ACTION_HANDLED:
                return false;
            case DLP_ACTION_SUPRESS:
                return true;
            default:
                case DLP_ACTION_NONE:
                    return super.onTouchEvent(event);
        }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(gdDLPWidgetUtil!=null) {
            gdDLPWidgetUtil.onVisibilityChanged(visibility);
        }
    }

    /**
     * A password shown in plain text is switched back to hidden through the layout before the text
     * is cleared; a TextInputLayout ancestor is required here.
     */
    public void resetState() {
        final TextInputLayout textInputLayout = getTextInputLayout();

        if ( (getTransformationMethod() instanceof PasswordTransformationMethod) == false )
            textInputLayout.passwordVisibilityToggleRequested(true);

        setText("");
    }

    public void restoreState(Bundle savedState) {
        final TextInputLayout textInputLayout = getTextInputLayout();

        final int privateId = textInputLayout.getId();

        // For a layout id of 42 the text key is TextInputFieldText42.
        final String textKey = INPUT_FIELD_TEXT_KEY_PREFIX + privateId;
        final String text = savedState.getString(textKey);
        if (TextUtils.isEmpty(text) == false) {
            setText(text);
            // Puts the cursor after the restored text.
            setSelection(text.length());
        }

        final String visibilityToggledKey = VISIBILITY_TOGGLED_KEY_PREFIX + privateId;
        if (savedState.getBoolean(visibilityToggledKey, false))
            textInputLayout.passwordVisibilityToggleRequested(true);

        // All done. Value is no longer needed. Remove it.
        savedState.remove(textKey);
        savedState.remove(visibilityToggledKey);
    }

    public void saveState(Bundle stateToSave) {
        final int privateId = getTextInputLayout().getId();

        final String text = getText().toString();

        // Empty text is not stored, so a later restoreState leaves the field's text unchanged.
        if (TextUtils.isEmpty(text) == false) {
            final String textKey = INPUT_FIELD_TEXT_KEY_PREFIX + privateId;
            stateToSave.putString(textKey, text);
        }

        final String visibilityToggledKey = StringFormatter.format(VISIBILITY_TOGGLED_KEY_PREFIX, privateId);
        // True when the transformation is not a password one, meaning the password is currently
        // visible; this flag is stored even when the text is empty.
        boolean toggled = (getTransformationMethod() instanceof PasswordTransformationMethod) == false;

        stateToSave.putBoolean(visibilityToggledKey, toggled);
    }

    /**
     * Providing support for <CODE>setEditActionEnabled()</CODE><BR>
     * Refer to <CODE>EditAction</CODE> for instructions.
     */
    public void setEditActionEnabled(final EditAction action, final boolean fEnabled) {
        if(gdDLPWidgetUtil!=null) {
            gdDLPWidgetUtil.setEditActionEnabled(action, fEnabled);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener goes to the helper, never to the view directly; in edit mode nothing is
        // registered.
        if(gdDLPWidgetUtil!=null) {
            gdDLPWidgetUtil.setOnLongClickListener(l);
        }
    }
}
