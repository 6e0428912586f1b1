/*
 * Update-check reply holding an integer status and an error message string.
 */
package com.zalvevo.server.response;

public class CheckUpdateResponse {
    public int status;
    public String error;
}
