/*
 * Home screen that launches the app's features and controls the frog service. Its buttons lead to
 * the talking frog after the record-audio permission, to the wallpaper screen, and to frog setup
 * after the overlay permission. Request codes 1005, 1234 and 1004 tie each request to its handler
 * in onRequestPermissionsResult or onActivityResult. onCreate and onNewIntent stop FrogService
 * when the launching intent carries the stopPrank extra, and onCreate then loads a cross-promotion
 * banner from three parallel static arrays plus an icon array. Share buttons build a plain-text
 * store link tagged with a per-target medium; buttons for apps that are not installed are hidden.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromoBanner;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;
import com.pelrario.froginphone.talking.StarterActivity;
import com.pelrario.froginphone.wallpaper.WallpaperActivity;

import java.util.Iterator;
import java.util.List;

public class MainActivity
        extends AppCompatActivity {

    /**
     * When true at the end of onRequestPermissionsResult, FrogService is started if it is not
     * already running; that method then resets the flag to false.
     */
    private boolean pendingServiceStart;

    /**
     * Share button views, looked up again each time updateShareButtons runs.
     */
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView whatsappButton;
    private ImageView snapchatButton;
    /**
     * Each share method appends its own medium name, such as "facebook" or "genericshare",
     * straight after this suffix, so the suffix must keep ending where that value belongs.
     */
    final String       referrerQuery = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    /**
     * Opens this app's system details page, where the user can still grant a permission after
     * refusing it in the dialog; NEW_TASK puts the settings screen in its own task.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Compares class names against the running-service list; Integer.MAX_VALUE asks for the whole
     * list. On newer Android versions getRunningServices reports only the caller's own services,
     * which still covers FrogService.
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
     * Below API 23, or with the permission already held, the talking frog opens at once.
     * Otherwise, when the system says a rationale should be shown, a persistent Snackbar explains
     * and only its action asks for the permission; if not, the dialog is shown directly. The
     * answer arrives in onRequestPermissionsResult under requestCode.
     */
    private void requestRecordAudioPermission(final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { "android.permission.RECORD_AUDIO" }, requestCode);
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

    /**
     * Used after the dialog returns instead of reading grantResults, so the current permission
     * state decides what happens.
     */
    private boolean hasRecordAudioPermission() {
        return checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    private void openTalkingFrog() {
        startActivity(new Intent(this, StarterActivity.class));
    }
    /**
     * Lets the user pick any app that takes plain text. The text is a leading space, the credit
     * string, a space, then the link built from share_link, this package name, the referrer suffix
     * and the medium genericshare.
     */
    private void shareGeneric() { Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = this.getPackageName();
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.shared_by_dexati)+ " " +getString(R.string.share_link)+packageName+ referrerQuery+"genericshare";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, " "+shareBody);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.lbl_share_img))); }
    /**
     * Both directions go through startService with an action from ServiceActions, so FrogService
     * decides in its own command handling whether to enter or leave the foreground; stopping here
     * does not call stopService.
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
     * With overlay permission, or below API 23, setup opens for result 1004. Otherwise the overlay
     * settings screen opens under 1234, and onActivityResult opens setup once overlays are allowed.
     */
    public void requestOverlayPermission()
    {
        if ((Build.VERSION.SDK_INT < 23) || (Settings.canDrawOverlays(this)))
        {
            startActivityForResult(new Intent(this, SetUpFrogActivity.class), 1004);
            return;
        }
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), 1234);
    }


    /**
     * Shows each share button only when its app is installed and hides it with GONE otherwise, so
     * the row closes the gap.
     */
    public void updateShareButtons()
    {
        this.facebookButton = ((ImageView)findViewById(R.id.imgView_facebook));
        this.twitterButton = ((ImageView)findViewById(R.id.imgView_twitter));
        this.whatsappButton = ((ImageView)findViewById(R.id.imgView_whatsapp));
        this.snapchatButton = ((ImageView)findViewById(R.id.imgView_snapchat));
        if (isFacebookInstalled()) {
            this.facebookButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.facebookButton.setVisibility(View.GONE);
        }
        if (isTwitterInstalled()) {
            this.twitterButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.twitterButton.setVisibility(View.GONE);
        }
        if (isWhatsappInstalled()) {
            this.whatsappButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.whatsappButton.setVisibility(View.GONE);
        }
        if (isSnapchatInstalled()) {
            this.snapchatButton.setVisibility(View.VISIBLE);
        }
        else
        {
            this.snapchatButton.setVisibility(View.GONE);
        }


    }
    /**
     * Installed means getPackageInfo found the package; NameNotFoundException is the only
     * not-installed signal. The boxed Boolean is unboxed where updateShareButtons tests it.
     */
    public Boolean isFacebookInstalled() {
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            Log.v("KM", "Facebook app installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * The text holds only the link, with no credit string. If a resolving activity's package
     * matches the prefix, setPackage sends the share straight to that app; with no match the
     * intent stays implicit and the system resolves it as usual. With no handler at all
     * startActivity throws ActivityNotFoundException.
     */
    public void shareToFacebook() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = this.getPackageName();
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.share_link)+packageName+ referrerQuery+"facebook";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, " "+shareBody);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for (final ResolveInfo app : activityList) {
            // Lowercasing and startsWith also accept packages whose names extend the prefix; the
            // first match in the query order wins.
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                break;
            }
        }
        startActivity(sharingIntent);
    }
    public Boolean isTwitterInstalled() {
        try {
            getPackageManager().getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Same routing as shareToFacebook; here the text has no leading space and no credit string.
     */
    public void shareToTwitter() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = this.getPackageName();
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_link)+packageName+ referrerQuery+"twitter");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for (final ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                break;
            }
        }
        startActivity(sharingIntent);
    }

    /**
     * Same check as isFacebookInstalled, without the log line.
     */
    public Boolean isWhatsappInstalled() {
        try {
            getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public Boolean isSnapchatInstalled() {
        try {
            getPackageManager().getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Only a successful return from setup (1004, RESULT_OK = -1) closes this screen. Back from the
     * overlay settings (1234) with overlays now allowed, setup opens as from onClickSettings.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1004) {
            finish();
        }
        // The API 23 test guards Settings.canDrawOverlays, which does not exist on older versions;
        // if overlays are still refused, the user simply stays on this screen.
        if (requestCode == 1234 && (Build.VERSION.SDK_INT >= 23) && (Settings.canDrawOverlays(this))) {
            startActivityForResult(new Intent(this, SetUpFrogActivity.class), 1004);
        }
    }
    /**
     * prankIds, prankTitles and prankPackages are parallel: index i of each, plus icons[i] in
     * onCreate, describes one promoted app, so all four must keep the same order and length of 12.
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
     * If AdManager has an exit ad ready it is shown instead of leaving; otherwise back behaves
     * normally.
     */
    public void onBackPressed() {
        if (AdManager.isExitAdReady(getApplication())) {
            AdManager.showExitAd(this);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Setup is reached only through requestOverlayPermission, which decides whether the overlay
     * settings screen comes first.
     */
    public void onClickSettings(View view) {
        requestOverlayPermission();
    }

    /**
     * 1005 must match the case in onRequestPermissionsResult that opens the talking frog.
     */
    public void onClickTalkingFrog(View view) {
        requestRecordAudioPermission(1005);
    }

    public void onClickWallpaper(View view) {
        startActivity(new Intent(this, WallpaperActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // translucent status and navigation bars
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }


        // A launch whose stopPrank extra is true stops FrogService outright with stopService,
        // unlike toggleFrogService(false), which only sends a stop action.
        if (getIntent().getBooleanExtra("com.pelrario.froginphone.service.action.stopPrank", false)) {
            stopService(new Intent(MainActivity.this, FrogService.class));
        }

        // AdManager is initialised before the banner loads and before onBackPressed asks it for an
        // exit ad.
        AdManager.initialize(getApplication());
        LinearLayout container = (LinearLayout) findViewById(R.id.adViewBottom);
        Integer[] icons = {
                R.drawable.skeletonphoto, R.drawable.penguin, R.drawable.snakebugs, R.drawable.sharkprank,
                R.drawable.monsters, R.drawable.catinphone, R.drawable.santainphone, R.drawable.naughtynice,
                R.drawable.parrotphone, R.drawable.cutpaste, R.drawable.callerlocation, R.drawable.drinkmilk
        };
        // The icons line up by index with the three static arrays.
        CrossPromoBanner.load(getApplication(), container, 6, prankIds, prankTitles, prankPackages, icons);


        updateShareButtons();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("com.pelrario.froginphone.service.action.stopPrank", false)) {
            stopService(new Intent(MainActivity.this, FrogService.class));
        }
    }

    /**
     * Only 1005 is handled; any other code falls to the default and goes straight to the
     * pending-start check. On refusal, a persistent Snackbar offers the app settings page, where
     * the permission can still be granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                break;
            case 1005:
                if (hasRecordAudioPermission()) {
                    openTalkingFrog();
                }else{
                    Snackbar.make(findViewById(R.id.LinearLayout1), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            MainActivity.openAppSettings(MainActivity.this);
                        }
                    }).show();
                }
                break;
        }
        if ((this.pendingServiceStart) && (!isServiceRunning(FrogService.class))) {
            toggleFrogService(true);
        }

        // Cleared whatever the request code, so a pending start is tried at most once.
        this.pendingServiceStart = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);



    }
    /**
     * Routes share taps by view id; an unknown id does nothing.
     */
    public void onShareClick(View v) {

        switch (v.getId()) {
            case R.id.imgView_share:
                shareGeneric();
                break;
            case R.id.imgView_facebook:
                shareToFacebook();
                break;
            case R.id.imgView_twitter:
                shareToTwitter();
                break;
            case R.id.imgView_snapchat:
                shareToSnapchat();
                break;
            case R.id.imgView_whatsapp:
                shareToWhatsapp();
                break;
            default:
                break;


        }
    }
    /**
     * Same routing as shareToFacebook, but the credit string comes before the link, as in
     * shareGeneric.
     */
    public void shareToWhatsapp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = this.getPackageName();
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.shared_by_dexati)+ " " +getString(R.string.share_link)+packageName+referrerQuery+"whatsapp";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, " "+shareBody);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for (final ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                break;
            }
        }
        startActivity(sharingIntent);
    }

    /**
     * Same as shareToWhatsapp, with the medium snapchat and the Snapchat package prefix.
     */
    public void shareToSnapchat() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String packageName = this.getPackageName();
        sharingIntent.setType("text/plain");
        String shareBody = getString(R.string.shared_by_dexati)+ " " +getString(R.string.share_link)+packageName+referrerQuery+"snapchat";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, " "+shareBody);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        for (final ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android")) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                break;
            }
        }
        startActivity(sharingIntent);
    }


}
