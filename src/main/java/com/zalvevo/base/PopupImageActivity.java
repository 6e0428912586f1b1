/*
 * Shows a single zoomable image loaded from the "imageUrl" extra, starting at the
 * "initialZoomScale" extra. If the screen was opened zoomed in, pinching back to scale 1 or less
 * closes it. When a FILM_ITEM JSON extra is present, tapping the image opens FilmDetailActivity
 * for that film and closes this screen.
 */
package com.zalvevo.base;

import android.os.Bundle;
import android.view.View;

import com.zalvevo.BaseActivity;
import com.zalvevo.FilmDetailActivity;
import com.zalvevo.android.R;
import com.zalvevo.server.object.Film;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PopupImageActivity extends BaseActivity {

	private PhotoView imageView;
	private float initialZoomScale;

	@Override
	public int getLayoutId() {
		return R.layout.popup_film_poster;
	}

	@Override
	public void onCreateUI(Bundle savedInstanceState) {
		displayBackButton();
		clearLogo();

		String url = getIntent().getStringExtra("imageUrl");
		// Defaults to 1 when the extra is missing. In that case the pinch-to-close check below can
		// never fire.
		initialZoomScale = getIntent().getFloatExtra("initialZoomScale", 1);
		imageView = (PhotoView) findViewById(R.id.ivPoster);
		imageView.setOnScaleChangeListener(new OnScaleChangedListener() {
			@Override
			public void onScaleChange(float scaleFactor, float focusX, float focusY) {
				float now = imageView.getScale();
				// For example, opened at 2.5 and pinched down to 1.0, the screen finishes with a
				// fade. Opened at 1, it closes only through the back button or a tap.
				if (initialZoomScale > 1 && now <= 1) {
					PopupImageActivity.this.finish();
					overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
				}
			}
		});
		ImageLoader.getInstance().displayImage(url, imageView);

		// The background thread only posts setScale to the main thread, so the scale is applied
		// after onCreateUI has returned rather than during it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageView.setScale(initialZoomScale);
						}
					});
				} catch (Exception e) {

				}
			}
		}).start();

		final String filmJson = getIntent().getStringExtra(Constant.FILM_ITEM);
		if (filmJson != null) {
			// The film JSON is parsed and re-serialized when the image is tapped, and the result
			// becomes the FILM_ITEM argument for FilmDetailActivity.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Film filmItem = new Gson().fromJson(filmJson, Film.class);
					Bundle args = new Bundle();
					args.putString(Constant.FILM_ITEM, new Gson().toJson(filmItem));
					Utils.presentActivity(PopupImageActivity.this, FilmDetailActivity.class, args);
					finish();
					overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
				}
			});
		}
	}
}
