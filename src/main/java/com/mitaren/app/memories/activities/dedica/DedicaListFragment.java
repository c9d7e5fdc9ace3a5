/*
 * Lists the dedications of one deceased in a RecyclerView, loading them from the web service on a
 * background AsyncTask and reloading on swipe. An admin key for the deceased, looked up in
 * onCreate, chooses which list endpoint is called and whether approve and delete clicks from
 * DedicaAdapter are acted on; a null key means a plain user. The floating button opens
 * DedicaAddFragment, and a row click opens DedicaDetailFragment, both under the dialog tag
 * "dialog". A successful approval reloads the whole list, while a successful delete removes just
 * that row through the adapter. The dedicas list is shared with the adapter and is cleared and
 * refilled in place.
 */
package com.mitaren.app.memories.activities.dedica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.adapters.DedicaAdapter;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.model.Dedication;
import com.mitaren.app.memories.data.response.DedicheResponse;
import com.mitaren.app.memories.data.response.ErrorInfo;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives row clicks from DedicaAdapter through its OnDedicaActionListener callbacks, which are
 * separate from the interface of the same name in the callbacks package.
 */
public class DedicaListFragment
        extends Fragment
        implements DedicaAdapter.OnDedicaActionListener
{
    private TextView emptyView;

    private ProgressBar progressBar;

    /**
     * Null for plain users. Each admin-only action checks for null before doing anything.
     */
    private String adminKey;
    private String defuntoUuid;
    private AdminKeyDao adminKeyStore;
    private DedicaAdapter adapter;
    /**
     * Final, so the same list handed to the adapter in onCreateView is the one that loads clear
     * and refill; it is never replaced.
     */
    private final List<Dedication> dedicas = new ArrayList<>();
    private final Object lock = new Object();
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Deletes the dedica taken at click time on the server and, on success, removes only its row
     * through the adapter, wherever a reload in between has put it.
     */
    private void removeDedica(final Dedication dedica, final View view)
    {
        // Each task opens its own progress dialog and closes it in onPostExecute.
        Log.i("DDetailDediche","removeDedica => dedica = " + dedica);
        AsyncTask<Void,Void,ErrorInfo> deleteTask = new AsyncTask<Void, Void, ErrorInfo>()
        {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(getContext(),
                        getString(R.string.dialog_progress_title_please_wait),
                        "",true);
            }

            protected ErrorInfo doInBackground(Void... params)
            {
                ErrorInfo response;
                // A null dedica makes no network call and produces a local error, which
                // onPostExecute reports like a server failure.
                if (dedica != null)
                {
                    response = WebServiceClient.deleteDedica(defuntoUuid,adminKey, dedica.getId());
                }
                else
                {
                    response = new ErrorInfo(true,"UndisclosedError");
                }
                return response;
            }

            protected void onPostExecute(ErrorInfo errorInfo)
            {
                super.onPostExecute(errorInfo);
                progressDialog.dismiss();
                if (errorInfo.isError())
                {
                    Log.w("DDetailDediche","Response is error " + errorInfo.getErrorMessage());
                    if (!getActivity().isFinishing())
                    {
                        AlertDialog.Builder dd = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                        dd.setTitle(R.string.dialog_remove_dedica_error_title);
                        dd.setMessage(R.string.dialog_remove_dedica_error_message);
                        dd.setPositiveButton(R.string.dialog_button_ok,null);
                        dd.setIcon(R.drawable.ic_warning_black_24dp);
                        dd.show();
                    }

                }
                else
                {
                    // remove from dedicas list
                    synchronized (lock)
                    {
                        // indexOf looks the dedica up by equality in the list as it is now, so the
                        // row that is removed is found after any reload, not taken from the
                        // position at click time.
                        adapter.removeItem(dedicas.indexOf(dedica));
                    }
                    Snackbar.make(view,getString(R.string.snackbar_removed_dedica),Snackbar.LENGTH_LONG).show();
                }
            }
        };
        deleteTask.execute();
    }

    /**
     * Puts the deceased id under "defuntoUuid", which is the key onCreate reads.
     */
    public static Fragment newInstance(String defuntoId)
    {
        DedicaListFragment newFrag = new DedicaListFragment();
        Bundle args = new Bundle();
        args.putString("defuntoUuid", defuntoId);
        newFrag.setArguments(args);
        return newFrag;
    }

    /**
     * Unlike removal, approval is followed by a full reload and not an in-place edit, so the list
     * shows the state the server holds after the change.
     */
    private void approveDedica(final int position, final View view)
    {
        AsyncTask<Void,Void,ErrorInfo> approveTask = new AsyncTask<Void, Void, ErrorInfo>()
        {
            ProgressDialog progressDialog;
            // Taken at click time on the UI thread, before a reload can change the list.
            final Dedication dedica = dedicas.get(position);
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(getContext(),
                        getString(R.string.dialog_progress_title_please_wait),
                        "",true);
            }

            protected ErrorInfo doInBackground(Void... params)
            {
                ErrorInfo response;
                if (dedica != null)
                {
                    // Sends the id of the dedica captured at click time, so a reload in between
                    // cannot change which one is approved.
                    response = WebServiceClient.approveDedica(defuntoUuid,adminKey, dedica.getId());
                }
                else
                {
                    response = new ErrorInfo(true,"UndisclosedError");
                }
                return response;
            }

            protected void onPostExecute(ErrorInfo errorInfo)
            {
                super.onPostExecute(errorInfo);
                progressDialog.dismiss();
                if (errorInfo.isError())
                {
                    Log.w("DDetailDediche","Response is error " + errorInfo.getErrorMessage());
                    if (!getActivity().isFinishing())
                    {
                        AlertDialog.Builder dd = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                        dd.setTitle(R.string.dialog_approve_dedica_error_title);
                        dd.setMessage(R.string.dialog_approve_dedica_error_message);
                        dd.setPositiveButton(R.string.dialog_button_ok,null);
                        dd.setIcon(R.drawable.ic_warning_black_24dp);
                        dd.show();
                    }
                }
                else
                {
                    synchronized (lock)
                    {
                        loadDedicas();
                    }
                    Snackbar.make(view,getString(R.string.snackbar_approved_dedica),Snackbar.LENGTH_LONG).show();
                }
            }
        };
        approveTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The adapter must exist before loadDedicas runs at the end of this method, because the
        // load's onPreExecute calls adapter.refresh.
        View layout = inflater.inflate(R.layout.fragment_dedica_list, container, false);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        RecyclerView rvDediche = (RecyclerView)layout.findViewById(R.id.recycler_view);
        FloatingActionButton fabBtNew = (FloatingActionButton) layout.findViewById(R.id.fabNewDedica);
        fabBtNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any open dialog tagged "dialog" is removed first, so only one add or detail
                // dialog is shown at a time. addToBackStack lets Back undo the transaction.
                FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                {
                    fragTransaction.remove(prev);
                }
                fragTransaction.addToBackStack(null);
                DedicaAddFragment addFragment = DedicaAddFragment.newInstance(defuntoUuid);
                addFragment.show(fragTransaction,"dialog");
            }
        });

        emptyView = (TextView) layout.findViewById(R.id.txNoDedications);
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swypeRefreshDediche);
        // A pull starts a fresh load, and that load's onPostExecute stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadDedicas();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        // defuntoUuid has been set by this point, because onCreate runs before onCreateView.
        adapter = new DedicaAdapter(defuntoUuid, dedicas,this,getContext());
        rvDediche.setLayoutManager(layoutManager);
        rvDediche.setItemAnimator(new DefaultItemAnimator()); // default value is this.
        // set up the RecyclerView
        rvDediche.setAdapter(adapter);

        loadDedicas();
        return layout;
    }

    /**
     * Public so other code can ask for a reload as well. It runs on THREAD_POOL_EXECUTOR, so it
     * does not wait behind other AsyncTasks on the default serial executor.
     */
    public void loadDedicas()
    {
        AsyncTask<String,Void,DedicheResponse> loadDedicheTask = new AsyncTask<String, Void, DedicheResponse>()
        {

            @Override
            protected void onPreExecute()
            {
                // Clears the rows at once on the UI thread, so the list appears empty while the
                // request is in flight.
                dedicas.clear();
                adapter.refresh();
            }

            @Override
            protected DedicheResponse doInBackground(String... param)
            {
                DedicheResponse response = null;
                // Admins get the admin list endpoint, which uses the key. Others get the
                // per-deceased endpoint. Both are passed the same two zero arguments.
                if (adminKey != null)
                {
                    // we have an ADMIN
                    response = WebServiceClient.loadDedicheList(defuntoUuid, adminKey, 0, 0, getContext());
                }
                else
                {
                    // we have a simple user
                    response = WebServiceClient.loadDedicheDefunto(defuntoUuid, 0, 0, getContext());
                }

                return response;
            }

            @Override
            protected void onPostExecute(DedicheResponse response)
            {
                // here is already on UI Thread
                if (response == null)
                {
                    // A null response, an error, or an empty or missing list all show the empty
                    // view and leave the list as cleared. For example, a response holding 3
                    // dedications hides the empty view and ends with exactly those 3 rows.
                    emptyView.setVisibility(View.VISIBLE);
                }
                else
                {
                    if (!response.isError())
                    {
                        int dedicheSize = response.getDediche() != null ? response.getDediche().size() : 0;
                        if (response.getDediche() != null && dedicheSize > 0)
                        {
                            emptyView.setVisibility(View.GONE);
                            synchronized (lock)
                            {
                                // Cleared again: a load started meanwhile has already filled it.
                                dedicas.clear();
                                dedicas.addAll(response.getDediche());
                                adapter.refresh();
                            }
                        }
                        else
                        {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        Log.w("DDetailDediche", "dedicaListResponse is error!");
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for every outcome, so neither the first-load bar nor the swipe spinner
                // keeps spinning after a failure.
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);

            }
        };
        loadDedicheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            String tmp = getArguments().getString("defuntoUuid");
            if (tmp != null)
            {
                defuntoUuid = tmp;
            }
            else
            {
                Log.wtf("DDetailDediche", "mDefuntoUuid is null!");
                // A missing id becomes an empty string so the admin key lookup and web calls below
                // get a non-null value.
                defuntoUuid = "";
            }
        }
        // Done once per fragment creation, so a key stored later is only seen after the fragment
        // is recreated.
        adminKeyStore = AdminKeyDao.getInstance(getContext());
        adminKey = adminKeyStore.getAdminKey(defuntoUuid);
    }
    @Override
    public void onItemClick(View v, int position)
    {
        // The position comes from the adapter and may be stale after a reload, so it is checked
        // against the current list before use.
        if (position >= 0 &&
            position < dedicas.size() &&
            dedicas.get(position) != null)
        {
            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null)
            {
                fragTransaction.remove(prev);
            }
            fragTransaction.addToBackStack(null);
            // see {@link DedicaDetailFragment newInstance(Dedication dedica)}
            DedicaDetailFragment detailFragment = DedicaDetailFragment.newInstance(dedicas.get(position));
            detailFragment.show(fragTransaction,"dialog");
        }
    }

    /**
     * Approves the dedica at the given position; only available to admins.
     * */
    @Override
    public void onApproveClick(final View v, final int position)
    {
        // Plain users should not trigger this. If it happens anyway, it is logged and ignored.
        if (adminKey == null)
        {
            Log.wtf("DDetailDediche","it is not admin but I caught a onApproveClick");
            return;
        }
        approveDedica(position,v);
    }
    /**
     * Discard dedica. Trigger {@link DedicaListFragment#onDeleteClick(View, int)}
     * */
    @Override
    public void onDiscardClick(View v, final int position)
    {
        // Discarding uses the same confirm-and-delete path as deleting.
        onDeleteClick(v,position);
    }

    @Override
    public void onDeleteClick(final View v, final int position)
    {
        if (adminKey == null)
        {
            Log.wtf("DDetailDediche","it's not an adming, but I caught a onDeleteClick!!");
            return;
        }

        synchronized (lock)
        {
            // Taken at click time, so the confirmation deletes this dedica even if a reload moves it.
            final Dedication dedica = dedicas.get(position);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_alert_delete_dedica_title)
                    .setMessage(R.string.dialog_alert_delete_dedica_message)
                    .setPositiveButton(R.string.dialog_confirm_positive_button_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // go further with the removal
                            removeDedica(dedica, v);
                        }
                    })
                    .setNegativeButton(R.string.dialog_confirm_positive_button_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .setIcon(R.drawable.ic_warning_black_24dp)
                    .create();
            // The dialog is built in any case but shown only if the activity is not finishing.
            if (!getActivity().isFinishing())
            {
                dialog.show();
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the rows from the current list on return to the screen without fetching from the
        // server again.
        adapter.refresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
