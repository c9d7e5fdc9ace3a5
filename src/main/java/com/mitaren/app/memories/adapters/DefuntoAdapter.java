/*
 * Binds the cards of deceased people in a RecyclerView. Taps on the card and on the favourite,
 * admin and share icons go to OnDefuntoActionListener with the index saved in the holder at bind
 * time. createHolder inflates each row and reloads the shared shake and pulse animations.
 * bindHolder fills the text, the favourite icon and the admin mark from AdminKeyDao, then starts
 * two AsyncTasks whose results land only if the holder still carries the same card id. Tapping the
 * agency section starts PartnerActivity directly with the card's ids.
 */
package com.mitaren.app.memories.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.activities.PartnerActivity;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.AgenziaDao;
import com.mitaren.app.memories.imageutils.ImageDownloader;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.List;

/**
 * Cards for the deceased: name, dates, dedication, favourite and admin state. The agency and the
 * thumbnail are loaded on the thread pool on every bind; a late result for a card that the row no
 * longer shows is dropped.
 */
public class DefuntoAdapter extends RecyclerView.Adapter {

    /**
     * Every callback gets the index saved at the holder's last bind, not an adapter position read
     * at click time.
     */
    public interface OnDefuntoActionListener {

        public void onItemClick(View view, int position);

        public void onFavouriteClick(View view, int position);

        public void onAdminClick(View view, int position);

        public void onShareClick(View view, int position);
    }

    /**
     * The caller's list, kept by reference; removeItem changes it in place under lock.
     */
    private final List<DeceasedCard> defunti;
    /**
     * Used for drawables, animations, image downloads and starting PartnerActivity from the agency
     * section.
     */
    private final Context context;
    private final OnDefuntoActionListener listener;
    private final AdminKeyDao adminKeyStore;
    private final AgenziaDao agenziaRepository;

    /**
     * Shared by all holders. Each createHolder call replaces them with newly loaded animations,
     * and bindHolder attaches whichever instances are current.
     */
    private Animation shakeAnimation;
    private Animation pulseAnimation;
    private final Object lock = new Object();

    /**
     * Fades a row in over 300 ms only when its position is above every position animated before.
     * After binding 0, 1 and 2, rebinding 1 while scrolling back up is not animated, but binding 3
     * is.
     */
    private void fadeIn(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastAnimatedPosition)
        {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            viewToAnimate.startAnimation(anim);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Starts at -1 so position 0 is animated on its first bind; the value only ever grows.
     */
    private int lastAnimatedPosition = -1;

    public DefuntoAdapter(List<DeceasedCard> defuntoList,
                          OnDefuntoActionListener actionListener, Context context) {
        this.defunti = defuntoList;
        this.context = context;
        this.listener = actionListener;

        // Looked up once here and used on every bind. The admin store is queried on the UI thread,
        // and the agency repository inside the background task.
        adminKeyStore = AdminKeyDao.getInstance(context);
        agenziaRepository = AgenziaDao.getInstance(context);

    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return defunti.size();
        }
    }

    public DefuntoHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_defunto_card, parent, false);
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
        return new DefuntoHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DefuntoHolder) holder, position);
    }

    public void bindHolder(final DefuntoHolder holder, final int position) {
        // pos drives the data lookup and the saved holder position. fadeIn below uses the
        // position argument instead.
        final int pos = holder.getAdapterPosition();
        final DeceasedCard defunto = defunti.get(pos);

        // Both dates are formatted with AppUtils.dateFormat on the UI thread before any text is
        // set.
        final String dataNascita = AppUtils.dateFormat.format(defunto
                .getDataDiNascita());
        final String dataMorte = AppUtils.dateFormat.format(defunto
                .getDataDecesso());

        holder.nameView.setText(String.format("%s %s", defunto.getNome(),
                defunto.getCognome()));
        holder.datesView.setText(String.format("%s - %s", dataNascita, dataMorte));
        holder.dedicaView.setText(defunto.getDedica());

        holder.position = pos;

        // agenziaId and defuntoId are saved for the agency-section click handler. defuntoId is
        // also what both background tasks compare against when their result arrives.
        holder.agenziaId = defunto.getAgenziaId();

        holder.defuntoId = defunto.getId();

        // controllo se il defunto è preferito
        if (defunto.isPreferito()) {
            // Both branches show the same accent drawable. On Lollipop and later it is loaded
            // through context.getDrawable, which exists from API 21.
            if (AppUtils.isLollipop()) {
                holder.favouriteIcon.setImageDrawable(context.getDrawable(R.drawable.ic_favourite_accent_24dp));
            } else {
                holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_accent_24dp);
            }

            // Favourites get the pulse animation and the others the shake animation, both the
            // shared instances loaded in createHolder.
            holder.favouriteIcon.setAnimation(pulseAnimation);
        } else {
            holder.favouriteIcon.setImageResource(R.drawable.ic_favourite_light_24dp);
            holder.favouriteIcon.setAnimation(shakeAnimation);
        }

        // controllo se ho la chiave admin di questo defunto

        if (adminKeyStore.hasDefunto(defunto.getId())) {
            // Ho la chiave admin di questo defunto
            holder.adminIcon.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the card layout stays the same
            // for admin and non-admin rows.
            holder.adminIcon.setVisibility(View.INVISIBLE);
        }

        // recupero l'agenzia di questo defunto
        holder.agenziaNameView.setText("");
        // Cleared before the lookup so a recycled row doesn't show the previous card's agency
        // while the new one loads. They stay empty when no agency is found.
        holder.agenziaPlaceView.setText("");

        // onPostExecute runs on the UI thread and writes only when an agency was found and the
        // holder still carries this card's id. If the row was rebound meanwhile, holder.defuntoId
        // differs and the result is dropped.
        new AsyncTask<Void, Void, Agency>() {

            @Override
            protected void onPostExecute(Agency result) {
                if (result != null && defunto.getId().equals(holder.defuntoId)) {
                    holder.agenziaNameView.setText(AppUtils
                            .nullToEmpty(result.getNome()));
                    String city = String.format("%s (%s)",
                            AppUtils.nullToEmpty(result.getComune()),
                            AppUtils.nullToEmpty(result.getProvincia()));
                    holder.agenziaPlaceView.setText(city);
                }
            }

            @Override
            protected Agency doInBackground(Void... params) {
                Agency agenzia = null;
                // A card with no agenziaId skips the lookup, logs a warning and returns null, so
                // the agency texts stay blank.
                if (defunto.getAgenziaId() != null) {
                    agenzia = agenziaRepository.getAgenzia(defunto
                            .getAgenziaId());
                } else {
                    Log.w("DcardAdapter",
                            "Agenzia of defuntoCard " + defunto.getId() + " is null");
                }
                return agenzia;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // imposto la ImageView con la foto thumbnail
        holder.defuntoImage.setImageResource(R.drawable.empty_photo);

        // The empty_photo placeholder set above stays when the download returns null, or when the
        // row holds another card by the time it finishes.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null && defunto.getId().equals(holder.defuntoId)) {
                    holder.defuntoImage.setImageBitmap(result);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                // The photo-hash web service call runs here, off the UI thread. The thumbnail URL
                // is always built from the card id, while the name given to ImageDownloader uses
                // the hash when there is one.
                String urlToDownload = ServiceUrls
                        .buildThumbnailDefuntoUrl(defunto.getId());
                String photoName = WebServiceClient.loadFotoHash(defunto.getId(), context).getValue();
                // With no hash, the card id names the image instead, giving "thumbnail_" plus the
                // id.
                if (AppUtils.isNullOrEmpty(photoName)) {
                    photoName = defunto.getId();
                }
                ImageDownloader imgDownloader = new ImageDownloader(
                        urlToDownload, "thumbnail_" + photoName, context);
                return imgDownloader.getBitmap();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Uses the adapter's position argument, not pos.
        fadeIn(holder.itemView, position);
    }

    /**
     * Holds the row views plus the bind-time state that the click handlers and background tasks
     * read: position, agenziaId and defuntoId.
     */
    class DefuntoHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView datesView;
        private final TextView dedicaView;
        private final ImageView favouriteIcon;
        private final ImageView defuntoImage;
        private final ImageView adminIcon;
        private final ImageView shareIcon;
        private final TextView agenziaNameView;
        private final TextView agenziaPlaceView;
        private final View agenziaLayout;

        private int position;
        private String agenziaId;
        private String defuntoId;

        public DefuntoHolder(View itemView) {
            super(itemView);

            Log.d("DEFHOLDER", " --- CREATED --- ");

            nameView = (TextView) itemView.findViewById(R.id.txNomeCognome);
            datesView = (TextView) itemView
                    .findViewById(R.id.txDataNascitaDecesso);
            dedicaView = (TextView) itemView.findViewById(R.id.txDedica);

            favouriteIcon = (ImageView) itemView
                    .findViewById(R.id.imgFavourite);
            defuntoImage = (ImageView) itemView.findViewById(R.id.imgDefunto);
            adminIcon = (ImageView) itemView.findViewById(R.id.imgAdmin);
            shareIcon = (ImageView) itemView.findViewById(R.id.imgShare);

            agenziaNameView = (TextView) itemView
                    .findViewById(R.id.txNomeAgenzia);
            agenziaPlaceView = (TextView) itemView
                    .findViewById(R.id.txLuogoAgenzia);
            agenziaLayout = itemView.findViewById(R.id.layoutAgenzia);

            // Every handler, the agency-section one included, is attached only when a listener was
            // given; without one the card reacts to no taps.
            if (listener != null) {
                favouriteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFavouriteClick(v, position);
                    }
                });

                adminIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdminClick(v, position);
                    }
                });

                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onShareClick(v, position);
                    }
                });

                agenziaLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.d("DcardAdapter", "Clicked on Angenzia section");

                        // PartnerActivity opens only for a non-empty agenziaId. It receives
                        // defuntoId under "defuntoId" and the agency under EXTRA_AGENZIA_ID.
                        if (agenziaId != null && !agenziaId.isEmpty()) {
                            Intent intent = new Intent(context,
                                    PartnerActivity.class);

                            intent.putExtra("defuntoId",
                                    defuntoId);
                            intent.putExtra(PartnerActivity.EXTRA_AGENZIA_ID, agenziaId);
                            context.startActivity(intent);
                        } else {
                            // An empty or missing agency id is logged as a should-not-happen
                            // condition, and no activity starts.
                            Log.wtf("DcardAdapter", "agenziaID is null or empty");
                        }
                    }

                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });

            }
        }
    }

    public void removeItem(int position) {
        // The same lock getItemCount takes, so the bounds check, removal and notifications are not
        // interleaved with a size read.
        synchronized (lock) {
            // Out-of-range positions are ignored, including every position on an empty list. The
            // list shrinks first, so notifyItemRangeChanged covers the rows after it: removing
            // index 4 from 10 passes (4, 5).
            if (position >= 0 && position <= defunti.size() - 1) {

                // elimino l'elemento dai dati fondamentali
                defunti.remove(position);

                // elimino l'elemento dalla grafica.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, defunti.size() - position);

            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
