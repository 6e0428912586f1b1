/*
 * Shows the cinemas in a vertical list with dividers and routes each tap either to a web page in
 * an external browser or to a cinema detail screen. The caller fills the public cinemas list;
 * onViewCreated then hands it to CinemasAdapter and registers this fragment as the click listener,
 * so onClickedItem receives each tapped Cinema.
 */
package com.zalvevo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvevo.activity.CinemaDetailActivity;
import com.zalvevo.adapter.CinemasAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.object.Cinema;
import com.google.gson.Gson;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class CinemasFragment extends BaseFragment implements CinemasAdapter.CinemasAdapterListener {
    /**
     * Must be set before onViewCreated runs, because the adapter is built from this list at that
     * point.
     */
    public ArrayList<Cinema> cinemas;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_cinemas;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(getContext())
                .build();
        recyclerView.addItemDecoration(itemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        CinemasAdapter adapter = new CinemasAdapter(cinemas);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // The screen-view event is sent every time the view is created, not once per fragment.
        Utils.sendGAScreen("pg_CinemaList");
    }

    @Override
    public void onClickedItem(View view, @NonNull Cinema item) {
        // A siteId of "0000" skips the in-app detail screen and opens a browser page through
        // ACTION_VIEW instead. equals is called on siteId, so siteId must be non-null.
        if(item.siteId.equals("0000")) {
            String prefix = "chi";
            // The page language comes from the system language string, not from the app Locale
            // that the web view fragments use.
            if(Utils.getAppSystemLanguage().equals("eng")) prefix = "eng";

            String url = "http://www.moviehouse.example/" + prefix + "/cinemas/CinemasGalaxy";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } else {
            Bundle args = new Bundle();
            // The cinema travels as a Gson JSON string under CINEMA_ITEM, so the receiver has to
            // parse it back into Cinema.
            args.putString(Constant.CINEMA_ITEM, new Gson().toJson(item));
            Utils.presentActivity(getActivity(), CinemaDetailActivity.class, args);
        }
    }

}
