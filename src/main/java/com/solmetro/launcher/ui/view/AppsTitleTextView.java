/*
 * Text view that, before each draw, tightens letter spacing when its text is at least as wide as
 * the view or its parent's usable width. It also narrows the glyphs when the first line is still
 * ellipsized. When either setting changes, the draw is cancelled so layout runs again with the new
 * values.
 */
package com.solmetro.launcher.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.solmetro.gd.widget.GDAppCompatTextView;

/**
 * TextView, который изменяет расстояние между буквами (для предотвращения ellipsize),
 * чтобы максимально сохранить в нем содержимое.
 */
public class AppsTitleTextView extends GDAppCompatTextView {

    /**
     * Four density pixels of extra horizontal room, for example 8 px at density 2.
     */
    private final float horizontalPaddingExtra = getResources().getDisplayMetrics().density * 4;

    public AppsTitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppsTitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int getDefaultPaintTextWidth() {
        Rect rect = new Rect();
        // A fresh paint that copies only the text size measures the text without the current
        // spacing and scale, so the spacing decision does not feed on itself.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(getPaint().getTextSize());
        String textContent = getText().toString();
        textPaint.getTextBounds(textContent, 0, getText().length(), rect);
        return rect.width();
    }

    private float getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight() + horizontalPaddingExtra;
    }

    private int getParentContainerWidth() {
        Rect rect = new Rect();
        View parent = (View) getParent();
        parent.getDrawingRect(rect);
        // For example, a 200 px parent with 10 px padding on each side at density 2 gives 200 - 28
        // = 172 px.
        return (int) (rect.width() - getHorizontalPadding());
    }

    private boolean updateTextScaleX() {
        float prevScaleXValue = getTextScaleX();
        // Scale drops to 0.8 when the first line reports ellipsized characters, and is 1
        // otherwise.
        final boolean isReducedTextScale = getLayout() != null && getLayout().getEllipsisCount(0) > 0;
        final float newScaleXValue = isReducedTextScale ? 0.8f : 1f;

        getPaint().setTextScaleX(newScaleXValue);

        return prevScaleXValue != newScaleXValue;
    }

    /*
     * Если текст не укладывается по ширине, уменьшается расстояние между буквами.
     */
    private boolean updateLetterSpacing() {
        final float prevLetterSpacing = getLetterSpacing();
        final float requiredLetterSpacing = (getDefaultPaintTextWidth() >= getParentContainerWidth() || getDefaultPaintTextWidth() >= getWidth()) ? -0.07f : 0f;

        setLetterSpacing(requiredLetterSpacing);
        // If the spacing changed, short-circuiting skips the scale update until the next pre-draw
        // pass.
        return requiredLetterSpacing != prevLetterSpacing || updateTextScaleX();
    }

    @Override
    public boolean onPreDraw() {
        if (!updateLetterSpacing()) {
            return super.onPreDraw();
        }
        // Returning false cancels this draw so layout runs again with the new spacing or scale.
        return false;
    }
}
