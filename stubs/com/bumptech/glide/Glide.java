package com.bumptech.glide;

import android.content.Context;

/**
 * Stand-in for the Glide image loader, with only the members that the app calls: the served
 * Glide has none of the short builder names that the app uses.
 */
public final class Glide {
    private final Context context;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context.getApplicationContext());
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder(context);
    }
}
