/*
 * Pages show times by day: each key of the map becomes one SessionFragment page that holds that
 * key's groups, and the clickableTitle flag is passed through. Keys are read as eight-digit
 * year-month-day strings and turned into two-line tab titles, with the short weekday on top and
 * Utils.dayString below. Page order is the map's key iteration order, copied into a list on each
 * getItem and getPageTitle call, so pages and titles match only while that order stays stable.
 */
package com.zalvevo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.zalvevo.android.R;
import com.zalvevo.base.Utils;
import com.zalvevo.fragment.SessionFragment;
import com.zalvevo.server.object.Group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SessionsPagerAdapter extends FragmentStatePagerAdapter{

    private Context context;
    private Map<String, List<Group>> sessionList;
    private boolean clickableTitle = false;

    public SessionsPagerAdapter(FragmentManager fm, Context context, Map<String, List<Group>> sessionList, boolean clickableTitle) {
        super(fm);
        this.context = context;
        this.sessionList = sessionList;
        this.clickableTitle = clickableTitle;
    }

    public void setSessionList(Map<String, List<Group>> sessionList) {
        this.sessionList = sessionList;
        this.notifyDataSetChanged();
    }

    /**
     * Pages hold the list they were made with, so after a new list each page is made again.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    @NonNull
    public Fragment getItem(int position) {
        SessionFragment sessionsFragment = new SessionFragment();
        // The key list is rebuilt on every call. Unlike getPageTitle, this makes no bound check,
        // so positions must stay below getCount.
        List<String> keys = new ArrayList<String>(this.sessionList.keySet());
        String key = keys.get(position);
        sessionsFragment.sessionList = this.sessionList.get(key);
        sessionsFragment.clickableTitle = this.clickableTitle;
        return sessionsFragment;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        List<String> keys = new ArrayList<String>(this.sessionList.keySet());
        // A position past the key count gives no title.
        return keys.size()> position ? getDateSpanned(keys.get(position)):null;
    }

    private Spanned getDateSpanned(String ds) {
        SpannableStringBuilder spannedStr = null;
        try{
            // Parsing uses the app locale; a key that is not in yyyyMMdd form throws, and the
            // title becomes null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Utils.appLocale());
            Date d = sdf.parse(ds);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            // The weekday name uses the device's default locale, not the app locale used for
            // parsing.
            String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            String date = Utils.dayString(d, this.context);

            int subColor = ContextCompat.getColor(this.context, R.color.grey);
            spannedStr = new SpannableStringBuilder(day);
            spannedStr.setSpan(new RelativeSizeSpan(0.9f), 0, spannedStr.length(),0);
            // Both spans cover only the weekday text set so far. The grey span is exclusive at its
            // end, so the date appended next is not grey.
            spannedStr.setSpan(new ForegroundColorSpan(subColor), 0, spannedStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedStr.append("\n").append(date);
        } catch (Exception e) {
            spannedStr = null;
        }
        return spannedStr;
    }

    @Override
    public int getCount() {
        return this.sessionList!=null ? this.sessionList.size(): 0;
    }
}
