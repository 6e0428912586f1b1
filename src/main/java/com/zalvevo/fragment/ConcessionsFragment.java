/*
 * Shows the fragment_concessions layout as it is; onViewCreated is empty, so the layout file alone
 * defines the screen.
 */
package com.zalvevo.fragment;

import android.os.Bundle;

import com.zalvevo.android.R;
import com.zalvevo.base.BaseFragment;

public class ConcessionsFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_concessions;
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {

    }
}
