// Stand-in for Play services' GoogleApiClient (com.google.android.gms:play-services-base): a
// connection to the Play services app. The services are the stand-ins in this process, so a
// connection always succeeds; it is made on the main thread after connect(), and an auto-managed
// client connects while its activity is started.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        /**
         * The stand-in's connection cannot fail, so the failure listener is never called.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // A second auto-managed client on the same activity is accepted here, whereas Play
            // services throws IllegalStateException for a second client with the same id.
            autoManageActivity = activity;
            return this;
        }

        /**
         * The stand-in APIs need no set-up in the client.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        /**
         * Builds even when addApi was never called, whereas Play services' build throws
         * IllegalArgumentException in that case.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient();
            if (autoManageActivity != null) {
                client.autoManage(autoManageActivity);
            }
            return client;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private boolean connecting = false;
    private boolean connected = false;
    private FragmentActivity autoManageActivity;

    private final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                connect();
            } else if (event == Lifecycle.Event.ON_STOP) {
                disconnect();
            }
        }
    };

    private GoogleApiClient() {
    }

    private void autoManage(FragmentActivity activity) {
        autoManageActivity = activity;
        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * A client that is already connected calls the new callbacks' onConnected too.
     */
    public void registerConnectionCallbacks(final ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
        if (connected) {
            handler.post(new Runnable() {
                public void run() {
                    if (connected) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    /**
     * Private here, so only the ON_STOP event and stopAutoManage disconnect, whereas Play
     * services' client offers a public disconnect.
     */
    private void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (activity == autoManageActivity) {
            activity.getLifecycle().removeObserver(lifecycleObserver);
            autoManageActivity = null;
            disconnect();
        }
    }
}
