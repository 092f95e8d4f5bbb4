/*
 * Stand-in for the outside sectioned-list library's list view (no registry serves it): a plain
 * ListView, enough for the calendar's month list.
 */
package com.foound.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AmazingListView extends ListView {

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
