/*
 * Callback that receives the Member once a login completes.
 */
package com.zalvevo.listener;

import com.zalvevo.server.object.Member;

public interface OnLoginListener {
    void didLogin(Member member);
}
