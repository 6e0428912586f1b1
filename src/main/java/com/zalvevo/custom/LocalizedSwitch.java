/*
 * A platform Switch whose label comes from a key looked up through Utils.LocaleString. The
 * constructors resolve the textKey layout attribute, and setLocalizedString can replace the label
 * later.
 */
package com.zalvevo.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

public class LocalizedSwitch extends Switch {

    public LocalizedSwitch(Context context) {
        super(context);
        init(context, null);
    }

    public LocalizedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LocalizedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Shares the LocalizedTextView styleable and reads the key from its textKey attribute. A
     * missing attribute yields a null key and empty text.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextView);
        if (null != typedArray) {
            String key = typedArray.getString(R.styleable.LocalizedTextView_textKey);
            setLocalizedString(key);
        }
        // Recycling hands the TypedArray back to the pool, so reading it after this line is not
        // allowed.
        typedArray.recycle();
    }

    public void setLocalizedString(String key) {
        setText(Utils.LocaleString(key));
    }

    public void setLocalizedString(CharSequence key) {
        // Only a String passes this cast; a spanned or other CharSequence key throws
        // ClassCastException.
        setText(Utils.LocaleString((String)key));
    }
}
