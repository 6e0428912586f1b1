/*
 * Shows cinema groups as pages of a ViewPager. onViewCreated attaches a CinemaDetailPagerAdapter
 * and calls reload, which fetches the groups from the server under the host activity's loading
 * dialog and hands the results to the adapter. reloadBanner is called when a page is selected and
 * each time the fragment resumes. Views come from mainView, and dialogs go through mainActivity,
 * both provided by BaseFragment.
 */
package com.zalvevo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.zalvevo.adapter.CinemaDetailPagerAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.response.CinemaGroupsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CinemaGroupFragment extends BaseFragment {

    /**
     * Created with null as its second argument and filled later by setSiteGroups, after a
     * successful response.
     */
    private CinemaDetailPagerAdapter adapter;
    private ViewPager viewPager;
    private LinearLayout bannerContainer;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_site_group;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
        // The group pages are nested in this fragment, so they live in its child manager.
        // getFragmentManager() can be null while the fragment is not attached. In that case the
        // host activity's manager is used instead.
        if (getFragmentManager() != null) {
            adapter = new CinemaDetailPagerAdapter(getChildFragmentManager(), null);
        } else {
            adapter = new CinemaDetailPagerAdapter(mainActivity.getSupportFragmentManager(), null);
        }
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                reloadBanner();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs before bannerContainer is assigned. The response callbacks do not touch that field.
        reload();
        bannerContainer = (LinearLayout) mainView.findViewById(R.id.bannerContainer);
    }


    private void reload() {
        // The request is sent only when showLoading reports that it opened the dialog.
        if (mainActivity.showLoading()) {
            Call<CinemaGroupsResponse> call = APIServer.getServerInterface().getCinemaGroups();
            call.enqueue(new Callback<CinemaGroupsResponse>() {

                @Override
                public void onResponse(Call<CinemaGroupsResponse> call, @NonNull Response<CinemaGroupsResponse> response) {
                    // The dialog is closed before the response is examined, so it closes for error
                    // responses too.
                    mainActivity.dismissLoading();
                    // An unsuccessful response or a null results list leaves the pager as it was,
                    // without telling the user.
                    if (response.isSuccessful() && response.body().results != null) {
                        adapter.setSiteGroups(response.body().results);
                    }
                }

                @Override
                public void onFailure(Call<CinemaGroupsResponse> call, @NonNull Throwable t) {
                    mainActivity.dismissLoading();
                    // The single-string overload shows the throwable's localized message as the
                    // dialog title, with only an OK button.
                    mainActivity.showMessageDialog(t.getLocalizedMessage());
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadBanner();
    }

    public void reloadBanner() {
    }
}
