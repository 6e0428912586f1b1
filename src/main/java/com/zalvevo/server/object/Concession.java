/*
 * A sellable concession item with a bilingual name and description and a price in cents, formatted
 * as one-decimal HKD text.
 */
package com.zalvevo.server.object;

import android.annotation.SuppressLint;

import com.zalvevo.base.Utils;

public class Concession {
    public String name;
    public String nameAlt;
    public String headOfficeItemCode;
    public String imageUrl;
    public int PriceInCents;
    public String detailDescription;
    public String detailDescriptionAlt;

    public String getLocaleName() {
        return Utils.getStringWithAppLocale(name, nameAlt);
    }

    public String getLocaleExtendedDescription() {
        return Utils.getStringWithAppLocale(detailDescription, detailDescriptionAlt);
    }

    @SuppressLint("DefaultLocale")
    public String getPriceInString() {
        return String.format("%s %.1f", "HKD", PriceInCents / 100f);
    }

    @SuppressLint("DefaultLocale")
    public String getPriceInString(float currentValue) {
        return String.format("%s %.1f", "HKD", PriceInCents * currentValue / 100f);
    }
}
