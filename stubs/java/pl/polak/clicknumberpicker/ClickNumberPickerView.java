/* Stand-in for the ClickNumberPicker library, which no registry serves here. */
package pl.polak.clicknumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A whole number from 0 up, shown between a minus and a plus control. A tap on either changes
 * the value by one and tells the listener; the value never goes below 0.
 */
public class ClickNumberPickerView extends LinearLayout {
    private final TextView valueView;
    private float value;
    private ClickNumberPickerListener listener;

    public ClickNumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addControl("-", -1, PickerClickType.LEFT);
        valueView = addControl("0", 0, PickerClickType.NONE);
        addControl("+", 1, PickerClickType.RIGHT);
    }

    private TextView addControl(String text, final int step, final PickerClickType type) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        if (step != 0) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeValue(step, type);
                }
            });
        }
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return view;
    }

    private void changeValue(int step, PickerClickType type) {
        float previousValue = value;
        value = Math.max(0, value + step);
        if (value != previousValue) {
            valueView.setText(String.valueOf((int) value));
            if (listener != null) {
                listener.onValueChange(previousValue, value, type);
            }
        }
    }

    /** Shows the value without telling the listener. */
    public void setPickerValue(float value) {
        this.value = value;
        valueView.setText(String.valueOf((int) value));
    }

    public void setClickNumberPickerListener(ClickNumberPickerListener listener) {
        this.listener = listener;
    }
}
