/*
 * Loads the cards that match a search and lists them in a RecyclerView, handing errors and refresh
 * requests to the hosting activity's OnDedicaActionListener. One of two factory methods fills the
 * arguments, either with four search fields or with the content of a scanned QR code, and onCreate
 * copies whichever was given into fields. onCreateView builds the list over the shared items list
 * and starts a background task that queries the web service. Back on the UI thread, the task
 * either reports an error or marks locally stored favourites and appends the cards. Row clicks
 * toggle favourites in the local DefuntoDao, open the detail screen, or share a card.
 */
package com.mitaren.app.memories.activities.find;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.mitaren.app.memories.activities.callbacks.OnDedicaActionListener;
import com.mitaren.app.memories.adapters.DefuntoAdapter;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.data.response.BiografiaResponse;
import com.mitaren.app.memories.data.response.DedicaErrorResponse;
import com.mitaren.app.memories.data.response.DefuntoResponse;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for showing the result of a search
 * (from FindBelovedFragment). It communicates every error back to
 * the hosting activity using the {@link OnDedicaActionListener}
 * type.
 */
public class FindBelovedResultFragment extends Fragment implements DefuntoAdapter.OnDefuntoActionListener {

    private DefuntoAdapter adapter;
    private String searchName;
    private String searchSurname;
    private String searchBirth;
    private String searchDeath;
    private String scannedContent;
    /**
     * The same list instance is given to the adapter, so adding to it and calling
     * notifyDataSetChanged is how rows appear; the click handlers read it by adapter position.
     */
    private final List<DeceasedCard> items = new ArrayList<>();
    /**
     * Held by the favourite and item click handlers while they read a card from items.
     */
    private final Object lock = new Object();
    private OnDedicaActionListener listener;
    /**
     * Set in onAttach together with listener; the search result handler and every click handler
     * read it, so they depend on the fragment having been attached.
     */
    private DefuntoDao favouritesStore;
    private AgenziaDao agenziaStore;

    public FindBelovedResultFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param name    Name of the defunto/beloved
     * @param surname Surname of the defunto/beloved
     * @param birth Birth date
     * @param death Death date
     * @return A new instance of fragment FindBelovedResultFragment.
     */
    public static FindBelovedResultFragment newInstance(String name, String surname, String birth, String death) {
        FindBelovedResultFragment fragment = new FindBelovedResultFragment();
        Bundle args = new Bundle();
        args.putString("paramName", name);
        args.putString("paramSurname", surname);
        args.putString("paramBirth", birth);
        args.putString("paramDeath", death);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the four search fields unset, which makes the task in onCreateView take the scan
     * branch.
     */
    public static FindBelovedResultFragment newInstanceFromScan(
            String scannedContent
    ) {
        FindBelovedResultFragment fragment = new FindBelovedResultFragment();
        Bundle args = new Bundle();
        args.putString("scannedContent", scannedContent);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_find_beloved_result, container, false);

        final LinearLayoutManager llm = new LinearLayoutManager(inflater.getContext());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new DefuntoAdapter(items, this, inflater.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Spawn another thread and don't block UI thread
        new AsyncTask<String, Void, BiografiaResponse>() {
            // Emptying the list on the UI thread before the request starts means that a second
            // onCreateView on the same fragment does not append the new cards to the old ones.
            @Override
            protected void onPreExecute() {
                // Run on UI thread
                items.clear();
            }

            @Override
            protected BiografiaResponse doInBackground(String... strings) {
                BiografiaResponse response = null;
                // Name search runs only when all four search strings are non-null, as newInstance
                // sets them; empty strings still count. Otherwise the scanned content is used, and
                // with neither the task returns null.
                if (searchName != null && searchSurname != null && searchBirth != null && searchDeath != null) {
                    response = WebServiceClient.searchDefunti(
                            searchName,
                            searchSurname,
                            searchBirth,
                            searchDeath
                    );
                } else if (scannedContent != null) {
                    // Request data to server
                    DefuntoResponse defuntoCardResponse = null;
                    String defuntoId;
                    // The card id is the last slash-separated segment of the scanned text:
                    // "x/y/42" gives "42", and text without a slash is used whole. Text made only
                    // of slashes splits into no pieces and yields the literal id "null".
                    if (scannedContent.contains("/")) {
                        String[] split = scannedContent.split("/");
                        if (split.length != 0) {
                            defuntoId = split[split.length - 1];
                        } else {
                            defuntoId = "null";
                        }
                    } else {
                        defuntoId = scannedContent;
                    }
                    final List<DeceasedCard> cards = new ArrayList<>();
                    defuntoCardResponse = WebServiceClient.loadDefuntoCard(defuntoId);

                    if (!defuntoCardResponse.isError()) {
                        cards.add(defuntoCardResponse.getDefuntoCard());
                    }

                    // The single-card reply is wrapped as a search result with zero or one card,
                    // carrying the reply's error flag and message so onPostExecute handles both
                    // modes the same way.
                    response = new BiografiaResponse(cards, defuntoCardResponse.isError(), defuntoCardResponse.getErrorMessage());
                }
                return response;
            }

            @Override
            protected void onPostExecute(BiografiaResponse response) {
                // Run on UI thread
                if (response == null) {
                    // A null result, meaning neither mode had input, is reported as an error named
                    // "ResultNull".
                    listener.onResultError(
                            DedicaErrorResponse.newInstance(
                                    new ErrorInfo(true, "ResultNull")
                            )
                    );

                } else {
                    // 1. Search for errors
                    if (response.isError()) {
                        listener.onResultError(
                                DedicaErrorResponse.newInstance(response)
                        );
                    } else {
                        // 2. Show data
                        if (response.getDefuntoCards() != null && response.getDefuntoCards().size() > 0) {
                            // Cards only ever gain the favourite mark here: a card the store lists
                            // as favourite is flagged, and the others keep whatever flag the
                            // server reply carried.
                            for (DeceasedCard item: response.getDefuntoCards()) {
                                boolean favourite = favouritesStore.isPreferito(item.getId());
                                if (favourite) {
                                    item.setPreferito(true);
                                }
                            }
                            // An empty or missing card list adds nothing and reports nothing,
                            // leaving an empty list on screen.
                            items.addAll(response.getDefuntoCards());
                            adapter.notifyDataSetChanged();
                        }

                    }

                }
                // The progress bar is hidden on every outcome, whether error or data.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching requires the host to implement OnDedicaActionListener, otherwise a
        // RuntimeException is thrown. The DAO singletons are obtained here, so they exist before
        // the search task started in onCreateView can deliver a result.
        if (context instanceof OnDedicaActionListener) {
            listener = (OnDedicaActionListener) context;
            favouritesStore = DefuntoDao.getInstance(context);
            agenziaStore = AgenziaDao.getInstance(getContext());
        } else {
            Log.e("FindResult",
                    "context is not implementing OnResultError " +
                            "and we cannot handle errors!"
            );
            throw new RuntimeException(String.format("%s must implement FindBelovedResultFragment.OnResultError", context.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchName = getArguments().getString("paramName");
            searchSurname = getArguments().getString("paramSurname");
            searchBirth = getArguments().getString("paramBirth");
            searchDeath = getArguments().getString("paramDeath");
            // Only the keys of the factory method that was used are present; the others read as
            // null, and that is what selects the mode.
            scannedContent = getArguments().getString("scannedContent");
        }
    }

    /**
     * Removal is immediate: it clears the stored flag and the card's own, and swaps the icon.
     * Adding runs in the background and ends with a refresh request instead of an icon change.
     */
    @Override
    public void onFavouriteClick(View caller, int position) {
        // Whether the click removes or adds a favourite is decided by the stored flag, not by the
        // card's own flag.
        synchronized (lock) {
            final DeceasedCard card = items.get(position);

            ImageView imgV = (ImageView) caller;
            boolean isFavourite = favouritesStore.isPreferito(card.getId());
            if (isFavourite) {
                favouritesStore.setPreferito(card.getId(), false);
                card.setPreferito(false);
                if (AppUtils.isLollipop()) {
                    imgV.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favourite_light_24dp));
                } else {
                    imgV.setImageResource(R.drawable.ic_favourite_light_24dp);
                }
            } else {

                // The last argument makes the dialog indeterminate; it stays up until the
                // background store write finishes.
                final ProgressDialog progressDialog = ProgressDialog.show(
                        getContext(),
                        getString(R.string.dialog_progress_title_please_wait),
                        getString(R.string.dialog_progress_message_retrieving_data_from_server),
                        true
                );

                // execute() uses AsyncTask's default serial executor, unlike the search task on
                // the thread pool, so favourite additions run one after another.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... nothing) {
                        // If the card is already stored, only its flag is set. Otherwise the full
                        // card is fetched from the server and stored as a favourite. If that fetch
                        // reports an error, the card from the search list is stored instead, so
                        // the favourite is recorded either way.
                        boolean hasDefunto = favouritesStore.hasDefunto(card.getId());
                        if (hasDefunto) {
                            favouritesStore.setPreferito(card.getId(), true);
                        } else {
                            DefuntoResponse defuntoResponse = WebServiceClient.loadDefuntoCard(card.getId());
                            if (!defuntoResponse.isError()) {
                                favouritesStore.insertDefunto(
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
                                // some problems... just insert the one we already have
                                Log.w("FindResult", "Error in getDefuntoCardResponse.");
                                favouritesStore.insertDefunto(
                                        card.getId(),
                                        card.getVersion(),
                                        card.getAgenziaId(),
                                        true,
                                        card.getNome(),
                                        card.getCognome(),
                                        card.getDataDiNascita().getTime(),
                                        card.getDataDecesso().getTime(),
                                        card.getComuneDecesso(),
                                        card.getProvinciaDecesso(),
                                        card.getComuneNascita(),
                                        card.getProvinciaNascita(),
                                        card.getDedica(),
                                        card.getBiografia(),
                                        card.getFotoHash()
                                );
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the UI thread after the store write has finished, so the refresh
                        // request comes after the change.
                        progressDialog.dismiss();
                        listener.onRefreshRequested();
                    }

                }.execute();
            }
        }
    }

    @Override
    public void onItemClick(View caller, int position) {
        Log.d("FindResult", "clicked on item: " + position);
        synchronized (lock) {
            final DeceasedCard defunto;
            // A position beyond the end of the list, for example after items was cleared by a
            // reload, is logged and ignored.
            if (items.size() > position) {
                defunto = items.get(position);
            } else {
                defunto = null;
            }
            if (defunto == null) {
                Log.wtf("FindResult", "Defunto non trovato in lista");
                return;
            }
            // Before the detail screen opens, the card is written to the local store with the
            // favourite argument false, and only its id is passed to DefuntoDetailActivity in the
            // intent.
            favouritesStore.insertDefunto(
                    defunto.getId(),
                    defunto.getVersion(),
                    defunto.getAgenziaId(),
                    false,
                    defunto.getNome(),
                    defunto.getCognome(),
                    defunto.getDataDiNascita().getTime(),
                    defunto.getDataDecesso().getTime(),
                    defunto.getComuneDecesso(),
                    defunto.getProvinciaDecesso(),
                    defunto.getComuneNascita(),
                    defunto.getProvinciaNascita(),
                    defunto.getDedica(),
                    defunto.getBiografia(),
                    defunto.getFotoHash()
            );


            Intent intent = new Intent(getActivity(), DefuntoDetailActivity.class);
            intent.putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, defunto.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onAdminClick(View caller, int position) {
        // Admin clicks are only logged.
        Log.d("FindResult", "Clicked on Admin Button");
    }

    @Override
    public void onShareClick(View caller, int position) {
        Log.d("FindResult", "Clicked on Share Button");
        DeceasedCard defunto = items.get(position);
        if (defunto == null) {
            Log.wtf("FindResult", "A clicked defuntoCard is null");
            return;
        }
        // Sharing is delegated to the card itself, using this fragment's context.
        defunto.share(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row from items on each resume, so flags changed on cards while the
        // fragment was paused are shown.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
