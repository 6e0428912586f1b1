/*
 * Loads the concession items for one cinema and lists them in a vertical RecyclerView. The cinema
 * ID comes from the fragment arguments under CINEMA_ID. The request is sent only when
 * mainActivity.showLoading() returns true, and both callbacks dismiss the loading indicator. On
 * success the items are shown through ConcessionsAdapter and also indexed by headOfficeItemCode in
 * allConcession; an empty list shows an empty-state view instead.
 */
package com.zalvevo.ticketing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalvevo.adapter.ConcessionsAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Concession;
import com.zalvevo.server.response.ConcessionResponse;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketConcessionFragment extends BaseFragment {

    /**
     * Null until a non-empty response arrives.
     */
    public ConcessionsAdapter concessionsAdapter;
    private RecyclerView recyclerView;
    private ArrayList<Concession> concessions;
    /**
     * Lookup by headOfficeItemCode; a later item with a duplicate code replaces the earlier one.
     * Stays null when the response is empty or the request fails.
     */
    public HashMap<String, Concession> allConcession;

    public TicketConcessionFragment() {
        // Required empty public constructor
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ticket_concession;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        String cinemaID = getArguments().getString(Constant.CINEMA_ID);


        Call<ConcessionResponse> call = APIServer.getServerInterface().getConcession(cinemaID);

        // If showLoading returns false, no request is sent and the list stays empty.
        if (mainActivity.showLoading()) {
            call.enqueue(new Callback<ConcessionResponse>() {
                @Override
                public void onResponse(Call<ConcessionResponse> call, @NonNull Response<ConcessionResponse> response) {
                    mainActivity.dismissLoading();
                    // An unsuccessful HTTP response only hides the loader, so nothing is listed
                    // and no message appears.
                    if (response.isSuccessful()) {
                        concessions = response.body().results;
                        if (concessions.size() > 0) {
                            allConcession = new HashMap<>();
                            for (Concession concession : concessions) {
                                allConcession.put(concession.headOfficeItemCode, concession);
                            }
                            concessionsAdapter = new ConcessionsAdapter(concessions);
                            recyclerView.setAdapter(concessionsAdapter);
                        } else {
                            mainView.findViewById(R.id.tvEmptyCons).setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ConcessionResponse> call, @NonNull Throwable t) {
                    mainActivity.dismissLoading();
                    // Network or conversion errors appear as a dialog with the throwable's
                    // message.
                    mainActivity.showMessageDialog(t.getLocalizedMessage());
                }
            });
        }
    }
}
