/*
 * Keeps the on-screen keyboard hidden for this text field by asking InputMethodManager to hide it
 * on every focus change and touch, while the field otherwise keeps normal EditText behavior.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * this class for disable soft keyboard while clicking the edit text
 */
public class PhoneNumberText extends EditText {

    public PhoneNumberText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(),0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is handled by EditText first, so the cursor still moves, and only then is the
        // keyboard hidden; the original result is returned.
        boolean ret = super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(),0);
        }
        return ret;
    }
}
