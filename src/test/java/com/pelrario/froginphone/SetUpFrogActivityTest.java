/*
 * Checks the prank setup screen. Its frog images store a choice of 1, 2 or 3 in SettingsStore and
 * show only the chosen image as selected. Its two switches start with hissing off and the
 * notification on, and keep their state across a reopen. Whether the button reads Start or Stop,
 * and whether changing the frog restarts the prank, depends on FrogService being listed among the
 * running services, which listPrankAsRunning fakes for this test and for
 * PrankNotificationActivityTest.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrario.froginphone.b.SettingsStore;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetUpFrogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Lists FrogService among the running services, as the phone does while a prank runs. */
    static void listPrankAsRunning(Context context) {
        // Once this list holds FrogService, the setup screen reads Stop and the notification
        // screen sends a stop when opened.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, FrogService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    private SetUpFrogActivity open() {
        return Robolectric.buildActivity(SetUpFrogActivity.class, new Intent(app, SetUpFrogActivity.class)).setup().get();
    }

    private static int shownImage(Activity activity, int id) {
        // Returns the resource id that the ImageView's current drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAFrogSavesTheCountAndSelectsOnlyItsImage() {
        SetUpFrogActivity setup = open();
        // The both-frogs image stores 3, and the two single-frog images stay unselected.
        setup.findViewById(R.id.imageview_lizard_both).performClick();

        assertEquals(3, SettingsStore.getPrankFrogChoice(app));
        assertEquals(R.drawable.btn_froga_normal, shownImage(setup, R.id.imageview_lizard1));
        assertEquals(R.drawable.btn_frogb_normal, shownImage(setup, R.id.imageview_lizard2));
        assertEquals(R.drawable.btn_bothfrogs_selected, shownImage(setup, R.id.imageview_lizard_both));

        // The second frog stores 2, and choosing it drops the selection from both-frogs.
        setup.findViewById(R.id.imageview_lizard2).performClick();
        assertEquals(2, SettingsStore.getPrankFrogChoice(app));
        assertEquals(R.drawable.btn_frogb_selected, shownImage(setup, R.id.imageview_lizard2));
        assertEquals(R.drawable.btn_bothfrogs_normal, shownImage(setup, R.id.imageview_lizard_both));
    }

    @Test
    public void choosingAFrogRestartsARunningPrank() {
        SetUpFrogActivity setup = open();
        // Listed as running only after the screen opened, so the running list is read again when a
        // frog is chosen.
        listPrankAsRunning(app);
        shadowOf(app).clearStartedServices();

        setup.findViewById(R.id.imageview_lizard1).performClick();
        assertEquals(ServiceActions.stopForegroundAction, shadowOf(app).getNextStartedService().getAction());
        // The stop goes out at once, but the new start does not follow in the same call.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The start follows within one second of main-thread time.
        assertEquals(ServiceActions.startForegroundAction, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void switchesShowAndSaveTheSettings() {
        SetUpFrogActivity setup = open();
        SwitchCompat hissing = (SwitchCompat) setup.findViewById(R.id.enableHissingSoundToggle);
        SwitchCompat notification = (SwitchCompat) setup.findViewById(R.id.showNotificationToggle);
        // Default state: hissing off, notification on.
        assertFalse(hissing.isChecked());
        assertTrue(notification.isChecked());

        hissing.performClick();
        notification.performClick();
        assertTrue(SettingsStore.isHissing(app));
        assertFalse(SettingsStore.isNotification(app));
        // A new screen shows the saved values, so they are read from SettingsStore and not kept in
        // the first screen.
        SetUpFrogActivity again = open();
        assertTrue(((SwitchCompat) again.findViewById(R.id.enableHissingSoundToggle)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.showNotificationToggle)).isChecked());
    }

    @Test
    public void startSendsTheStartActionAndCloses() {
        SetUpFrogActivity setup = open();
        Button button = (Button) setup.findViewById(R.id.startLizardAnnimationButton);
        // Nothing is running, so the button reads Start.
        assertEquals(app.getString(R.string.start), button.getText().toString());
        button.performClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FrogService.class.getName(), start.getComponent().getClassName());
        assertEquals(ServiceActions.startForegroundAction, start.getAction());
        // RESULT_OK is what the home and notification screens close on.
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void stopSendsTheStopActionAndShowsStart() {
        listPrankAsRunning(app);
        SetUpFrogActivity setup = open();
        Button button = (Button) setup.findViewById(R.id.startLizardAnnimationButton);
        // With a prank running, the same button reads Stop.
        assertEquals(app.getString(R.string.stop), button.getText().toString());
        // Cleared so that the only recorded start is the stop the click sends.
        shadowOf(app).clearStartedServices();
        button.performClick();

        assertEquals(ServiceActions.stopForegroundAction, shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.start), button.getText().toString());
        // After stopping, the button reads Start again and the screen stays open.
        assertFalse(setup.isFinishing());
    }

    /** Robolectric leaves out the phone's side of navigating up, so this checks the way up. */
    @Test
    public void upReturnsHome() {
        SetUpFrogActivity setup = open();
        // A return of true means the activity handled the up item.
        assertTrue(shadowOf(setup).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(setup).getComponent().getClassName());
    }
}
