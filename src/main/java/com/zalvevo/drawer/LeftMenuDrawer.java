/*
 * Navigation drawer that localizes its own menu titles: each constructor calls the superclass
 * first and then replaces every item's title with what Utils.LocaleString returns for the current
 * title, so the titles act as lookup keys.
 */
package com.zalvevo.drawer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvevo.base.Utils;

public class LeftMenuDrawer extends NavigationView {

    public LeftMenuDrawer(@NonNull Context context) {
        super(context);
        redrawTitle();
    }

    public LeftMenuDrawer(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        redrawTitle();
    }

    public LeftMenuDrawer(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        redrawTitle();
    }

    /**
     * Runs only from the constructors, so items added to the menu after construction keep their
     * raw titles.
     */
    private void redrawTitle() {
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // toString is called on getTitle(), so every item needs a non-null title here.
            item.setTitle(Utils.LocaleString(item.getTitle().toString()));
        }
    }

}
