package com.bumptech.glide.request.target;

import android.graphics.Bitmap;

/** Part of the Glide stand-in: receives the loaded bitmap on the main thread. */
public interface Target {
    void onResourceReady(Bitmap resource);
}
