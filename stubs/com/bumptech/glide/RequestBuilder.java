package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Part of the Glide stand-in: decodes the image at a Uri on a worker thread, uses the error
 * drawable when that fails, and hands the bitmap to the target on the main thread.
 */
public final class RequestBuilder {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Context context;
    private Uri uri;
    private int placeholder;
    private int error;
    private boolean centerCrop;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder load(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** The placeholder, used when there is no Uri to load. */
    public RequestBuilder d0(int drawableRes) {
        placeholder = drawableRes;
        return this;
    }

    /** The error drawable, used when the Uri cannot be decoded. */
    public RequestBuilder j(int drawableRes) {
        error = drawableRes;
        return this;
    }

    /** Crops the loaded image to its centre square. */
    public RequestBuilder c() {
        centerCrop = true;
        return this;
    }

    public void into(Target target) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = uri == null ? null : decode();
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), uri == null ? placeholder : error);
            } else if (centerCrop) {
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> target.onResourceReady(result));
        });
    }

    private Bitmap decode() {
        boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        try (InputStream in = web ? new URL(uri.toString()).openStream() : context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
