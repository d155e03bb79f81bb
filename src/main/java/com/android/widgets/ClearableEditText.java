/*
 * Shows the clear icon as the right compound drawable only while the field is focused and
 * non-empty. Text and focus changes refresh it, and a tap on the icon's area clears the text.
 */
package com.android.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear button at its right end while it has focus and text; tapping the
 * button empties the field.
 */
public class ClearableEditText extends EditText {
    private Drawable mClear;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The icon is 1.2 times the text size, for example 48px for 40px text.
        int size = (int) (getTextSize() * 1.2f);
        mClear.setBounds(0, 0, size, size);
        updateClear();
    }

    private void updateClear() {
        // Called from the superclass constructor through onTextChanged, before mClear exists.
        if (mClear == null) return;
        Drawable[] d = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and replaces only the right one.
        setCompoundDrawables(d[0], d[1], isFocused() && length() > 0 ? mClear : null, d[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClear();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger-up counts, and only while the icon is showing. The hit area starts the
        // icon's width before the right padding: with width 400, padding 10 and icon 48, x must be
        // at least 342.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == mClear
                && event.getX() >= getWidth() - getPaddingRight() - mClear.getBounds().width()) {
            // Clearing calls onTextChanged, which hides the icon. The event is consumed, so the
            // field does not also move its cursor.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
