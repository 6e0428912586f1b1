/*
 * Pages cinemas by group: each CinemaGroup in the list becomes one CinemasFragment page that gets
 * that group's cinemas and is titled with the group's locale name. setSiteGroups can swap the list
 * later, and together with getItemPosition this makes the pager rebuild every page from the new
 * list.
 */
package com.zalvevo.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvevo.fragment.CinemasFragment;
import com.zalvevo.server.object.CinemaGroup;

import java.util.ArrayList;

public class CinemaDetailPagerAdapter extends FragmentStatePagerAdapter{
    /**
     * May be null; getCount then reports zero pages, and getItem and getPageTitle return null.
     */
    private ArrayList<CinemaGroup> siteGroups;

    public CinemaDetailPagerAdapter(FragmentManager fm, ArrayList<CinemaGroup> siteGroups) {
        super(fm);
        this.siteGroups = siteGroups;
    }

    /**
     * Replaces the list and calls notifyDataSetChanged so the pager reruns getCount and
     * getPageTitle, and remakes its pages.
     */
    public void setSiteGroups(ArrayList<CinemaGroup> siteGroups) {
        this.siteGroups = siteGroups;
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
    @Nullable
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A null list, or a position at or past the list size, gives a null fragment instead of
        // throwing.
        if (this.siteGroups!=null && this.siteGroups.size()> position){
            CinemasFragment cinemasFragment = new CinemasFragment();
            // The cinemas are assigned straight to the fragment's field, not passed through a
            // Bundle of arguments.
            cinemasFragment.cinemas = this.siteGroups.get(position).cinemas;
            fragment = cinemasFragment;
        }
        return fragment;
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        if (this.siteGroups!=null && this.siteGroups.size()> position){
            title = this.siteGroups.get(position).getLocaleName();
        }
        return title;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (this.siteGroups!=null){
            count = this.siteGroups.size();
        }
        return count;
    }
}
