/*
 * Screen shown for a prank notification. On creation it stops FrogService if running, loads the
 * cross-promotion banner and shows an interstitial ad when one is ready. From here the user can
 * reopen frog setup for result 500, open the talking frog after the record-audio permission under
 * code 200, or open the wallpaper screen. A successful return from setup closes the screen, and
 * the up arrow returns to MainActivity. The permission, service and settings helpers match
 * MainActivity's.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromoBanner;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;
import com.pelrario.froginphone.talking.StarterActivity;
import com.pelrario.froginphone.wallpaper.WallpaperActivity;

import java.util.Iterator;

public class PrankNotificationActivity
        extends AppCompatActivity
{
    private boolean started = false;

    /**
     * Same as MainActivity.openAppSettings: opens this app's details page in a new task.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Matches by class name in the running-service list, as in MainActivity.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (serviceClass.getName().equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same permission flow as in MainActivity; the answer comes back under the code passed in, 200
     * from onClickTakingFrog.
     */
    private void requestRecordAudioPermission(final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(PrankNotificationActivity.this, new String[] { "android.permission.RECORD_AUDIO" }, requestCode);
                        }
                    }).show();
                    return;
                }
                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] { "android.permission.RECORD_AUDIO" }, requestCode);
                }
            } else {
                openTalkingFrog();
            }
        } else {
            openTalkingFrog();
        }
    }

    private boolean hasRecordAudioPermission() {
        return checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    private void openTalkingFrog() {
        startActivity(new Intent(this, StarterActivity.class));
    }

    /**
     * Sends the start or stop action to FrogService through startService, and FrogService acts on
     * it.
     */
    public void toggleFrogService(boolean start)
    {
        if (start)
        {
            Intent startIntent = new Intent(this, FrogService.class);
            startIntent.setAction(ServiceActions.startForegroundAction);
            startService(startIntent);
            return;
        }
        Intent stopIntent = new Intent(this, FrogService.class);
        stopIntent.setAction(ServiceActions.stopForegroundAction);
        startService(stopIntent);
    }

    /**
     * The running check keeps a stop action from being sent, and from starting the service through
     * startService, when it is not running.
     */
    public void stopPrankIfRunning() {
        if (isServiceRunning(FrogService.class)) {
           toggleFrogService(false);
        }
    }

    /**
     * Only a successful return from setup started under 500 closes this screen; any other result
     * keeps it open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 500 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * An exit ad from AdManager replaces leaving when one is ready.
     */
    public void onBackPressed() {
        if (AdManager.isExitAdReady(getApplication())) {
            AdManager.showExitAd(this);
            return;
        }
        super.onBackPressed();
    }

    /**
     * 200 must match the case in onRequestPermissionsResult that opens the talking frog.
     */
    public void onClickTakingFrog(View view) {
        requestRecordAudioPermission(200);
    }

    public void onClickWallpaper(View view) {
        startActivity(new Intent(this, WallpaperActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frog_prank_notification);
        // getSupportActionBar is read only after setSupportActionBar, so the title and up arrow go
        // on this toolbar.
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_frog_in_phone_prank);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        LinearLayout container = (LinearLayout) findViewById(R.id.adViewBottom);
        Integer[] icons = {
                R.drawable.skeletonphoto, R.drawable.penguin, R.drawable.snakebugs, R.drawable.sharkprank,
                R.drawable.monsters, R.drawable.catinphone, R.drawable.santainphone, R.drawable.naughtynice,
                R.drawable.parrotphone, R.drawable.cutpaste, R.drawable.callerlocation, R.drawable.drinkmilk
        };
        // The icons line up by index with the three static arrays below.
        CrossPromoBanner.load(getApplication(), container, 6, prankIds, prankTitles, prankPackages, icons);

        // Runs on every creation, so opening this screen ends a running prank.
        stopPrankIfRunning();
        // The interstitial is shown only when AdManager reports one ready.
        boolean isReady = AdManager.isInterstitialReady(getApplication());
        if(isReady)
        AdManager.showInterstitial();

    }
    /**
     * Parallel to prankTitles, prankPackages and the icons in onCreate: index i of each describes
     * one promoted app, so all must keep the same order and length.
     */
    private static String[] prankIds = {
            "skeletonphoto", "penguin", "snakebugs", "sharkprank", "monsters", "catinphone", "santaphone",
            "naughtynice", "parrotphone", "cutpaste", "callerlocation", "drinkmilk"
    };
    private static String[] prankTitles = {
            "Skeleton in Photo", "Penguin in Phone", "Snakes & Bugs", "Shark in Phone", "Monsters in Phone", "Cat in Phone",
            "Santa in Phone", "Naught or Nice", "Parrot in Phone", "Cut Paste Photos", "Caller Location", "Drink Milk"
    };

    private static String[] prankPackages = {
            "com.pelrario.skeletonphoto", "com.pelrario.penguininphone", "com.pelrario.snakesandbugsinphone", "com.pelrario.sharkcracksphone",
            "com.pelrario.monstersinthephone", "com.pelrario.catinphone", "com.pelrario.santainphone", "com.pelrario.naughtyornice",
            "com.pelrario.parrotinphone", "com.km.cutpaste.util", "com.mah.calldetailscreen", "com.pelrario.drinkmilksimulator"
    };

    /**
     * Up starts MainActivity and finishes this screen; the item is still passed to super.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Code 200 opens the talking frog if the permission is now held, or else offers the app
     * settings in a persistent Snackbar. Code 400 opens setup when overlays are allowed, with the
     * API 23 test guarding canDrawOverlays. Any other code only reaches super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                break;
            case 200:
                if (hasRecordAudioPermission()) {
                    openTalkingFrog();
                } else{
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        public void onClick(View view) {
                            PrankNotificationActivity.openAppSettings(PrankNotificationActivity.this);
                        }
                    }).show();
                }
                break;
            case 400:
                if ((Build.VERSION.SDK_INT >= 23) && (Settings.canDrawOverlays(this))) {
                    startActivity(new Intent(this, SetUpFrogActivity.class));
                }

                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
    /**
     * Setup opens under 500 so that onActivityResult can close this screen after a successful
     * setup.
     */
    public void startStopPrank(View paramView) {
        startActivityForResult(new Intent(this, SetUpFrogActivity.class), 500);
    }
}
