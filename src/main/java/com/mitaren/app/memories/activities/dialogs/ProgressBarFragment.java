package com.mitaren.app.memories.activities.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitaren.app.memories.R;

/**
 * A Fragment that shows a progress bar with another
 * TextView next to it that shows the progress (so the user
 * knows something is happening).
 * <p>
 * Use the {@link ProgressBarFragment#newInstance} factory method to create an instance of this
 * fragment.
 */
public class ProgressBarFragment extends DialogFragment {

    private ProgressBar  progressBar;
    private TextView progressText;
    private String title;
    private String message;
    private View contentView;

    private Handler handler;

    /**
     * Progress ceiling in Kb, read from the arguments. A value below 1 (0 when the key is absent)
     * selects indeterminate mode.
     */
    private int maxValue;

    public ProgressBarFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters, if needed.
     * <p>
     *
     * @param maxValue    Max progress length in Kb
     * @param title        Title of this dialog
     * @param message    Message to show below title
     *
     * @return the new fragment
     */
    public static ProgressBarFragment newInstance(
            int maxValue,
            String title,
            String message
    ) {
        // Parameters travel in the argument bundle. The keys must match the ones read back in the
        // override taking a saved-state Bundle.
        ProgressBarFragment fragment = new ProgressBarFragment();
        Bundle args = new Bundle();
        args.putInt("pbMaxLength",  maxValue);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateProgressText(int curKb, int maxKb)  {
        if (progressText != null) {
            progressText.setText(String.format(getString(R.string.tx_progress_format),
                    curKb, maxKb));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With setCancelable(false) and no outside-touch cancel, nothing the user does closes it,
        // so closing has to come from code.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().setTitle(title);
        contentView = inflater.inflate(R.layout.fragment_progress_bar, container, false);

        TextView tvMessage = (TextView) contentView.findViewById(R.id.txMessage);
        progressText = (TextView) contentView.findViewById(R.id.txProgressKb);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);

        tvMessage.setText(message);
        // With no usable total, the bar spins and the Kb text is hidden instead of showing a
        // meaningless count.
        if (maxValue < 1) {
            progressBar.setIndeterminate(true);
            progressText.setVisibility(View.GONE);
        } else {
            Log.d("ProgressBarFragment", "MAX VALUE = " + maxValue);
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxValue);
            progressBar.setProgress(0);
            updateProgressText(0, maxValue);
        }

        // The handler only exists once the view has been created, so updateProgress needs
        // onCreateView to have run first.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Updates that arrive before the view exists, or while getActivity() returns null, are
                // dropped.
                if (progressBar == null || getActivity() == null) {
                    // Fragment detached
                    return;
                }
                // msg.obj must hold a boxed Integer. Any other type throws ClassCastException.
                int updateValue = (int) msg.obj;
                Log.d("ProgressBarFragment", "running updateValue" + updateValue);
                // The animated setProgress(int, boolean) overload exists only from API 24 (N).
                // Older devices jump to the value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress(updateValue, true);
                } else {
                    progressBar.setProgress(updateValue);
                }
                updateProgressText(updateValue, maxValue);
            }
        };
        
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            maxValue = getArguments().getInt("pbMaxLength");
            title = getArguments().getString("title");
            message = getArguments().getString("message");
        }


    }


    /**
     * Updates the progress value on screen. Callable from any thread: the handler applies it on
     * the main thread.
     *
     * @param newValue        The new progress value
     */
    public void updateProgress(int newValue) {
        // handler is null until onCreateView has run, and calling earlier throws
        // NullPointerException.
        Message message = new Message();
        message.obj = newValue;
        handler.sendMessage(message);
    }
}
