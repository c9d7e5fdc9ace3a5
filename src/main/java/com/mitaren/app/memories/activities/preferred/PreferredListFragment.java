/*
 * Shows the user's favourite cards in a RecyclerView and keeps them in step with the server.
 * onCreateView first loads the favourites from the local DAO on a pool thread and shows them. A
 * second pool task then asks the server for each card's version, writes newer cards into the
 * database and, if any were found, reloads the list. The cards list is shared with the adapter and
 * guarded by cardsLock wherever it is replaced. Adapter callbacks open a card's detail screen,
 * share it, or remove it from favourites after confirmation.
 */
package com.mitaren.app.memories.activities.preferred;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.adapters.DefuntoAdapter;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.data.response.DefuntoResponse;
import com.mitaren.app.memories.data.response.VersionResponse;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

public class PreferredListFragment extends Fragment implements DefuntoAdapter.OnDefuntoActionListener {
    /**
     * cardsLock guards each clear-and-refill of cards and the favourite-removal check.
     */
    private final Object cardsLock = new Object();
    private final List<DeceasedCard> cards = new ArrayList<>();
    private DefuntoAdapter cardAdapter;
    private DefuntoDao cardDatabase;

    public PreferredListFragment() {
    }

    public static PreferredListFragment newInstance() {
        return new PreferredListFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_preferred_list, container, false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter is given the cards list itself, so refilling that list and calling
        // notifyDataSetChanged updates the screen without a new adapter.
        cardAdapter = new DefuntoAdapter(cards, this, inflater.getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(cardAdapter);

        // THREAD_POOL_EXECUTOR lets this load, and the server check it starts, run in parallel
        // with other AsyncTasks instead of one at a time.
        new AsyncTask<String, Integer, List<DeceasedCard>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<DeceasedCard> doInBackground(String[] params) {
                // cardDatabase is assigned in the onAttach(Context) override below, and this read relies
                // on that having run first.
                return cardDatabase.getPreferiti();
            }

            @Override
            protected void onPostExecute(List<DeceasedCard> loadedCards) {
                // Runs on the UI thread, so the adapter refresh happens there.
                Log.d("EXECUTOR", String.format("Retrieved %d cards from db", loadedCards.size()));
                synchronized (cardsLock) {
                    cards.clear();
                    cards.addAll(loadedCards);
                    cardAdapter.notifyDataSetChanged();
                }

                // The spinner goes away once the local list is shown, before any server check.
                view.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

                //Once the elements from db are loaded and showed try to download the new one
                new AsyncTask<Void, Integer, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void[] params) {

                        Log.d("PreferredListFragment", "Check for some modifications of DefuntoCard on the server");
                        //retrieve defunti to update

                        boolean update = false;

                        // With no network, update stays false and the list is left as loaded from
                        // the database.
                        if (WebServiceClient.isNetworkAvailable()) {
                            // The loaded list, not cards, which a new load may clear meanwhile.
                            for (DeceasedCard card : loadedCards) {
                                // The server is asked once per card. A card whose version check
                                // returns an error is skipped.
                                VersionResponse versionResponse = WebServiceClient.getDefuntoVersion(card.getId());

                                if (!versionResponse.isError()) {
                                    // Only a strictly newer server version triggers a reload. For
                                    // example, local 3 and server 5 reloads, while 5 and 5 does
                                    // not.
                                    if (card.getVersion() < versionResponse.getValue()) {
                                        Log.d("PreferredListFragment", "Update required for Defunto " + card.getId());

                                        DefuntoResponse response = WebServiceClient.loadDefuntoCard(card.getId());

                                        if (!response.isError()) {
                                            //update db
                                            cardDatabase.updateDefunto(response.getDefuntoCard().getId(),
                                                    response.getDefuntoCard().getVersion(),
                                                    response.getDefuntoCard().getAgenziaId(),
                                                    true,
                                                    response.getDefuntoCard().getNome(),
                                                    response.getDefuntoCard().getCognome(),
                                                    response.getDefuntoCard().getDataDiNascita().getTime(),
                                                    response.getDefuntoCard().getDataDecesso().getTime(),
                                                    response.getDefuntoCard().getComuneDecesso(),
                                                    response.getDefuntoCard().getProvinciaDecesso(),
                                                    response.getDefuntoCard().getComuneNascita(),
                                                    response.getDefuntoCard().getProvinciaNascita(),
                                                    response.getDefuntoCard().getDedica(),
                                                    response.getDefuntoCard().getBiografia(),
                                                    response.getDefuntoCard().getFotoHash());
                                        }
                                        // Set whenever a newer version was seen, even if loading
                                        // that card failed, so the list is then reloaded from the
                                        // database as it stands.
                                        update = true;
                                    }
                                }
                            }
                        } else {
                            Log.w("PreferredListFragment", "Remote server is offline");
                        }

                        return update;
                    }

                    @Override
                    protected void onPostExecute(Boolean update) {
                        if (update) {
                            Log.d("PreferredListFragment", "update of defuntoCardAdapter is needed");

                            // The database is read again after the writes above, so the list shows
                            // the updated rows.
                            synchronized (cardsLock) {
                                cards.clear();
                                cards.addAll(cardDatabase.getPreferiti());
                                cardAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView in the fragment lifecycle, so the background load started there
        // finds the DAO set.
        cardDatabase = DefuntoDao.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The index is checked under the lock. For example, position 2 is accepted only when the list
     * has at least 3 cards. The dialog's "yes" reads cards.get(position) again when it is tapped,
     * unsets the favourite in the database, removes the row through the adapter and names the card
     * in a Snackbar.
     */
    @Override
    public void onFavouriteClick(final View view, final int position) {
        synchronized (cardsLock) {
            if (position <= cards.size() - 1) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_alert_delete_favourite_title)
                        .setMessage(R.string.dialog_alert_delete_favourite_message)
                        .setPositiveButton(R.string.dialog_confirm_positive_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Log.d("PreferredListFragment", "Sure to delete... let's proceed");
                                DeceasedCard card = cards.get(position);
                                if (card != null) {
                                    cardDatabase.setPreferito(card.getId(), false);
                                }
                                cardAdapter.removeItem(position);

                                Snackbar.make(view, String.format(PreferredListFragment.this.getString(R.string.snackbar_removed_defuntocard_from_favourite),
                                        card != null ? card.getNome() : "",
                                        card != null ? card.getCognome() : ""),
                                        Snackbar.LENGTH_LONG).show();

                            }
                        }).setNegativeButton(R.string.dialog_confirm_positive_button_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("PreferredListFragment", "Not sure to delete the item");
                            }
                        }).setIcon(R.drawable.ic_warning_black_24dp).create();

                // Skips the dialog if the activity is already finishing.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }

            // Returns whether or not a dialog was shown; an out-of-range position shows nothing.
            return;
        }
    }

    @Override
    public void onItemClick(final View view, final int position) {
        Log.d("PreferredListFragment", "Clicked on item: " + position);

        DeceasedCard card = null;
        synchronized (cardsLock) {
            // A position past the end leaves card null, which is logged instead of opening
            // anything.
            if (cards.size() > position) {
                card = cards.get(position);
            }
        }

        if (card != null) {
            Intent intent = new Intent(getActivity(), DefuntoDetailActivity.class);
            // The detail activity receives only the card's id.
            intent.putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, card.getId());
            startActivity(intent);
        } else {
            Log.wtf("PreferredListFragment", "Defunto non trovato in lista");
        }
    }

    @Override
    public void onAdminClick(final View view, final int position) {
        // Only logged; no action is taken.
        Log.d("PreferredListFragment", "Clicked on Admin Button");
    }

    @Override
    public void onShareClick(final View view, final int position) {
        Log.d("PreferredListFragment", "Clicked on Share Button");

        // The card handles its own sharing, given this fragment's context.
        DeceasedCard card = cards.get(position);
        if (card == null) {
            Log.wtf("PreferredListFragment", "A clicked defuntoCard is null");
        } else {
            card.share(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on every resume.
        cardAdapter.notifyDataSetChanged();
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
