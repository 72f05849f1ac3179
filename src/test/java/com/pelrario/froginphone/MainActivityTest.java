/*
 * Drives MainActivity from the manifest's launcher intent and checks where each button leads.
 * Share targets are faked by installing a package and resolving ACTION_SEND text for it, which
 * decides which share icons show and which package each icon's intent names. The prank setup opens
 * only once overlays are allowed, and an OK result from it closes the home screen. The talking
 * frog needs the microphone permission, and a denial leads to the app's settings through a
 * snackbar. Two helpers are shared with PrankNotificationActivityTest.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.talking.StarterActivity;
import com.pelrario.froginphone.wallpaper.WallpaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // The manifest's launcher entry must resolve to MainActivity, so each test starts the
        // screen the phone would start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Installs a share target: its package, and an activity of it that takes shared text. */
    private void install(String packageName) {
        // A share target is set up both as an installed package and as an activity that resolves
        // ACTION_SEND with text/plain.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = packageName;
        target.activityInfo.name = packageName + ".Share";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    @Test
    public void startShowsBannerAndOnlyInstalledShareTargets() {
        install("com.whatsapp");
        MainActivity home = launch();

        // The banner container must hold six child views after setup.
        assertEquals(6, ((LinearLayout) home.findViewById(R.id.adViewBottom)).getChildCount());
        // The generic share icon shows even with no share app installed; of the named apps, only
        // WhatsApp is installed, so only its icon shows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgView_share).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgView_whatsapp).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgView_facebook).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgView_twitter).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgView_snapchat).getVisibility());
    }

    @Test
    public void shareButtonsSendTheLinkWithTheirMedium() {
        // Each pair holds a package and the utm_medium value that its button appends to the link.
        String[][] targets = {{"com.facebook.katana", "facebook"}, {"com.twitter.android", "twitter"},
                {"com.whatsapp", "whatsapp"}, {"com.snapchat.android", "snapchat"}};
        for (String[] target : targets) {
            install(target[0]);
        }
        MainActivity home = launch();
        // %3D and %26 are the URL-encoded forms of "=" and "&", so the medium ends the encoded
        // referrer.
        String link = app.getString(R.string.share_link) + app.getPackageName()
                + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";

        home.findViewById(R.id.imgView_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The generic share is wrapped in a chooser, and the real send intent is carried in
        // EXTRA_INTENT.
        Intent generic = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(" " + app.getString(R.string.shared_by_dexati) + " " + link + "genericshare",
                generic.getStringExtra(Intent.EXTRA_TEXT));

        // The buttons are listed in the same order as targets, so index i pairs each button with
        // its package and medium.
        int[] buttons = {R.id.imgView_facebook, R.id.imgView_twitter, R.id.imgView_whatsapp, R.id.imgView_snapchat};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // Each named share must be addressed to its app's package, not sent through a chooser.
            assertEquals(targets[i][0], sent.getPackage());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(link + targets[i][1]));
        }
    }

    @Test
    public void prankSetupOpensWithOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity home = launch();
        // The click handlers are called directly with a null view.
        home.onClickSettings(null);

        // With overlays allowed, the setup opens at once under request code 1004.
        ShadowActivity.IntentForResult setup = opensSetupForResult(home, 1004);
        shadowOf(home).receiveResult(setup.intent, Activity.RESULT_OK, null);
        // An OK result from the setup closes the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void prankSetupOpensOnlyOnceOverlaysAreAllowed() {
        MainActivity home = launch();
        home.onClickSettings(null);
        // Without the overlay permission the system's overlay settings open first, under request
        // code 1234.
        ShadowActivity.IntentForResult overlay = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1234, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        // Overlays are still not allowed when the result comes back, so nothing opens.
        assertNull(shadowOf(home).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(true);
        // The same cancelled result now opens the setup, so the activity checks the permission
        // itself and not the result code.
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        opensSetupForResult(home, 1004);
        // The home screen stays open until the setup returns OK.
        assertFalse(home.isFinishing());
    }

    @Test
    public void talkingFrogOpensWithTheMicrophone() {
        // With the microphone granted, the talking frog opens at once with no request.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        MainActivity home = launch();
        home.onClickTalkingFrog(null);
        assertEquals(StarterActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void deniedMicrophoneOffersTheAppSettings() {
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        MainActivity home = launch();
        home.onClickTalkingFrog(null);
        // Denied, the permission is requested under request code 1005.
        denialOffersTheAppSettings(home, 1005);
    }

    /** The class name of the next screen that the activity started. */
    public static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Checks that the activity opened the prank setup for a result under requestCode, and returns it. */
    static ShadowActivity.IntentForResult opensSetupForResult(Activity activity, int requestCode) {
        // Takes the oldest activity started for a result that the shadow has not yet returned.
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, setup.requestCode);
        assertEquals(SetUpFrogActivity.class.getName(), setup.intent.getComponent().getClassName());
        return setup;
    }

    /**
     * Checks that the activity asked for the microphone under requestCode, then denies it, and
     * taps the action of the snackbar that follows, which must open the app's settings page.
     */
    public static void denialOffersTheAppSettings(Activity activity, int requestCode) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared so that the next started activity can only be the one the snackbar action opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(requestCode, new String[] {"android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the snackbar be shown before its action view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this package through a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void wallpaperButtonOpensTheWallpaperScreen() {
        MainActivity home = launch();
        home.onClickWallpaper(null);
        assertEquals(WallpaperActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void stopPrankExtraStopsTheService() {
        // The extra that asks MainActivity to stop the running prank.
        Intent stop = new Intent(app, MainActivity.class)
                .putExtra("com.pelrario.froginphone.service.action.stopPrank", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, stop).setup();
        // Delivered on first start, the extra stops FrogService.
        assertEquals(FrogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.newIntent(stop);
        // Delivered again to the existing activity, the extra stops FrogService again, so both
        // ways of delivering it are handled.
        assertEquals(FrogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backLeavesTheHomeScreen() {
        MainActivity home = launch();
        // Back closes the home screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
