/*
 * Runs FrogService under Robolectric the way the app starts it, either from the intent that the
 * setup screen's Start button sends or from the one that BootReceiver sends, and then checks what
 * the service puts on screen and plays. The overlay is found among the views that the window
 * manager holds. The frogs it shows are read back by drawing it once into a canvas that records
 * every sheet bitmap it draws. MediaPlayer shadows are collected as the service creates them, so
 * the hissing can be checked, and stop, null-intent and destroy paths are each checked to remove
 * the overlay.
 */
package com.pelrario.froginphone;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.pelrario.froginphone.b.SettingsStore;
import com.pelrario.froginphone.receiver.BootReceiver;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrogServiceTest {

    /**
     * ARGB values compared with the pixel at the centre of each drawn source rect, one value for
     * each frog sheet.
     */
    private static final int FROG_A = 0xFF43A047;
    private static final int FROG_B = 0xFF827717;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void knowTheSounds() {
        // Gives every sound the service loads a duration of 400 ms and no preparation delay, so
        // players can prepare and play under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // Records each MediaPlayer's shadow as it is created, so tests can count players and ask
        // whether they play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Runs FrogService from the intent that the app sent, as the phone does. */
    private ServiceController<FrogService> run(Intent sent) {
        // The intent must name FrogService explicitly, or building the service from it would not
        // match what the app sent.
        assertEquals(FrogService.class.getName(), sent.getComponent().getClassName());
        // create() then startCommand with flags 0 and start id 1, the first start the service
        // sees.
        ServiceController<FrogService> service = Robolectric.buildService(FrogService.class, sent).create().startCommand(0, 1);
        // Runs whatever the service posted to the main thread, so the overlay and notification
        // exist before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Taps Start on the prank setup screen and runs the service from what it sent. */
    private ServiceController<FrogService> startPrank() {
        // The click only records a service start under Robolectric, so run() has to build the
        // service from that recorded intent.
        Robolectric.buildActivity(SetUpFrogActivity.class).setup().get()
                .findViewById(R.id.startLizardAnnimationButton).performClick();
        return run(shadowOf(app).getNextStartedService());
    }

    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        // Only CustomAnimationView windows count, so any other view added to the window manager is
        // ignored.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof CustomAnimationView) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** Draws the overlay once and returns the colours of the frog sheets it drew inside itself. */
    private static Set<Integer> drawnFrogs(View overlay) {
        Set<Integer> frogs = new HashSet<>();
        RectF screen = new RectF(0, 0, overlay.getWidth(), overlay.getHeight());
        // Only calls to this four-argument drawBitmap overload are seen; each one is checked and
        // recorded before the real draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                // Every frog drawn must at least touch the overlay's own bounds.
                assertTrue(RectF.intersects(screen, dst));
                // The colour at the centre of the source cell tells which sheet was drawn, and the
                // set keeps one entry for each sheet, not for each draw.
                frogs.add(bitmap.getPixel(src.centerX(), src.centerY()));
                super.drawBitmap(bitmap, src, dst, paint);
            }
        };
        overlay.draw(canvas);
        return frogs;
    }

    @Test
    public void startShowsTheChosenFrogsOverTheScreenWithANotification() {
        // Choice 3 means both frogs, so both sheet colours must appear.
        SettingsStore.setPrankFrogChoice(app, 3);
        ServiceController<FrogService> service = startPrank();

        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        // A zero size here would make Bitmap.createBitmap in drawnFrogs throw, so the overlay must
        // have been laid out.
        assertTrue(overlay.getWidth() > 0 && overlay.getHeight() > 0);
        Set<Integer> both = new HashSet<>();
        both.add(FROG_A);
        both.add(FROG_B);
        assertEquals(both, drawnFrogs(overlay));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tap_to_stop),
                shadowOf(notification).getContentText().toString());
        // contentIntent is a PendingIntent; its saved intent is what a tap on the notification
        // opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PrankNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // Hissing is left at its unset value, so no MediaPlayer may be created.
        assertTrue(players.isEmpty());
    }

    @Test
    public void oneFrogAndNoNotificationWhenTurnedOff() {
        SettingsStore.setPrankFrogChoice(app, 1);
        SettingsStore.setNotification(app, false);
        ServiceController<FrogService> service = startPrank();

        Set<Integer> one = new HashSet<>();
        one.add(FROG_A);
        assertEquals(one, drawnFrogs(overlays().get(0)));
        // Null means the service never posted a foreground notification.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void hissingPlaysWhileTheFrogsRunAndStopsWithThem() {
        SettingsStore.setHissing(app, true);
        ServiceController<FrogService> service = startPrank();
        // Long enough for the 400 ms hiss to complete and loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Still one player after 2 s, so the looping hiss reuses its player and does not create
        // new ones.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());

        Intent stop = new Intent(app, FrogService.class).setAction(ServiceActions.stopForegroundAction);
        // Delivers the stop action to the same service as start id 2.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Robolectric does not destroy a service that stopped itself, so destroy() is called to
        // run the teardown that stops the player.
        service.destroy();
        assertFalse(players.get(0).isReallyPlaying());
    }

    @Test
    public void stopActionNullIntentAndStopServiceRemoveTheOverlay() {
        ServiceController<FrogService> service = startPrank();
        // First way: the stop action, followed by destroy.
        service.withIntent(new Intent(app, FrogService.class).setAction(ServiceActions.stopForegroundAction)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(overlays().isEmpty());

        service = startPrank();
        // Second way: a null intent, as the system passes on a restart, must also make the service
        // stop itself.
        service.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        service = startPrank();
        // Third way: destroy with no stop request still removes the overlay.
        service.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void bootRestartsOnlyAPrankThatWasRunning() {
        ServiceController<FrogService> service = startPrank();
        // Cleared so that the next recorded start can only come from the boot receiver.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The first service is gone before the restart runs, so the one overlay counted below
        // belongs to the restarted service.
        service.destroy();
        assertTrue(overlays().isEmpty());
        // The receiver's intent must itself be a working start intent for FrogService.
        run(shadowOf(app).getNextStartedService());
        assertEquals(1, overlays().size());

        shadowOf(app).clearStartedServices();
        // A service that is created and destroyed with no start leaves no prank marked as running,
        // so the next boot starts nothing.
        Robolectric.buildService(FrogService.class).create().destroy();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
