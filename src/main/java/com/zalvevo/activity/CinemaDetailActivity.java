/*
 * Shows one cinema's name, address, image and a pager of its current sessions, with buttons that
 * open a map or place a phone call. The cinema comes either as a JSON extra from the screen that
 * launched it or, for a link whose second path segment is "cinema", is fetched from the server by
 * the id in the third segment. Once a cinema is held, reloadUI fills the header views, attaches a
 * fresh SessionsPagerAdapter and calls reload, which requests the sessions and hands them to that
 * adapter. Calling the cinema first asks for the CALL_PHONE permission, whose result comes back
 * through onRequestPermissionsResult before dialPhone runs.
 */
package com.zalvevo.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevo.BaseActivity;
import com.zalvevo.adapter.SessionsPagerAdapter;
import com.zalvevo.android.R;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Cinema;
import com.zalvevo.server.response.CinemaDetailResponse;
import com.zalvevo.server.response.GroupSessionResponse;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CinemaDetailActivity extends BaseActivity {
    /**
     * Assigned from the intent extra or the server response before reloadUI runs, and the later
     * methods read it without a null check, so they depend on one of those paths having run first.
     */
    private Cinema cinema;
    /**
     * Null until reloadUI creates it, and reload's callback writes the fetched sessions into it.
     */
    @Nullable
    private SessionsPagerAdapter pagerAdapter;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only the result
     * of this activity's phone permission request triggers a call.
     */
    private int CALL_PHONE_CODE = 100;

    @Override
    public int getLayoutId() {
        return R.layout.activity_cinema_detail;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {
        displayBackButton();
        setTitle(Utils.LocaleString("cinema_header_title"));

        Utils.sendGAScreen("pg_CinemaInfo");

        // The extra and the link are checked separately, so an intent carrying both draws the
        // extra's cinema first and redraws once the fetched cinema arrives.
        if (getIntent().getStringExtra(Constant.CINEMA_ITEM) != null) {
            cinema = new Gson().fromJson(getIntent().getStringExtra(Constant.CINEMA_ITEM), Cinema.class);
            reloadUI();
        }

        if (getIntent().getData() != null) {
            List<String> paths = getIntent().getData().getPathSegments();
            // Example: a link path of /x/cinema/42 splits into ["x", "cinema", "42"], size 3, so
            // "42" becomes the id. A shorter path or a different second segment is skipped, with
            // no cinema loaded.
            if (paths.size() >= 3 && paths.get(1).equals("cinema")) {
                String cinemaId = paths.get(2);
                // If showLoading returns false, no request is sent and the invalid-id dialog is
                // shown instead, so every path that reaches here either loads a cinema or ends in
                // that dialog.
                if (showLoading()) {
                    APIServer.getServerInterface().getCinema(cinemaId).enqueue(new Callback<CinemaDetailResponse>() {
                        @Override
                        public void onResponse(Call<CinemaDetailResponse> call, Response<CinemaDetailResponse> response) {
                            dismissLoading();
                            // A non-success HTTP status shows the dialog just as a transport
                            // failure in onFailure does; a successful body's results become the
                            // cinema.
                            if (response.isSuccessful()) {
                                cinema = response.body().results;
                                reloadUI();
                            } else {
                                presentInvalidCinemaId();
                            }
                        }

                        @Override
                        public void onFailure(Call<CinemaDetailResponse> call, Throwable t) {
                            dismissLoading();
                            presentInvalidCinemaId();
                        }
                    });
                } else {
                    presentInvalidCinemaId();
                }
            }
        }
    }

    /**
     * The dialog's button finishes the activity, because none of this screen's actions can run
     * without a cinema.
     */
    private void presentInvalidCinemaId() {
        showMessageDialog(Utils.LocaleString("dlg_invalid_cinema_id"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }

    /**
     * Runs each time a cinema is assigned, so each call replaces the pager adapter and sends a new
     * sessions request.
     */
    private void reloadUI() {
        TextView tvCinemaName = (TextView) findViewById(R.id.tvCinemaName);
        TextView tvCinemaAddress = (TextView) findViewById(R.id.tvCinemaAddress);
        ImageView ivCinema = (ImageView) findViewById(R.id.ivCinema);

        // One placeholder covers a missing URL, the loading state and a failed load, and loaded
        // images are cached both in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.cinema_placeholder)
                .showImageOnLoading(R.mipmap.cinema_placeholder)
                .showImageOnFail(R.mipmap.cinema_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(cinema.imageUrl, ivCinema, options);
        tvCinemaName.setText(cinema.getLocaleName());
        tvCinemaAddress.setText(cinema.getLocaleAddress());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The new adapter is attached before reload is called, so the sessions callback always has
        // an adapter to fill.
        pagerAdapter = new SessionsPagerAdapter(getSupportFragmentManager(), this, null, true);
        viewPager.setAdapter(pagerAdapter);

        reload();
    }

    private void reload() {
        if (showLoading()) {
            String cinemaId = cinema.siteId;
            // Example: houseIds ["1", "3"] are joined as "1:3"; a null list sends an empty string.
            String houseIds = "";
            if (cinema.houseIds != null) {
                houseIds = TextUtils.join(":", cinema.houseIds);
            }

            APIServer.getServerInterface().getNowShowingFilms(cinemaId, houseIds).enqueue(new Callback<GroupSessionResponse>() {
                @Override
                public void onResponse(Call<GroupSessionResponse> call, @NonNull Response<GroupSessionResponse> response) {
                    dismissLoading();
                    // A failed or unsuccessful request only dismisses the loading indicator and
                    // leaves the pager with what it already had.
                    if (response.isSuccessful()) {
                        pagerAdapter.setSessionList(response.body().results);
                    }
                }

                @Override
                public void onFailure(Call<GroupSessionResponse> call, Throwable t) {
                    dismissLoading();
                }
            });
        }
    }

    /**
     * The permission is checked again because this is reached both from the click and from the
     * permission callback; without the grant nothing happens. ACTION_CALL places the call directly
     * rather than opening the dialer, which is why CALL_PHONE is required.
     */
    private void dialPhone() {
        if (ActivityCompat.checkSelfPermission(CinemaDetailActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Utils.sendGAScreen("pg_CinemaTel");
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + cinema.phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * The map button passes the whole cinema as JSON under the same key this activity reads; the
     * phone button requests CALL_PHONE first when it is not yet granted.
     */
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.mapButton) {
            Bundle bundle = new Bundle();
            bundle.putString(Constant.CINEMA_ITEM, new Gson().toJson(cinema));
            Utils.presentActivity(this, MapActivity.class, bundle);
        } else if (v.getId() == R.id.phoneButton) {

            if (ActivityCompat.checkSelfPermission(CinemaDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CinemaDetailActivity.this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_CODE);
            } else {
                dialPhone();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CALL_PHONE_CODE) {
            // permissions and grantResults are parallel arrays, so index i pairs a permission with
            // its result; a denial places no call.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.CALL_PHONE) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    dialPhone();
                }
            }
        }
    }
}
