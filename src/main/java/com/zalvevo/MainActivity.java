/*
 * Hosts the app's main screen, swapping page fragments into one container while keeping the bottom
 * tab bar, the side drawer and the header in step. Taps on tabs, drawer items, drop-down choices
 * and member buttons, plus deep-link data on launch, all end in changeFragment. changeFragment
 * records the current page, switches the header between the movie drop-down and a plain title, and
 * replaces the fragment. The stored APIServer member decides what the drawer header and the member
 * tab show. Utils.movieAvailability and Utils.movieDisplayType are static values written here
 * before filmsFragment reloads. onCreateUI must find its views and create filmsFragment before the
 * first page switch.
 */
package com.zalvevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.BuildConfig;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.custom.LocalizedTextView;
import com.zalvevo.fragment.BreakingNewFragemnt;
import com.zalvevo.fragment.ConcessionsFragment;
import com.zalvevo.fragment.EditorClubFragement;
import com.zalvevo.fragment.LoginFragment;
import com.zalvevo.fragment.MemberCardFragment;
import com.zalvevo.fragment.MemberFragment;
import com.zalvevo.fragment.MerchandisesFragment;
import com.zalvevo.fragment.NewsFragment;
import com.zalvevo.fragment.PrivateBookingFragment;
import com.zalvevo.fragment.SettingsFragment;
import com.zalvevo.listener.OnLoginListener;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Member;
import com.zalvevo.server.response.CheckUpdateResponse;

import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own listener for drawer items, tab and header clicks, member-fragment callbacks and
 * login results, so a single onClick sorts clicks by view identity or by id.
 */
public class    MainActivity extends BaseActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, MemberFragment.MemberFragmentHandler, OnLoginListener {


    @Override
    public void didLogin(Member member) {
        // The member is saved before reloadHeader runs, because reloadHeader reads it back through
        // APIServer.getMember(); only then is the member page opened.
        APIServer.saveMember(member);
        reloadHeader();
        changeFragment(PageType.Member);
    }

    /**
     * Each value has its own case in changeFragment; Movie is the only page that shows the
     * drop-down header and the right button.
     */
    enum PageType {
        Login, Member, Movie, Cinema, Concession, Merchandise, PrivateBooking, NewsAndPromotion, EditorClub, BreakingNews, Setting, MemberCard
    }

    private DrawerLayout drawerLayout;
    private NavigationView sidemenu;
    /**
     * Stays null until the first changeFragment call; onClickedRightButton acts only while it is
     * Movie.
     */
    private PageType currentPage;
    private TextView tvHeader;
    private Button tabFilmBtn, tabCinemasBtn, tabNewsBtn, tabMemberBtn;
    private LocalizedTextView dropDownTitleTextView;
    private View dropDownLayout;
    private TextView headerTitleComing, headerTitleOnSale;
    private TextView sideMenuMemberNameTextView, sideMenuMemberTypeTextView;
    /**
     * Remembers whether the drop-down is open so toggleDropDown can flip it; only showDropDown
     * updates it.
     */
    private Boolean dropDownDidShow = false;
    private Boolean popCornDidShow = false;
    /**
     * A single instance, created in onCreateUI and reused on every switch to Movie; every other
     * page gets a new fragment each time.
     */
    private FilmsFragment filmsFragment;
    private View sideMenuLoginView;
    private View sideMenuUserView;

    @Override
    public void onClick(@NonNull View v) {
        // The header views are matched by identity; the banner has no field, so it and the tab
        // buttons are matched by id.
        if (v == dropDownTitleTextView) {
            toggleDropDown();
        } else if (v == headerTitleComing) {
            onClickedMovies(false);
        } else if (v == headerTitleOnSale) {
            onClickedMovies(true);
        } else if (v.getId() == R.id.ivUALCbanner){
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra(Constant.HEADER_TITLE_STRING, APIServer.memberURL.join.title());
            intent.putExtra(Constant.WEBVIEW_URL, APIServer.memberURL.join.path());
            startActivity(intent);
        } else if (v.getId() == R.id.tab_bar_film) {
            changeFragment(PageType.Movie);
        } else if (v.getId() == R.id.tab_bar_cinemas) {
            changeFragment(PageType.Cinema);
        } else if (v.getId() == R.id.tab_bar_news) {
            changeFragment(PageType.NewsAndPromotion);
        } else if (v.getId() == R.id.tab_bar_member) {
            // Member tab: with a stored member it opens the member card, otherwise the login page.
            setSelectedTabBarIcon(R.id.tab_bar_member);
            Member loginMember = APIServer.getMember();
            if (loginMember != null) {
                changeFragment(PageType.MemberCard);
            } else {
                changeFragment(PageType.Login);
            }
        }
    }

    private void onClickedMovies(boolean onsale) {
        // The shared availability value is written before filmsFragment.reload is called; true
        // means on sale and false means coming soon. The drop-down then closes and the header is
        // relabelled.
        Utils.movieAvailability = onsale ? Utils.MovieAvailability.OnSale : Utils.MovieAvailability.ComingSoon;

        showDropDown(false);

        filmsFragment.reload();

        dropDownTitleTextView.setLocalizedString(onsale ? "header_movie_onsale" : "header_movie_coming");
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreateUI(Bundle savedInstanceState) {

        // Each tab button gets a localized label and sends its clicks to this activity's onClick.
        tabFilmBtn = findViewById(R.id.tab_bar_film);
        tabCinemasBtn = findViewById(R.id.tab_bar_cinemas);
        tabNewsBtn = findViewById(R.id.tab_bar_news);
        tabMemberBtn = findViewById(R.id.tab_bar_member);
        tabFilmBtn.setText(Utils.LocaleString("tab_bar_film"));
        tabCinemasBtn.setText(Utils.LocaleString("tab_bar_cinemas"));
        tabNewsBtn.setText(Utils.LocaleString("tab_bar_news"));
        tabMemberBtn.setText(Utils.LocaleString("tab_bar_member"));
        tabFilmBtn.setOnClickListener(this);
        tabCinemasBtn.setOnClickListener(this);
        tabNewsBtn.setOnClickListener(this);
        tabMemberBtn.setOnClickListener(this);


        dropDownTitleTextView = findViewById(R.id.dropDownTitleTextView);
        dropDownLayout = findViewById(R.id.dropDownLayout);
        // Both choices sit inside dropDownLayout, so they are looked up there rather than on the
        // whole activity.
        headerTitleOnSale = dropDownLayout.findViewById(R.id.headerTextViewOnSale);
        headerTitleComing = dropDownLayout.findViewById(R.id.headerTextViewComing);
        headerTitleComing.setOnClickListener(this);
        headerTitleOnSale.setOnClickListener(this);
        dropDownTitleTextView.setOnClickListener(this);


        drawerLayout = findViewById(R.id.drawer_layout);
        sidemenu = findViewById(R.id.navigation_view);

        sidemenu.findViewById(R.id.ivUALCbanner).setOnClickListener(this);
        GifImageView ivUALCbanner = sidemenu.findViewById(R.id.ivUALCbanner);
        // The locale is compared by reference with the constant; any other value selects the
        // English banner.
        if(Utils.appLocale() == Locale.TRADITIONAL_CHINESE){
            ivUALCbanner.setImageResource(R.mipmap.ualc_banner_chi);
        } else {
            ivUALCbanner.setImageResource(R.mipmap.ualc_banner_eng);
        }


        tvHeader = findViewById(R.id.tvHeader);

        sidemenu.setNavigationItemSelectedListener(this);

        // select the page immediately
        sidemenu.setCheckedItem(R.id.btnMovie);

        // Both halves of the drawer header come from the first header view; reloadHeader shows one
        // and hides the other.
        sideMenuLoginView = sidemenu.getHeaderView(0).findViewById(R.id.loginView);
        sideMenuUserView = sidemenu.getHeaderView(0).findViewById(R.id.memberView);
        sideMenuUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                changeFragment(PageType.Member);
            }
        });

        ImageButton btnInbox = (ImageButton) sideMenuUserView.findViewById(R.id.btnInbox);
        btnInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendGAScreen("pg_Inbox");

                Intent i = new Intent(MainActivity.this, WebViewActivity.class);
                i.putExtra(Constant.HEADER_TITLE_STRING, APIServer.memberURL.inbox.title());
                i.putExtra(Constant.WEBVIEW_URL, APIServer.memberURL.inbox.path());
                startActivity(i);
            }
        });


        sideMenuMemberNameTextView = (TextView) sideMenuUserView.findViewById(R.id.memberNameTextView);
        sideMenuMemberTypeTextView = (TextView) sideMenuUserView.findViewById(R.id.memberTypeTextView);

        Button sideMenuLoginButton = (Button) sidemenu.getHeaderView(0).findViewById(R.id.loginButton);
        sideMenuLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                // Login goes through the member tab's click, so the same login-or-card choice and
                // tab highlight apply.
                tabMemberBtn.performClick();
            }
        });

        // Must exist before the first changeFragment call, which hands this instance to the
        // transaction for the Movie page.
        filmsFragment = new FilmsFragment();

        // Runs after the header views above are found, because it writes into them.
        reloadHeader();

        // With a data URI, the second path segment picks the page. For example, segments [x,
        // movies] with fragment coming open Movie in coming-soon mode, while any other fragment,
        // or none, opens it on sale. Fewer than two segments, or an unknown type, falls back to
        // Movie.
        if (getIntent().getData() != null) {

            List<String> paths = getIntent().getData().getPathSegments();

            if (paths.size() >= 2) {
                String type = paths.get(1);

                switch (type) {
                    case "news":

                        changeFragment(PageType.NewsAndPromotion);
                        break;
                    case "magazine":
                        changeFragment(PageType.EditorClub);
                        break;
                    case "movies":
                        String avaType = getIntent().getData().getFragment();

                        if (!TextUtils.isEmpty(avaType) && avaType.equals("coming")) {
                            Utils.movieAvailability = Utils.MovieAvailability.ComingSoon;
                            dropDownTitleTextView.setLocalizedString("header_movie_coming");
                        } else {
                            Utils.movieAvailability = Utils.MovieAvailability.OnSale;
                            dropDownTitleTextView.setLocalizedString("header_movie_onsale");
                        }

                        changeFragment(PageType.Movie);
                        break;
                    default:
                        changeFragment(PageType.Movie);
                        break;
                }
            } else {
                changeFragment(PageType.Movie);
            }
        } else {
            // runOnUiThread runs the action at once when already on the UI thread and posts it
            // otherwise; either way the drop-down is moved out of sight on a normal launch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDropDown(false);
                }
            });

            changeFragment(PageType.Movie);
            // On first launch a language dialog appears; it cannot be cancelled, so the user must
            // pick a language.
            if (isFirstLaunch()) {
                new AlertDialog.Builder(this, R.style.MessageDialogStyle)
                        .setTitle(Utils.LocaleString("setting_lang"))
                        .setItems(R.array.langs, new DialogInterface.OnClickListener() {
                            // The first-launch flag is cleared before recreate, so the rebuilt
                            // activity does not show the dialog again. Index 0 picks Traditional
                            // Chinese and any other index picks English.
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                setIsFirstLaunch(false);

                                if (which == 0) {
                                    Utils.setAppLocale(MainActivity.this, Locale.TRADITIONAL_CHINESE);
                                } else {
                                    Utils.setAppLocale(MainActivity.this, Locale.ENGLISH);
                                }

                                recreate();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }


    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Movie, cinema and news entries replay the matching tab click, so the highlight and page
        // change follow the tab path. Private booking and settings switch pages directly.
        // Returning true keeps the item shown as selected.
        drawerLayout.closeDrawers();
        item.setChecked(true);

        int id = item.getItemId();

        switch (id) {
            case R.id.btnMovie:
                tabFilmBtn.performClick();
                break;
            case R.id.btnCinema:
                tabCinemasBtn.performClick();
                break;
            case R.id.btnPrivateBooking:
                changeFragment(PageType.PrivateBooking);
                break;
            case R.id.btnNews:
                tabNewsBtn.performClick();
                break;
            case R.id.btnSetting:
                changeFragment(PageType.Setting);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The update check runs only when showLoading() returns true, and both callbacks call
        // dismissLoading.
        if (showLoading()) {

            // Sends the platform tag "aos", the app language and this build's version name.
            APIServer.getServerInterface().checkUpdate("aos", Utils.getAppSystemLanguage(), BuildConfig.VERSION_NAME)
                    .enqueue(new retrofit2.Callback<CheckUpdateResponse>() {
                        @Override
                        public void onResponse(Call<CheckUpdateResponse> call, @NonNull Response<CheckUpdateResponse> response) {

                            dismissLoading();

                            // A non-empty error string in a successful response becomes the title
                            // of a dialog that cannot be cancelled. Its only button calls rateApp.
                            // An empty error leaves the screen as it is.
                            if (response.isSuccessful() && !TextUtils.isEmpty(response.body().error)) {
                                String title = response.body().error;

                                new AlertDialog.Builder(MainActivity.this, R.style.MessageDialogStyle)
                                        .setTitle(title)
                                        .setCancelable(false)
                                        .setPositiveButton(Utils.LocaleString("btn_force_update"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                rateApp();
                                            }
                                        })
                                        .show();
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckUpdateResponse> call, Throwable t) {
                            dismissLoading();
                        }
                    });
        }
    }

    public void openSideMenu(View view) {
        // The header is refreshed first so the drawer opens with the current login state.
        reloadHeader();
        drawerLayout.openDrawer(sidemenu);
    }

    public void onClickedRightButton(@NonNull View view) {

        // Acts only on the Movie page. It flips the display type between Poster and List and sets
        // the icon to the other mode, so List mode shows ic_poster. It then reloads the films. The
        // view must be an ImageButton for the cast.
        if (currentPage == PageType.Movie) {
            switch (Utils.movieDisplayType) {
                case Poster:
                    Utils.movieDisplayType = Utils.MovieDisplayType.List;
                    ( (ImageButton) view).setImageResource(R.mipmap.ic_poster);
                    break;
                case List:
                    Utils.movieDisplayType = Utils.MovieDisplayType.Poster;
                    ( (ImageButton) view).setImageResource(R.mipmap.ic_list);
                    break;
            }

            filmsFragment.reload();
        }
    }

    @Override
    public void didMemberExpired() {

        // After refreshing the header, it replays the member tab click, which opens the member
        // card or the login page depending on whether APIServer.getMember() still returns a
        // member.
        reloadHeader();
        tabMemberBtn.performClick();
    }

    @Override
    public void setTitle(int titleId) {

        super.setTitle(titleId);

        // Copies resource-id titles into tvHeader, the header text that is visible on every page
        // except Movie.
        tvHeader.setText(titleId);
    }

    /**
     * Every page switch ends here. It picks the fragment and sets the title and tab highlight;
     * pages without a tab, such as Setting or EditorClub, leave the previous highlight in place.
     */
    private void changeFragment(@NonNull PageType type) {

        // Set first, because the visibility checks below and onClickedRightButton both read it.
        currentPage = type;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BaseFragment fragment = null;

        // Movie shows the drop-down title and right button and hides tvHeader; every other page
        // does the reverse.
        dropDownTitleTextView.setVisibility(currentPage == PageType.Movie ? View.VISIBLE : View.GONE);
        tvHeader.setVisibility(currentPage == PageType.Movie ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnRight).setVisibility(currentPage == PageType.Movie ? View.VISIBLE : View.GONE);

        switch (type) {
            case Movie:

                fragment = filmsFragment;
                // Not setTitle here. Fixed header
                setSelectedTabBarIcon(R.id.tab_bar_film);
                break;

            case Cinema:
                fragment = new CinemaGroupFragment();
                setTitle(Utils.LocaleString("side_menu_cinema"));
                setSelectedTabBarIcon(R.id.tab_bar_cinemas);
                break;
            case Concession:
                fragment = new ConcessionsFragment();
                setTitle(Utils.LocaleString("side_menu_concession"));
                break;
            case Merchandise:
                fragment = new MerchandisesFragment();
                setTitle(Utils.LocaleString("side_menu_merchandise"));
                break;
            case PrivateBooking:
                fragment = new PrivateBookingFragment();
                setTitle(Utils.LocaleString("side_menu_private_booking"));
                break;
            case NewsAndPromotion:
                fragment = new NewsFragment();
                setTitle(Utils.LocaleString("side_menu_news"));
                setSelectedTabBarIcon(R.id.tab_bar_news);
                break;
            case BreakingNews:
                fragment = new BreakingNewFragemnt();
                setTitle(Utils.LocaleString("side_menu_breaking_news"));
                break;
            case EditorClub:
                fragment = new EditorClubFragement();
                setTitle(Utils.LocaleString("side_menu_editor_club"));
                break;
            case Setting:
                fragment = new SettingsFragment();
                setTitle(Utils.LocaleString("side_menu_setting"));
                break;
            case Login:
                fragment = new LoginFragment();
                setTitle(Utils.LocaleString("mem_login_title"));
                setSelectedTabBarIcon(R.id.tab_bar_member);
                break;
            case Member:
                fragment = new MemberFragment();
                setTitle(Utils.LocaleString("side_menu_ua_member"));
                setSelectedTabBarIcon(R.id.tab_bar_member);
                break;
            case MemberCard:
                fragment = new MemberCardFragment();
                setTitle(Utils.LocaleString("side_menu_ua_member"));
                setSelectedTabBarIcon(R.id.tab_bar_member);
                break;
            default:
                break;
        }

        fragmentTransaction.replace(R.id.container, fragment);
        // commitAllowingStateLoss lets the switch run even after the activity state has been
        // saved, at the cost of this change being lost if that saved state is restored.
        fragmentTransaction.commitAllowingStateLoss();

        // Asks the framework to rebuild the options menu for the new page.
        invalidateOptionsMenu();
    }


    // Reusable user name/type ui
    public void reloadHeader() {
        // Shows the member view with name and level when a member is stored, otherwise the login
        // view. INVISIBLE keeps each view's layout space, and getMemberLevelBG supplies a color
        // resource id that ContextCompat resolves.
        Member loginMember = APIServer.getMember();

        if (loginMember != null) {
            sideMenuUserView.setVisibility(View.VISIBLE);
            sideMenuLoginView.setVisibility(View.INVISIBLE);

            sideMenuMemberNameTextView.setText(loginMember.username);
            sideMenuMemberTypeTextView.setText(loginMember.getMemberLevelTitle());
            sideMenuMemberTypeTextView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, loginMember.getMemberLevelBG()));

        } else {
            sideMenuUserView.setVisibility(View.INVISIBLE);
            sideMenuLoginView.setVisibility(View.VISIBLE);
        }

    }

    public void toggleDropDown() {
        showDropDown(!dropDownDidShow);
    }

    /**
     * Keeps the layout visible and only animates its vertical offset. 0 slides it into view, while
     * hiding moves it up by 72 dp converted to pixels, for example -144 px at density 2.0. The
     * arrow icon points up while the list is open.
     */
    public void showDropDown(Boolean show) {
        dropDownDidShow = show;

        dropDownLayout.setVisibility(View.VISIBLE);

        float y;

        if (show) {
            // we have constraint the dropdowmlayout is out of sight, move it in sight
            y = 0f;

            dropDownTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.general_ico_up_arrow, 0);
        } else {
            // we have constraint the dropdowmlayout is out of sight , move it out of sight

            y = -72 * Resources.getSystem().getDisplayMetrics().density;

            dropDownTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.general_ico_dropdown_arrow, 0);
        }

        // translationY animates from the view's current offset, so a new call retargets any
        // animation already running.
        dropDownLayout.animate().translationY(y);
    }

    public void togglePopCorn() {
        showPopCorn(!popCornDidShow);
    }

    public void showPopCorn(Boolean show) {
        popCornDidShow = show;
    }

    /**
     * Colors exactly one of the four tab buttons with tab_bar_selected and the other three with
     * colorPrimary; an id that matches none of the four changes nothing. Colors resolve through
     * UAApplication.context, which UAApplication.onCreate sets.
     */
    public void setSelectedTabBarIcon(int viewID) {

        if (viewID == R.id.tab_bar_film) {
            tabFilmBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.tab_bar_selected));
            tabCinemasBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabNewsBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabMemberBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
        } else if (viewID == R.id.tab_bar_cinemas) {
            tabFilmBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabCinemasBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.tab_bar_selected));
            tabNewsBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabMemberBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
        } else if (viewID == R.id.tab_bar_news) {
            tabFilmBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabCinemasBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabNewsBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.tab_bar_selected));
            tabMemberBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
        } else if (viewID == R.id.tab_bar_member) {
            tabFilmBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabCinemasBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabNewsBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.colorPrimary));
            tabMemberBtn.setBackgroundColor(ContextCompat.getColor(UAApplication.context, R.color.tab_bar_selected));

        }

    }

}
