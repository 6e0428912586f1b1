/*
 * Base class for fragments that are hosted by a BaseActivity and inflate one layout each.
 * Subclasses supply the layout through getLayoutId and do their setup in the single-argument
 * onViewCreated. The framework calls onAttach, then onCreateView, then onViewCreated, and each
 * step stores or uses state set by the one before it.
 */
package com.zalvevo.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvevo.BaseActivity;

public abstract class BaseFragment extends Fragment {

	protected BaseActivity mainActivity;
	protected View mainView;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a BaseActivity, so every host of a
		// subclass must extend it.
		mainActivity = (BaseActivity) activity;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching and keeps the view in mainView so subclasses can look up
		// children in their setup step.
		mainView = inflater.inflate(this.getLayoutId(), container, false);
		return mainView;
	}

	abstract public int getLayoutId();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any exception thrown by a subclass's setup is printed and swallowed, so the fragment
		// stays on screen instead of crashing.
		try {
			onViewCreated(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	abstract public void onViewCreated(Bundle savedInstanceState);
}
