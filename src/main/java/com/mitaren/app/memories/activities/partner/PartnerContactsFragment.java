/*
 * Shows an agency's contact card: name, place, address, phone, email and website from the local
 * store, plus a logo fetched off the UI thread. onCreate takes the agency id from the arguments
 * set by newInstance. onCreateView fills the text views straight away and then starts an AsyncTask
 * that downloads the logo in doInBackground and places it in the image view in onPostExecute.
 * Nothing is filled or downloaded when the store has no record for the id.
 */
package com.mitaren.app.memories.activities.partner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.imageutils.ImageDownloader;
import com.mitaren.app.memories.webservice.ServiceUrls;

public class PartnerContactsFragment extends Fragment {


    private static final String ARG_AGENZIA_ID = "agenziaId";

    private String partnerId;


    public PartnerContactsFragment() {
        // Required empty public constructor
    }


    public static PartnerContactsFragment newInstance(String idAgenzia) {
        PartnerContactsFragment fragment = new PartnerContactsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AGENZIA_ID, idAgenzia);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_contacts, container, false);
        final AgenziaDao agenziaRepository = AgenziaDao.getInstance(getContext());
        final Agency agenzia = agenziaRepository.getAgenzia(partnerId);
        if (agenzia != null) {
            final ImageView logoView = (ImageView) view.findViewById(R.id.imgLogo);
            final TextView nomeView = (TextView) view.findViewById(R.id.txNomeAgenzia);
            final TextView luogoView = (TextView) view.findViewById(R.id.txLuogoAgenzia);
            final TextView indirizzoView = (TextView) view.findViewById(R.id.txIndirizzo);
            final TextView recapitoView = (TextView) view.findViewById(R.id.txRecapitoPrincipale);
            final TextView emailView = (TextView) view.findViewById(R.id.txEmail);
            final TextView websiteView = (TextView) view.findViewById(R.id.txWebSite);

            nomeView.setText(agenzia.getNome());
            // Null parts become empty strings, so comune "Milano" with no provincia gives "Milano
            // ()" rather than text containing the word null.
            luogoView.setText(String.format("%s (%s)",
                    AppUtils.nullToEmpty(agenzia.getComune()),
                    AppUtils.nullToEmpty(agenzia.getProvincia())));
            // Joins address, cap, comune and provincia with single spaces, e.g. "Via Roma 1",
            // "20100", "Milano", "MI" gives "Via Roma 1 20100 Milano (MI)"; missing parts leave
            // extra spaces behind.
            indirizzoView.setText(String.format("%s %s %s (%s)",
                    AppUtils.nullToEmpty(agenzia.getIndirizzo()),
                    AppUtils.nullToEmpty(agenzia.getCap()),
                    AppUtils.nullToEmpty(agenzia.getComune()),
                    AppUtils.nullToEmpty(agenzia.getProvincia())));

            emailView.setText(AppUtils.nullToEmpty(agenzia.getEmail()));
            recapitoView.setText(AppUtils.nullToEmpty(agenzia.getRecapito1()));
            websiteView.setText(AppUtils.nullToEmpty(agenzia.getHomePage()));

            AsyncTask<Void, Void, Bitmap> logoLoader = new AsyncTask<Void, Void, Bitmap>() {

                // Runs on the background thread. Both branches download from the same URL with the
                // name "logo_" plus the id; getBitmap is used when AppUtils.isLollipop() is true,
                // getPngBitmap otherwise.
                protected Bitmap loadLogo(Void... voids) {
                    if (AppUtils.isLollipop()) {
                        ImageDownloader downloader = new ImageDownloader(ServiceUrls.buildAgenziaFotoUrl(partnerId), "logo_" + partnerId, getContext());
                        return downloader.getBitmap();
                    } else {
                        ImageDownloader downloader = new ImageDownloader(ServiceUrls.buildAgenziaFotoUrl(partnerId), "logo_" + partnerId, getContext());
                        return downloader.getPngBitmap();
                    }
                }

                // Runs on the UI thread from onPostExecute; a null bitmap leaves the image view
                // empty.
                protected void showLogo(Bitmap bitmap) {
                    logoView.setImageBitmap(bitmap);
                }

                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return loadLogo(voids);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showLogo(bitmap);
                }
            };
            // execute() uses AsyncTask's default serial executor, so this download queues behind
            // other tasks started the same way.
            logoLoader.execute();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            partnerId = getArguments().getString(ARG_AGENZIA_ID);
        }
    }
}
