/*
 * Lists stored admin keys in a RecyclerView, one row per key, labelled with the name of the
 * deceased person the key belongs to. onCreateViewHolder and onBindViewHolder delegate to
 * createHolder and bindHolder. bindHolder looks each card up through DefuntoDao by the key's
 * defunto UUID. Each holder saves its row index at bind time, and its delete button hands that
 * index to OnDeleteListener. removeItem drops a row from the list and from the view, and
 * getItemCount and removeItem share one lock around the key list.
 */
package com.mitaren.app.memories.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.model.AdminKey;
import com.mitaren.app.memories.model.DeceasedCard;

import java.util.List;

public class AdminKeyAdapter extends RecyclerView.Adapter {

	/**
	 * Receives delete-button clicks with the row index saved at the holder's last bind.
	 */
	public interface OnDeleteListener {
		public void onDeleteClick(View view, int position);
	}

    /**
     * The caller's list, kept by reference from the constructor; removeItem changes it in place.
     */
    private final List<AdminKey> keys;
	private final OnDeleteListener listener;
	private final AdminKeyDao adminKeyStore;
	private final DefuntoDao defuntoRepository;
	/**
	 * Guards the key list in getItemCount and removeItem; bindHolder reads the list without taking
	 * it.
	 */
	private final Object lock = new Object();

	public AdminKeyAdapter(OnDeleteListener deleteListener,
                           List<AdminKey> adminKeys, Context context) {
		this.listener = deleteListener;
		this.keys = adminKeys;

        // Both DAOs come from getInstance with the context given to the constructor.
        defuntoRepository = DefuntoDao.getInstance(context);
		adminKeyStore = AdminKeyDao.getInstance(context);
	}

	@Override
	public int getItemCount() {
		synchronized (lock) {
			return keys.size();
		}
	}

	/**
	 * Inflates row_admin_key without attaching it to parent, since RecyclerView attaches row views
	 * itself.
	 */
	public AdminKeyHolder createHolder(ViewGroup parent, int type) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.row_admin_key, parent, false);
		return new AdminKeyHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((AdminKeyHolder) holder, position);
	}

	public void bindHolder(final AdminKeyHolder holder, int position) {
		// The row index comes from holder.getAdapterPosition(), not from the position argument. The
		// list lookup and the stored holder position both use it.
		final int pos = holder.getAdapterPosition();
		final AdminKey key = keys.get(pos);

		// When a card exists for the UUID, the label is nome and cognome joined by one space.
		// Otherwise the raw UUID is shown, so a key whose card is missing still gets a readable
		// row.
		final DeceasedCard defunto = defuntoRepository.getDefunto(key
				.getDefuntoUuid());
		if (defunto != null) {
			final String txKeyName = defunto.getNome() + " " + defunto.getCognome();
			Log.d(AdminKeyAdapter.class.getSimpleName(),
					String.format("Trovato defunto. txKeyName = %s", txKeyName));
			holder.keyNameView.setText(txKeyName);
		} else {
			Log.d(AdminKeyAdapter.class.getSimpleName(),
					"Nessun defunto trovato.");
			holder.keyNameView.setText(key.getDefuntoUuid());
		}
		holder.position = pos;
	}

	class AdminKeyHolder extends RecyclerView.ViewHolder {
		private final TextView keyNameView;
		private final ImageButton deleteButton;
		private int position;

		public AdminKeyHolder(View itemView) {
			super(itemView);
			Log.d(AdminKeyHolder.class.getSimpleName(), " --- CREATED ---");
			keyNameView = (TextView) itemView.findViewById(R.id.txKeyName);
			deleteButton = (ImageButton) itemView.findViewById(R.id.btDelete);

			// The click handler is attached once, when the holder is created, and reads position
			// only when clicked. It therefore reports the index of the key most recently bound to
			// this row. With no listener the button does nothing.
			if (listener != null) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onDeleteClick(v, position);
					}
				});
			}
		}
	}

	public void removeItem(int position) {
		synchronized (lock) {
            // Out-of-range positions are ignored rather than throwing, and so is every position on
            // an empty list. The list shrinks before notifyItemRemoved and notifyItemRangeChanged
            // run, so notifyItemRangeChanged covers the rows after it: removing index 2 from 5 keys
            // passes (2, 2).
            if (position >= 0 && position <= keys.size() - 1) {

                // elimino l'elemento dai dati fondamentali
                keys.remove(position);

                // elimino l'elemento dalla grafica.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, keys.size() - position);

            }

		}
	}

	public void refresh() {
		// Rebinds every row, for when the key list changed outside removeItem.
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
