package com.connections.manager;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.util.UUID;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Stand-in for the Infatica bandwidth-sharing SDK's service (not served): it runs as a foreground
 * service with the app's notification and hands bound clients an id, but shares nothing.
 */
public class Service extends android.app.Service {

    public static final Companion Companion = new Companion();
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_NOTIFICATION = "notification";

    private final String id = UUID.randomUUID().toString();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_NOTIFICATION)) {
            startForeground(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 1), intent.getParcelableExtra(EXTRA_NOTIFICATION));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinding();
    }

    private final class LocalBinding extends Binder implements Companion.Binding {
        @Override
        public Object getId(Continuation<? super String> continuation) {
            continuation.resumeWith(id);
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
    }

    public static final class Companion {

        public interface Binding {
            Object getId(Continuation<? super String> continuation);
        }

        public abstract static class Connection {
            final ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Connection.this.onServiceConnected((Binding) service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Connection.this.onServiceDisconnected();
                }
            };

            public abstract void onServiceConnected(Binding binding);

            public abstract void onServiceDisconnected();
        }

        public void startForeground(Context context, int notificationId, Notification notification, String partnerId) {
            Intent intent = new Intent(context, Service.class)
                    .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                    .putExtra(EXTRA_NOTIFICATION, notification);
            ContextCompat.startForegroundService(context, intent);
        }

        public void bind(Context context, Connection connection, String partnerId) {
            context.bindService(new Intent(context, Service.class), connection.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        public void unbind(Context context, Connection connection) {
            context.unbindService(connection.serviceConnection);
        }

        public void stop(Context context) {
            context.stopService(new Intent(context, Service.class));
        }
    }
}
