/*
 * Callback receiving the tapped item view and its Session.
 */
package com.zalvevo.listener;

import android.view.View;

import com.zalvevo.server.object.Session;

public interface CinemasAdapterListener {
    void onClickedItem(View MovieItemView, Session sessionItem);
}
