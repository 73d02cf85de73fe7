/*
 * Produces small bitmaps for audio and video items from album art, embedded cover pictures or a
 * video frame, and keeps them in one static map of soft references keyed by media id. The show and
 * load methods check that map on the calling thread. On a miss they decode on a shared four-thread
 * pool, then post the result back through Activity.runOnUiThread, so views are only touched on the
 * UI thread. The file-based decoders read bounds first and pick a sample size, so only a
 * scaled-down bitmap is allocated.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads album art and thumbnail images for media files, keeping them in a
 * soft-reference cache keyed by media id.
 */

public class ThumbnailLoader {

    private static final int THREAD_POOL_SIZE = 4;
    /**
     * Default target size used by the three-argument loadAudioThumbnail.
     */
    private static final int THUMB_WIDTH = 80;
    private static final int THUMB_HEIGHT = 80;

    /**
     * Shared by every asynchronous show and load call: at most four decodes run at once, and
     * further tasks wait in the pool's queue.
     */
    private static final ExecutorService loaderExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    /**
     * Audio and video ids both key this one map. A soft reference lets the collector free a bitmap
     * under memory pressure; the entry then stays with a null referent. The get()-based checks
     * treat that entry as a miss, but extractEmbeddedArt's containsKey test still sees the key.
     */
    private static final ConcurrentMap<Long, SoftReference<Bitmap>> bitmapCache
            = new ConcurrentHashMap<Long, SoftReference<Bitmap>>();

    /**
     * On a cache hit loadThumbnail calls this at once on the caller's thread; otherwise it is
     * called later on the UI thread, possibly with a null bitmap.
     */
    public interface BitmapCallback {
        void onBitmapReady(String path, Bitmap bitmap);
    }

    /**
     * Chooses a decode sample size from bounds already read into options. When either side exceeds
     * the request, it starts from the smaller side's integer ratio and raises it until the sampled
     * pixel count is at most twice the requested area. For 1000x800 against 80x80 the ratio is
     * 800/80 = 10, and 800000/100 = 8000 is at most 12800, so 10. For 100x60 the ratio is 60/80 =
     * 0; the float division by zero gives Infinity, so the loop lifts it to 1. A zero request size
     * makes the integer division throw.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round(height / reqHeight);
            } else {
                inSampleSize = Math.round(width / reqWidth);
            }
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    public static Bitmap loadAudioThumbnail(long audioId, ContentResolver cr) {
        return loadAudioThumbnail(audioId, THUMB_WIDTH, THUMB_HEIGHT, cr);
    }

    /**
     * Returns the cached bitmap when its reference is still live. Otherwise it looks up the row's
     * album, and decodes that album's art file with BitmapFactory. It returns null when there is
     * no row, no art path, an undecodable file, or any exception.
     */
    public static Bitmap loadAudioThumbnail(long audioId, int thumbWidht, int thumbHeight,
                                            ContentResolver cr) {
        Bitmap result = null;
        Cursor cursor = null;
        String filePath;

        if (bitmapCache.get(audioId) != null
                && bitmapCache.get(audioId).get() != null) {
            result = bitmapCache.get(audioId).get();
        } else {
            try {
                cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media._ID + "=" + audioId,
                        null, null);

                // Only ALBUM_ID is projected, so column 0 is the album id; when no row matches,
                // result stays null.
                if (cursor != null && cursor.moveToFirst()) {
                    // the track's own file is audio, not an image: its album's art is decoded
                    filePath = queryAlbumArtPath(cursor.getLong(0), cr);
                    if (!TextUtils.isEmpty(filePath)) {
                        result = decodeSampledFile(audioId, filePath, thumbWidht, thumbHeight);
                        if (result != null) {
                            // Returning from inside try still runs finally, so the cursor is
                            // closed on this path too.
                            return result;
                        }
                    }
                }
            } catch (Exception ex) {
                // Query and decode failures are printed, and the method falls through to return
                // null.
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Decodes in two passes. A bounds-only pass fills outWidth and outHeight without allocating
     * pixels, the sample size is computed from them, and the real pass allocates the reduced
     * bitmap. The result is cached under audioId even when decodeFile returns null, and lookups
     * treat that as a miss. An OutOfMemoryError is swallowed, a collection is requested and null
     * is returned.
     */
    private static Bitmap decodeSampledFile(long audioId, String filePath, int reqWidth,
                                            int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeFile(filePath,
                    options);
            bitmapCache.put(audioId, new SoftReference<Bitmap>(result));
        } catch (OutOfMemoryError e) {
            System.gc();
            result = null;
        }
        return result;
    }

    /**
     * Reads the cover picture embedded in the file's metadata. Any RuntimeException from setting
     * the source or reading the picture yields null. A decoded picture is cached only when audioId
     * has no entry yet, so an existing entry is left in place even if its bitmap was collected.
     */
    public static Bitmap extractEmbeddedArt(Context context, String filePath, long audioId) {
        Bitmap result = null;
        Uri uri = Uri.fromFile(new File(filePath));
        byte[] rawArt;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, uri);
            rawArt = mmr.getEmbeddedPicture();
        } catch (IllegalArgumentException e) {
            return result;
        } catch (RuntimeException e) {
            String error = filePath + e.getMessage();
            return result;
        } finally {
            // The retriever's native resources are freed on every path.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != rawArt) {
            result = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
            if (!bitmapCache.containsKey(audioId)) {
                bitmapCache.put(audioId, new SoftReference<Bitmap>(result));
            }
        }
        return result;
    }

    /**
     * Empties the shared map; bitmaps still referenced elsewhere stay alive, and System.gc only
     * requests a collection.
     */
    public static void clearCache() {
        bitmapCache.clear();
        System.gc();
    }

    /**
     * Sets a cached bitmap at once on the calling thread. Otherwise it extracts embedded art on
     * the pool and sets it on the UI thread, leaving the view unchanged when nothing is found.
     */
    public static void showAudioThumbnail(final Activity activity, final String audioPath,
                                          final ImageView imageView,
                                          final long audioId, ContentResolver cr) {
        if (bitmapCache.get(audioId) != null
                && bitmapCache.get(audioId).get() != null) {
            imageView.setImageBitmap(bitmapCache.get(audioId).get());
        } else {
            loaderExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = extractEmbeddedArt(activity.getApplicationContext(), audioPath, audioId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Works like showAudioThumbnail but hands the outcome to callback. The callback is also called
     * when extraction fails and the bitmap is null.
     */
    public static void loadThumbnail(final Activity activity, final String audioPath,
                                     final long audioId, final BitmapCallback callback) {
        if (bitmapCache.get(audioId) != null
                && bitmapCache.get(audioId).get() != null) {
            if (callback != null) {
                callback.onBitmapReady(audioPath, bitmapCache.get(audioId).get());
            }
        } else {
            loaderExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = extractEmbeddedArt(activity.getApplicationContext(), audioPath, audioId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onBitmapReady(audioPath, bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Looks the album up by id under the external albums URI and returns its ALBUM_ART path, or
     * null when there is no row. Query exceptions are not caught here; finally closes the cursor,
     * and loadAudioThumbnail's catch receives the exception.
     */
    private static String queryAlbumArtPath(long albumId, ContentResolver cr) {
        String result = null;
        String[] projection = new String[]{
                MediaStore.Audio.AlbumColumns.ALBUM_ART
        };
        Cursor albumCursor = null;
        try {
            // get the album art cursor
            albumCursor = cr.query(Uri.parse("content://media/external/audio/albums/" + Long.toString(albumId))
                    , projection, null, null, null);
            if ((albumCursor != null) && (albumCursor.getCount() > 0 && albumCursor.getColumnCount() > 0)) {
                // get the path to the album art
                albumCursor.moveToNext();
                result = albumCursor.getString(0);
            }
        } finally {
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
        return result;
    }


    /**
     * Unlike the audio variants, this caches the frame on the worker thread before posting, and
     * posts nothing when no thumbnail can be made.
     */
    public static void showVideoThumbnail(final Activity activity, final ImageView imageView,
                                          final long videoId, final String path) {
        if (bitmapCache.get(videoId) != null
                && bitmapCache.get(videoId).get() != null) {
            imageView.setImageBitmap(bitmapCache.get(videoId).get());
        } else {
            loaderExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap b = createVideoThumbnail(path);
                    if (b != null) {
                        bitmapCache.put(videoId, new SoftReference<Bitmap>(b));
                        final Bitmap bitmap = b;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Grabs a MINI_KIND frame, then scales and center-crops it to 100x100; OPTIONS_RECYCLE_INPUT
     * recycles the intermediate frame. Returns null when no frame can be read.
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (null == bitmap) {
            return null;
        }
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Opens the album's art through the albumart URI with the id appended, reads its bounds, then
     * decodes in ARGB_8888 with a sample size aimed at about 50 pixels. A missing art file raises
     * FileNotFoundException, which is printed, and null is returned.
     */
    public static Bitmap loadAlbumArt(long album_id, Context mContext) {
        String albumArtUri = "content://media/external/audio/albumart";
        Uri uri = ContentUris.withAppendedId(Uri.parse(albumArtUri), album_id);
        ParcelFileDescriptor pfd = null;
        Bitmap bm = null;
        try {
            pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {

                FileDescriptor fd = pfd.getFileDescriptor();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = computeSampleSize(options, 50);
                bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
                pfd.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Takes the larger of width/target and height/target, then lowers it by one for each side that
     * is over target but would fall below it after sampling. For 120x90 with target 50: max(2, 1)
     * = 2; 120/2 = 60 keeps it, but 90/2 = 45 < 50 lowers it to 1. An image smaller than target
     * gives 0, which is returned as 1.
     */
    static int computeSampleSize(BitmapFactory.Options options, int target) {
        int w = options.outWidth;
        int h = options.outHeight;
        int candidateW = w / target;
        int candidateH = h / target;

        int candidate = Math.max(candidateW, candidateH);

        if (candidate == 0) {
            return 1;
        }

        if (candidate > 1) {
            if ((w > target) && (w / candidate) < target) {
                candidate -= 1;
            }
        }

        if (candidate > 1) {
            if ((h > target) && (h / candidate) < target) {
                candidate -= 1;
            }
        }
        return candidate;
    }
}
