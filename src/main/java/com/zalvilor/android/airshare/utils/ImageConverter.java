/*
 * Converts images between byte arrays, streams, Bitmaps and Drawables, all in memory. Encoding
 * goes through Bitmap.compress into a ByteArrayOutputStream and decoding through BitmapFactory;
 * the Drawable helpers chain these, e.g. drawableToStream renders to a Bitmap and then
 * JPEG-encodes it. One eagerly created instance serves all callers, while resizeBitmap is static
 * and consumes its input.
 */
package com.zalvilor.android.airshare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageConverter {
    private ImageConverter() {

    }

    private static ImageConverter instance = new ImageConverter();

    public static ImageConverter getInstance() {
        if (instance == null) {
            instance = new ImageConverter();
        }
        return instance;
    }

    public InputStream toInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    public byte[] readBytes(InputStream inStream) {
        // Reads in 1024-byte chunks until read returns -1; the stream is not closed here, and any
        // exception yields null rather than partial data.
        int len = 1024;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[len];
        int readLength = -1;
        try {
            // only the bytes read in this pass are appended, as they are
            while ( -1 != (readLength = inStream.read(buffer, 0, len)) ) {
                content.write(buffer, 0, readLength);
            }
            return content.toByteArray();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public InputStream bitmapToJpegStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the top JPEG setting; JPEG has no alpha channel, so transparent pixels
        // lose their transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return isBm;
    }

    public InputStream bitmapToPngStream(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return isBm;
    }

    public Bitmap decodeBitmap(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }

    public InputStream drawableToStream(Drawable drawable) {
        // Drawables go out as JPEG here but as PNG in drawableToBytes, so only the byte form keeps
        // transparency.
        return bitmapToJpegStream(drawableToBitmap(drawable));
    }

    public Drawable streamToDrawable(InputStream ins) {
        Bitmap bmp = decodeBitmap(ins);
        return bitmapToDrawable(bmp);
    }

    public byte[] drawableToBytes(Drawable drawable) {
        return bitmapToPngBytes(drawableToBitmap(drawable));
    }

    public Drawable bytesToDrawable(byte[] toBytes) {
        Bitmap bmp = bytesToBitmap(toBytes);
        return bitmapToDrawable(bmp);
    }

    public byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap bytesToBitmap(byte[] b) {
        Bitmap bitmap = null;
        // An empty array returns null without decoding, undecodable data also gives null from
        // BitmapFactory, and a null array throws.
        if (b.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return bitmap;
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // Opaque drawables use 16-bit RGB_565, half the memory of ARGB_8888; any other opacity
        // keeps the alpha channel.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // Drawables without an intrinsic size report -1, which createBitmap rejects with an
        // exception.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the bitmap, or the drawable paints at whatever bounds it had before.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public Drawable bitmapToDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        int mWidth = bitmap.getWidth();
        int mHeight = bitmap.getHeight();

        // Float division gives independent scale factors; e.g. 200x100 to 100x100 gives sx 0.5 and
        // sy 1.0, so the aspect ratio is not kept.
        float sx = ((float) width / mWidth);
        float sy = ((float) height / mHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);

        Bitmap new_image = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight, matrix, true);
        // createBitmap may hand back the source itself, which must then stay usable
        if (new_image != bitmap) {
            // The source is recycled, so callers must not use the bitmap they passed in once a
            // different one is returned.
            bitmap.recycle();
        }
        return new_image;
    }


}
