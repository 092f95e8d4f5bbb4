/*
 * Stand-in for the outside sectioned-list library's adapter (no registry serves it): each row
 * comes from getAmazingView, and bindSectionHeader is told whether the row starts its section
 * (getSectionForPosition returning -1 means the row has none).
 */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	public AmazingAdapter() {
	}

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void onNextPageRequested(int page);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, section != -1 && getPositionForSection(section) == position);
		return view;
	}
}
