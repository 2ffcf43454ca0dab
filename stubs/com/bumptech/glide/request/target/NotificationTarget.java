package com.bumptech.glide.request.target;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Part of the Glide stand-in: puts the bitmap into a view of the RemoteViews and posts the
 * notification again under its id.
 */
public class NotificationTarget implements Target {
    private final Context context;
    private final int viewId;
    private final RemoteViews remoteViews;
    private final Notification notification;
    private final int notificationId;

    public NotificationTarget(Context context, int viewId, RemoteViews remoteViews, Notification notification, int notificationId) {
        this.context = context;
        this.viewId = viewId;
        this.remoteViews = remoteViews;
        this.notification = notification;
        this.notificationId = notificationId;
    }

    @Override
    public void onResourceReady(Bitmap resource) {
        remoteViews.setImageViewBitmap(viewId, resource);
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
    }
}
