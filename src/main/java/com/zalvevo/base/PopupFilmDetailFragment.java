/*
 * Shows a full-width dialog with a film's poster, details, synopsis and, when there is one, a
 * YouTube trailer thumbnail. newInstance serializes the Film to JSON under Constant.FILM_ITEM, and
 * onCreateView parses it back, so the film reaches the dialog only through the fragment arguments.
 * onCreateView fills the views and connects the click handlers, onResume widens the window, and
 * onClick handles closing the dialog and expanding the synopsis. Tapping the poster opens
 * PopupImageActivity with only the image URL.
 */
package com.zalvevo.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.zalvevo.android.R;
import com.zalvevo.server.object.Film;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PopupFilmDetailFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Filled in onCreateView and read again by onClick, so onClick relies on the view having been
	 * created first.
	 */
	Film filmItem;
	/**
	 * Kept as fields because onClick toggles the synopsis and changes the visibility of the text
	 * link after onCreateView returns.
	 */
	private ExpandableTextView tvSynopsis;
	private TextView btnMoreTextView;

	public static PopupFilmDetailFragment newInstance(Film filmItem) {
		PopupFilmDetailFragment frag = new PopupFilmDetailFragment();
		Bundle args = new Bundle();
		// Storing the film as JSON in the arguments lets the framework recreate the fragment with
		// the same film.
		args.putString(Constant.FILM_ITEM, new Gson().toJson(filmItem));
		frag.setArguments(args);
		return frag;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// getArguments() is null if the fragment was not built through newInstance, so this line
		// depends on that factory.
		filmItem = new Gson().fromJson(getArguments().getString(Constant.FILM_ITEM), Film.class);
		Utils.sendGAScreen("pg_MovInfo_Details");
		Utils.sendGAEvent("UI", "Movie_Details", filmItem.filmId);
		View rootView = inflater.inflate(R.layout.popup_film_detail, container);

		ImageView ivPoster = (ImageView) rootView.findViewById(R.id.ivPoster);
		TextView tvMovieName = (TextView) rootView.findViewById(R.id.tvMovieName);
		TextView tvSup = (TextView) rootView.findViewById(R.id.tvSub);

		tvMovieName.setText(filmItem.getLocaleTitle());
		tvSup.setText(filmItem.getReleaseDate(getContext()));

		ImageLoader.getInstance().displayImage(filmItem.getGraphicUrl(), ivPoster);

		// Only "imageUrl" is passed, so PopupImageActivity starts with its default zoom scale of 1
		// and adds no click-through to the film details.
		ivPoster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putString("imageUrl", filmItem.imageUrl);
				Utils.presentActivity(getActivity(), PopupImageActivity.class, args);
				getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
			}
		});

		tvSynopsis = (ExpandableTextView) rootView.findViewById(R.id.tvSynopsis);
		final Button btnMore = (Button) rootView.findViewById(R.id.btnMore);
		btnMoreTextView = (TextView) rootView.findViewById(R.id.btnMoreTextView);
		TextView tvGenre = (TextView) rootView.findViewById(R.id.tvGenre);
		TextView tvClass = (TextView) rootView.findViewById(R.id.tvClass);
		TextView tvLanguage = (TextView) rootView.findViewById(R.id.tvLanguage);
		TextView tvDuration = (TextView) rootView.findViewById(R.id.tvDuration);
		TextView tvActor = (TextView) rootView.findViewById(R.id.tvActor);
		TextView tvDirector = (TextView) rootView.findViewById(R.id.tvDirector);

		YouTubeThumbnailView youtubeView =
				(YouTubeThumbnailView) rootView.findViewById(R.id.youtubeView);
		final String videoId = filmItem.getYoutubeId();
		// An empty or null trailer id hides the whole trailer container instead of initializing
		// the thumbnail view.
		if (!TextUtils.isEmpty(videoId)) {
			youtubeView.initialize(Utils.YouTubeAPIKey,
					new YouTubeThumbnailView.OnInitializedListener() {
						@Override
						public void onInitializationSuccess(
								YouTubeThumbnailView youTubeThumbnailView,
								@NonNull final YouTubeThumbnailLoader youTubeThumbnailLoader) {
							// Once the thumbnail has loaded, the loader is released because it is
							// not needed again.
							youTubeThumbnailLoader.setVideo(videoId);
							youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
								@Override
								public void onThumbnailLoaded(
										YouTubeThumbnailView youTubeThumbnailView,
										String s) {
									youTubeThumbnailLoader.release();
								}

								@Override
								public void onThumbnailError(
										YouTubeThumbnailView youTubeThumbnailView,
										YouTubeThumbnailLoader.ErrorReason errorReason) {

								}
							});
						}

						@Override
						public void onInitializationFailure(
								YouTubeThumbnailView youTubeThumbnailView,
								YouTubeInitializationResult youTubeInitializationResult) {

						}
					});
			// Opens the trailer through a YouTube play intent, asking for fullscreen and not
			// finishing when the video ends.
			youtubeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(getContext(),
							videoId, true, false);
					startActivity(intent);
				}
			});
		} else {
			rootView.findViewById(R.id.youtubeContainerView).setVisibility(View.GONE);
		}

		tvGenre.setText(filmItem.getLocaleGenre());
		tvActor.setText(filmItem.getLocaleActorsList());
		tvDirector.setText(filmItem.getLocaleDirectorsList());
		tvSynopsis.setText(filmItem.getLocaleSynopsis());
		tvClass.setText(filmItem.getLocaleRating());
		tvLanguage.setText(filmItem.getLocaleLanguage());
		tvDuration.setText(Utils.parseRunTime(filmItem.runTime));
		// The running time is shown only for films that are on sale, even though its text is
		// always set.
		tvDuration.setVisibility(filmItem.isOnSale ? View.VISIBLE : View.GONE);

		// Both the button and the text link send the same analytics event and toggle the synopsis.
		btnMore.setOnClickListener(this);
		btnMoreTextView.setOnClickListener(this);

		rootView.findViewById(R.id.btnClose).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stretch the dialog to the full screen width
		DisplayMetrics met = new DisplayMetrics();
		// Uses the display's full pixel width. Only the width is changed, so the height stays as
		// the layout set it.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(met);
		Window window = getDialog().getWindow();
		// getWindow can return null, for example when the dialog has no window, so the resize is
		// skipped in that case.
		if (null != window) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = met.widthPixels;
			window.setAttributes(params);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnClose:
				dismiss();
				break;
			case R.id.btnMore:
			case R.id.btnMoreTextView:
				Utils.sendGAEvent("UI", "Movie_DetailsMore", filmItem.filmId);
				tvSynopsis.toggle();
				// When the synopsis reports it is not expanded after the toggle, the text link is
				// hidden; otherwise it is shown. btnMore stays visible either way.
				if (!tvSynopsis.isExpanded()) {
					btnMoreTextView.setVisibility(View.GONE);
				} else {
					btnMoreTextView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
}
