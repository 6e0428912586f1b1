/*
 * Shows the fragment_popcorn_magazine layout as it is; onViewCreated is empty, so the layout alone
 * defines this screen.
 */
package com.zalvevo.fragment;

import android.os.Bundle;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;

public class PopcornsFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_popcorn_magazine;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {

    }
}
