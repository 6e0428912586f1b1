/*
 * A text view that shows the translation of a key through Utils.LocaleString instead of literal
 * text. Each constructor applies the textKey layout attribute, and setLocalizedString lets code
 * change the key afterwards.
 */
package com.zalvevo.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

public class LocalizedTextView extends AppCompatTextView {

    public LocalizedTextView(Context context) {
        super(context);
        init(context, null);
    }

    public LocalizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LocalizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The key comes from the styleable's textKey attribute. With no attribute, as in the
     * one-argument constructor, the key is null and the text is empty.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextView);
        if (null != typedArray) {
            String key = typedArray.getString(R.styleable.LocalizedTextView_textKey);
            setLocalizedString(key);
        }
        // The TypedArray goes back to the shared pool here and must not be used after this point.
        typedArray.recycle();
    }

    public void setLocalizedString(String key) {
        setText(Utils.LocaleString(key));
    }

    public void setLocalizedString(CharSequence key) {
        // Casts to String, so a key given as any other CharSequence type throws
        // ClassCastException.
        setText(Utils.LocaleString((String)key));
    }

}
