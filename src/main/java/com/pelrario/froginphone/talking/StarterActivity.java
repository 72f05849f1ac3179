/*
 * Front screen that opens the Player activity once recording from the microphone is allowed. A
 * start tap calls requestRecordPermission with code 1002. On API 23 and above it either starts
 * Player at once, shows a rationale snackbar, or asks the system directly. The system's answer
 * comes back to onRequestPermissionsResult under the same code, which starts Player or offers a
 * shortcut to the app's settings screen. A banner AdView is loaded in onCreate and paused, resumed
 * and destroyed with the activity, and AdManager shows an ad on create and on back when
 * shouldShowAd allows it.
 */
package com.pelrario.froginphone.talking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.froginphone.R;

public class StarterActivity extends Activity{

    private final String logTag = "KM";
    /**
     * Stays null until onCreate assigns it, so each lifecycle method checks it before use.
     */
    private AdView adView = null;

    private void startTalking(){
        Intent intent = new Intent(StarterActivity.this, Player.class);
        startActivity(intent);
    }

    /**
     * requestCode must equal the case handled in onRequestPermissionsResult (1002), or the
     * system's answer is ignored there.
     */
    private void requestRecordPermission(final int requestCode)
    {
        // Below API 23 the permission is granted at install time, so the else branch starts Player
        // without asking.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            {
                startTalking();
            }
            else
            {
                // True after an earlier denial, so the user first sees an indefinite snackbar, and
                // the real request is only made from its action.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.linearlayout_main), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.done, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    ActivityCompat.requestPermissions(StarterActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                                }
                            });
                    snackbar.show();
                }
                else
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
                    }
                }

            }
        }
        else
        {
            startTalking();
        }
    }

    /**
     * Opens the system details screen for this package, where a permission the app can no longer
     * request can be turned on by hand.
     */
    public static void openAppSettings(Activity activity)
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Reads the current state instead of grantResults, so a cancelled request with empty result
     * arrays is handled the same as a denial.
     */
    private boolean hasRecordPermission()
    {
        return (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onBackPressed()
    {
        if (com.dexati.adclient.AdManager.shouldShowAd(getApplication())) {
            com.dexati.adclient.AdManager.showAd();
        }

        super.onBackPressed();
    }

    /**
     * Fixed code 1002 ties this request to the matching case in onRequestPermissionsResult.
     */
    public void onClickStartTalkingMonster(View view) {
        requestRecordPermission(1002);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.starter);

        adView = ((AdView) findViewById(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if (com.dexati.adclient.AdManager.shouldShowAd(getApplication())) {
            com.dexati.adclient.AdManager.showAd();
        }
    }

    @Override
    public void onDestroy()
    {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1002:
                // Any outcome other than granted falls through to the snackbar, whose action goes
                // to the settings screen.
                if (hasRecordPermission())
                {
                    startTalking();
                    // The break sits inside the if, so only the granted path skips the snackbar.
                    break;
                }
                Snackbar.make(findViewById(R.id.linearlayout_main), R.string.record_permissions_not_granted, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.goToPermissionSetting, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                StarterActivity.openAppSettings(StarterActivity.this);
                            }
                        })
                        .show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        // Resume runs after super and pause before super, so the ad is only active while the
        // activity is.
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }
}
