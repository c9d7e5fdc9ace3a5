/*
 * Shows one deceased person's card (name, birth and death dates, photo, dedication and biography)
 * read from the local DefuntoDao store, and keeps it current. onAttach must run before
 * onCreateView, because onCreateView reads the card through defuntoDao at once. onCreateView fills
 * the views from that card and starts two background tasks: one downloads the photo, and one
 * compares the local card version with the server's and rewrites and redraws the card when the
 * server's is newer. updateDedica and updateBiografia let the host replace those two texts with a
 * fade, keeping the held card in step.
 */
package com.mitaren.app.memories.activities.dedica;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.app.memories.data.response.VersionResponse;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.picture.ShowPictureFragment;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.data.response.DefuntoResponse;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.imageutils.ImageDownloader;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;

/**
 * Defunto Main Fragment.
 * Contains name, dates, picture, dedica and biografia
 */

public class DefuntoDetailMainFragment extends Fragment {

    /**
     * The card on screen, loaded in onCreateView; the version task may replace it with a reloaded
     * copy, and updateDedica/updateBiografia edit it in place.
     */
    private DeceasedCard defunto;
    /**
     * Read from the "defuntoUuid" argument in onCreate; it stays null when the fragment has no
     * arguments.
     */
    private String defuntoUuid;
    private TextView dedicaView;
    private TextView biografiaView;

    private DefuntoDao defuntoDao;

    /**
     * The key "defuntoUuid" must match the one read back in onCreate(Bundle).
     */
    public static Fragment newInstance(String defuntoUuid) {
        DefuntoDetailMainFragment fragment = new DefuntoDetailMainFragment();
        Bundle args = new Bundle();
        args.putString("defuntoUuid", defuntoUuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits the text on "\n" or "\r\n" and adds a blank line after each kept line. For example,
     * "==Life\r\nBorn here\n\nDied" becomes "Life\n\nBorn here\n\nDied\n\n", with the title style
     * over "Life" only.
     */
    private SpannableStringBuilder formatBiografia(final String biografia) {
        // manage new lines; lines starting with "==" become titles
        final String[] paragraphs = biografia.split("\\r?\\n");
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        for (final String paragraph : paragraphs) {
            if(paragraph.startsWith("==")) {
                final SpannableString title = new SpannableString(paragraph.substring(2));
                // The span ends at paragraph.length() - 2, which is the full length of the title
                // once its two-character "==" prefix is removed.
                title.setSpan(new TextAppearanceSpan(getContext(), R.style.DefuntoDetail_Biografia_Title), 0, paragraph.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(title);
                builder.append("\n\n");
            } else if(!paragraph.isEmpty()) {
                builder.append(paragraph);
                builder.append("\n\n");
            }
        }

        return builder;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_defunto_detail_main, container, false);

        final ImageView imageDefunto = (ImageView) rootView.findViewById(R.id.imgDefunto);
        final TextView nomeView = (TextView) rootView.findViewById(R.id.txNome);
        final TextView dataView = (TextView) rootView.findViewById(R.id.txData);
        dedicaView = (TextView) rootView.findViewById(R.id.txDedica);
        biografiaView = (TextView) rootView.findViewById(R.id.txBiografia);

        //load defunto
        defunto = defuntoDao.getDefunto(defuntoUuid);

        assert defunto != null;
        // The name is first name and surname joined by a space.
        nomeView.setText(String.format("%s %s", defunto.getNome(), defunto.getCognome()));
        // Both dates go through the shared AppUtils.dateFormat and are shown as "birth - death".
        dataView.setText(String.format("%s - %s", AppUtils.dateFormat.format(defunto.getDataDiNascita()), AppUtils.dateFormat.format(defunto.getDataDecesso())));
        dedicaView.setText(defunto.getDedica());
        biografiaView.setText(formatBiografia(defunto.getBiografia()));

        // The photo step runs only when the layout contains imgDefunto.
        if(imageDefunto != null) {
            // load image
            new AsyncTask<Void, Void ,Bitmap>() {

                boolean canAdmin;

                @Override
                protected void onPreExecute() {
                    // The placeholder shows until onPostExecute sets the downloaded bitmap.
                    imageDefunto.setImageResource(R.drawable.empty_photo);
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    canAdmin = AdminKeyDao.getInstance(getContext()).hasDefunto(defuntoUuid);
                    //check foto hash
                    final String fotoHash = WebServiceClient.loadFotoHash(defuntoUuid, getContext()).getValue();
                    // The downloader gets the photo URL for this uuid, plus the server's photo
                    // hash as its second argument, or the uuid when isNullOrEmpty reports that
                    // hash null or empty.
                    ImageDownloader imageDownloader = new ImageDownloader(ServiceUrls.buildFotoUrl(defuntoUuid),
                            !AppUtils.isNullOrEmpty(fotoHash) ? fotoHash : defuntoUuid, getContext());
                    return imageDownloader.getBitmap();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    //replace image view click listener
                    imageDefunto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Tapping the photo opens the full photo in a ShowPictureFragment
                            // dialog, titled with the same "name surname" text. The listener is
                            // attached only after the download task finishes.
                            AppUtils.showDialog(getFragmentManager(), ShowPictureFragment.newInstance(ServiceUrls.buildFotoUrl(defuntoUuid),
                                    defuntoUuid,
                                    String.format("%s %s", defunto.getNome(), defunto.getCognome())),
                                    "SHOW_PICTURE_DIALOG");
                        }
                    });

                    // The bitmap is whatever getBitmap returned, and it replaces the placeholder.
                    imageDefunto.setImageBitmap(bitmap);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // check if details card has been updated
        if(!getArguments().getBoolean("defuntoUpdated")) {

            // The flag is stored in the fragment's arguments, which survive recreating the view.
            // The version check therefore runs once per fragment instance, and later calls of
            // onCreateView take the logging branch below.
            getArguments().putBoolean("defuntoUpdated", true);

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {

                    // Returns true when no card was loaded.
                    if(defunto == null) {
                        return true;
                    }

                    // Without a network, or when the version call reports an error, the result
                    // stays false and nothing is redrawn.
                    boolean needRefresh = false;
                    if(WebServiceClient.isNetworkAvailable()) {
                        //check defunto version
                        final VersionResponse currentVersionResponse = WebServiceClient.getDefuntoVersion(defuntoUuid);

                        if(!currentVersionResponse.isError()) {
                            // A refresh is needed only when the stored version is lower than the
                            // server's. For example, local 3 against remote 4 refreshes, while 4
                            // against 4 does not.
                            if(defunto.getVersion() < currentVersionResponse.getValue()) {
                                needRefresh = true;
                                // needRefresh is already true here, so the views are redrawn even
                                // if this download fails; in that case they show the unchanged
                                // card.
                                final DefuntoResponse response = WebServiceClient.loadDefuntoCard(defuntoUuid);
                                // The local favourite flag is taken from the stored card, not from
                                // the response, and both dates are written as epoch milliseconds.
                                if(!response.isError()) {
                                    //update locally
                                    defuntoDao.updateDefunto(
                                            response.getDefuntoCard().getId(),
                                            response.getDefuntoCard().getVersion(),
                                            response.getDefuntoCard().getAgenziaId(),
                                            defunto.isPreferito(),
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
                                            response.getDefuntoCard().getFotoHash()
                                    );
                                    // reload so the refreshed views show the updated card
                                    final DeceasedCard updated = defuntoDao.getDefunto(defuntoUuid);
                                    // If the reload finds nothing, the old card stays, so
                                    // onPostExecute still has a card to draw.
                                    if(updated != null) {
                                        defunto = updated;
                                    }
                                }
                            }
                        }
                    } else {
                        // Offline, the stored card is kept as shown.
                        Log.w("DDetailMainFragment", "Remote server is offline");
                    }

                    // Written on the worker thread. AsyncTask hands this result and the reassigned
                    // card to onPostExecute on the UI thread.
                    return needRefresh;
                }

                @Override
                protected void onPostExecute(Boolean needRefresh) {
                    // Repeats the initial formatting from onCreateView, so that both paths render
                    // the card the same way.
                    if(needRefresh) {
                        nomeView.setText(String.format("%s %s", defunto.getNome(), defunto.getCognome()));
                        dataView.setText(String.format("%s - %s", AppUtils.dateFormat.format(defunto.getDataDiNascita()), AppUtils.dateFormat.format(defunto.getDataDecesso())));
                        dedicaView.setText(defunto.getDedica());
                        biografiaView.setText(formatBiografia(defunto.getBiografia()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Taken when the "defuntoUpdated" flag was already set in an earlier onCreateView.
            Log.d("DDetailMainFragment", "The defunto card has been updated before.");
        }

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // defuntoDao is set only here, and the view-building onCreateView(...) uses it without a null check.
        defuntoDao = DefuntoDao.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            defuntoUuid = getArguments().getString("defuntoUuid");
        }
    }

    /**
     * May be called from any thread; the view work is posted to the UI thread, so the fragment
     * must be attached for getActivity() to be non-null. The view fades out and ends GONE.
     * Non-empty text is set and faded back in, becoming visible when that animation starts. Null
     * or empty text just clears the view.
     */
    public void updateDedica(final String dedica) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dedicaView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        dedicaView.setVisibility(View.GONE);
                    }
                });

                if(dedica != null && !dedica.isEmpty()) {
                    dedicaView.setText(dedica);

                    dedicaView.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            super.onAnimationStart(animation);
                            dedicaView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    dedicaView.setText("");
                }
            }
        });

        // The held card is updated at once on the caller's thread, not inside the posted runnable.
        if(defunto != null) {
            defunto.setDedica(dedica);
        }
    }

    /**
     * Follows the same fade and update steps as updateDedica, but formats the text with
     * formatBiografia, so "==" lines become titles.
     */
    public void updateBiografia(final String biografia) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                biografiaView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        biografiaView.setVisibility(View.GONE);
                    }
                });

                // formatBiografia is reached only with non-null, non-empty text; a null value only
                // clears the view.
                if(biografia != null && !biografia.isEmpty()) {
                    biografiaView.setText(formatBiografia(biografia));

                    biografiaView.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            super.onAnimationStart(animation);
                            biografiaView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    biografiaView.setText("");
                }
            }
        });

        // The raw text is stored on the card, not the formatted one, so a later redraw formats it
        // again.
        if(defunto != null) {
            defunto.setBiografia(biografia);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
