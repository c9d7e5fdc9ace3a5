/*
 * Lists partner agencies and opens PartnerActivity for a tapped one. onAttach takes the
 * AgenziaDao. onCreateView binds an AgenziaAdapter to the partners list and starts a pooled
 * AsyncTask. The task syncs agencies through the DAO, reads them back from local storage, and
 * swaps them into the list on the UI thread before hiding the progress bar. Taps arrive from the
 * adapter through onItemClick with the row index.
 */
package com.mitaren.app.memories.activities.partner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.PartnerActivity;
import com.mitaren.app.memories.adapters.AgenziaAdapter;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.database.AgenziaDao;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the list of partner agencies.
 */
public class PartnersFragment extends Fragment implements AgenziaAdapter.OnAgenziaClickListener {

    /**
     * Set in onAttach, which runs before onCreateView, so the loader finds it assigned.
     */
    private AgenziaDao partnerRepository;
    /**
     * Shared with the adapter; this fragment only clears and refills it in showPartners, on the UI
     * thread.
     */
    private final List<Agency> partners = new ArrayList<>();
    private AgenziaAdapter partnerAdapter;

    public static PartnersFragment newInstance() {
        return new PartnersFragment();
    }


    public PartnersFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_partners, container, false);
        final Context context = inflater.getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Set the adapter
        partnerAdapter = new AgenziaAdapter(partners, this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(partnerAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        AsyncTask<String, Void, List<Agency>> loader = new AsyncTask<String, Void, List<Agency>>() {


            protected List<Agency> loadPartners(String... params) {
                // Both the sync and the read run on the background thread. The list shows the
                // local database contents after the sync. The context was taken on the UI thread.
                partnerRepository.syncAgenzie(context);
                return partnerRepository.getAgenzie();
            }

            // Replaces the whole list, then hides the progress bar and notifies the adapter.
            // result is not null-checked, so loadPartners must return a list, possibly an empty
            // one.
            protected void showPartners(List<Agency> result) {
                partners.clear();
                partners.addAll(result);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                // GONE rather than INVISIBLE, so the bar no longer takes layout space.
                progressBar.setVisibility(View.GONE);
                partnerAdapter.notifyDataSetChanged();
            }

            @Override
            protected List<Agency> doInBackground(String... params) {
                return loadPartners(params);
            }

            @Override
            protected void onPostExecute(List<Agency> result) {
                showPartners(result);
            }
        };
        // The pool executor lets this load run alongside serial execute() tasks instead of waiting
        // behind them.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After super.onAttach, getContext() returns the newly attached host, the same context the
        // parameter carries.
        partnerRepository = AgenziaDao.getInstance(getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View v, int index) {
        Log.d("PartnersFragment", "Item clicked " + index);
        // index comes from the adapter; get throws if it is out of range, and the null branch
        // covers only a null entry in the list.
        Agency item = partners.get(index);
        if (item == null) {
            Log.wtf("PartnersFragment", "Clicked on null agenzia!!");
        } else {
            Intent intent = new Intent(getActivity(), PartnerActivity.class);
            intent.putExtra(PartnerActivity.EXTRA_AGENZIA_ID, item.getId());
            startActivity(intent);
        }
    }

}
