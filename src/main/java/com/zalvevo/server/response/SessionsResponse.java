/*
 * UAResponse typed to Session, so results is a list of Session.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Session;

public class SessionsResponse extends UAResponse<Session> {
}
