/*
 * Looping loading animation of four bitmap frames decoded from drawable resources, shown 100 ms
 * each. initFrame, run by the constructor, fills two parallel arrays of frames and delays and
 * registers each pair with addFrame. getFrame and getFrameDelay answer from those arrays, and
 * finalize recycles the bitmaps.
 */
package com.evnevo.uacinemaapps.resource;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evnevo.uacinemaapps.R;

public class LoadingDrawable extends AnimationDrawable {
    private static final String TAG = LoadingDrawable.class.getSimpleName();
    private static final boolean ISDEBUG = false;
    /**
     * Holds the same objects passed to addFrame, so index i here is frame i of the animation.
     */
    private Drawable[] dwList = null;
    /**
     * Delay in milliseconds for the frame at the same index of dwList.
     */
    private int[] intDelayList = null;
    
    public LoadingDrawable(Resources rs){
        this.initFrame(rs);
    }
    protected void initFrame(Resources rs){
        dwList = new Drawable[4];
        // Bitmaps of its own, not the Resources' shared ones, since finalize recycles them.
        dwList[0] = new BitmapDrawable(rs, BitmapFactory.decodeResource(rs, R.drawable.icon_logo_1));
        dwList[1] = new BitmapDrawable(rs, BitmapFactory.decodeResource(rs, R.drawable.icon_logo_2));
        dwList[2] = new BitmapDrawable(rs, BitmapFactory.decodeResource(rs, R.drawable.icon_logo_3));
        dwList[3] = new BitmapDrawable(rs, BitmapFactory.decodeResource(rs, R.drawable.icon_logo_4));
        intDelayList = new int[4];
        intDelayList[0] = 100;
        intDelayList[1] = 100;
        intDelayList[2] = 100;
        intDelayList[3] = 100;
        // Both arrays have length 4, so each index pairs one frame with its delay.
        for (int i = 0; i < dwList.length; i++) {
            addFrame(dwList[i], intDelayList[i]);
        }
        // Not one-shot, so after the fourth frame playback wraps back to the first.
        this.setOneShot(false);
    }
    @Override
    public void finalize() throws Throwable{
        for (int i = 0; i < dwList.length; i++) {
            // Only BitmapDrawable entries own a bitmap to recycle, and recycled frames can no
            // longer be drawn.
            if (dwList[i] instanceof BitmapDrawable){
                BitmapDrawable dw = (BitmapDrawable)dwList[i];
                dw.getBitmap().recycle();
            }
        }
        super.finalize();
    }

    @Override
    public Drawable getFrame(int intPosition) {
        return dwList[intPosition];
    }

    public int getFrameDelay(int intPosition) {
        return intDelayList[intPosition];
    } 
}
