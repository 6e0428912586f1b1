/*
 * Lists session groups in a ListView through SessionAdapter. A tapped film title opens
 * PopupFilmDetailFragment for that film as a dialog. The caller sets sessionList and
 * clickableTitle before the view is created, because both go into the adapter's constructor then.
 */
package com.zalvevo.fragment;

import android.os.Bundle;
import android.widget.ListView;

import com.zalvevo.adapter.SessionAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.PopupFilmDetailFragment;
import com.zalvevo.server.object.Film;
import com.zalvevo.server.object.Group;

import java.util.List;

public class SessionFragment extends BaseFragment {
    public List<Group> sessionList;
    /**
     * Passed to SessionAdapter; the title listener below is registered whatever this value is.
     */
    public boolean clickableTitle;
    private SessionAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_session;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        ListView sessionListView = (ListView) mainView.findViewById(R.id.sessionListView);
        adapter = new SessionAdapter(getActivity(), sessionList, clickableTitle);
        adapter.setOnItemClickListener(new SessionAdapter.SessionAdapterListener() {
            @Override
            public void onClickedTitle(Film film) {
                // The popup is shown with the activity's fragment manager under the tag
                // "popup_film_info".
                PopupFilmDetailFragment.newInstance(film).show(getActivity().getSupportFragmentManager(), "popup_film_info");
            }
        });
        sessionListView.setAdapter(adapter);

    }

}
