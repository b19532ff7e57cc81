package com.torbevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// TODO: skeleton, completed by its issue.
public class AppsBuilderFragmentActionView extends AppsBuilderFragment {

	@Override
	protected View onCreatePageView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	protected void load() {
	}
}
