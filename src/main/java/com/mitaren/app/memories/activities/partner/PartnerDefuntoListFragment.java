/*
 * Lists an agency's defunto cards fetched from the web service and handles the per-row actions the
 * DefuntoAdapter reports back. onCreate reads the agency id. onCreateView binds the adapter to the
 * shared defuntoCards list and starts a background load whose result, with each card's favourite
 * flag taken from the local DefuntoDao, refills the list on the UI thread. Opening a card first
 * copies it into the local store and then starts DefuntoDetailActivity with its id. Favouriting
 * either sets a stored flag or fetches the full card before saving it, while unfavouriting asks
 * for confirmation first.
 */
package com.mitaren.app.memories.activities.partner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.adapters.DefuntoAdapter;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.data.response.BiografiaResponse;
import com.mitaren.app.memories.data.response.DefuntoResponse;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the list of deceased persons of a partner agency.
 */
public class PartnerDefuntoListFragment extends Fragment implements DefuntoAdapter.OnDefuntoActionListener {

    /**
     * Argument key for the agency id; newInstance and onCreate must use the same key.
     */
    private static final String ARG_AGENZIA_ID = "pAgenziaId";
    private static final String TAG = "PartnerDefuntoListFragm";
    /**
     * List shared by the adapter and this fragment: the adapter reads it, the loader rewrites it,
     * and the click handlers index into it with positions from the adapter.
     */
    private final List<DeceasedCard> defuntoCards = new ArrayList<>();
    /**
     * Guards the click handlers' index checks and reads of defuntoCards; the loader's clear and
     * addAll do not take it and run on the UI thread.
     */
    private final Object lock = new Object();

    private DefuntoAdapter defuntoAdapter;
    private String partnerId;
    private DefuntoDao defuntoRepository;

    public static PartnerDefuntoListFragment newInstance(String idAgenzia) {
        PartnerDefuntoListFragment fragment = new PartnerDefuntoListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AGENZIA_ID, idAgenzia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_partner_defunto_list, container, false);
        // Assigned here rather than in onAttach, so the click handlers and the loader's result
        // step rely on onCreateView having run.
        defuntoRepository = DefuntoDao.getInstance(getContext());

        final Context context = inflater.getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Set the adapter
        defuntoAdapter = new DefuntoAdapter(defuntoCards, this, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(defuntoAdapter);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Load the list of deceased persons using background thread
        AsyncTask<String, Void, BiografiaResponse> loader = new AsyncTask<String, Void, BiografiaResponse>() {

            @Override
            protected void onPreExecute() {
                // Empties the list on the UI thread before the fetch; the adapter is not notified
                // until the result step.
                defuntoCards.clear();
            }

            protected BiografiaResponse fetchDefunti(String... params) {
                // Runs on a pool thread; partnerId comes from the arguments read in onCreate.
                return WebServiceClient.loadAgenziaDefunti(partnerId, getContext());
            }


            protected void showDefunti(BiografiaResponse result) {
                // A null result, or one flagged as error, leaves the list empty; an error-free
                // result with no cards also leaves it empty, since onPreExecute already cleared
                // it.
                if (result == null) {
                    defuntoCards.clear();
                } else {
                    if (!result.isError()) {
                        if ((result.getDefuntoCards() != null) && (result.getDefuntoCards().size() > 0)) {
                            // Marks each card the local store reports as favourite, so its row
                            // shows the filled icon; other cards keep the flag they arrived with.
                            for (DeceasedCard item : result.getDefuntoCards()) {
                                if (defuntoRepository.isPreferito(item.getId())) {
                                    item.setPreferito(true);
                                }
                            }
                            defuntoCards.addAll(result.getDefuntoCards());
                        }
                    } else {
                        defuntoCards.clear();

                    }
                }
                defuntoAdapter.notifyDataSetChanged();
                // The bar is hidden in every outcome, including failures, so on error the user
                // sees an empty list.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            protected BiografiaResponse doInBackground(String... params) {
                return fetchDefunti(params);
            }

            @Override
            protected void onPostExecute(BiografiaResponse result) {
                showDefunti(result);
            }
        };
        // Uses the thread pool rather than the serial default, so this load does not wait behind
        // execute() tasks such as the favourite save.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            partnerId = getArguments().getString(ARG_AGENZIA_ID);
        }

    }

    @Override
    public void onItemClick(View v, int index) {
        Log.d(TAG, "clicked on item: " + index);
        synchronized (lock) {
            // Checks index against the current size, so a tap that arrives after the list shrank
            // falls through to the log below instead of throwing.
            if (defuntoCards.size() > index) {
                DeceasedCard item = defuntoCards.get(index);
                if (item != null) {
                    // Stores the card locally with the boolean argument false, where the favourite
                    // path passes true, and then hands only its id to DefuntoDetailActivity. Both
                    // dates are dereferenced here, so they must be non-null.
                    defuntoRepository.insertDefunto(
                            item.getId(),
                            item.getVersion(),
                            item.getAgenziaId(),
                            false,
                            item.getNome(),
                            item.getCognome(),
                            item.getDataDiNascita().getTime(),
                            item.getDataDecesso().getTime(),
                            item.getComuneDecesso(),
                            item.getProvinciaDecesso(),
                            item.getComuneNascita(),
                            item.getProvinciaNascita(),
                            item.getDedica(),
                            item.getBiografia(),
                            item.getFotoHash());
                    Intent intent = new Intent(getActivity(), DefuntoDetailActivity.class);
                    intent.putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, item.getId());
                    startActivity(intent);
                    // Returns so that only the not-found path reaches the log below.
                    return;
                }
            }
            Log.wtf(TAG, "Defunto non trovato in lista");
        }
    }

    @Override
    public void onFavouriteClick(final View v, int index) {
        synchronized (lock) {
            // Rejects any index of at least size; for an empty list, size - 1 is -1, so every
            // non-negative index is rejected.
            if (index > defuntoCards.size() - 1) {
                Log.wtf(TAG, "onFavouriteClick -> index out of range");
                return;
            }
            final DeceasedCard item = defuntoCards.get(index);
            final ImageView actualImageView = (ImageView) v;
            // The local store decides the branch, not the card's in-memory flag: a stored
            // favourite goes to a confirmation dialog, anything else to the add path.
            if (defuntoRepository.isPreferito(item.getId())) {
                // Alert dialog because it is already in favourites
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_alert_delete_favourite_title)
                        .setMessage(R.string.dialog_alert_delete_favourite_message)
                        .setPositiveButton(R.string.dialog_confirm_positive_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the flag in the store and on the card, then swaps the
                                // icon to the light favourite drawable; ContextCompat is used when
                                // AppUtils.isLollipop() is true, setImageResource otherwise.
                                defuntoRepository.setPreferito(item.getId(), false);
                                item.setPreferito(false);
                                if (AppUtils.isLollipop()) {
                                    actualImageView.setImageDrawable(
                                            ContextCompat.getDrawable(getContext(), R.drawable.ic_favourite_light_24dp)
                                    );
                                } else {
                                    actualImageView.setImageResource(R.drawable.ic_favourite_light_24dp);
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_confirm_positive_button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Not sure to delete the item");
                                return;
                            }
                        })
                        .setIcon(R.drawable.ic_warning_black_24dp)
                        .create();
                // While the host activity is finishing no dialog appears, so the tap has no
                // effect.
                if (!getActivity().isFinishing()) dialog.show();
            } else {
                // First download the defunto full data
                final ProgressDialog progress = ProgressDialog.show(getContext(),
                        getString(R.string.dialog_progress_title_please_wait),
                        getString(R.string.dialog_progress_message_retrieving_data_from_server), true);
                // The indeterminate progress dialog shown just above stays up until
                // finishFavouriting dismisses it.
                AsyncTask<Void, Void, Void> favouritePutter = new AsyncTask<Void, Void, Void>() {
                    protected Void favouriteDefunto(Void... params) {
                        // Runs on the background thread. A card already stored only gets its flag
                        // set to true; otherwise the full card is fetched by id and stored with
                        // the flag true.
                        if (defuntoRepository.hasDefunto(item.getId())) {
                            defuntoRepository.setPreferito(item.getId(), true);
                            return null;
                        }
                        DefuntoResponse defuntoResponse = WebServiceClient.loadDefuntoCard(item.getId());
                        // On an error response the list card's own fields are stored instead, so
                        // the favourite is still recorded without the full data.
                        if (!defuntoResponse.isError()) {
                            defuntoRepository.insertDefunto(
                                    defuntoResponse.getDefuntoCard().getId(),
                                    defuntoResponse.getDefuntoCard().getVersion(),
                                    defuntoResponse.getDefuntoCard().getAgenziaId(),
                                    true,
                                    defuntoResponse.getDefuntoCard().getNome(),
                                    defuntoResponse.getDefuntoCard().getCognome(),
                                    defuntoResponse.getDefuntoCard().getDataDiNascita().getTime(),
                                    defuntoResponse.getDefuntoCard().getDataDecesso().getTime(),
                                    defuntoResponse.getDefuntoCard().getComuneDecesso(),
                                    defuntoResponse.getDefuntoCard().getProvinciaDecesso(),
                                    defuntoResponse.getDefuntoCard().getComuneNascita(),
                                    defuntoResponse.getDefuntoCard().getProvinciaNascita(),
                                    defuntoResponse.getDefuntoCard().getDedica(),
                                    defuntoResponse.getDefuntoCard().getBiografia(),
                                    defuntoResponse.getDefuntoCard().getFotoHash()
                            );
                        } else {
                            Log.w(TAG, "Error in getDefuntoCardResponse.");
                            defuntoRepository.insertDefunto(
                                    item.getId(),
                                    item.getVersion(),
                                    item.getAgenziaId(),
                                    true,
                                    item.getNome(),
                                    item.getCognome(),
                                    item.getDataDiNascita().getTime(),
                                    item.getDataDecesso().getTime(),
                                    item.getComuneDecesso(),
                                    item.getProvinciaDecesso(),
                                    item.getComuneNascita(),
                                    item.getProvinciaNascita(),
                                    item.getDedica(),
                                    item.getBiografia(),
                                    item.getFotoHash()
                            );
                        }
                        return null;
                    }

                    // Runs on the UI thread from onPostExecute, whichever branch favouriteDefunto
                    // took: it dismisses the progress dialog, sets the card's flag, shows the
                    // accent favourite drawable and a Snackbar naming the person.
                    protected void finishFavouriting(Void result) {
                        super.onPostExecute(result);
                        progress.dismiss();
                        // The in-memory card follows the database, so a rebind shows it filled.
                        item.setPreferito(true);
                        // Context.getDrawable exists only from API 21, so when
                        // AppUtils.isLollipop() is false the drawable is read through
                        // Resources.getDrawable instead.
                        if (AppUtils.isLollipop()) {
                            actualImageView.setImageDrawable(getActivity()
                                    .getApplicationContext()
                                    .getDrawable(R.drawable.ic_favourite_accent_24dp));
                        } else {
                            actualImageView.setImageDrawable(getActivity()
                                    .getApplicationContext()
                                    .getResources()
                                    .getDrawable(R.drawable.ic_favourite_accent_24dp));
                        }
                        // The format string takes nome and then cognome as its two arguments.
                        Snackbar.make(v,
                                String.format(getString(R.string.snackbar_added_defuntocard_to_favourite), item.getNome(), item.getCognome()),
                                Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return favouriteDefunto(params);
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        finishFavouriting(aVoid);
                    }
                };
                // execute() uses the serial executor, so favourite saves run one at a time in the
                // order of the taps.
                favouritePutter.execute();
            }
        }

    }

    @Override
    public void onShareClick(View v, int index) {
        Log.d(TAG, "Clicked on Share Button");
        // index must be a valid position in defuntoCards; otherwise get throws.
        DeceasedCard item = defuntoCards.get(index);
        if (item == null) {
            Log.wtf(TAG, "A clicked defuntoCard is null");
        } else {
            item.share(getContext());
        }
    }

    @Override
    public void onAdminClick(View v, int index) {

    }
}
