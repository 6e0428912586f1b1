/*
 * Shows a film's sessions in a swipeable pager. onAttach takes the film from the hosting activity,
 * and onViewCreated then logs the screen and event and builds a SessionsPagerAdapter over the
 * film's sessions grouped by date. onAttach must run before onViewCreated, because the latter
 * reads filmItem.
 */
package com.zalvevo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.zalvevo.FilmDetailActivity;
import com.zalvevo.adapter.SessionsPagerAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Film;

public class SessionsFragment extends BaseFragment {
    private ViewPager viewPager;
    private SessionsPagerAdapter sessionsPagerAdapter;
    private Film filmItem;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is a FilmDetailActivity; any other host throws
        // ClassCastException here.
        filmItem = ((FilmDetailActivity) context).getFilmItem();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sessions;
    }

    @Override
    public void onViewCreated(@Nullable Bundle savedInstanceState) {
        Utils.sendGAScreen("pg_MovInfo_ShowTime");
        // filmItem must already be set by onAttach, or reading filmId throws.
        Utils.sendGAEvent("UI", "Movie_Showtime", filmItem.filmId);
        viewPager = mainView.findViewById(R.id.vp_sessions);
        // The session pages are nested in this fragment, so they live in its child manager.
        sessionsPagerAdapter = new SessionsPagerAdapter(getChildFragmentManager(), mainActivity, filmItem.sessionsGroupedInDate,false);
        viewPager.setAdapter(sessionsPagerAdapter);
    }
}
