/*
 * A logged-in member's profile and token, plus display helpers that map memberType to a title
 * string and a background colour resource.
 */
package com.zalvevo.server.object;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;

public class Member {
	public String cardNumber;
	public String memberId;
	public String username;
	public String email;
	public String gender;
	public String mobile;
	public String birthday;
	public int    age;
	public String memberType;
	public String token;

	public String memberLevelId;
	public String vistaMemberId;
    public String vistaUserSessionId;
    public int bonusPoint;
	
	public String getMemberLevelTitle() {
	    // Matches case-insensitively: "normal" gives the regular title, "star" gives the star
	    // title, and any other value gives the free title; memberType must be non-null.
	    return memberType.toLowerCase().equals("normal") ? Utils.LocaleString("member_title_regular_member") : memberType.toLowerCase().equals("star") ? Utils.LocaleString("member_title_star_member") : Utils.LocaleString("member_title_free_member");
	}

    public int getMemberLevelBG() {
        // Starts at the free colour, so any unmatched type keeps it, not only "free".
        int color = R.color.mem_free_bg;
        if(memberType.toLowerCase().equals("free")) {
            color = R.color.mem_free_bg;
        }else if(memberType.toLowerCase().equals("normal")) {
            color = R.color.mem_normal_bg;
        }else if(memberType.toLowerCase().equals("star")) {
            color = R.color.mem_star_bg;
        }
        return color;
    }
}
