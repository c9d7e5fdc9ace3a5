/*
 * Shows a deceased person's photos as thumbnail cells. Each cell is half the screen width minus
 * one horizontal margin wide, with a height that keeps the photo's aspect ratio. bindHolder tags
 * the ImageView with its Foto. An AsyncTask then shows a progress bar, downloads the thumbnail by
 * hash on the thread pool, and swaps it in only if the tag is still that Foto. Taps on the image
 * go to OnPictureClickListener with the holder's saved position.
 */
package com.mitaren.app.memories.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.imageutils.ImageDownloader;
import com.mitaren.app.memories.model.Foto;
import com.mitaren.app.memories.webservice.ServiceUrls;

import java.util.List;

public class DefuntoPicAdapter extends RecyclerView.Adapter {

	public interface OnPictureClickListener {
		public void onPictureClick(View view, int position);
	}

	private final List<Foto> pictures;
	private final OnPictureClickListener listener;
	/**
	 * Fixed at construction: a 1080 px screen width with a 48 px margin gives 540 - 48 = 492 px.
	 */
	private final int cellWidth;
	private final Context context;
	private final String defuntoId;

	public DefuntoPicAdapter(OnPictureClickListener listener,
			int defaultScreenWidth, String defuntoId, List<Foto> fotoList,
			Context context) {
		this.listener = listener;
		this.pictures = fotoList;
		this.defuntoId = defuntoId;

		cellWidth = (defaultScreenWidth / 2)
				- context.getResources().getDimensionPixelSize(
						R.dimen.activity_horizontal_margin);

		this.context = context;
	}

	@Override
	public int getItemCount() {
		return pictures.size();
	}

	public PicHolder createHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cell_defunto_detail_picture, parent, false);
		return new PicHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((PicHolder) holder, position);
	}

	public void bindHolder(final PicHolder holder, int position) {

		Log.d("DefuntoPicCellAdapter",
				String.format("Binding View Holder position = %d", position));

		// holder.position comes from getAdapterPosition(), while the list lookup below uses the
		// position argument.
		holder.position = holder.getAdapterPosition();

		final Foto foto = pictures.get(position);
		// Marks the cell's photo, so a late download for a photo bound before is dropped.
		holder.imageView.setTag(foto);
		final String urlToDownload = ServiceUrls.buildThumbnailUrl(foto
				.getHash());
		// Integer arithmetic scaled by the photo's width: an 800 x 600 photo in a 492 px cell gets
		// 492 * 600 / 800 = 369 px. The photo's width must be nonzero.
		final int height = (cellWidth * foto.getHeight()) / foto.getWidth();

		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPostExecute(Bitmap result) {
				// Identity check on the tag. If the holder has since been bound to another Foto,
				// the late result is ignored and the progress bar is left to the newer task.
				if (holder.imageView.getTag() != foto) {
					return;
				}
				// A null bitmap from the downloader still hides the progress bar and shows an
				// empty image cell.
				holder.imageView.setImageBitmap(result);

				// nascondo la progress bar
				holder.progressBar.setVisibility(View.GONE);
				// mostro la ImageView
				holder.imageView.setVisibility(View.VISIBLE);
			}

			// onPreExecute runs on the UI thread before the download, so the cell takes its final
			// size and shows the spinner at once, before the bitmap exists.
			@Override
			protected void onPreExecute() {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams layout = holder.imageView
						.getLayoutParams();
				layout.height = height;
				layout.width = cellWidth;

				holder.imageView.setLayoutParams(layout);
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// The name passed to ImageDownloader is "thumbnail_" plus the photo hash, the same
				// hash the URL is built from.
				String photoName = "thumbnail_" + foto.getHash();
				ImageDownloader imgDownloader = new ImageDownloader(
						urlToDownload, photoName, context);
				return imgDownloader.getBitmap();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class PicHolder extends RecyclerView.ViewHolder {
		private final ImageView imageView;
		private final ProgressBar progressBar;

		private int position;

		public PicHolder(final View itemView) {
			super(itemView);
			Log.d("PicCelHolder", " --- CREATED ---");
			imageView = (ImageView) itemView.findViewById(R.id.imgCellDefunto);
			progressBar = (ProgressBar) itemView.findViewById(R.id.cellProgressBar);

			// Without a listener the image has no click handler; otherwise a click reports the
			// position saved at the last bind.
			if (listener != null) {

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onPictureClick(v, position);
					}
				});

			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
}
