/*
 * Shows one downloaded picture in a dialog sized to fit the screen, with a caption and a top bar
 * of actions that slides in and out when the picture is tapped. newInstance packs the picture's
 * URL, tag, caption, edit flag and extras into the arguments, which onCreate reads back into
 * fields. onCreateView builds the dialog window, wires the buttons and starts a background
 * download. When the download ends, it sizes the image to the screen or closes the dialog. Share
 * writes the bitmap to a JPEG file and offers it to other apps. Delete and toggle go to the host
 * activity through PictureActionListener, while edit opens a caption dialog whose result comes
 * back through updateCaption.
 */
package com.mitaren.app.memories.activities.picture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.dialogs.TextViewSubmitFragment;
import com.mitaren.app.memories.imageutils.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A dialog fragment that shows a single picture.
 * Use the {@link ShowPictureFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShowPictureFragment extends DialogFragment {

    /**
     * Holds whether the top bar is shown. Each tap on the image flips it with compareAndSet, so
     * one tap shows the bar and the next hides it, and two overlapping taps cannot both pick the
     * same branch.
     */
    private final AtomicBoolean zoomed = new AtomicBoolean(false);
    /**
     * These fields are filled from the arguments in onCreate(Bundle). The defaults stay in place when no
     * arguments were set.
     */
    private boolean canEdit = false;
    private String imageUrl;
    private String imageTag;
    private String caption;

    private View rootView;
    private Bitmap bitmap;
    private ImageView imageView;
    private View topSection;
    private View scrimLayer;
    private TextView captionView;

    private Bundle extras;
    private PictureActionListener listener;

    public ShowPictureFragment() {

    }

    /**
     * Slides the top bar up by its own height while fading it out, and sets it to GONE only when
     * the animation ends, so it stays visible while it moves. The scrim fades out at the same
     * time.
     */
    private synchronized void hideTopSection() {
        Log.d("ShowPictureFragment", "hideTopSection");
        topSection.animate().translationY(-topSection.getHeight()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                topSection.setVisibility(View.GONE);
            }
        });
        scrimLayer.animate().alpha(0);
    }

    /**
     * The scrim is reset to alpha 0 so it always fades in from transparent. The top bar turns
     * VISIBLE as soon as its animation starts, so it can be seen while it slides from above back
     * to translationY 0.
     */
    private synchronized void showTopSection() {

        Log.d("ShowPictureFragment", "showTopSection");


        scrimLayer.setAlpha(0);

        topSection.animate().translationY(0).alpha(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                topSection.setVisibility(View.VISIBLE);
            }
        });
        scrimLayer.animate().alpha(1);
    }

    /**
     * Builds a read-only viewer: canEdit is false, so the edit, delete and toggle buttons are
     * never wired.
     */
    public static ShowPictureFragment newInstance(final String imageUrl, final String imageTag, String caption) {
        return newInstance(imageUrl, imageTag, false, caption);
    }

    /**
     * Passes null extras, so the edit dialog gets no "position" entry.
     */
    public static ShowPictureFragment newInstance(final String imageUrl, final String imageTag, boolean canEdit, String caption) {
        return newInstance(imageUrl, imageTag, canEdit, caption, null);
    }

    /**
     * Everything goes into the arguments Bundle rather than into fields, because onCreate(Bundle)
     * rebuilds the fields from that Bundle. A null extras is stored as null and read back as null.
     */
    public static ShowPictureFragment newInstance(final String imageUrl, final String imageTag, boolean canEdit, String caption, Bundle extras) {
        ShowPictureFragment fragment = new ShowPictureFragment();


        Bundle args = new Bundle();
        // onCreate(Bundle) reads these keys back into imageUrl and imageTag, so the keys must stay
        // in step.
        args.putString("imgUrlLq", imageUrl);
        args.putString("imgTag", imageTag);
        args.putString("imgCaption", caption);
        args.putBoolean("canEdit", canEdit);
        args.putBundle("bundleExtras", extras);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The JPEG goes to the app's external files directory under "shared", named after the image
     * tag at quality 90. If a file with that name already exists, it is sent as it is and not
     * written again. When writing fails, a Snackbar explains why and the chooser is not opened. On
     * success, the file URI goes out as EXTRA_STREAM of an ACTION_SEND chooser.
     */
    private void shareImage(Bitmap b, final String title, final String description) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/jpeg");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, description);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        File photo = new File(getContext().getExternalFilesDir("/shared/"), this.imageTag + ".jpg");

        if (!photo.exists()) {
            //create a file to write bitmap data
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(photo); //write the bytes in file
                b.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            } catch (IOException e) {
                Log.e("ShowPictureFragment", "IOException writing file", e);
                Snackbar.make(rootView, getString(R.string.dialog_alert_share_picture_error_ioexception), Snackbar.LENGTH_LONG).show();
                return;
            } catch (SecurityException e) {
                Log.e("ShowPictureFragment", "SecurityException writing file", e);
                Snackbar.make(rootView, getString(R.string.dialog_alert_share_picture_error_security_exception), Snackbar.LENGTH_LONG).show();
                return;
            } finally {
                // Closing runs on every path, including the early returns; a failure to close is
                // ignored.
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

        startActivity(Intent.createChooser(share, title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {

        // Normalised to "" so the caption checks and the share description below never see null.
        if(caption==null){
            caption = "";
        }

        final Window window = getDialog().getWindow();

        if (window != null) {
            // Drops the title bar and the window background, so only the inflated layout shows,
            // centred.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(null);
            window.setLayout(100,100);
            window.setGravity(Gravity.CENTER);
        }


        Point point = AppUtils.getDisplaySize(getContext());
        // Leaves margins around the picture. On a 1080 x 1920 display with 48 px margins, maxWidth
        // = 1080 - 96 = 984 and maxHeight = 1920 - 192 = 1728.
        final int maxWidth = point.x - 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        final int maxHeight = point.y - 4 * getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        rootView = inflater.inflate(R.layout.fragment_show_picture, container, false);

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        Log.d("ShowPictureFragment", String.format("RECT %d, %d", r.width(), r.height()));

        Log.d("ShowPictureFragment", String.format("MPOINT %d %d", point.x, point.y));

        // A tap outside the picture closes the dialog.
        getDialog().setCanceledOnTouchOutside(true);

        final View frameLayout = rootView.findViewById(R.id.frameImgLayout);
        imageView = (ImageView) rootView.findViewById(R.id.img);

        topSection = rootView.findViewById(R.id.topSection);
        // Starts the top bar above its place, hidden, until the first tap calls showTopSection.
        topSection.setY(-200);

        View shareButton = rootView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bitmap is set only after a download succeeds, so a tap before then does nothing.
                if (bitmap != null)
                    shareImage(bitmap, getString(R.string.intent_title_share_image), ShowPictureFragment.this.caption);
            }
        });

        // The edit, delete and toggle buttons are made visible and given listeners only for
        // editable pictures.
        if (this.canEdit) {
            Log.i("ShowPictureFragment", "Can edit defunto - show edit buttons");
            View editButton = rootView.findViewById(R.id.editButton);
            View deleteButton = rootView.findViewById(R.id.deleteButton);
            View toggleButton = rootView.findViewById(R.id.toggleMain);

            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.VISIBLE);

            if (canEdit) {

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        AlertDialog dialog = builder.setTitle(R.string.dialog_alert_delete_picture_title)
                                .setMessage(R.string.dialog_alert_delete_picture_message)
                                .setPositiveButton(R.string.dialog_confirm_positive_button_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tag is handed to the host, and the viewer closes
                                        // only when a listener exists. With no listener, "yes"
                                        // does nothing.
                                        if (listener != null) {
                                            listener.onDeleteRequested(ShowPictureFragment.this.imageTag);
                                            ShowPictureFragment.this.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.dialog_confirm_positive_button_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(R.drawable.ic_warning_black_24dp).create();

                        // Skips showing the confirmation when the activity is already finishing,
                        // since a dialog cannot be attached to a window that is going away.
                        if (!getActivity().isFinishing()) {
                            dialog.show();
                        }

                    }
                });

                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host gets the tag and the root view, for example to anchor a
                        // Snackbar.
                        if (listener != null)
                            listener.onToggleRequested(imageTag, rootView);
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle argsDialog = new Bundle();
                        // The caption dialog gets the tag under "hash" and, when extras were
                        // given, their "position" int. Bundle.getInt returns 0 if that key is
                        // absent.
                        argsDialog.putString("hash", imageTag);

                        if (extras != null) {
                            argsDialog.putInt("position", extras.getInt("position"));
                        }

                        TextViewSubmitFragment fragment = TextViewSubmitFragment.newInstance(1,
                                getString(R.string.fragment_dialog_edit_caption_title),
                                "", AppUtils.nullToEmpty(caption), 255, argsDialog);
                        fragment.show(getFragmentManager(), "dialogTWS");
                    }
                });

            }


        }

        scrimLayer = rootView.findViewById(R.id.scrimLayerTop);

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        captionView = (TextView) rootView.findViewById(R.id.tvCaption);

        // caption is never null here, so an empty caption hides the view entirely.
        if (caption != null && !caption.isEmpty()) {
            captionView.setText(caption);
        } else {
            captionView.setVisibility(View.GONE);
        }

        // The download runs off the UI thread. onPostExecute touches views only when isAdded() returns
        // true.
        new AsyncTask<Void, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void[] params) {
                // Runs on a background thread. The result is either the decoded bitmap or null,
                // which the next step treats as a failed download.
                ImageDownloader downloader = new ImageDownloader(imageUrl, imageTag, getContext());

                return downloader.getBitmap();
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {

                if (ShowPictureFragment.this.isAdded()) {
                    // A failed download shows a short toast and closes the viewer; the progress
                    // bar is never hidden in that case.
                    if (bmp == null) {
                        Log.e("ShowPictureFragment", "bitmap is null... maybe a connection error. The dialog will be dismissed");
                        Toast.makeText(getContext(), "Server non raggiungibile", Toast.LENGTH_SHORT).show();

                        ShowPictureFragment.this.dismiss();
                    } else {
                        bitmap = bmp;

                        Log.d("ShowPictureFragment", String.format("Window dimension: %d %d", maxWidth, maxHeight));

                        int width = bmp.getWidth();
                        int height = bmp.getHeight();

                        // The picture is fitted inside maxWidth x maxHeight while keeping this
                        // ratio. A ratio of exactly 1 takes the portrait branch.
                        final double bitmapAspectRatio = (double) width / height;

                        Log.d("ShowPictureFragment", String.format("BITMAP dimension: %d %d %f", width, height, bitmapAspectRatio));

                        if (bitmapAspectRatio > 1) {

                            //se l'immagine è orizzontale
                            width = maxWidth;
                            // Landscape example: a 1600 x 900 bitmap has ratio 1.78, so width =
                            // 984 and height = 984 / 1.78 = 553, which fits under 1728.
                            height = (int) (width / bitmapAspectRatio);

                            if (height > maxHeight) {
                                Log.d("ShowPictureFragment", "image is too heigth!");
                                height = maxHeight;
                                width = (int) (height * bitmapAspectRatio);
                            }
                        } else {

                            //se l'immagine è verticale
                            height = maxHeight;
                            // Portrait example: a 900 x 1600 bitmap has ratio 0.5625, so height =
                            // 1728 and width = 972, which fits under 984.
                            width = (int) (height * bitmapAspectRatio);

                            // Square example: ratio 1.0 gives 1728 x 1728, which is too wide, so
                            // it becomes 984 x 984.
                            if (width > maxWidth) {
                                Log.d("ShowPictureFragment", "image is too wider");
                                width = maxWidth;
                                height = (int) (width / bitmapAspectRatio);
                            }
                        }

                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Log.d("ShowPictureFragment", String.format("ImageView dimension: %d %d %f", width, height, (double) width / height));

                        // The image view and its frame get the same computed size, so the frame
                        // wraps the fitted picture. FIT_CENTER absorbs the less than one pixel
                        // lost when the sizes are truncated to int.
                        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                        lp.height = height;
                        lp.width = width;

                        Log.d("ShowPictureFragment", String.format("set imageview and scrim layer w - h: %d, %d", lp.height, lp.width));

                        imageView.setLayoutParams(lp);

                        imageView.setImageBitmap(bmp);

                        lp = frameLayout.getLayoutParams();
                        lp.height = height;
                        lp.width = width;

                        frameLayout.setLayoutParams(lp);

                        progressBar.setVisibility(View.GONE);

                        // The tap listener is added only after a successful load, so the top bar
                        // cannot be toggled while the picture is still loading.
                        imageView.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             if (zoomed.compareAndSet(false, true)) {
                                                                 showTopSection();
                                                             } else if (zoomed.compareAndSet(true, false)) {
                                                                 hideTopSection();
                                                             }
                                                         }
                                                     }
                        );
                    }
                }
            }
        }.execute();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the listener only if it implements PictureActionListener;
        // otherwise it is null, and every listener call checks for null.
        if (context instanceof PictureActionListener) {
            this.listener = (PictureActionListener) context;
        } else
            listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageUrl = getArguments().getString("imgUrlLq");
            imageTag = getArguments().getString("imgTag");
            caption = getArguments().getString("imgCaption");
            canEdit = getArguments().getBoolean("canEdit");
            extras = getArguments().getBundle("bundleExtras");
        }
    }

    /**
     * Callable from any thread, since the view changes run on the UI thread. The new caption is
     * also kept for the edit dialog and share, and stored under "imgCaption" in the bundle that
     * onCreate(Bundle) reads.
     */
    public void updateCaption(final String caption) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old caption fades out and turns GONE at the end of its fade.
                captionView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        captionView.setVisibility(View.GONE);
                    }
                });

                // A non-empty caption replaces the text and fades back in, becoming VISIBLE when
                // that animation starts. An empty or null one only clears the text.
                if (caption != null && !caption.isEmpty()) {
                    captionView.setText(caption);
                    captionView.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            captionView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    captionView.setText("");
                }
            }
        });

        // These run on the calling thread, right after the UI work is posted.
        this.caption = caption;
        getArguments().putString("imgCaption", caption);
    }

    /**
     * Without the bitmap, the share button does nothing until a new download fills it again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        bitmap = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Implemented by the host activity. hash receives the picture's tag.
     */
    public interface PictureActionListener {
        void onToggleRequested(final String hash, final View view);

        void onDeleteRequested(final String hash);
    }
}
