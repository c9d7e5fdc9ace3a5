/*
 * Shows the description of one agency, looked up in the local store by the id passed through
 * newInstance. onCreate reads the id from the arguments, and onCreateView then loads the record
 * and renders its description as styled text. If there is no record or no description, the layout
 * is shown unfilled.
 */
package com.mitaren.app.memories.activities.partner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.imageutils.StyledTextFormatter;

public class PartnerAboutFragment extends Fragment {

    private static final String ARG_AGENZIA_ID = "agenziaId";


    private String partnerId;

    public PartnerAboutFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the id in the arguments bundle so it is still there when the system recreates the
     * fragment through the public no-argument constructor.
     */
    public static PartnerAboutFragment newInstance(String idAgenzia) {
        PartnerAboutFragment fragment = new PartnerAboutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AGENZIA_ID, idAgenzia);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_about, container, false);
        AgenziaDao agenziaRepository = AgenziaDao.getInstance(getContext());
        // Reads synchronously on the UI thread; partnerId stays null if the fragment was created
        // without arguments.
        Agency agenzia = agenziaRepository.getAgenzia(partnerId);
        if (agenzia != null) {
            TextView descrizioneView = (TextView) view.findViewById(R.id.txAboutPartner);
            String descrizione = agenzia.getDescrizione();
            if (!AppUtils.isNullOrEmpty(descrizione)) {
                Spanned styledText = StyledTextFormatter.format(descrizione, getContext());
                descrizioneView.setText(styledText);
            }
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
