/*
 * Fetches the ticket price list of one show, keyed by show id, through
 * CLAPIUtil.getTicketPriceList with a null first argument.
 */
package com.evnevo.uacinemaapps.taker;

import com.evnevo.AndroidApp._AbstractKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.CityLine.Beans.TicketPriceBean;
import com.evnevo.CityLine.CLAPIUtil;

import java.util.Calendar;
import java.util.List;

public class ShowPriceTaker extends
        _AbstractKeyTaker<List<TicketPriceBean>, String> {

    protected CLAPIUtil       clTool;

    public ShowPriceTaker(_AbstractResourceTaker rt, CLAPIUtil clTool) {
        super(rt);
        this.clTool = clTool;
    }

    @Override
    protected String getDataKeyPrefix(String strShowId) {
        // E.g. show id "123" gives "TicketPriceList_123".
        return "TicketPriceList_" + strShowId;
    }

    @Override
    protected boolean isExpired(Calendar gcDataCreationTime) {
        // Any stored entry with a creation time counts as expired; only a null time does not.
        return gcDataCreationTime != null;
    }

    @Override
    protected List<TicketPriceBean> loadingData(String strShowId)
            throws Exception {
        List<TicketPriceBean> result = clTool.getTicketPriceList(null, strShowId);
        return result;
    }

}
