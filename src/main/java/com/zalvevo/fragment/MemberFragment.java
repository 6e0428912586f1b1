/*
 * Member home screen that greets the stored member and has buttons that each open a member web
 * page in WebViewActivity. onViewCreated finds the buttons and hides redeem and renew for free
 * members. onResume repeats memberLogin with the stored credentials and saves the fresh Member. On
 * failure or missing credentials it logs out and tells the host through MemberFragmentHandler.
 * onClick maps the tapped button to a title and a URL from APIServer.memberURL.
 */
package com.zalvevo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvevo.MainActivity;
import com.zalvevo.activity.WebViewActivity;
import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;
import com.zalvevo.base.Constant;
import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Member;
import com.zalvevo.server.response.MemberResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The host implements this to react when the session check in onResume fails.
     */
    public interface MemberFragmentHandler {
        void didMemberExpired();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to MainActivity, so any other activity type throws ClassCastException
        // here. MainActivity must also implement MemberFragmentHandler for this assignment to
        // compile.
        handler = (MainActivity) context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_member;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        memberCardButton = (Button)mainView.findViewById(R.id.memberCardButton);
        walletButton = (Button)mainView.findViewById(R.id.walletButton);
        redeemButton = (Button)mainView.findViewById(R.id.redeemButton);
        renewButton = (Button)mainView.findViewById(R.id.renewButton);
        editButton = (Button)mainView.findViewById(R.id.editButton);
        loyaltyClubButton = (Button)mainView.findViewById(R.id.loyaltyClubButton);
        tncButton = (Button)mainView.findViewById(R.id.tncButton);
        TextView tvMemberName = (TextView)mainView.findViewById(R.id.tvMemberName);

        memberCardButton.setOnClickListener(this);
        walletButton.setOnClickListener(this);
        redeemButton.setOnClickListener(this);
        renewButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        loyaltyClubButton.setOnClickListener(this);
        tncButton.setOnClickListener(this);

        // With no stored member, the greeting keeps the layout's default text and every button
        // stays visible.
        Member member = APIServer.getMember();
        if(member != null) {
            // The localized hello text is placed after the username.
            String hello = member.username + Utils.LocaleString("hello");
            tvMemberName.setText(hello);

            // Free members get the join icon on the card button and lose redeem and renew, which
            // matches onClick sending them to the join page. memberType is lowercased before the
            // comparison.
            if(member.memberType.toLowerCase().equals("free")) {
                memberCardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ua_ic_join, 0, 0);
                redeemButton.setVisibility(View.GONE);
                renewButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from a member web page also starts a fresh login
        // request.
        String username = Constant.getMemberLoginNumber();
        String password = Constant.getMemberLoginPassword();
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // When showLoading reports false, the check is skipped for this resume and nothing is
            // cleared.
            if(!mainActivity.showLoading()) return;

            APIServer.getServerInterface().memberLogin(username, password).enqueue(new retrofit2.Callback<MemberResponse>() {
                @Override
                public void onResponse(Call<MemberResponse> call, Response<MemberResponse> response) {
                    mainActivity.dismissLoading();
                    if(response.isSuccessful()) {
                        // Replaces the stored member with the server's copy, so later calls to
                        // APIServer.getMember, including the free check in onClick, see the
                        // refreshed data.
                        APIServer.saveMember(response.body().results);
                    } else {
                        // A rejected login, a network failure and missing credentials all end the
                        // same way: logout, the expired message, then didMemberExpired if a
                        // handler is attached.
                        APIServer.logoutMember();
                        mainActivity.showMessageDialog(Utils.LocaleString("mem_login_expired"));
                        if(handler != null) handler.didMemberExpired();
                    }
                }

                @Override
                public void onFailure(Call<MemberResponse> call, Throwable t) {
                    mainActivity.dismissLoading();
                    APIServer.logoutMember();
                    mainActivity.showMessageDialog(Utils.LocaleString("mem_login_expired"));
                    if(handler != null) handler.didMemberExpired();
                }
            });
        } else {
            // Missing credentials never reach the server; the member is logged out at once.
            APIServer.logoutMember();
            mainActivity.showMessageDialog(Utils.LocaleString("mem_login_expired"));
            if(handler != null) handler.didMemberExpired();
        }
    }

    @Override
    public void onClick(View button) {
        // Both default to empty strings, and the intent carries these values when no button
        // matches.
        String titleId = "";
        String url = "";

        // Buttons are matched by identity against the fields assigned in onViewCreated.
        if(button == memberCardButton) {
            Member member = APIServer.getMember();

            // This is the same free check as in onViewCreated, and it reads memberType from the
            // stored member without a null check.
            boolean isFree = member.memberType.toLowerCase().equals("free");
            if(isFree) {
                Utils.sendGAScreen("pg_Join");
                titleId = APIServer.memberURL.join.title();
                url = APIServer.memberURL.join.path();
            } else {
                Utils.sendGAEvent("UALC", "eMemberCard_Open", member.vistaMemberId);
                titleId = APIServer.memberURL.card.title();
                url = APIServer.memberURL.card.path();
            }
        } else if(button == walletButton) {
            Utils.sendGAScreen("pg_Account");
            titleId = APIServer.memberURL.bonus.title();
            url = APIServer.memberURL.bonus.path();
        } else if(button == redeemButton) {
            Utils.sendGAScreen("pg_Redeem");
            titleId = APIServer.memberURL.reward.title();
            url = APIServer.memberURL.reward.path();
        } else if(button == renewButton) {
            Utils.sendGAScreen("pg_Renew");
            titleId = APIServer.memberURL.renew.title();
            url = APIServer.memberURL.renew.path();
        } else if(button == editButton) {
            Utils.sendGAScreen("pg_EditInfo");
            titleId = APIServer.memberURL.info.title();
            url = APIServer.memberURL.info.path();
        } else if(button == loyaltyClubButton) {
            Utils.sendGAScreen("pg_UAloyaltyClub");
            titleId = APIServer.memberURL.about.title();
            url = APIServer.memberURL.about.path();
        } else if(button == tncButton) {
            Utils.sendGAScreen("pg_MemberTnC");
            titleId = APIServer.memberURL.terms.title();
            url = APIServer.memberURL.terms.path();
        }

        // Every branch ends in this one launch, with the title under HEADER_TITLE_STRING and the
        // page path under WEBVIEW_URL.
        Intent intent = new Intent(mainActivity, WebViewActivity.class);
        intent.putExtra(Constant.HEADER_TITLE_STRING, titleId);
        intent.putExtra(Constant.WEBVIEW_URL, url);
        mainActivity.startActivity(intent);
    }

    /**
     * Assigned in onViewCreated and compared by reference in onClick.
     */
    Button memberCardButton;
    Button walletButton;
    Button redeemButton;
    Button renewButton;
    Button editButton;
    Button loyaltyClubButton;
    Button tncButton;

    /**
     * Set in onAttach; the callbacks check it for null before each call.
     */
    MemberFragmentHandler handler;
}
