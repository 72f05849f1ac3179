/*
 * Entry screen for the live wallpaper, with buttons that open the system wallpaper picker for
 * MyWallpaperService or open WallpaperSettingActivity. A banner AdView is loaded in onCreate and
 * follows the activity's pause, resume and destroy, and AdManager may show an ad on create and on
 * back.
 */
package com.pelrario.froginphone.wallpaper;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dexati.adclient.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.froginphone.R;
import com.pelrario.froginphone.service.MyWallpaperService;

public class WallpaperActivity
        extends AppCompatActivity
{

    private AdView adView = null;

    @Override
    public void onBackPressed() {
        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd();
        }

        super.onBackPressed();
    }

    public void onClickEnableWallpaper(View view) {
        Intent intent;
        // From API 17 the intent names MyWallpaperService so its preview opens directly; older
        // systems get the general chooser, where the user must pick it from the list.
        if (Build.VERSION.SDK_INT > 16) {
            intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(this, MyWallpaperService.class));
        } else {
            intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        }
        startActivity(intent);
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, WallpaperSettingActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frog_wallpaper);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title leaves the toolbar showing only the up arrow and any layout content.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        adView = ((AdView)findViewById(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd();
        }
    }

    public void onDestroy()
    {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // navigateUpFromSameTask needs a parent activity declared for this one; the item is
            // still passed to super afterwards.
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    public void onResume()
    {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
