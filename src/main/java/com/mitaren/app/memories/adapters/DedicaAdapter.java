package com.mitaren.app.memories.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.model.Dedication;

import java.util.List;

/**
 * Lists dedications. Admin controls are shown only when an admin key for defuntoUuid is stored.
 */
public class DedicaAdapter extends RecyclerView.Adapter {

	public interface OnDedicaActionListener {
		public void onItemClick(View view, int position);

		public void onApproveClick(View view, int position);

		public void onDeleteClick(View view, int position);

		public void onDiscardClick(View view, int position);
	}

	private final List<Dedication> dedicas;
	private final AdminKeyDao adminKeyStore;
	private final OnDedicaActionListener listener;
	private final Object lock = new Object();

    /**
     * The defunto whose dedications are listed. It is the value passed to hasDefunto on every bind.
     */
    private final String defuntoUuid;

	public DedicaAdapter(String defuntoUuid, List<Dedication> dedicaList,
			OnDedicaActionListener actionListener, Context context) {
		this.dedicas = dedicaList;
		this.listener = actionListener;
		this.adminKeyStore = AdminKeyDao.getInstance(context);
		this.defuntoUuid = defuntoUuid;
	}

	@Override
	public int getItemCount() {
		synchronized (lock) {
			return dedicas.size();
		}
	}

	public DedicaHolder createHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_dedica_card, parent, false);
		return new DedicaHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((DedicaHolder) holder, position);
	}

	public void bindHolder(final DedicaHolder holder, int position) {
		final int pos = holder.getAdapterPosition();
		final Dedication dedica = dedicas.get(pos);
		holder.authorView.setText(dedica.getAutore());
		holder.textView.setText(dedica.getTesto());

		holder.dateView.setText(AppUtils.dateTimeFormat.format(dedica
				.getData()));

		// Saved so the four click handlers, which are created once per holder, report the index
		// from the latest bind.
		holder.position = pos;

		// The same defuntoUuid is checked for every row, so all rows share one admin state. Every admin
		// row shows the delete button. Only unapproved dedications also show the approve/discard
		// section.
		if (adminKeyStore.hasDefunto(defuntoUuid)) {
			Log.d("DedicaCardAdapter", "It is admin.");

			holder.deleteButton.setVisibility(View.VISIBLE);

			if (!dedica.isApprovato()) { // non è approvato
				holder.adminSection.setVisibility(View.VISIBLE);
			} else {
				holder.adminSection.setVisibility(View.GONE);
			}
		}
	}

	class DedicaHolder extends RecyclerView.ViewHolder {
		private final TextView authorView;
		private final TextView textView;
		private final TextView dateView;

		private final RelativeLayout adminSection;
		private final ImageView approveButton;
		private final ImageView discardButton;
		private final ImageView deleteButton;

		private int position;

		public DedicaHolder(View itemView) {
			super(itemView);

			authorView = (TextView) itemView.findViewById(R.id.txDedicaAutore);
			textView = (TextView) itemView.findViewById(R.id.txDedicaTesto);
			dateView = (TextView) itemView.findViewById(R.id.txDedicaData);

			adminSection = (RelativeLayout) itemView
					.findViewById(R.id.adminSection);
			approveButton = (ImageView) itemView.findViewById(R.id.btApprove);
			discardButton = (ImageView) itemView.findViewById(R.id.btDiscard);
			deleteButton = (ImageView) itemView
					.findViewById(R.id.btDeleteDedica);

			// With a null listener, neither the row nor any of its three buttons gets a click
			// handler.
			if (listener != null) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(v, position);
					}
				});

				approveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onApproveClick(v, position);
					}
				});

				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onDeleteClick(v, position);
					}
				});

				discardButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onDiscardClick(v, position);
					}
				});

			}
		}
	}

	public void removeItem(int position) {
		synchronized (lock) {
            // Out-of-range positions are ignored, including every position on an empty list. The
            // list shrinks first, so notifyItemRangeChanged covers the rows after it: removing
            // index 0 from 3 passes (0, 2).
            if (position >= 0 && position <= dedicas.size() - 1) {

                // elimino l'elemento dai dati fondamentali
                dedicas.remove(position);

                // elimino l'elemento dalla grafica.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, dedicas.size() - position);

            }

		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
