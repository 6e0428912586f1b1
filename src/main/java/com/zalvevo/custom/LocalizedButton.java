/*
 * A button whose text comes from a key resolved through Utils.LocaleString rather than from
 * literal text. Every constructor resolves the textKey layout attribute, and setLocalizedString
 * can switch to another key later.
 */
package com.zalvevo.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

public class LocalizedButton extends AppCompatButton {

    public LocalizedButton(Context context) {
        super(context);
        init(context, null);
    }

    public LocalizedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LocalizedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Reads the key from the textKey attribute of the LocalizedTextView styleable. Without that
     * attribute the key is null, so the text ends up empty.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextView);
        if (null != typedArray) {
            String key = typedArray.getString(R.styleable.LocalizedTextView_textKey);
            setLocalizedString(key);
        }
        // Recycling returns the TypedArray to the shared pool, so it must not be read after this.
        typedArray.recycle();
    }

    public void setLocalizedString(String key) {
        setText(Utils.LocaleString(key));
    }

    public void setLocalizedString(CharSequence key) {
        // The cast accepts only String keys; any other CharSequence, such as a spanned string,
        // throws ClassCastException.
        setText(Utils.LocaleString((String)key));
    }
}
