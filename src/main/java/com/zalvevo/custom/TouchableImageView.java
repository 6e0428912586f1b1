package com.zalvevo.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Single-finger touches end in a click, and multi-finger touches go to pinch detection. Every
 * touch event is consumed here.
 */
public class TouchableImageView extends ImageView implements View.OnTouchListener {

    // Event Listener
    public TouchableImageViewListener    listener;
    public interface TouchableImageViewListener {
        void    onPinchView();
        void    onClickedView();
    }

    private ScaleGestureDetector scaleDetector;
    // Set once a second finger joins the touch, so the last finger's release is no click.
    private boolean pinching;

    public TouchableImageView(Context context) {
        super(context);
        initView();
    }

    public TouchableImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TouchableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Runs on every scale step, so one pinch reports many times.
                if(listener != null) listener.onPinchView();
                return true;
            }
        });
        this.setOnTouchListener (this);
    }

    /**
     * Notifies the listener before the default handling, so clicks from accessibility services
     * reach it too.
     */
    @Override
    public boolean performClick () {
        if(listener != null) listener.onClickedView();
        return super.performClick();
    }

    /**
     * Returning true consumes every event. The detector only sees events with two or more
     * pointers, so it never gets the first ACTION_DOWN. Lifting the last finger after a pinch is
     * an ACTION_UP with one pointer, which is no click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if( event.getPointerCount() < 2 ) { //Accept only one finger
            if(event.getAction() == MotionEvent.ACTION_DOWN) pinching = false;
            if(event.getAction() == MotionEvent.ACTION_UP && !pinching) performClick();
        } else {
            pinching = true;
            if(scaleDetector != null) scaleDetector.onTouchEvent(event);
        }

        return true;
    }

}
