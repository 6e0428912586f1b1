/*
 * Reply carrying one Cinema object in results alongside an integer status.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Cinema;

public class CinemaDetailResponse {

    public int status;
    public Cinema results;
}
