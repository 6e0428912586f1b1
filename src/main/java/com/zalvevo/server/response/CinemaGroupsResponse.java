/*
 * UAResponse typed to CinemaGroup, so results is a list of CinemaGroup.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.CinemaGroup;

public class CinemaGroupsResponse extends UAResponse<CinemaGroup> {
}
