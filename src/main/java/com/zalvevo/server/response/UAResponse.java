/*
 * Generic reply with an integer status and an ArrayList of T; subclasses fix T.
 */
package com.zalvevo.server.response;

import java.util.ArrayList;

public class UAResponse<T> {

    public int status;
    public ArrayList<T> results;
}
