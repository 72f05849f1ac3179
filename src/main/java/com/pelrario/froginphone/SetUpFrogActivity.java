/*
 * Settings screen for the prank. It stores the chosen frog (1, 2 or 3) and the hissing and
 * notification switches through SettingsStore. It starts or stops FrogService by sending start or
 * stop foreground actions with startService. Whether the service runs is found by scanning the
 * running services. That check sets the button label and lets updateSelection stop a running
 * service and restart it one second later through mServiceHandler. It also drives an ad banner
 * across the activity lifecycle.
 */
package com.pelrario.froginphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.froginphone.b.SettingsStore;
import com.pelrario.froginphone.service.FrogService;
import com.pelrario.froginphone.service.ServiceActions;

public class SetUpFrogActivity extends AppCompatActivity {
	private ImageView frogAImage;
	private ImageView frogBImage;
	private ImageView bothFrogsImage;

	/**
	 * Stays null until onCreate finds it, hence the null checks in the lifecycle methods.
	 */
	private AdView adView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_up_frog);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		// getSupportActionBar is non-null here because the toolbar was just installed as the
		// action bar.
		getSupportActionBar().setTitle(R.string.title_set_up_frog);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//AdView
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);


		frogAImage = (ImageView) this.findViewById(R.id.imageview_lizard1);
		frogBImage = (ImageView) this.findViewById(R.id.imageview_lizard2);
		bothFrogsImage = (ImageView) this.findViewById(R.id.imageview_lizard_both);

		hissingSwitch = (SwitchCompat) this.findViewById(R.id.enableHissingSoundToggle);
		// The stored value is applied before the listener is attached, so restoring it writes
		// nothing back.
		hissingSwitch.setChecked(SettingsStore.isHissing(SetUpFrogActivity.this));
		hissingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsStore.setHissing(SetUpFrogActivity.this,isChecked);
			}
		});

		notificationSwitch = (SwitchCompat) this.findViewById(R.id.showNotificationToggle);
		notificationSwitch.setChecked(SettingsStore.isNotification(SetUpFrogActivity.this));
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SettingsStore.setNotification(SetUpFrogActivity.this,isChecked);
			}
		});


		Button startStopButton = (Button) findViewById(R.id.startLizardAnnimationButton);
		setStartStopText(startStopButton);


		// updateSelection also restarts FrogService if it is running, so just opening this screen
		// stops the service and starts it again a second later.
		updateSelection(SettingsStore.getPrankFrogChoice(this));


		if (com.dexati.adclient.AdManager.shouldShowAd(getApplication())) {
			com.dexati.adclient.AdManager.showAd();
		}
	}

	SwitchCompat hissingSwitch;
	SwitchCompat notificationSwitch;

	/**
	 * Resets all three images to normal, then marks only the one matching the choice 1, 2 or 3. Any
	 * other value leaves none selected.
	 */
	private void updateSelection(int frogChoice) {
		frogAImage.setImageResource(R.drawable.btn_froga_normal);
		frogBImage.setImageResource(R.drawable.btn_frogb_normal);
		bothFrogsImage.setImageResource(R.drawable.btn_bothfrogs_normal);

		switch (frogChoice) {
			case 1:
				frogAImage.setImageResource(R.drawable.btn_froga_selected);
				break;
			case 2:
				frogBImage.setImageResource(R.drawable.btn_frogb_selected);
				break;
			case 3:
				bothFrogsImage.setImageResource(R.drawable.btn_bothfrogs_selected);
				break;
		}
		if (isServiceRunning(FrogService.class))
		{
			// restart the running service so it picks up the new selection
			final Intent stopIntent = new Intent(this, FrogService.class);
			stopIntent.setAction(ServiceActions.stopForegroundAction);
			startService(stopIntent);
			// Uses what 0, which toggleService cancels if the user stops the prank before it
			// fires.
			mServiceHandler.sendEmptyMessageDelayed(0,1000);
		}
	}

	public void onSnake1Selection(View view) {
		// The choice is saved before updateSelection, so any restart it triggers happens after the
		// new value is stored.
		SettingsStore.setPrankFrogChoice(this, 1);
		updateSelection(1);
	}

	public void onSnake2Selection(View view) {
		SettingsStore.setPrankFrogChoice(this,2);
		updateSelection(2);

	}

	public void onBothSnakesSelection(View view) {
		SettingsStore.setPrankFrogChoice(this,3);
		updateSelection(3);
	}

	/**
	 * Built with the Looper of the thread creating the activity, so the delayed restart runs
	 * there. The message content is ignored and every message starts the service.
	 */
	private Handler mServiceHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			final Intent startIntent = new Intent(SetUpFrogActivity.this, FrogService.class);
			startIntent.setAction(ServiceActions.startForegroundAction);
			startService(startIntent);
			return true;
		}
	});
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by full class name against every running service the platform reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	public void setStartStopText(View btn){
		if(isServiceRunning(FrogService.class)) {
			((Button)(btn)).setText(getString(R.string.stop));
		}else {
			((Button)(btn)).setText(getString(R.string.start));
		}
	}
	public void startStopSnake(View btn) {
		// The label flips before the service changes, based on the state seen at click time.
		if(isServiceRunning(FrogService.class)) {
			((Button)(btn)).setText(getString(R.string.start));
			toggleService(false);
		}else {
			((Button)(btn)).setText(getString(R.string.stop));
			// Starting also replies to the parent and closes this screen; stopping keeps it open.
			toggleService(true);
			// return result to the parent activity
			setResult(Activity.RESULT_OK,this.getIntent());
			finish();

		}
	}

	public void toggleService(boolean start){
		if(start){
			// Both directions go through startService with an action, leaving FrogService to act
			// on the start or stop request.
			final Intent startIntent = new Intent(this, FrogService.class);
			startIntent.setAction(ServiceActions.startForegroundAction);
			startService(startIntent);
		}else {
			final Intent stopIntent = new Intent(this,FrogService.class);
			stopIntent.setAction(ServiceActions.stopForegroundAction);
			startService(stopIntent);
			// A restart that updateSelection still has pending would start the prank again.
			mServiceHandler.removeMessages(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

	}
	@Override
	public void onBackPressed()
	{
		// The ad check runs before super, which finishes the activity.
		if (com.dexati.adclient.AdManager.shouldShowAd(getApplication())) {
			com.dexati.adclient.AdManager.showAd();
		}
		super.onBackPressed();
	}


	@Override
	public void onPause() {

		// The banner is paused before super.onPause and destroyed before super.onDestroy, while
		// resume follows super.onResume.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// No break or return follows, so super.onOptionsItemSelected still runs after
				// navigating up.
				NavUtils.navigateUpFromSameTask(this);
		}

		return super.onOptionsItemSelected(item);
	}
}
