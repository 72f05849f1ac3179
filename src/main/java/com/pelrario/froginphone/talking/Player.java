/*
 * Shows an animated frog that listens through the microphone, records a take once the sound level
 * rises, saves it as a WAV file in the cache and plays it back at twice the recording rate while
 * cycling talking frames. Shaking the phone starts a dance with music, and ten idle seconds show
 * bored frames. Timer tasks, the sensor callback, the touch listener and background tasks share
 * state only through the boolean flags and frameIndex; they change these and post an empty
 * message, and the main-thread handler picks the bitmap from the flags. onStart schedules the
 * timers and launches ResourceLoadTask, which decodes every bitmap, clears loading and then starts
 * RecordingTask. Each take then alternates one RecordingTask with one PlaybackTask until onStop
 * clears listening and active, cancels the timers and recycles the bitmaps.
 */
package com.pelrario.froginphone.talking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dexati.adclient.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.froginphone.R;
import com.pelrario.froginphone.b.TalkingBackgrounds;
import com.pelrario.froginphone.a.SoundPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity implements SensorEventListener {
	
	/**
	 * Static, so it is set once when the class loads; recordVoice does not read the microphone
	 * during the first second after it.
	 */
	public static long appStartTime = System.currentTimeMillis();
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * The previous accelerometer reading, compared with the next sampled one to measure how hard
	 * the phone moved.
	 */
	private float lastX, lastY, lastZ;
	private float accelX, accelY, accelZ;
	private float shakeForce;
	/**
	 * Static and set by DanceTimerTask; while it is true the record loop sleeps instead of reading
	 * audio.
	 */
	public static boolean suppressListening=false;
	private File recordingFile;
	private RelativeLayout mainLayout;
	private ImageView frogView;
	private SoundPlayer danceSound, ouchSound;
	private Timer timer; 
	/**
	 * Decoded by ResourceLoadTask on each onStart and recycled by onStop.
	 */
	private Bitmap[] talkingFrames, hurtFrames, danceFrames, boredFrames;
	private Bitmap normalBitmap, recordingBitmap;
	/**
	 * Keeps its position across bored spells, so successive spells alternate between the bored
	 * frames.
	 */
	private int boredIndex=0;
	/**
	 * Volatile because other threads read them: active stops the playback loop, and needsRedraw is
	 * read by the handler.
	 */
	private volatile boolean active=true, needsRedraw=false;
	/**
	 * Their lengths set where the talk, dance and idle timers wrap; each timer reads its array
	 * only in a state that cannot begin while loading is true.
	 */
	private int[] talkingIds=null, hurtIds=null, danceIds=null, boredIds=null;
	private boolean loading=true;
	/**
	 * One index shared by every animation; whichever state is active owns it, since dancing and
	 * talking are kept from overlapping.
	 */
	private int frameIndex=0;
	private int danceLoops=0;
	/**
	 * The handler shows the first true state in the order talking, recording, bored, hurt,
	 * dancing, needsReset.
	 */
	private boolean talking=false, resetPending=false, hurt=false, dancing=false, bored=false, recording=false, needsReset=false;
	private long lastActivityTime=System.currentTimeMillis();
	private Handler handler=null;
	/**
	 * Starting at -1 makes the first accelerometer event always pass the 100 ms throttle.
	 */
	private long lastSensorTime = -1, currentSensorTime=-1;
	private final int modeOff=0, modeOn=1, modeBusy=2;
	/**
	 * Playback at 22050 Hz against recording at 11025 Hz makes a take play in half the time and at
	 * a higher pitch.
	 */
	private int baseSampleRate=11025;
	private int playbackSampleRate=baseSampleRate * 2;
	private int playbackChannels=AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int playbackEncoding=AudioFormat.ENCODING_PCM_16BIT;
	private volatile boolean listening=false;
	private final int monoChannelMask=AudioFormat.CHANNEL_IN_MONO;
	private int recordSampleRate=baseSampleRate;
	private int recordChannelConfig=monoChannelMask;
	private int recordEncoding=AudioFormat.ENCODING_PCM_16BIT;
	private AdView adView=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must come first, since every findViewById below looks up views in that
		// layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		// Create the adView.
		adView = (AdView) this.findViewById(R.id.adView);
		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		mainLayout=(RelativeLayout) this.findViewById(R.id.relativeMain);
		// Picks one of the background resources at random for each creation of the screen.
		mainLayout.setBackgroundResource(TalkingBackgrounds.backgroundIds[new Random().nextInt(TalkingBackgrounds.backgroundIds.length)]);
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Raises the music stream, which playback uses, to its maximum; the flag value 0 shows no
		// volume panel.
		am.setStreamVolume(AudioManager.STREAM_MUSIC , am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		frogView=(ImageView) this.findViewById(R.id.bottomRightView);

		try {
		    // One temporary file in the app cache holds every take; each save overwrites it.
		    recordingFile = File.createTempFile("recording", ".pcm", getCacheDir());
		} catch (IOException e) {
		    throw new RuntimeException("Couldn't create file on SD card", e);
		}
			
		// Built on the main thread, so messages posted from timer and background threads are
		// handled there; the messages carry no data and the handler reads only the flags.
		handler=new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// needsRedraw is set in onStart because onStop hid the view; the first message
					// after a start shows it again with the resting frame.
					if (needsRedraw) {
						if (frogView.getVisibility() != View.VISIBLE) {
							frogView.setVisibility(View.VISIBLE);
						}
						frogView.setImageBitmap(normalBitmap);
						frogView.invalidate();
						needsRedraw=false;
					}
					// Until loading ends only the redraw above can run, so no frame array is read
					// before it is decoded.
					if (!loading) {
						Log.i("KM", "currentBottom =" + frameIndex + ", talkingActive=" + talking
								+ ", hurtActive=" + hurt + ", danceActive= " + dancing
								+ " ,boredActive=" + bored + " ,recording=" +recording+ ", reset="
								+ needsReset);
						try {			
							if (talking) {
								// The bounds check keeps a frameIndex left over from another state
								// from indexing past this array.
								if (talkingFrames!=null && talkingFrames.length > 0 && frameIndex < talkingFrames.length) {
									frogView.setImageBitmap(talkingFrames[frameIndex]);
									frogView.invalidate();
								}
							} else if (recording) {
								if (recordingBitmap!=null) {
									frogView.setImageBitmap(recordingBitmap);
									frogView.invalidate();
								}
							}  else if (bored) {
								if (boredFrames!=null && boredFrames.length > 0 && frameIndex < boredFrames.length) {
									frogView.setImageBitmap(boredFrames[frameIndex]);
									frogView.invalidate();
								}
							} else if (hurt) {
								Log.i("KM", "Showing Hurt Animation");
								if (hurtFrames!=null && hurtFrames.length > 0 && frameIndex < hurtFrames.length) {
									frogView.setImageBitmap(hurtFrames[frameIndex]);
									frogView.invalidate();
								}
							} else if (dancing) {
								if (danceFrames!=null && danceFrames.length > 0 && frameIndex < danceFrames.length) {
									frogView.setImageBitmap(danceFrames[frameIndex]);
									frogView.invalidate();
								}
							} else if (needsReset) {
								if (normalBitmap!=null) {
									frogView.setImageBitmap(normalBitmap);
									frogView.invalidate();
									needsReset=false;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
		
	    frogView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Only a press is handled, and only when nothing else is busy. It ends the bored
	            // state, restarts the frame count and has the talk timer show the resting frame.
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            	// A handled press returns true; any other event returns false so the view does
	            	// not consume it.
	            	if (!talking && !dancing && !recording && !loading) {
		            	bored=false;
		            	frameIndex=0;
		            	resetPending=true;
			            Log.i("KM", "Height =" + frogView.getHeight() + " Y=" + event.getY());
			            	return true;
	            	}
	            } 
	             return false;
	        }
	    });
		
		
		try {
			// A sound that fails to load is only logged and onCreate goes on.
			danceSound = createSoundPlayer(R.raw.dance);
		} catch (Throwable ex) {
			Log.i("KM", "Error Creating Sounds", ex);
		}
		
		try {
			ouchSound = createSoundPlayer(R.raw.ouch);
		} catch (Throwable ex) {
			Log.i("KM", "Error Creating Sounds", ex);
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Uses the first accelerometer; on a device without one the field stays null, onStart
		// registers no listener and no dance can start.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			this.accelerometer = sensors.get(0);
		}
		if (AdManager.shouldShowAd(getApplication())) {
			AdManager.showAd();
		}
	}
	
	@Override
	    public void onDestroy() {
	        // Destroy the AdView.
	        adView.destroy();
	        super.onDestroy();
	    }

	@Override
	    public void onPause() {
	        // Pause the AdView.
	        adView.pause();
	        super.onPause();
	    }

	@Override
	    public void onResume() {
	        super.onResume();
	        // Resume the AdView.
	        adView.resume();
	    }
	
	@Override
	public void onBackPressed() {
	if (AdManager.shouldShowAd(getApplication())) {
	AdManager.showAd();
	}
	super.onBackPressed();
	}

	/**
	 * Protected, so a subclass can supply a different player for the same resource.
	 */
	protected SoundPlayer createSoundPlayer(int resourceId) {
		return new SoundPlayer(this, resourceId);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (event.values.length >= 3) {
				// Shakes are ignored while another animation is active, so a dance never
				// interrupts talking, hurting or recording, and while the frames load.
				if (talking || hurt || recording || dancing || loading) {
					return;
				}
				currentSensorTime=System.currentTimeMillis();
				// Samples at most one reading per 100 ms, and diffTime is the real gap since the
				// last sampled reading.
				if ((currentSensorTime - lastSensorTime) > 100) {
					long diffTime = (currentSensorTime - lastSensorTime);
					lastSensorTime = currentSensorTime;

					accelX = event.values[0];
					accelY = event.values[1];
					accelZ = event.values[2];

					// The change in the sum of the three axes is scaled by elapsed time; for
					// example a change of 15 over 110 ms gives about 1364 and starts a dance,
					// while 14 over 110 ms gives about 1273 and does not.
					shakeForce =  Math.abs(accelX + accelY + accelZ - lastX - lastY - lastZ) / diffTime * 10000;

					// Clearing bored and zeroing frameIndex makes the dance begin on its first
					// frame.
					if (shakeForce > 1300) {
						bored=false;
						frameIndex=0;
						/**************SHOW DANCING ANIM**********************/
						dancing=true;
						danceSound.play();
					} 
					// The reading is kept whether or not it started a dance, so the next
					// comparison is against it.
					lastX = accelX;
					lastY = accelY;
					lastZ = accelZ;
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}



	/**
	 * Runs every 250 ms on the Timer thread and only changes flags and frameIndex; the drawing is
	 * left to the handler.
	 */
	private  class TalkTimerTask extends TimerTask {
		@Override
		public void run() {
			// A touch sets resetPending; it becomes needsReset here so the handler draws the
			// resting frame once.
			if (resetPending) {
				resetPending=false;
				needsReset=true;
				handler.sendMessage(handler.obtainMessage());
			} else if (talking || hurt || dancing || recording || bored || frameIndex==0) {
				if (!talking) {
					if (hurt || dancing || recording || bored || frameIndex==0) {
					} else {
						Log.e("KM", "reset in talking=");
						frameIndex=0;
						handler.sendMessage(handler.obtainMessage());
					}
					// Posts every tick while recording so the recording frame is shown.
					if (recording) {
						handler.sendMessage(handler.obtainMessage());
					}
				} else {
					// Talking counts as activity, so the idle timer cannot start a bored spell
					// during playback.
					lastActivityTime=System.currentTimeMillis();
					frameIndex++;
					// With four talking ids the index runs 0, 1, 2, 3 and then wraps from 4 back
					// to 0.
					if (frameIndex==talkingIds.length) {
							frameIndex=0;
					} 
					handler.sendMessage(handler.obtainMessage());	
				}
			} else {
				Log.e("KM", "reset in talking=");
				frameIndex=0;
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}
	
	/**
	 * Steps the dance frames every 250 ms. After 9 full loops of 4 frames, about 9 seconds, it
	 * stops the dance and its sound and requests the resting frame. It also sets
	 * suppressListening, which keeps the record loop sleeping until the sound's stop() clears it.
	 */
	private  class DanceTimerTask extends TimerTask {
		@Override
		public void run() {
			if (dancing) {
				lastActivityTime=System.currentTimeMillis();
				// frameIndex is free for the dance because shakes are ignored while talking and
				// the record loop sleeps while dancing.
				frameIndex++;
				if (frameIndex==danceIds.length) {
					frameIndex=0;
					danceLoops++;
				}
				if (danceLoops >=9) {
					dancing=false;
					danceLoops=0;
					suppressListening=true;
					try {
						danceSound.pause();
					} catch (Throwable ex) {
					}
					try {
						danceSound.stop();
					} catch (Throwable ex) {
					}
					// Once dancing is false, needsReset has the handler draw the resting frame;
					// frameIndex is already 0 because the loop count only rises on a wrap.
					needsReset=true;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}
	
	/**
	 * Runs every second; any busy state refreshes lastActivityTime, so the ten-second count starts
	 * only after it ends.
	 */
	private  class IdleTimerTask extends TimerTask {
		@Override
		public void run() {
			if (recording || loading || talking || hurt || dancing) {
				lastActivityTime=System.currentTimeMillis();
				return;
			} else {
				long curTime=System.currentTimeMillis();
				// With two bored frames and boredIndex starting at 0, the first spell shows frame
				// 1, and frames then alternate every ten idle seconds because lastActivityTime is
				// reset.
				if ((curTime-lastActivityTime) >=10000) {
					boredIndex++;
					if (boredIndex==boredIds.length) {
						boredIndex=0;
					} 
					// The bored branch of the handler draws boredFrames[frameIndex], so the index
					// is copied here.
					frameIndex=boredIndex;
					bored=true;
					lastActivityTime=System.currentTimeMillis();
					handler.sendMessage(handler.obtainMessage());
				}
			}
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();	
		needsRedraw=true;
		// Blocks touches, shakes and bored spells until ResourceLoadTask has decoded the frames.
		loading=true;
		active=true;
		// A new Timer is needed on each start because onStop cancels the old one, and a cancelled
		// Timer cannot schedule more tasks.
		timer=new Timer();
		// new Date() as the first time starts the task at once.
		timer.schedule(new TalkTimerTask(), new Date(), 250);
		timer.schedule(new DanceTimerTask(), new Date(), 250);
		timer.schedule(new IdleTimerTask(), new Date(), 1000);
		if (this.accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		frameIndex=0;
		// Decodes the bitmaps off the main thread; recording begins only after it finishes.
		new ResourceLoadTask().execute();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Clearing active ends the playback loop and clearing listening ends the record loop at
		// their next pass.
		active=false;
		listening=false;
		try {
			// Each cleanup step has its own try so one failure does not skip the rest.
			timer.cancel();
		} catch (Throwable ex){
			
		}
		try {
			sensorManager.unregisterListener(this);
		} catch (Throwable ex) {
			
		}
		try {
			danceSound.pause();
		} catch (Throwable ex) {
			
		}
		try {
			danceSound.stop();
		}catch (Throwable ex) {
			
		}
		try {
			// A view that is GONE is not drawn, so it does not show the bitmaps recycled below.
			frogView.setVisibility(View.GONE);
		} catch (Throwable ex) {
			
		}
		
		// normalBitmap is the same object as talkingFrames[0], so only the reference is dropped
		// here and the loop below recycles it.
		normalBitmap=null;
		try {
			if (talkingFrames !=null && talkingFrames.length >0) {
				for (int i=0; i < talkingFrames.length; i++) {
					talkingFrames[i].recycle();
					talkingFrames[i]=null;
				}
			} 

		} catch (java.lang.Throwable th) {
		}
		try {
			if (hurtFrames !=null && hurtFrames.length >0) {
				for (int i=0; i < hurtFrames.length; i++) {
					hurtFrames[i].recycle();
					hurtFrames[i]=null;
				}
			} 
		}catch (java.lang.Throwable th) {
			
		}
		try {
			if (boredFrames !=null && boredFrames.length >0) {
				for (int i=0; i < boredFrames.length; i++) {
					boredFrames[i].recycle();
					boredFrames[i]=null;
				}
			} 
		}catch (java.lang.Throwable th) {
			
		}
		try {
			if (danceFrames !=null && danceFrames.length >0) {
				for (int i=0; i < danceFrames.length; i++) {
					danceFrames[i].recycle();
					danceFrames[i]=null;
				}
			} 
		}catch (java.lang.Throwable th) {
			
		}
		
		try {
			if (recordingBitmap!=null) {
				recordingBitmap.recycle();
				recordingBitmap=null;
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Runs on a background thread and assigns the frame fields read by the timer thread and the
	 * handler.
	 */
	private class ResourceLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			talkingIds = new int[] { R.drawable.talking0, R.drawable.talking1, R.drawable.talking2, R.drawable.talking3};
			if (talkingIds != null && talkingIds.length >0) {
				talkingFrames = new Bitmap[talkingIds.length];	
			}
			if (talkingFrames!=null && talkingFrames.length > 0) {
				for (int i=0; i < talkingIds.length; i++) {
					talkingFrames[i]=BitmapFactory.decodeResource(getResources(), talkingIds[i]);	
				}
				Log.i("KM", "Loaded Talking");
				// The resting frame is the first talking frame.
				normalBitmap=talkingFrames[0];
				Log.i("KM", "Loaded Normal");
			}
			// Posted after the talking frames decode so the handler can show the resting frame
			// while the rest still load.
			handler.sendMessage(handler.obtainMessage());
			danceIds=new int[] { R.drawable.dancing0,	R.drawable.dancing1, R.drawable.dancing2, R.drawable.dancing3};
			if (danceIds !=null && danceIds.length >0) {
				danceFrames=new Bitmap[danceIds.length];
				for (int i=0; i < danceIds.length; i++) {
					danceFrames[i]=BitmapFactory.decodeResource(getResources(), danceIds[i]);	
				}
			}
			Log.i("KM", "Loaded dance");
			// The length of boredIds sets how far boredIndex cycles.
			boredIds=new int[] { R.drawable.bored0, R.drawable.bored1};
			boredFrames=new Bitmap[boredIds.length];
			for (int i=0; i < boredIds.length; i++) {
				boredFrames[i]=BitmapFactory.decodeResource(getResources(), boredIds[i]);
			}
			recordingBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.dancing0);
			// listening must be true before RecordingTask starts, or recordVoice would return at
			// once.
			listening=true;
			lastActivityTime=System.currentTimeMillis();
			// Cleared last, after every frame array and the recording bitmap are assigned.
			loading=false;
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground returns, so recording never starts
			// before the frames exist.
			startRecording(result);
		}

		protected void startRecording(String result) {
			new RecordingTask().execute();
		}
	}
	
	/**
	 * Any Throwable from recordVoice is only logged; the task then ends and nothing starts
	 * listening again.
	 */
	private class RecordingTask extends AsyncTask<Void, Void, Void> {
		@SuppressLint("NewApi") @Override
		protected Void doInBackground(Void... params) {
			try {
				recordVoice();		
			} catch (Throwable ex) {
				Log.e("KM", "Recording Failed:", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Reads microphone chunks, keeps a summed level of recent chunks, starts a take when it rises
	 * above 500 and saves it once the level stays low, then hands playback to PlaybackTask and
	 * returns.
	 */
	private void recordVoice() {
		// audioData has the minimum buffer size, so each read returns at most one such chunk.
		int minBufSize=AudioRecord.getMinBufferSize(recordSampleRate, recordChannelConfig, recordEncoding);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordSampleRate, recordChannelConfig, recordEncoding, minBufSize);
        audioRecord.startRecording();
		byte[] audioData=new byte[minBufSize];
		// bufVals is a ring of three chunk levels filled at bufIndex % 3; the sum covers all three
		// slots, so at first the unfilled slots count as 0.
		float[] bufVals=new float[3];
		int numBytesRead=0;
		float bufValue=0;
		int minCount=3;
		int bufIndex=0;

		byte[] recordedData = new byte[5292000]; // about 4 minutes of 16-bit mono audio at 11025 Hz
		int totalDataBytes=0, currentQuiet=0;
		long totalAudLen;
		while (listening) {
			// While any of these holds, the recorder stays open but is not read, and the loop
			// wakes once a second to check again.
			if (talking || hurt || dancing || suppressListening || ((System.currentTimeMillis()- appStartTime) < 1000)) {
				try {
					Thread.sleep(1000);
				} catch (Throwable th) {
					
				}
			} else {
				bufValue=0;
				numBytesRead=audioRecord.read(audioData, 0, audioData.length);
				// Samples are 16-bit little-endian, so each pair of bytes read forms one sample.
				// bufValue ends up as the mean absolute amplitude of this chunk.
				for (int i=0; i + 1 < numBytesRead; i+=2) {
					// For bytes 0x10 then 0xFF the sign-extended shift gives 0xFFFFFF10, and the
					// cast keeps -240, so the level adds 240.
					short shortSample = (short) ((audioData[i] & 0xff) | audioData[i + 1] << 8);
					// Dividing each sample by the sample count makes the sum a mean; a failed read
					// returns a negative count, the loop does not run and the level is 0.
					bufValue+=Math.abs(shortSample)/(numBytesRead/2f);
				}
				// For example chunk levels 200, 250 and 100 sum to 550, which starts a take.
				bufVals[bufIndex % 3]=bufValue;
				// Sum of the last three buffer levels
				float smoothedValue=0;
				for (int i=0; i < minCount; i++) {
					smoothedValue+=bufVals[i];
				}
				
				if (smoothedValue >= 0 && smoothedValue <=500 && !recording) {
					bufIndex++;
					continue;
				} else {
					if (smoothedValue > 500 && !recording) {
						// Posts at once so the recording frame appears without waiting for the
						// talk timer.
						recording=true;
						handler.sendMessage(handler.obtainMessage());
					}
					if (smoothedValue >= 0 && smoothedValue <=400 && recording) {
						// Quiet chunks are counted but not stored; when one arrives with
						// currentQuiet already at 20 the take is saved, and any louder chunk
						// resets the count.
						if (currentQuiet < 20) {
							currentQuiet++;
							continue;
						}
						recording=false;
						Log.i("TAG", "Save audio to file. " + smoothedValue);
						// The RIFF size counts everything after its own first 8 bytes; 22050 data
						// bytes give 22086.
						totalAudLen = totalDataBytes + 36; // 4 bytes + 32 	
						long sampleRate = recordSampleRate;
						int channels = 1;
						// 16 bits over 8 is 2 bytes per sample, so 11025 Hz mono gives 22050 bytes
						// per second.
						long byteRate = 16 * recordSampleRate * channels/8;
						// A 44-byte WAV header followed by the recorded samples.
						byte[] finalAudData=new byte[totalDataBytes+44];
						// Header File \"RIFF\"
						finalAudData[0]='R';
						finalAudData[1]='I';
						finalAudData[2]='F';
						finalAudData[3]='F';
						finalAudData[4] = (byte) (totalAudLen & 0xff); // Least significant byte of value
						finalAudData[5] = (byte) ((totalAudLen >> 8) & 0xff); // 2nd least significant byte of value
						finalAudData[6] = (byte) ((totalAudLen >> 16) & 0xff); // 3rd least significant byte of
																				// value
						finalAudData[7] = (byte) ((totalAudLen >> 24) & 0xff); // most significant byte of value

						// WAVE Format \"WAVE\" , 8th to 11th bytes

						finalAudData[8] = 'W';
						finalAudData[9] = 'A';
						finalAudData[10] = 'V';
						finalAudData[11] = 'E';
						finalAudData[12] = 'f'; // 12th byte
						finalAudData[13] = 'm';
						finalAudData[14] = 't';
						finalAudData[15] = ' '; // 15th byte

						// 1st Subchunk
						finalAudData[16] = 16; // 16 for PCM
						finalAudData[17] = 0;
						finalAudData[18] = 0;
						finalAudData[19] = 0;
						finalAudData[20] = 1; // audio format 1 = PCM
						finalAudData[21] = 0;

						// No. of Channels
						finalAudData[22] = (byte) channels; // 22, 2byte int=1
						finalAudData[23] = 0;

						// Sampling Rate
						finalAudData[24] = (byte) (sampleRate & 0xff);
						finalAudData[25] = (byte) ((sampleRate >> 8) & 0xff);
						finalAudData[26] = (byte) ((sampleRate >> 16) & 0xff);
						finalAudData[27] = (byte) ((sampleRate >> 24) & 0xff);

						// Byte rate
						finalAudData[28] = (byte) (byteRate & 0xff);
						finalAudData[29] = (byte) ((byteRate >> 8) & 0xff);
						finalAudData[30] = (byte) ((byteRate >> 16) & 0xff);
						finalAudData[31] = (byte) ((byteRate >> 24) & 0xff);

						// Block Align
						finalAudData[32] = 2;
						finalAudData[33] = 0;

						// Bits Per Sample
						finalAudData[34] = 16;
						finalAudData[35] = 0;

						// Data Subchunk
						finalAudData[36] = 'd';
						finalAudData[37] = 'a';
						finalAudData[38] = 't';
						finalAudData[39] = 'a';
						finalAudData[40] = (byte) (totalDataBytes & 0xff);
						finalAudData[41] = (byte) ((totalDataBytes >> 8) & 0xff);
						finalAudData[42] = (byte) ((totalDataBytes >> 16) & 0xff);
						finalAudData[43] = (byte) ((totalDataBytes >> 24) & 0xff);

						for (int i = 0; i < totalDataBytes; ++i) {

							finalAudData[44 + i] = recordedData[i];
						}
						// A failed write is only logged, and playback still starts with whatever
						// the file holds.
						try {
							FileOutputStream out=new FileOutputStream(recordingFile);
							try {
							    out.write(finalAudData);
							    out.close();
							} catch (IOException e) {
							    e.printStackTrace();
							    try {
							        out.close();
							    } catch (IOException ex) {
							    }
							}
						} catch (FileNotFoundException ex) {
							ex.printStackTrace();
						}
						

						// Set before the playback thread starts, so the timers and the sensor
						// treat the frog as talking from this point.
						talking=true;
						PlaybackTask playbackTask = new PlaybackTask();
						audioRecord.release();
						// The pool executor keeps playback from waiting behind this recording
						// task, which is still inside doInBackground.
						if (Build.VERSION.SDK_INT >11) {
							playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							playbackTask.execute();
						}
						// break leaves the loop, and recordVoice returns after the release below.
						bufIndex++;
						break;

					} else {
						currentQuiet=0;
						Log.i("TAG", "Recording Sound. " + smoothedValue);
						// Past the buffer's four minutes, the rest of the capture is dropped.
						numBytesRead=Math.min(numBytesRead, recordedData.length - totalDataBytes);
						for (int i = 0; i < numBytesRead; ++i) {
							recordedData[totalDataBytes + i] = audioData[i];
						}
						bufIndex++;
						totalDataBytes += numBytesRead;
						continue;
					}
				}
			}
		}
		// The loop also ends when onStop clears listening; releasing again after the save path does
		// no harm.
		audioRecord.release();
	}
	
	/**
	 * Streams the saved file to an AudioTrack in chunks of the track's minimum buffer size, then
	 * clears talking and starts a new RecordingTask.
	 */
	private class PlaybackTask extends AsyncTask<Void, Void, Void> {
		
		protected Void doInBackground(Void... files) {
			Log.v("KM","Talking start...");
			AudioTrack at=null;
			DataInputStream dis=null;
			try {
				int minBufSize = AudioTrack.getMinBufferSize(playbackSampleRate, playbackChannels, playbackEncoding);

				byte[] tempBuffer = new byte[minBufSize];
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(recordingFile)));

				// Music stream, mono, 16-bit PCM, played at twice the recording rate
				at = new AudioTrack(AudioManager.STREAM_MUSIC, playbackSampleRate,
						playbackChannels, playbackEncoding, minBufSize,
						AudioTrack.MODE_STREAM);
				at.play();

				// Playback ends early when onStop clears active. Each pass writes only the bytes
				// that were read.
				while (dis.available() > 0 && active) {
					// Only the count just read is written, so a short last read sends no stale
					// bytes.
					int bytesRead=dis.read(tempBuffer);
					at.write(tempBuffer, 0, bytesRead);
					Log.v("KM","Talking still...");
				}
				try {
					dis.close();
				} catch (Exception ex) {

				}
				try {
					Thread.sleep(100);
				} catch (Exception ex) {

				}
				// With talking cleared, the talk timer zeroes frameIndex and needsReset makes the
				// handler draw the resting frame.
				talking=false;
				needsReset=true;
			} catch (Throwable t) {
				Log.e("KM","Playback Failed");
				// A failed playback frees what it opened and ends the talk as a finished one does;
				// resetPending has the talk timer show the resting frame.
				try {
					dis.close();
				} catch (Throwable ex) {
				}
				try {
					at.release();
				} catch (Throwable ex) {
				}
				talking=false;
				resetPending=true;
				new RecordingTask().execute();
				return null;
			}
			// Starting a fresh RecordingTask resumes listening, so each take is one record task
			// followed by one playback task.
			try {
				at.stop();
				at.release();
				RecordingTask rt=new RecordingTask();
				if (rt.getStatus() != AsyncTask.Status.RUNNING) {
					rt.execute();
				}
			} catch (Throwable th) {
				
			}
			
			
			return null;
		}
	}
}
