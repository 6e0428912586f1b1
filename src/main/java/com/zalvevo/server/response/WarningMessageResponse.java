/*
 * Reply carrying one WarningMessage in results with an integer status.
 */
package com.zalvevo.server.response;

import com.zalvevo.server.object.WarningMessage;

public class WarningMessageResponse {
    public int status;
    public WarningMessage results;
}
