/*
 * Returns the member card URL for the web view. Free members get the join page and a pg_Join
 * screen event. Other members get the card page and an eMemberCard_Open event with their
 * vistaMemberId. memberType is lowercased before the check, so a member must be stored.
 */
package com.zalvevo.fragment;

import com.zalvevo.base.Utils;
import com.zalvevo.server.APIServer;
import com.zalvevo.server.object.Member;

public class MemberCardFragment extends WebViewFragment {
    @Override
    public String urlString() {
        Member member = APIServer.getMember();

        boolean isFree = member.memberType.toLowerCase().equals("free");
        String pathToUse = null;
        if(isFree) {
            Utils.sendGAScreen("pg_Join");
            pathToUse = APIServer.memberURL.join.path();
        } else {
            Utils.sendGAEvent("UALC", "eMemberCard_Open", member.vistaMemberId);
            pathToUse = APIServer.memberURL.card.path();
        }
        return pathToUse;
    }
}
