/*
 * Lists films in one RecyclerView, either as a horizontal poster carousel or as a vertical list,
 * chosen by Utils.movieDisplayType. The film data comes from either the now-showing or the
 * coming-soon server call, chosen by Utils.movieAvailability. reload sets the layout manager and
 * then calls reloadFilms, which fetches the films and hands them to the shared adapter. Tapping an
 * item opens FilmDetailActivity. A pinch in carousel mode opens the centred poster in
 * PopupImageActivity. In both cases the film is passed as Gson JSON.
 */
package com.zalvevo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.azoft.carousellayoutmanager.ItemTransformation;
import com.zalvevo.adapter.FilmsAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.PopupImageActivity;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Film;
import com.zalvevo.server.response.FilmsResponse;
import com.google.gson.Gson;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilmsFragment extends BaseFragment {
    private RecyclerView rvFilms;
    /**
     * Receives only touch events that have two or more pointers, and only while the carousel
     * layout is active.
     */
    private ScaleGestureDetector scaleDetector;
    private FilmsAdapter filmsAdapter;
    /**
     * Made visible only in list mode; reload checks it for null before changing its visibility.
     */
    private LinearLayout bannerContainer;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_movies;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        rvFilms = (RecyclerView) mainView.findViewById(R.id.recycler_view);

        rvFilms.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext()).color(Color.GRAY).build());

        rvFilms.addOnScrollListener(new CenterScrollListener());
        rvFilms.setHasFixedSize(true);

        filmsAdapter = new FilmsAdapter(getContext());
        filmsAdapter.setOnItemClickListener(new FilmsAdapter.FilmsAdapterListener() {
            @Override
            public void onClickedItem(View view, Film filmItem) {
                Bundle bundle = new Bundle();
                // The film reaches the detail screen as JSON under Constant.FILM_ITEM, so Film
                // must remain serialisable by Gson.
                bundle.putString(Constant.FILM_ITEM, new Gson().toJson(filmItem));
                Utils.presentActivity(getActivity(), FilmDetailActivity.class, bundle);
            }
        });
        rvFilms.setAdapter(filmsAdapter);


        // Pinch on the poster carousel opens the centered poster in a zoomable popup
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // This is an exact class comparison, so a subclass of CarouselLayoutManager would
                // not match. In list mode a pinch opens nothing.
                if (rvFilms.getLayoutManager().getClass() == CarouselLayoutManager.class) {
                    CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) rvFilms.getLayoutManager();
                    // The film shown in the centre of the carousel is the one that opens, wherever
                    // the fingers are placed.
                    Film filmItem = filmsAdapter.getItem(carouselLayoutManager.getCenterItemPosition());
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.FILM_ITEM, new Gson().toJson(filmItem));
                    bundle.putString("imageUrl", filmItem.imageUrl);
                    // The popup receives the film JSON and its image URL separately and starts
                    // already zoomed to 1.6.
                    bundle.putFloat("initialZoomScale", 1.6f);

                    Utils.presentActivity(getActivity(), PopupImageActivity.class, bundle);
                    getActivity().overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                }
                // Returning true lets the detector keep tracking the gesture, even when no popup
                // was opened.
                return true;
            }
        });

        rvFilms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean eventHandled = false;
                // Any event with two or more pointers is consumed, so the list does not scroll
                // during a pinch, even in list mode where the detector is skipped. Single-finger
                // events return false and scroll normally.
                if (motionEvent.getPointerCount() >= 2) {
                    if (rvFilms.getLayoutManager().getClass() == CarouselLayoutManager.class) {
                        scaleDetector.onTouchEvent(motionEvent);
                    }
                    eventHandled = true;
                }
                return eventHandled;
            }
        });

        bannerContainer = (LinearLayout) mainView.findViewById(R.id.bannerContainer);

        // The lookups above must come first because reload uses rvFilms, filmsAdapter and
        // bannerContainer.
        reload();
    }

    /**
     * Builds a new layout manager from Utils.movieDisplayType and refetches the films; callers can
     * run it again to apply a changed mode or availability. A display type that matches neither
     * case keeps the current layout manager but still refetches.
     */
    public void reload() {
        switch (Utils.movieDisplayType) {
            case Poster:{
                if(bannerContainer != null)
                    bannerContainer.setVisibility(View.GONE);

                CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL);
                layoutManager.setPostLayoutListener(new CarouselLayoutManager.PostLayoutListener() {
                    @Override
                    @NonNull
                    public ItemTransformation transformChild(@NonNull final View child, final float itemPositionToCenterDiff, final int orientation) {
                        final float scale = 1.0F;
                        final float alpha = 1.0F;
                        // Each child keeps full size and opacity and is shifted by its own
                        // measured width times its offset from the centre. For example, a 300 px
                        // wide poster that is 0.5 positions from the centre moves 150 px.
                        final float translationX = child.getMeasuredWidth() * itemPositionToCenterDiff;
                        final float translationY = 0.0F;
                        return new ItemTransformation(scale, alpha, translationX, translationY);
                    }
                });
                rvFilms.setLayoutManager(layoutManager);
            }
                break;
            case List:{
                if(bannerContainer != null)
                    bannerContainer.setVisibility(View.VISIBLE);
                rvFilms.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            }
                break;
        }

        // Makes the adapter rebind its current items under the new layout manager before the fresh
        // data arrives.
        filmsAdapter.notifyDataSetChanged();

        reloadFilms();
    }

    private void reloadFilms() {
        // Fetching goes ahead only when mainActivity.showLoading() returns true; otherwise nothing
        // is requested and no screen is reported.
        if (mainActivity.showLoading()) {

            Callback<FilmsResponse> handler = new Callback<FilmsResponse>() {
                @Override
                public void onResponse(Call<FilmsResponse> call, @NonNull Response<FilmsResponse> response) {
                    // Both callbacks dismiss the loading indicator first, so it closes whether the
                    // call succeeds, returns an error status or fails outright.
                    mainActivity.dismissLoading();
                    if (response.isSuccessful()) {
                        // The results from the server replace the adapter's data and the list is
                        // redrawn.
                        filmsAdapter.setDatas(response.body().results);
                        filmsAdapter.notifyDataSetChanged();

                    } else {
                        // A response with a non-success HTTP status shows its status message
                        // instead of changing the list.
                        mainActivity.showMessageDialog(response.message());
                    }
                }

                @Override
                public void onFailure(Call<FilmsResponse> call, @NonNull Throwable t) {
                    mainActivity.dismissLoading();
                    mainActivity.showMessageDialog(t.getMessage());
                }
            };

            String gaScreen;
            // The availability picks the endpoint, and together with the display type it picks one
            // of four screen names. For example, coming soon in list mode calls getComingSoonFilms
            // and reports pg_Home_ComingSoonList.
            if(Utils.movieAvailability == Utils.MovieAvailability.OnSale) {
                APIServer.getServerInterface().getNowShoingFilms().enqueue(handler);
                if(Utils.movieDisplayType == Utils.MovieDisplayType.Poster) {
                    gaScreen = "pg_Home_TicketingPoster";
                } else {
                    gaScreen = "pg_Home_TicketingList";
                }
            } else {
                APIServer.getServerInterface().getComingSoonFilms().enqueue(handler);
                if(Utils.movieDisplayType == Utils.MovieDisplayType.Poster) {
                    gaScreen = "pg_Home_ComingSoomPoster";
                } else {
                    gaScreen = "pg_Home_ComingSoonList";
                }
            }
        	// enqueue does not block, so the screen is reported before the response callback runs.
        	Utils.sendGAScreen(gaScreen);
        }
    }

    /**
     * Adds nothing beyond the base behaviour; films are fetched from onViewCreated and reload, not
     * on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
