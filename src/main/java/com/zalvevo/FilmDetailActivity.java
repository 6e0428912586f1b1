/*
 * Film detail screen. The film arrives as Gson JSON from saved state or an intent extra, or is
 * fetched from the server when the activity is opened through a URI whose path contains "movie"
 * and an id. reloadUI fills in the poster, title and release date, then builds the tab pager. An
 * on-sale film is first fetched again from the now-showing endpoint and gets a sessions tab ahead
 * of the details tab; any other film gets the details tab alone. A failed lookup shows a dialog
 * whose OK button finishes the activity, and the share menu item sends the film title and link as
 * plain text.
 */
package com.zalvevo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.PopupImageActivity;
import com.zalvevo.base.Utils;
import com.zalvevo.fragment.SessionsFragment;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Film;
import com.zalvevo.server.response.FilmsResponse;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FilmDetailActivity extends BaseActivity {

    /**
     * Read through getFilmItem. It is null until one of the sources in onCreateUI supplies it, and
     * it is replaced by the server copy once the now-showing lookup succeeds.
     */
    private Film filmItem;

    private ViewPager viewPager;
    private FilmDetailPagerAdapter filmDetailPagerAdapter;
    private LinearLayout bannerContainer;

    private FilmDetailFragment filmDetailFragment;

    public Film getFilmItem() {
        return filmItem;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_film_detail;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored as JSON so that onCreateUI can rebuild it after recreation. A null film is saved
        // as the text "null", which Gson reads back as null.
        outState.putString(Constant.FILM_ITEM, new Gson().toJson(filmItem));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.film_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.btnShare:
                Utils.sendGAEvent("Share", "clicked", Build.SERIAL);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The shared text has three lines: the localized intro, the film's locale title
                // and its detail link.
                String shareText = Utils.LocaleString("native_share_content") + "\n" + filmItem.getLocaleTitle() + "\n" + filmItem.getDetailLink();
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                result = true;
                break;
            default:
                // Any other item, including the up arrow, is handled by BaseActivity.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateUI(@Nullable Bundle savedInstanceState) {
        displayBackButton();
        setTitle(Utils.LocaleString("film_info"));
        viewPager = (ViewPager) findViewById(R.id.vp_film_detail);
        bannerContainer = (LinearLayout) findViewById(R.id.bannerContainer);

        if (savedInstanceState != null) {
            filmItem = new Gson().fromJson(savedInstanceState.getString(Constant.FILM_ITEM), Film.class);
        }

        // Checked after the saved state, so an intent extra replaces the restored film. getIntent
        // still returns the starting intent after the activity is recreated.
        if (getIntent().getStringExtra(Constant.FILM_ITEM) != null) {
            filmItem = new Gson().fromJson(getIntent().getStringExtra(Constant.FILM_ITEM), Film.class);
        }

        // For a URI path such as "/x/movie/42", the segments are ["x", "movie", "42"]: segment 1
        // must be "movie", and segment 2, "42", is the id. Any other path shape shows the
        // invalid-id dialog.
        if (getIntent().getData() != null) {
            List<String> paths = getIntent().getData().getPathSegments();
            if (paths.size() >= 3 && paths.get(1).equals("movie")) {
                String filmId = paths.get(2);
                if (showLoading()) {
                    APIServer.getServerInterface().getFilm(filmId).enqueue(new Callback<FilmsResponse>() {
                        @Override
                        public void onResponse(Call<FilmsResponse> call, Response<FilmsResponse> response) {
                            dismissLoading();
                            // An empty result list counts as an invalid id, as does any
                            // unsuccessful response.
                            if (response.isSuccessful() && response.body().results.size() > 0) {
                                filmItem = response.body().results.get(0);
                                reloadUI();
                            } else {
                                presentInvalidFilmId();
                            }
                        }

                        @Override
                        public void onFailure(Call<FilmsResponse> call, Throwable t) {
                            dismissLoading();
                            presentInvalidFilmId();
                        }
                    });
                }
            } else {
                presentInvalidFilmId();
            }
        }
        // Films taken from state or extras are shown at once. A film fetched from a URI reaches
        // reloadUI later, from the response callback.
        if (filmItem != null) {
            reloadUI();
        }
    }

    /**
     * Requires filmItem to be non-null. It rebuilds the header views and replaces the pager's
     * adapter on every call.
     */
    private void reloadUI() {
        ImageView ivPoster = (ImageView) findViewById(R.id.ivPoster);
        TextView tvMovieName = (TextView) findViewById(R.id.tvMovieName);
        TextView tvSub = (TextView) findViewById(R.id.tvSub);

        tvMovieName.setText(filmItem.getLocaleTitle());
        tvSub.setText(filmItem.getReleaseDate(this));
        ImageLoader.getInstance().displayImage(filmItem.getGraphicUrl(), ivPoster);

        ivPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The popup is given the raw imageUrl field, while the poster itself loads
                // getGraphicUrl.
                bundle.putString("imageUrl", filmItem.imageUrl);
                Utils.presentActivity(FilmDetailActivity.this, PopupImageActivity.class, bundle);
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        // The on-sale path waits for the server copy before creating any tabs. The pager stays
        // empty until that response arrives, and a failure finishes the activity through
        // showNotInSaleDialog.
        if (filmItem.isOnSale) {
            if (showLoading()) {
                APIServer.getServerInterface().getNowShoingFilms(filmItem.filmId).enqueue(new Callback<FilmsResponse>() {
                    @Override
                    public void onResponse(Call<FilmsResponse> call, Response<FilmsResponse> response) {
                        dismissLoading();
                        if (response.isSuccessful() && response.body().results.size() > 0) {
                            Film film = response.body().results.get(0);
                            if (film != null) {
                                filmItem = film;
                                ArrayList<String> titles = new ArrayList<>();
                                ArrayList<BaseFragment> fragments = new ArrayList<>();

                                // The server copy is checked again. If it is no longer on sale,
                                // only the details tab is built.
                                if (filmItem.isOnSale) {
                                    titles.add(Utils.LocaleString("film_sessions"));
                                    fragments.add(new SessionsFragment());
                                }

                                titles.add(Utils.LocaleString("film_details"));
                                filmDetailFragment = new FilmDetailFragment();
                                fragments.add(filmDetailFragment);

                                // Tab order follows the lists. An on-sale film has sessions at
                                // index 0 and details at index 1; otherwise details is the only
                                // page.
                                filmDetailPagerAdapter = new FilmDetailPagerAdapter(getSupportFragmentManager(), fragments, titles);
                                viewPager.setAdapter(filmDetailPagerAdapter);
                            } else {
                                showNotInSaleDialog();
                            }
                        } else {
                            showNotInSaleDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<FilmsResponse> call, Throwable t) {
                        dismissLoading();
                        showNotInSaleDialog();
                    }
                });
            }
        } else {
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<BaseFragment> fragments = new ArrayList<>();

            titles.add(Utils.LocaleString("film_details"));
            filmDetailFragment = new FilmDetailFragment();
            fragments.add(filmDetailFragment);

            filmDetailPagerAdapter = new FilmDetailPagerAdapter(getSupportFragmentManager(), fragments, titles);
            viewPager.setAdapter(filmDetailPagerAdapter);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void presentInvalidFilmId() {
        // The dialog is not cancelable, so OK, which finishes the activity, is the only way to
        // dismiss it.
        showMessageDialog(Utils.LocaleString("dlg_invalid_film_id"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void showNotInSaleDialog() {
        showMessageDialog(Utils.LocaleString("message.notSale"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * titles and fragments are parallel lists with one title per fragment. getCount uses titles,
     * so the two must always be the same length. getItem returns the stored instances rather than
     * creating new ones.
     */
    private static class FilmDetailPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> titles;
        private ArrayList<BaseFragment> fragments;

        public FilmDetailPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }
    }
}
