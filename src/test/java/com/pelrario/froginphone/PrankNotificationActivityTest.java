/*
 * Checks the screen that the prank's notification opens, starting it with the same stop extra the
 * notification intent carries. Opening it stops the prank only when FrogService is listed as
 * running, and the stop is sent as a start command carrying the stop action. Its talking-frog,
 * wallpaper, prank and up controls are checked with the helpers shared from MainActivityTest.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;
import com.pelrario.froginphone.talking.StarterActivity;
import com.pelrario.froginphone.wallpaper.WallpaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.pelrario.froginphone.MainActivityTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrankNotificationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen from the intent of the prank's notification. */
    private PrankNotificationActivity open() {
        // Built like the intent behind the prank notification, stop extra included.
        Intent tap = new Intent(app, PrankNotificationActivity.class)
                .putExtra("com.pelrario.froginphone.service.action.stopPrank", true);
        return Robolectric.buildActivity(PrankNotificationActivity.class, tap).setup().get();
    }

    @Test
    public void openingStopsARunningPrank() {
        open();
        // With no FrogService listed as running, opening the screen sends nothing to the service.
        assertNull(shadowOf(app).getNextStartedService());

        SetUpFrogActivityTest.listPrankAsRunning(app);
        open();
        // The stop goes to FrogService as a start command carrying the stop action, so the service
        // stops itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(FrogService.class.getName(), stop.getComponent().getClassName());
        assertEquals(ServiceActions.stopForegroundAction, stop.getAction());
    }

    @Test
    public void talkingFrogAsksForTheMicrophone() {
        PrankNotificationActivity screen = open();
        screen.onClickTakingFrog(null);
        // This screen asks for the microphone under request code 200 and, when denied, offers the
        // app settings.
        MainActivityTest.denialOffersTheAppSettings(screen, 200);

        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // A granted result under the same code opens the talking frog.
        screen.onRequestPermissionsResult(200, new String[] {"android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(StarterActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void wallpaperButtonOpensTheWallpaperScreen() {
        PrankNotificationActivity screen = open();
        screen.onClickWallpaper(null);
        assertEquals(WallpaperActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void prankButtonOpensSetupAndClosesOnOk() {
        PrankNotificationActivity screen = open();
        screen.startStopPrank(null);
        // The prank button opens the setup for a result under request code 500.
        ShadowActivity.IntentForResult setup = MainActivityTest.opensSetupForResult(screen, 500);
        shadowOf(screen).receiveResult(setup.intent, Activity.RESULT_OK, null);
        // An OK result from the setup closes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upOpensHomeAndCloses() {
        PrankNotificationActivity screen = open();
        // Up opens MainActivity itself and closes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextScreen(screen));
        assertTrue(screen.isFinishing());
    }
}
