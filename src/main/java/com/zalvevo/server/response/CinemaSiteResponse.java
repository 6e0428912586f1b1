/*
 * UAResponse typed to CinemaSite, so results is a list of CinemaSite.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.CinemaSite;

public class CinemaSiteResponse extends UAResponse<CinemaSite> {
}
