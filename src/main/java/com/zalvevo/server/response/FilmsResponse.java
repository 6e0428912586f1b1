/*
 * UAResponse typed to Film, so results is a list of Film.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.Film;

public class FilmsResponse extends UAResponse<Film> {
}
