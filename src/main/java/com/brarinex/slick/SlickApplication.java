/*
 * Sets up process-wide state when the app starts and tracks whether any of its screens is visible.
 * onCreate stores the application context in a static field, clears saved filters, logs out a user
 * still waiting for confirmation and creates the notification channel. It then registers itself
 * with ProcessLifecycleOwner, whose start and stop events flip isForeground.
 */
package com.brarinex.slick;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class SlickApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * Set first in onCreate; initNotifications and the token callback read it, so it must be
     * assigned before they run.
     */
    public static Context appContext;
    /**
     * True between a process start event and the next stop event, false before the first start.
     */
    public boolean isForeground = false;

    /**
     * The token request sits inside the API 26 check, so on older devices no token is fetched
     * here, and it runs only when SessionPrefs holds no saved token.
     */
    private void initNotifications() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("slick_default", "Slick", importance);
            channel.setDescription("Slick Channel");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            if (SessionPrefs.getDeviceToken(appContext) == null) {

                // fetch the device token used for remote push notifications
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {

                        // get new Instance ID token
                        if (! task.isSuccessful()) {
                            return;
                        }

                        // On success the new token is saved and, for a logged-in user, registered
                        // with the server under this device's model name.
                        if (task != null && task.getResult() != null) {
                            String newToken = task.getResult().getToken();
                            SessionPrefs.saveDeviceToken(appContext, newToken);

                            // let the server know the device token has changed
                            if (SessionPrefs.isLoggedIn(appContext)) {
                                DeviceRegistration device = new DeviceRegistration(Build.MODEL, newToken);
                                UserAccount user = SessionPrefs.getLoggedInUser(appContext);
                                new ApiClient().registerForPushNotifications(appContext, user.id, device);
                            }
                        }
                    }
                });
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        onAppBackgrounded();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        onAppForegrounded();
    }

    public void onAppBackgrounded() {
        Log.i("xxx", "app backrounded");
        isForeground = false;
    }

    public void onAppForegrounded() {
        Log.i("xxx", "app foregrounded");
        isForeground = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SlickApplication.appContext = getApplicationContext();

        // always clear existing filter
        SessionPrefs.clearFilters(this);

        // A user still waiting for confirmation is logged out on every launch, and this happens
        // before initNotifications checks login state.
        if (SessionPrefs.isUserWaitingConfirm(appContext)) {
            SessionPrefs.logout(appContext);
        }

        initNotifications();

        // Registered last; ProcessLifecycleOwner reports start and stop for the whole app rather
        // than per activity, and these events drive onMoveToForeground and onMoveToBackground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
