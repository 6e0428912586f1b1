/*
 * Shows an animated loading GIF, then after a fixed delay opens MainActivity and finishes itself
 * with a custom exit animation. The delayed Runnable is kept in a field so onDestroy can cancel it
 * if the splash goes away first.
 */
package com.zalvevo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalvevo.android.R;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends BaseActivity {

    /**
     * Built while the activity is constructed, so it posts to that thread's looper.
     */
    private final Handler handler = new Handler();
    private Runnable openMain;

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
        GifImageView ivGifLoader = (GifImageView) findViewById(R.id.ivGIFLoader);
        ivGifLoader.setImageResource(R.mipmap.ua_loading);

        // After 3000 ms, opens MainActivity and closes the splash screen, unless the splash was
        // destroyed first (onDestroy removes it).
        handler.postDelayed(openMain = new Runnable() {
            public void run() {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            }
        }, 3000);

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition right after super.finish applies splash_enter and
        // splash_exit to this closing transition.
        overridePendingTransition(R.anim.splash_enter, R.anim.splash_exit);
    }
}
