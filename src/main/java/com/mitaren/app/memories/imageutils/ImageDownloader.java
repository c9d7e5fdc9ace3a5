/*
 * Returns a bitmap for one URL and uses a file in the app's external files directory as a cache.
 * loadImage first decodes the cached file named fileName plus the extension. Only when that yields
 * nothing does it download and decode the URL, and then it writes the result back with the chosen
 * format and quality. The public getters choose WebP with clamped quality or PNG at 100, and all
 * disk and network I/O blocks the calling thread.
 */
package com.mitaren.app.memories.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {

    private String url;
    private String fileName;
    private Context context;

    public ImageDownloader(String url, String fileName, Context context) {
        this.url = url;
        this.fileName = fileName;
        this.context = context;
    }

    private Bitmap loadImage(int quality, String extension,
                             Bitmap.CompressFormat format) {

        Bitmap bitmap = null;

        // Try to load from disk
        Log.d("DownloadAndCacheImage", "  === CHECK STORED IMAGE ===");

        // The cache key is only fileName plus extension. The .webp and .png copies of one name are
        // separate entries, and a new URL saved under an old name still reads the old file.
        File fileToLoad = new File(
                context.getExternalFilesDir(
                        "/downloadedPics/"),
                this.fileName + extension);

        if (fileToLoad.exists()) {
            Log.d("DownloadAndCacheImage",
                    String.format("file %s exists. We read from disk",
                            fileToLoad.getAbsolutePath()));

            bitmap = BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());
        }

        // A file that exists but fails to decode gives null here, so it is treated as missing and
        // overwritten by a fresh download.
        boolean downloadFromUrl = bitmap == null;

        //If doesn't exists, we fetch from URL and we save the bitmap
        if (downloadFromUrl) {
            Log.d("DownloadAndCacheImage", " === START RETRIEVING FROM URL ===");
            Log.d("DownloadAndCacheImage", String.format("URL -> %s", url));
            bitmap = downloadBitmap(url);

            // A failed download returns null and writes nothing, so the next call tries the
            // network again.
            if (bitmap != null)
                saveBitmap(bitmap, fileToLoad, format, quality);
        }


        return bitmap;
    }


    /**
     * Uses a 3 s connect and 10 s read timeout. URL or I/O errors are logged and give null, and
     * the stream is closed in every case, with close errors ignored.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(3000);
            inputStream = conn.getInputStream();
            // We get bitmap
            bitmap = BitmapFactory.decodeStream(inputStream);

        } catch (MalformedURLException e) {
            Log.e("DownloadAndCacheImage", "MalformedURLException ", e);
        } catch (IOException e) {
            Log.e("DownloadAndCacheImage", "IOException decoding url ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /*
     * Save bitmap to cache
     */
    private void saveBitmap(Bitmap bitmap, File fileToSave,
                            Bitmap.CompressFormat format, int quality) {
        Log.d("DownloadAndCacheImage",
                String.format("SAVING BITMAP TO FILE %s", fileToSave.getAbsolutePath()));
        // Compress to file
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(fileToSave);
            // Errors opening or writing the file are logged, not thrown, so the caller still
            // receives the in-memory bitmap.
            bitmap.compress(format, quality, fOut);

        } catch (IOException e) {
            Log.e("DownloadAndCacheImage", "IOException writing file", e);
        } catch (SecurityException se) {
            Log.e("DownloadAndCacheImage", "SecurityException writing file", se);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }

            Log.d("DownloadAndCacheImage", " === COMPLETED ===");
        }
    }

    // Clamp the quality parameter
    private int clampQuality(int _quality) {
        // Example: 5 becomes 10, 150 becomes 100, 80 stays 80.
        int quality = _quality;

        if (quality < 10) quality = 10;
        else if (quality > 100) quality = 100;

        return quality;
    }

    // Getter for WebP format
    public Bitmap getBitmap() {
        // The default WebP quality is 80.
        return getBitmap(80);
    }

    public Bitmap getBitmap(int quality) {
        //Quality must be between 10 and 100
        return loadImage(this.clampQuality(quality), ".webp", Bitmap.CompressFormat.WEBP);
    }

    // Getter for PNG format
    public Bitmap getPngBitmap() {
        return loadImage(100, ".png", Bitmap.CompressFormat.PNG);
    }

}
