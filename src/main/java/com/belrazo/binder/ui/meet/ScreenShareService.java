/*
 * Foreground service that holds the MediaProjection used for screen sharing. On API 21 and later,
 * each start command posts a foreground notification. When the intent is non-null, it reads the
 * "result_code" and "data" extras and creates a new projection, stopping any earlier one first.
 * Bound clients receive a LocalBinder, reach the service through getService, and read the
 * projection with getMediaProjection. onDestroy stops the projection and removes the notification.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import app.res.R;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrazo.util.Log;

public class ScreenShareService extends Service
{
    /**
     * Set only on the API 21+ path of onStartCommand; null until then and after onDestroy.
     */
    private MediaProjection mediaProjection;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder, but all of them return this same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate()
    {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Log.i("ScreenShareService", "onDestroy()");
        if(mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Cleared after stopping, so getMediaProjection returns null once the service is gone.
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
        // Passing true also removes the notification posted by showForegroundNotification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The notification is posted before the intent is checked, so even a null intent puts
            // the service in the foreground.
            showForegroundNotification();
            // START_STICKY lets the system restart the service with a null intent; that restart
            // posts the notification again and keeps any existing projection.
            if(intent != null)
            {
                // Falls back to -1 when the extra is absent; the value goes unchanged to
                // getMediaProjection.
                int resultCode = intent.getIntExtra("result_code", -1);
                Intent data = (Intent)intent.getParcelableExtra("data");
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
                // Stops the earlier projection before replacing it, so at most one projection held
                // here is ever active.
                if(mediaProjection != null)
                {
                    mediaProjection.stop();
                }
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            }
        }
        return Service.START_STICKY;
    }

    private void showForegroundNotification()
    {
        // The channel id is the app id, a '$', then "meet".
        String sb = AppContext.getAppId() +
                '$' +
                "meet";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), sb);

        // The content intent wraps an empty Intent; FLAG_IMMUTABLE is used from API 23 on, and 0
        // is used below that.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        builder.setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                .setContentTitle(getString(R.string.screen_share_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.notification_color))
                .setContentText(getString(R.string.screen_share_text)).setWhen(System.currentTimeMillis());
        // The low 32 bits of the current time in milliseconds, so each start command uses a new
        // notification id.
        int nid = (int)System.currentTimeMillis();
        Notification notification = builder.build();
        // Replaces the builder's defaults with sound only.
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(nid, notification);
    }

    public MediaProjection getMediaProjection()
    {
        return mediaProjection;
    }

    /**
     * Lets a client bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder
    {
        public ScreenShareService getService()
        {
            return ScreenShareService.this;
        }
    }
}
