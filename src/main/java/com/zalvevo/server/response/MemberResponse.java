/*
 * Reply carrying one Member object in results with an integer status.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Member;

public class MemberResponse {
    public int status;
    public Member results;
}
