/*
 * Settings screen for the live wallpaper: three images pick the frog choice (1, 2 or 3) and a
 * radio group picks the background (1, 2 or 3). onCreate finds the views, then loads both stored
 * values from SettingsStore into the images and radio buttons. Image taps only change
 * selectedFrogChoice and the highlight; nothing is written until OnClickSave stores both settings
 * and finishes. Leaving by back or up discards the changes. A banner AdView follows the activity
 * lifecycle, and AdManager may show an ad on create and on back.
 */
package com.pelrario.froginphone.wallpaper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dexati.adclient.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.froginphone.R;
import com.pelrario.froginphone.b.SettingsStore;

public class WallpaperSettingActivity
        extends AppCompatActivity {

    private ImageView frogAImage;
    private ImageView frogBImage;
    private ImageView bothFrogsImage;
    private RadioButton background1Button;
    private RadioButton background2Button;
    private RadioButton background3Button;
    private AdView adView = null;
    private RadioGroup radioGroup;
    /**
     * Holds whatever value was loaded or last tapped, even one outside 1 to 3, and OnClickSave
     * writes it back unchanged.
     */
    private int selectedFrogChoice;

    /**
     * Also records the choice in selectedFrogChoice, which OnClickSave persists. The images only
     * reflect it.
     */
    private void updateFrogImages(int selection) {
        selectedFrogChoice = selection;
        // All three images are first reset to normal so only one is highlighted; for example,
        // selection 2 ends with only frogBImage selected, and any value outside 1 to 3 leaves all
        // three normal.
        frogAImage.setImageResource(R.drawable.btn_froga_normal);
        frogBImage.setImageResource(R.drawable.btn_frogb_normal);
        bothFrogsImage.setImageResource(R.drawable.btn_bothfrogs_normal);
        switch (selection) {
            case 1:
                frogAImage.setImageResource(R.drawable.btn_froga_selected);
                return;
            case 2:
                frogBImage.setImageResource(R.drawable.btn_frogb_selected);
                return;
            case 3:
                bothFrogsImage.setImageResource(R.drawable.btn_bothfrogs_selected);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same reset-then-set pattern; a stored value outside 1 to 3 leaves no button
     * checked, so the radio group reports -1 until the user picks one.
     */
    private void updateRadioButtons(int selection) {
        background1Button.setChecked(false);
        background2Button.setChecked(false);
        background3Button.setChecked(false);
        switch (selection) {
            default:
                return;
            case 1:
                background1Button.setChecked(true);
                return;
            case 2:
                background2Button.setChecked(true);
                return;
            case 3:
                background3Button.setChecked(true);
                return;
        }
    }

    /**
     * Saves two independent settings: the background from the radio group and the wallpaper's frog
     * choice from the tapped image.
     */
    public void OnClickSave(View view) {
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        // If no radio is checked, the id is -1 and the stored background is left unchanged.
        if (checkedRadioButtonId == R.id.radio1) {
            SettingsStore.setWallpaperBackground(this, 1);
        }
        if (checkedRadioButtonId == R.id.radio2) {
            SettingsStore.setWallpaperBackground(this, 2);
        }
        if (checkedRadioButtonId == R.id.radio3) {
            SettingsStore.setWallpaperBackground(this, 3);
        }
        // The frog choice is always written, even if the user never tapped an image, which
        // rewrites the loaded value.
        SettingsStore.setWallpaperFrogChoice(this, selectedFrogChoice);
        // Closing here skips the ad shown on back.
        finish();
    }

    @Override
    public void onBackPressed() {
        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd();
        }

        super.onBackPressed();
    }

    /**
     * Choice 3 highlights bothFrogsImage.
     */
    public void onBothLizardsSelection(View view) {
        updateFrogImages(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        adView = ((AdView) findViewById(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        frogAImage = ((ImageView) findViewById(R.id.imageview_lizard1));
        frogBImage = ((ImageView) findViewById(R.id.imageview_lizard2));
        bothFrogsImage = ((ImageView) findViewById(R.id.imageview_lizard_both));

        background1Button = ((RadioButton) findViewById(R.id.radio1));
        background2Button = ((RadioButton) findViewById(R.id.radio2));
        background3Button = ((RadioButton) findViewById(R.id.radio3));
        radioGroup = ((RadioGroup) findViewById(R.id.radio_group));

        // These loads must follow the findViewById calls above, because both update methods use
        // the view fields.
        updateFrogImages(SettingsStore.getWallpaperFrogChoice(this));

        updateRadioButtons(SettingsStore.getWallpaperBackground(this));

        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    public void onLizard1Selection(View view) {
        updateFrogImages(1);
    }

    public void onLizard2Selection(View view) {
        updateFrogImages(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button goes through onBackPressed, so it may show an ad and it leaves without
            // saving.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The ad is paused before super and resumed after it, so it only runs while the screen is in
     * the foreground.
     */
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
