/*
 * Shows a list of agencies as cards with name, place, full address, email, phone and website. Row
 * clicks go to OnAgenziaClickListener with the row's current adapter position. onCreateViewHolder
 * and onBindViewHolder delegate to createHolder and bindHolder, which read from the agency list
 * passed to the constructor.
 */
package com.mitaren.app.memories.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.model.Agency;

import java.util.List;

public class AgenziaAdapter extends RecyclerView.Adapter {

	public interface OnAgenziaClickListener {
		public void onItemClick(View view, int position);
	}

	/**
	 * Held by reference from the constructor; getItemCount reads its size directly, without the
	 * lock.
	 */
	private final List<Agency> agenzie;
	private final OnAgenziaClickListener listener;
	private final Object lock = new Object();

	public AgenziaAdapter(List<Agency> agenzie,
			OnAgenziaClickListener listener) {
		this.listener = listener;
		this.agenzie = agenzie;
	}

	@Override
	public int getItemCount() {
		return agenzie.size();
	}

	public AgenziaHolder createHolder(ViewGroup parent, int viewType) {
		// Runs once per inflated row, so the log count shows how many views RecyclerView created
		// rather than reused.
		Log.d("AgenziaAdapter", "onCreateViewHolder");
		View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_agenzia_card, parent, false);
		return new AgenziaHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((AgenziaHolder) holder, position);
	}

	public void bindHolder(final AgenziaHolder holder, int position) {
		Log.d("AgenziaAdapter", "onBindViewHolder");
		final int pos = holder.getAdapterPosition();
		final Agency agenzia = agenzie.get(pos);

		// The name is set as is, while every other field goes through nullToEmpty, so a missing
		// value there prints as empty text.
		holder.nameView.setText(agenzia.getNome());
		// Place reads "comune (provincia)": comune "Roma" with provincia "RM" gives "Roma (RM)",
		// and a null comune gives " (RM)".
		holder.cityView.setText(String.format("%s (%s)",
				AppUtils.nullToEmpty(agenzia.getComune()),
				AppUtils.nullToEmpty(agenzia.getProvincia())));

		// Joins indirizzo, cap and comune with single spaces, then adds provincia in brackets. For
		// example, "Via Roma 1", "00100", "Roma", "RM" gives "Via Roma 1 00100 Roma (RM)".
		holder.addressView.setText(String.format("%s %s %s (%s)",
				AppUtils.nullToEmpty(agenzia.getIndirizzo()),
				AppUtils.nullToEmpty(agenzia.getCap()), AppUtils
						.nullToEmpty(agenzia.getComune()), AppUtils
						.nullToEmpty(agenzia.getProvincia())));

		holder.emailView.setText(AppUtils.nullToEmpty(agenzia.getEmail()));

		// Only the first contact number, recapito1, is shown.
		holder.phoneView.setText(AppUtils.nullToEmpty(agenzia.getRecapito1()));

		holder.websiteView.setText(AppUtils.nullToEmpty(agenzia.getHomePage()));
	}

	class AgenziaHolder extends RecyclerView.ViewHolder {

		private final TextView nameView;
		private final TextView cityView;
		private final TextView addressView;
		private final TextView phoneView;
		private final TextView emailView;
		private final TextView websiteView;

		public AgenziaHolder(View itemView) {
			super(itemView);

			nameView = (TextView) itemView.findViewById(R.id.txNomeAgenzia);
			cityView = (TextView) itemView.findViewById(R.id.txLuogoAgenzia);
			addressView = (TextView) itemView.findViewById(R.id.txIndirizzo);
			phoneView = (TextView) itemView
					.findViewById(R.id.txRecapitoPrincipale);
			emailView = (TextView) itemView.findViewById(R.id.txEmail);
			websiteView = (TextView) itemView.findViewById(R.id.txWebSite);

			// With no listener the rows have no click handler at all.
			if (listener != null) {
				// Unlike the other adapters here, the position is read through getAdapterPosition() at
				// click time, not saved at bind time.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(v, getAdapterPosition());
					}
				});
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
