package com.facebook.internal.app.hd.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {
    private static final String ACTION_STOP = "com.movieanytime.app.action.STOP";
    private static final String ACTION_PAUSE = "com.movieanytime.app.action.PAUSE";
    private static final String ACTION_RESUME = "com.movieanytime.app.action.RESUME";

    public static Intent getIntentStop(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_STOP);
    }

    public static Intent getIntentPause(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_PAUSE);
    }

    public static Intent getIntentResume(Context context) {
        return new Intent(context, DownloadService.class).setAction(ACTION_RESUME);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
