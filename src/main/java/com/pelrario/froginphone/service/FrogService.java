/*
 * Runs the prank overlay. On the start action it lays a full-screen, translucent, untouchable view
 * holding a CustomAnimationView over other apps, records service_running so BootReceiver can
 * restart it, and goes to the foreground with a tap-to-stop notification when that setting is on.
 * The stop action, or a null intent after a sticky restart, calls stopForeground and stopSelf;
 * onDestroy then stops the sprites, removes the overlay and clears the flag. overlayAdded tracks
 * whether the view is attached, so a repeated start does not add a second overlay.
 */
package com.pelrario.froginphone.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.pelrario.froginphone.CustomAnimationView;
import com.pelrario.froginphone.PrankNotificationActivity;
import com.pelrario.froginphone.R;
import com.pelrario.froginphone.b.SettingsStore;

@SuppressLint("NewApi")
public class FrogService extends Service {

    /**
     * Shared static state that readSettings overwrites each time the overlay is shown; the initial
     * values hold only until then, and the wallpaper engine reads animationDelay as its starting
     * delay.
     */
    public static int screenHeight = 800, sizeSetting = 1, speed = 1, animationDelay = 10;
    private View overlayView;
    private CustomAnimationView animationView;
    private WindowManager windowManager;
    /**
     * True from a successful addView until removal; onStartCommand checks it so the view is not
     * added twice.
     */
    private boolean overlayAdded;

    // Removes the overlay view when a message arrives
    private Handler removeOverlayHandler = new Handler(new Handler.Callback() {
        // Any message removes the overlay. overlayAdded is cleared in finally, so even if
        // removeView throws because the view is not attached, a later start adds it again.
        @Override
        public boolean handleMessage(Message message) {
            if (windowManager != null && overlayView != null) {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    overlayAdded = false;
                }
            }
            return true;
        }
    });

    private void showForegroundNotification() {

        // With notifications turned off, startForeground is never called, so the service keeps
        // running without a foreground notification.
        if (SettingsStore.isNotification(this)) {

            Intent notificationIntent = new Intent(this, PrankNotificationActivity.class);
            // The extra tells PrankNotificationActivity to stop the prank; with request code 0 and
            // FLAG_UPDATE_CURRENT, a repeated start reuses one PendingIntent and refreshes its
            // extras.
            notificationIntent.putExtra("com.pelrario.froginphone.service.action.stopPrank", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent stopPrankIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(stopPrankIntent)
                    .setContentText(getString(R.string.tap_to_stop))
                    .build();
            // 101 is the notification id; calling again with the same id replaces the notification
            // instead of adding a second one.
            startForeground(101, notification);
        }
    }

    private void showOverlay(Context context) {

        // windowManager must be set before readSettings, which reads the screen height from its
        // default display.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        readSettings();

        // These flags keep the overlay from taking focus or touches, so input passes through to
        // the apps underneath while the view covers the whole screen, system bar areas included.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.layout_animation, null);
        animationView = (CustomAnimationView) overlayView.findViewById(R.id.animation_view);
        animationView.setClickable(false);
        // The measured size is only known after the first layout pass, so the sprites start there.
        // The listener removes itself first, so startSprites runs once even if layout repeats.
        animationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                animationView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = animationView.getMeasuredWidth();
                int height = animationView.getMeasuredHeight();
                animationView.startSprites(width, height);
            }
        });

        // setSystemUiVisibility exists only from API 11 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= 11) {
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // overlayAdded is set only after addView returns; if addView throws, the flag stays false.
        windowManager.addView(overlayView, params);
        overlayAdded = true;
    }

    private int getNotificationIcon() {
        // From Lollipop on, a separate drawable serves as the small notification icon; earlier
        // versions use the launcher icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_lollipop : R.mipmap.ic_launcher;
    }

    private void readSettings() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        sizeSetting = SettingsStore.getSize(this);
        speed = SettingsStore.getSpeed(this);
        // The stored speed picks the delay in milliseconds: speed 2 or higher gives 10, and speed
        // 1 (the default) or lower gives 30.
        animationDelay = speed > 1 ? 10 : speed > 1 ? 20 : 30;

    }

    /**
     * BootReceiver reads this flag to restart a prank that was running when the phone went down.
     */
    private void setRunningFlag(boolean running) {
        // commit writes synchronously, so the flag is on disk before the method returns.
        getSharedPreferences(getString(R.string.app_name), 0).edit().putBoolean("service_running", running).commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {

        // Each cleanup step checks for null, because onDestroy can run without showOverlay ever
        // having been called, for example after a stop action or a null intent.
        if (animationView != null) {
            animationView.stopSprites();
        }

        if (windowManager != null && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                overlayAdded = false;
            }
        }
        // Clearing the flag keeps BootReceiver from restarting a prank that was stopped.
        setRunningFlag(false);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ServiceActions.startForegroundAction.
                    equals(intent.getAction())) {
                // A second start action while the overlay is attached only refreshes the flag and
                // the notification.
                if (!overlayAdded) {
                    showOverlay(getApplicationContext());
                }
                setRunningFlag(true);
                showForegroundNotification();
            } else if (ServiceActions.stopForegroundAction.
                    equals(intent.getAction())) {
                stopForeground(true);
                stopSelf();
            }
        } else {
            // A null intent is what the system delivers when it restarts a START_STICKY service;
            // here that ends the service instead of restoring the overlay.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY is returned on every path, including after stopSelf.
        return START_STICKY;
    }
}
