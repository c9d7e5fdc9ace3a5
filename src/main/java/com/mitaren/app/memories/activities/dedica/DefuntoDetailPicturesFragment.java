/*
 * Shows a deceased person's photos in a two-column staggered grid, loading the list for the uuid
 * from the web service. The adapter is given the fotos list; each load clears it and refills it
 * from the response, then notifies the adapter. An AtomicBoolean keeps swipe-to-refresh and the
 * initial load from overlapping. A tap opens a preview dialog carrying the photo's hash and
 * position, and updateFotoNome applies a new name to the entry at a position when its hash still
 * matches.
 */
package com.mitaren.app.memories.activities.dedica;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitaren.app.memories.model.Foto;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.picture.ShowPictureFragment;
import com.mitaren.app.memories.adapters.DefuntoPicAdapter;
import com.mitaren.app.memories.data.response.FotoListResponse;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Defunto Picture fragment
 */
public class DefuntoDetailPicturesFragment extends Fragment implements DefuntoPicAdapter.OnPictureClickListener {

    private String defuntoUuid;
    /**
     * Read from "mCanAdmin" in onCreate and passed to every preview dialog.
     */
    private boolean canAdmin;

    private DefuntoPicAdapter fotoAdapter;
    private Point windowSize;

    private TextView noPicturesView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Guards reads and renames by position in updateFotoNome and onPictureClick.
     */
    private final Object itemsLock = new Object();
    /**
     * Held while the list is refilled and the adapter is notified.
     */
    private final Object fotosLock = new Object();

    /**
     * The list object handed to the adapter in onCreateView; loads refill it rather than replace
     * it.
     */
    private List<Foto> fotos = new ArrayList<>(10);

    /**
     * True from a successful compareAndSet in loadFotos until onPostExecute of that load resets
     * it.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * The keys "defuntoUuid" and "mCanAdmin" must match the ones read in onCreate(Bundle).
     */
    public static DefuntoDetailPicturesFragment newInstance(final String defuntoUuid, final boolean canAdmin) {
        DefuntoDetailPicturesFragment fragment = new DefuntoDetailPicturesFragment();
        Bundle args = new Bundle();
        args.putString("defuntoUuid", defuntoUuid);
        args.putBoolean("mCanAdmin", canAdmin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog gets the preview URL built from the hash, the hash itself, the admin flag and the
     * name. The position goes into the optionals bundle under "position", pairing it with the
     * hash, the same pair updateFotoNome takes.
     */
    private void openPictureDialog(final String hash, final String nome, final int position) {
        final Bundle optionals = new Bundle();
        optionals.putInt("position", position);

        final ShowPictureFragment fragment = ShowPictureFragment.newInstance(
                ServiceUrls.buildPreviewUrl(hash),
                hash,
                canAdmin,
                nome,
                optionals);

        AppUtils.showDialog(getFragmentManager(), fragment, "SHOW_PICTURE_DIALOG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defunto_detail_pictures, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Only the width (x) is used, passed to the adapter.
        windowSize = AppUtils.getDisplaySize(getContext());
        Log.d("DDPicturesFragment", String.format("Window size is %d, %d", windowSize.x, windowSize.y));

        noPicturesView = (TextView) rootView.findViewById(R.id.txNoPictures);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swypeRefreshPictures);
        // A swipe while a load runs is dropped by loadFotos; that load's onPostExecute still stops
        // the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFotos();
            }
        });
        RecyclerView rVdefuntoPicture = (RecyclerView) rootView.findViewById(R.id.rVdefuntoPictures);
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        // The adapter gets this fragment as its click listener, so taps arrive in onPictureClick
        // with an adapter position.
        fotoAdapter = new DefuntoPicAdapter(this, windowSize.x, defuntoUuid, fotos, getContext());
        rVdefuntoPicture.setLayoutManager(layoutManager);
        rVdefuntoPicture.setItemAnimator(new DefaultItemAnimator());
        rVdefuntoPicture.setAdapter(fotoAdapter);

        // The first load starts as soon as the view exists.
        loadFotos();

        return rootView;
    }

    public void loadFotos() {
        // Only the caller that flips the flag from false to true starts a task; any other call
        // logs and returns.
        if(refreshing.compareAndSet(false, true)) {
            new AsyncTask<Void, Void, FotoListResponse>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected FotoListResponse doInBackground(Void... params) {

                    FotoListResponse fotoListResponse = null;

                    try {
                        if(defuntoUuid != null) {
                            // Any exception from the call is caught below and turned into a null
                            // response.
                            fotoListResponse = WebServiceClient.loadFotoList(defuntoUuid, 0, 0, getContext());
                        } else {
                            Log.wtf("DDPicturesFragment", "mDefuntoUuid should not be null here");
                        }
                    } catch (Exception e) {
                        // a failed load is handled as a null response
                    }
                    return fotoListResponse;
                }

                @Override
                protected void onPostExecute(FotoListResponse fotoListResponse) {

                    // A null response (no uuid or a failed call) shows the no-pictures message and
                    // leaves the current list as it is.
                    if(fotoListResponse == null) {
                        noPicturesView.setVisibility(View.VISIBLE);
                        Log.w("DDPicturesFragment", "fotoresponse is null");
                    } else if(!fotoListResponse.isError()) {
                        // On success, the message is shown only for an empty list; for example, 3
                        // photos hide it and 0 show it.
                        if(fotoListResponse.getFotoList().size() > 0) {
                            noPicturesView.setVisibility(View.GONE);
                        } else {
                            noPicturesView.setVisibility(View.VISIBLE);
                        }
                        fotos.clear();

                        synchronized (fotosLock) {
                            fotos.addAll(fotoListResponse.getFotoList());
                            fotoAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A server-side error shows the message and keeps the previous photos.
                        noPicturesView.setVisibility(View.VISIBLE);
                        Log.w("DDPicturesFragment", "error retrieving foto: " + fotoListResponse.getErrorMessage());
                    }

                    // Runs on every path, so the progress bar, the swipe spinner and the flag are
                    // always reset when the task ends.
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    refreshing.set(false);
                }

            }.execute();
        } else {
            Log.w("DDPicturesFragment", "Invoked refresh picture while refreshing. Ignored!");
        }
    }

    /**
     * Renames only when the entry at position still has the given hash, so after a reload that
     * reordered the list the name is not applied to a different photo. List.get throws for a
     * position outside the list.
     */
    public void updateFotoNome(final int position, final String hash, final String nome) {
        synchronized (itemsLock) {
            final Foto foto = fotos.get(position);
            if(foto != null && hash.equals(foto.getHash())) {
                foto.setNome(nome);
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            defuntoUuid = getArguments().getString("defuntoUuid");
            canAdmin = getArguments().getBoolean("mCanAdmin");
        }
    }

    @Override
    public void onPictureClick(final View card, final int position) {
        synchronized (itemsLock) {
            // The position comes from the adapter and is used directly as an index into the shared
            // list.
            final Foto foto = fotos.get(position);
            openPictureDialog(foto.getHash(), foto.getNome(), position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
