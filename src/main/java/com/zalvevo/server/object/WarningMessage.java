/*
 * A warning text in two language variants, resolved together through Utils.getStringWithAppLocale.
 */
package com.zalvevo.server.object;

import com.zalvevo.base.Utils;

public class WarningMessage {
    public String warningMessage;
    public String warningMessageAlt;

    public String getLocaleWarningMessage() {
        return Utils.getStringWithAppLocale(warningMessage, warningMessageAlt);
    }
}
