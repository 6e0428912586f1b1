/*
 * Shows the details of one film inside FilmDetailActivity. The film is read from the host activity
 * when the fragment attaches, and onViewCreated then fills the genre, rating, language, cast,
 * director, synopsis and run-time views from it. When the film has a YouTube id, a thumbnail is
 * loaded into the view and a tap on it opens the video through YouTubeIntents; otherwise the whole
 * trailer container is hidden. The More button and its text label both go to onClick, which
 * toggles the expandable synopsis and reports an event tagged with the film id.
 */
package com.zalvevo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.blogc.android.views.ExpandableTextView;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Film;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

public class FilmDetailFragment extends BaseFragment implements View.OnClickListener {
    private ExpandableTextView tvSynopsis;
    private TextView btnMoreTextView;
    /**
     * Set in onAttach so that every later lifecycle callback can read it; onViewCreated and
     * onClick use it without a null check.
     */
    private Film filmItem;
    /**
     * Null or zero-length when the film has no trailer. The thumbnail and click listeners read
     * this field rather than a local, so they see the value assigned in onViewCreated.
     */
    @Nullable
    private String videoId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means the fragment can only attach to FilmDetailActivity; any other host throws
        // a ClassCastException. The film must already be available from the activity at attach
        // time.
        filmItem = ((FilmDetailActivity) context).getFilmItem();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_film_detail;
    }

    @Override
    public void onViewCreated(@Nullable Bundle savedInstanceState) {
    	// Both reports are sent each time the view is created, before any view lookup.
    	Utils.sendGAScreen("pg_MovInfo_Details");
    	Utils.sendGAEvent("UI", "Movie_Details", filmItem.filmId);
        tvSynopsis = (ExpandableTextView) mainView.findViewById(R.id.tvSynopsis);
        Button btnMore = (Button) mainView.findViewById(R.id.btnMore);
        btnMoreTextView = (TextView) mainView.findViewById(R.id.btnMoreTextView);
        TextView tvGenre = (TextView) mainView.findViewById(R.id.tvGenre);
        TextView tvClass = (TextView) mainView.findViewById(R.id.tvClass);
        TextView tvLanguage = (TextView) mainView.findViewById(R.id.tvLanguage);
        TextView tvDuration = (TextView) mainView.findViewById(R.id.tvDuration);
        TextView tvActor = (TextView) mainView.findViewById(R.id.tvActor);
        TextView tvDirector = (TextView) mainView.findViewById(R.id.tvDirector);
        YouTubeThumbnailView youtubeView = (YouTubeThumbnailView) mainView.findViewById(R.id.youtubeView);

        videoId = filmItem.getYoutubeId();

        // TextUtils.isEmpty treats null and zero-length ids alike, so either case goes to the else
        // branch and hides the trailer block.
        if(!TextUtils.isEmpty(videoId)){
            youtubeView.initialize(Utils.YouTubeAPIKey, new YouTubeThumbnailView.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, @NonNull final YouTubeThumbnailLoader youTubeThumbnailLoader) {
                    youTubeThumbnailLoader.setVideo(videoId);
                    youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                        @Override
                        public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {
                            // The loader is released as soon as its one thumbnail has loaded, so
                            // it is not held for the rest of the view's life.
                            youTubeThumbnailLoader.release();
                        }

                        @Override
                        public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {

                        }
                    });
                }

                @Override
                public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                }
            });
            youtubeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The two booleans ask the YouTube app to play in fullscreen and not to finish
                    // when the video ends.
                    Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(getContext(), videoId, true, false);
                    mainActivity.startActivity(intent);
                }
            });
        } else {
            mainView.findViewById(R.id.youtubeContainerView).setVisibility(View.GONE);
        }


        tvGenre.setText(filmItem.getLocaleGenre());
        tvActor.setText(filmItem.getLocaleActorsList());
        tvDirector.setText(filmItem.getLocaleDirectorsList());
        tvSynopsis.setText(filmItem.getLocaleSynopsis());
        tvClass.setText(filmItem.getLocaleRating());
        tvLanguage.setText(filmItem.getLocaleLanguage());
        // The run time is formatted by Utils.parseRunTime, but the view is shown only for films on
        // sale and is gone for all others.
        tvDuration.setText(Utils.parseRunTime(filmItem.runTime));
        tvDuration.setVisibility(filmItem.isOnSale ? View.VISIBLE : View.GONE);

        // The button and its text both route to this fragment's onClick, so tapping either one
        // toggles the synopsis.
        btnMore.setOnClickListener(this);
        btnMoreTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMore:
            case R.id.btnMoreTextView:
            	Utils.sendGAEvent("UI", "Movie_DetailsMore", filmItem.filmId);
                tvSynopsis.toggle();
                // The text link's visibility follows the state after the toggle: it is hidden when
                // the synopsis is collapsed and shown when it is expanded. The Button itself is
                // never hidden here.
                if (!tvSynopsis.isExpanded()) {
                    btnMoreTextView.setVisibility(View.GONE);
                } else {
                    btnMoreTextView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
