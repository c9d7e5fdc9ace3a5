package com.mitaren.app.memories;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/** Test helper: reads what a screen shows. */
public final class Views {
	private Views() {
	}

	/** The row at a list position, laid out as on a screen; null while there is none. */
	public static View row(RecyclerView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
