/*
 * Shows one dedication read-only in a dialog without a title, with its text, author and date.
 * newInstance turns the Dedication into three strings in the arguments Bundle, onCreate reads them
 * back into fields, and onCreateView places them in the layout. The date is formatted once, when
 * the dialog is created.
 */
package com.mitaren.app.memories.activities.dedica;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.model.Dedication;

public class DedicaDetailFragment
        extends DialogFragment
{
    private String text;
    private String author;
    private String date;

    /**
     * Only strings are stored, so the Dedication object itself is not kept. The Bundle keys here
     * must match the ones read in onCreate.
     */
    public static DedicaDetailFragment newInstance(Dedication dedica)
    {
        DedicaDetailFragment newFragment = new DedicaDetailFragment();
        Bundle args = new Bundle();
        args.putString("dedicaAutore", dedica.getAutore());
        // Formatted now with the shared AppUtils formatter, so the dialog shows this fixed string
        // and not a live date.
        args.putString("dedicaData", AppUtils.dateTimeFormat.format(dedica.getData()));
        args.putString("dedicaTest", dedica.getTesto());
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Window w = getDialog().getWindow();
        if (w != null)
        {
            w.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View layout = inflater.inflate(R.layout.fragment_dedica_detail, container,false);
        // Unlike the add dialog, a tap outside closes this one, because it holds no input that
        // could be lost.
        getDialog().setCanceledOnTouchOutside(true);
        TextView dedicaTesto = (TextView) layout.findViewById(R.id.txDedicaTesto);
        dedicaTesto.setText(text);
        TextView dedicaAutore = (TextView) layout.findViewById(R.id.txDedicaAutore);
        dedicaAutore.setText(author);
        TextView dedicaData = (TextView) layout.findViewById(R.id.txDedicaData);
        dedicaData.setText(date);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            Bundle extras = getArguments();
            author = extras.getString("dedicaAutore");
            text = extras.getString("dedicaTest");
            date = extras.getString("dedicaData");
        }
    }
}
