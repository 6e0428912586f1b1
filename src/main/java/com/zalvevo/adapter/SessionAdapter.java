/*
 * Lists show-time groups, and each row shows the group's title above a six-column grid of its
 * sessions. Tapping a session shows a full-house dialog when no seats are left; otherwise it opens
 * SeatPreviewActivity with the session as JSON. When clickableTitle is set, the title row also
 * shows an info icon. Tapping the title then fetches the film of the group's first session from
 * the server and passes it to the listener.
 */
package com.zalvevo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.activity.SeatPreviewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.listener.CinemasAdapterListener;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Film;
import com.zalvevo.server.object.Group;
import com.zalvevo.server.object.Session;
import com.zalvevo.server.response.FilmsResponse;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionAdapter extends ArrayAdapter<Group> {
    private SessionAdapterListener listener;
    private List<Group> groups;
    /**
     * Fixed at construction; it decides whether titles get the info icon and the film lookup.
     */
    private boolean clickableTitle = false;

    public SessionAdapter(Context context, List<Group> groups, boolean clickableTitle) {
        // ArrayAdapter's own resource id and item store go unused, because getView inflates its
        // own layout and the data lives in groups; this is why getCount and getItem are
        // overridden.
        super(context, 0);
        this.groups = groups;
        this.clickableTitle = clickableTitle;
    }

    public void setOnItemClickListener(SessionAdapterListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public int getCount() {
        return this.groups!=null && this.groups.size()>0 ? this.groups.size():0;
    }

    @Nullable
    @Override
    public Group getItem(int position) {
        Group group = null;
        if (this.groups!=null && this.groups.size()> position){
            group = this.groups.get(position);
        }
        return group;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Group group = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.header_film, parent, false);
        }

        RecyclerView rvShowtime = (RecyclerView) convertView.findViewById(R.id.rvShowtime);
        // Six show times per grid row; a new manager is set on each bind.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),6);
        rvShowtime.setLayoutManager(gridLayoutManager);

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        // Selecting the TextView lets a long title scroll as a marquee, if the layout enables
        // that.
        tvTitle.setSelected(true);

        if (group!=null){
            tvTitle.setText(group.getLocaleName());

            if (clickableTitle){
                LinearLayout llTitle = (LinearLayout) convertView.findViewById(R.id.llTitle);
                ImageView icInfo = (ImageView) convertView.findViewById(R.id.icInfo);
                icInfo.setVisibility(View.VISIBLE);

                llTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The film is looked up by the first session's filmId, so the group needs
                        // at least one session when its title is tapped.
                        APIServer.getServerInterface().getFilm(group.sessionList.get(0).filmId).enqueue(new Callback<FilmsResponse>() {
                            @Override
                            public void onResponse(Call<FilmsResponse> call, Response<FilmsResponse> response) {
                                // Only a successful reply with at least one result reaches the
                                // listener, which gets the first film. The listener is read when
                                // the reply arrives, so a listener set after binding is still
                                // used.
                                if (response.isSuccessful() && response.body().results!=null && response.body().results.size()>0){
                                    if (listener!=null){
                                        listener.onClickedTitle(response.body().results.get(0));
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<FilmsResponse> call, Throwable t) {

                            }
                        });
                    }
                });
            }

            // Each bind makes a new ShowTimeAdapter for this group's sessions, so the grid matches
            // the group shown in this row.
            ShowTimeAdapter adapter = new ShowTimeAdapter(group.sessionList);
            rvShowtime.setAdapter(adapter);
            adapter.setOnItemClickListener(new CinemasAdapterListener() {
                @Override
                public void onClickedItem(View view, Session session) {
                    // Zero seats means a full house: a dialog with localized text is shown, and no
                    // activity is opened.
                    if (session.seatsAvailable == 0){
                        String msg = Utils.LocaleString("dlg_full_house");
                        String ok = Utils.LocaleString("btn_ok");
                        new AlertDialog.Builder(getContext(), R.style.MessageDialogStyle)
                                .setMessage(msg)
                                .setPositiveButton(ok, null)
                                .show();
                    } else {
                        Bundle bundle = new Bundle();
                        // The Session is passed in the Bundle as a Gson JSON string under
                        // Constant.SESSION_ITEM.
                        bundle.putString(Constant.SESSION_ITEM, (new Gson()).toJson(session));
                        Utils.presentActivity(getContext(),SeatPreviewActivity.class,bundle);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Callback for a title tap, given the film fetched from the server.
     */
    public interface SessionAdapterListener {
        void onClickedTitle(Film film);
    }

}
