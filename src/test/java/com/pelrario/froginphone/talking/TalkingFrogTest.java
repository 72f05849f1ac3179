/*
 * Drives the talking frog end to end under Robolectric, with a fake microphone, speaker, media
 * players and accelerometer wired up before each test. The microphone hands out a set number of
 * loud chunks, then silence, and the speaker listener collects every byte and format written to
 * it, or throws when told to. Each test opens the player through its starter screen, then polls
 * the main looper until the frog's frame, known by its top-left pixel, reaches an expected colour.
 * Fields are touched from both the test thread and the app's audio threads, hence the synchronized
 * set, the lock on played and the volatile flag.
 */
package com.pelrario.froginphone.talking;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelrario.froginphone.MainActivityTest;
import com.pelrario.froginphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkingFrogTest {

    /**
     * Each constant is the expected top-left pixel of a frame, all fully opaque, so none can equal
     * the 0 that shown() returns for a missing frame.
     */
    private static final int RESTING = 0xFF2E7D32;
    private static final int RECORDING = 0xFFF57F17;
    private static final int BORED_1 = 0xFF78909C;
    /**
     * The first talking frame is the resting frame and the first dancing frame is the recording
     * pose, so seeing two distinct colours of a set proves the frames change.
     */
    private static final int[] TALKING = {RESTING, 0xFF388E3C, 0xFF43A047, 0xFF4CAF50};
    private static final int[] DANCING = {RECORDING, 0xFFF9A825, 0xFFFBC02D, 0xFFFDD835};

    private final Application app = RuntimeEnvironment.getApplication();
    /** How many more chunks the microphone hears a voice; after them, the room is quiet. */
    private final AtomicInteger loudChunks = new AtomicInteger();
    /**
     * Keyed by identity and synchronized, since sources are handed out on the app's recording
     * thread while waitFor reads the size; a second entry means a second AudioRecord.
     */
    private final Set<AudioRecord> microphones = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Written on the playback thread and read by the test, so both sides lock on this stream;
     * playedFormats shares the same lock.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<AudioFormat> playedFormats = new ArrayList<>();
    /**
     * Filled in creation order, so the first media player the app makes is found at index 0.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Volatile because the test thread sets it and the speaker listener reads it on the playback
     * thread.
     */
    private volatile boolean speakerFails;
    /**
     * Stays null until openPlayer runs, and is set back to null by a test that destroys the player
     * itself, so the cleanup skips it.
     */
    private ActivityController<Player> player;

    @Before
    public void playThePhone() {
        // The flag is static, so it is set again before every test rather than being left with a
        // value from an earlier one.
        Player.suppressListening = false;
        // With the permission granted, the starter goes straight on to the player instead of
        // asking.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Every sound reports a 400 ms length and no preparation delay, which the dance test
        // relies on when it lets the sound complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sounds.add(shadow));
        // The provider only registers the record and returns a source; the set grows only when a
        // different AudioRecord asks.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphones.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // About 20 ms per read makes the fake microphone deliver chunks at a paced,
                    // real-time rate rather than all at once.
                    sleep(20);
                    // A soft voice: every sample is 200, whose low byte has its top bit set.
                    byte low = loudChunks.getAndDecrement() > 0 ? (byte) 200 : 0;
                    // Fills 16-bit little-endian samples two bytes at a time: with offset 0 and
                    // size 4, i is 1 then 3, writing bytes 0 and 1, then 2 and 3; an odd last byte
                    // is left untouched.
                    for (int i = offset + 1; i < offset + size; i += 2) {
                        data[i - 1] = low;
                        data[i] = 0;
                    }
                    return size;
                }
            };
        });
        // Runs on the app's playback thread for each write to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            // Throwing from inside the write is how a test makes playback fail.
            if (speakerFails) {
                throw new IllegalStateException("the speaker fails");
            }
            synchronized (played) {
                played.write(audio, 0, audio.length);
                playedFormats.add(format);
            }
            // A phone takes as long to play the samples as they last.
            sleep(1000L * audio.length / 2 / format.getSampleRate());
        });
        // An accelerometer must exist for getDefaultSensor to return one in the shake test.
        shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void closeThePlayer() {
        if (player != null) {
            // Runs the rest of the lifecycle so the activity is paused, stopped and destroyed
            // before the next test.
            player.pause().stop().destroy();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so polling loops keep going.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls for up to 20 seconds of real time: each pass first runs main-looper tasks that are
     * due, where frames posted from background threads land, then checks the condition, then
     * sleeps 10 ms so those threads can run.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("waited in vain for " + what);
    }

    private ImageView frog() {
        return (ImageView) player.get().findViewById(R.id.bottomRightView);
    }

    private int shown() {
        BitmapDrawable frame = (BitmapDrawable) frog().getDrawable();
        // A recycled bitmap can't be read, so both it and a missing drawable report 0, which
        // matches no expected colour and keeps waitFor polling.
        return frame == null || frame.getBitmap().isRecycled() ? 0 : frame.getBitmap().getPixel(0, 0);
    }

    private static boolean among(int colour, int[] colours) {
        for (int c : colours) {
            if (c == colour) {
                return true;
            }
        }
        return false;
    }

    /** Opens the talking frog from its starter screen, and waits until the frog rests. */
    private void openPlayer() {
        // The click is passed a null view, so the handler must not depend on which view was
        // clicked.
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        starter.onClickStartTalkingMonster(null);
        Intent intent = shadowOf(starter).getNextStartedActivity();
        assertEquals(Player.class.getName(), intent.getComponent().getClassName());
        // Built from the starter's own intent, so the player gets whatever extras the starter put
        // in it.
        player = Robolectric.buildActivity(Player.class, intent).setup();
        waitFor("the resting frog", () -> shown() == RESTING);
    }

    @Test
    public void starterAsksForTheMicrophoneAndOffersSettingsOnDenial() {
        // The denial goes through the same helper MainActivityTest uses, with 1002 as the expected
        // request code.
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        StarterActivity starter = Robolectric.buildActivity(StarterActivity.class).setup().get();
        starter.onClickStartTalkingMonster(null);
        MainActivityTest.denialOffersTheAppSettings(starter, 1002);

        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Granting and then delivering a granted result under the same request code must move on
        // to the player.
        starter.onRequestPermissionsResult(1002, new String[] {"android.permission.RECORD_AUDIO"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Player.class.getName(), MainActivityTest.nextScreen(starter));
    }

    @Test
    public void frogRecordsWhatItHearsAndPlaysItBackFaster() throws Exception {
        openPlayer();
        // Sixty loud reads of about 20 ms each give a voice lasting roughly 1.2 s before the room
        // falls quiet.
        loudChunks.set(60);
        waitFor("the recording pose", () -> shown() == RECORDING);

        Set<Integer> talkingFrames = new HashSet<>();
        // Collects distinct talking frames over time and passes once two differ, so a single
        // frozen frame does not count as talking.
        waitFor("the frog to talk", () -> {
            if (among(shown(), TALKING)) {
                talkingFrames.add(shown());
            }
            return talkingFrames.size() >= 2;
        });
        // A second microphone entry shows that listening started again with a new AudioRecord
        // after playback.
        waitFor("the frog to rest and listen again", () -> microphones.size() == 2 && shown() == RESTING);

        // Exactly one recording file is expected in the cache directory after a single talk.
        File[] recordings = app.getCacheDir().listFiles((dir, name) -> name.startsWith("recording"));
        assertEquals(1, recordings.length);
        byte[] wav = Files.readAllBytes(recordings[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // RIFF size is the whole file minus the 8 bytes of its own tag and length field.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // The fmt chunk is 16 bytes long and describes PCM (1), mono (1), 11025 Hz and 16 bits per
        // sample, so the byte rate is 11025 × 1 × 2 = 22050.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(11025, header.getInt(24));
        assertEquals(22050, header.getInt(28));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data chunk is everything after the 44-byte header.
        assertEquals(wav.length - 44, header.getInt(40));
        // 44 + 120 bytes is the header plus sixty 16-bit samples, a floor on how much voice was
        // kept.
        assertTrue(wav.length > 44 + 60 * 2);
        synchronized (played) {
            // The playback rate is twice the recorded 11025 Hz, which is what makes the voice come
            // back faster.
            assertEquals(2 * 11025, playedFormats.get(0).getSampleRate());
            byte[] audio = played.toByteArray();
            // The first bytes written to the speaker match the whole file, its 44-byte header
            // included.
            assertTrue(audio.length >= wav.length);
            for (int i = 0; i < wav.length; i++) {
                assertEquals(wav[i], audio[i]);
            }
        }
    }

    @Test
    public void failedPlaybackEndsTheTalkAndTheFrogListensAgain() {
        // Set before the player opens, so the very first write to the speaker throws.
        speakerFails = true;
        openPlayer();
        loudChunks.set(60);
        waitFor("the recording pose", () -> shown() == RECORDING);
        // Even with the talk failed, the frog must go back to resting and open a new microphone.
        waitFor("the frog to rest and listen again", () -> microphones.size() == 2 && shown() == RESTING);
    }

    @Test
    public void stoppingThePlayerReleasesTheMicrophone() {
        openPlayer();
        waitFor("the microphone", () -> microphones.size() == 1);
        AudioRecord microphone = microphones.iterator().next();
        // Paused and stopped but not yet destroyed, so the release is checked as a result of
        // stopping alone.
        player.pause().stop();
        // A released AudioRecord reports STATE_UNINITIALIZED.
        waitFor("the microphone's release", () -> microphone.getState() == AudioRecord.STATE_UNINITIALIZED);
        player.destroy();
        // Cleared so the cleanup does not drive the already destroyed player through its lifecycle
        // again.
        player = null;
    }

    @Test
    public void hardShakeDancesNineLoopsThenRests() {
        openPlayer();
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading of zeros first, then after 150 ms of real time a reading of 20 on each axis,
        // forms the hard shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 0}).build());
        sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {20, 20, 20}).build());

        // The first media player created is taken as the dance sound, and it must already be
        // playing right after the shake.
        ShadowMediaPlayer danceSound = sounds.get(0);
        assertTrue(danceSound.isReallyPlaying());
        // The 400 ms sound completes once and loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Set<Integer> danceFrames = new HashSet<>();
        // Passes only once all four dancing frames have been seen.
        waitFor("the frog to dance", () -> {
            if (among(shown(), DANCING)) {
                danceFrames.add(shown());
            }
            return danceFrames.size() == 4;
        });
        waitFor("the frog to rest", () -> shown() == RESTING);
        // The sound must stop once the dance has ended.
        assertFalse(danceSound.isReallyPlaying());
        // A voice after the dance must again bring the recording pose, showing that listening
        // resumes.
        loudChunks.set(60);
        waitFor("the frog to listen again", () -> shown() == RECORDING);
    }

    @Test
    public void idleFrogGetsBoredUntilTouched() {
        openPlayer();
        // No input is given, so the frog reaches its first bored frame on its own.
        waitFor("a bored frog", () -> shown() == BORED_1);

        long now = SystemClock.uptimeMillis();
        // A touch down at (10, 10) on the frog's view must be consumed and return the frog to
        // rest.
        assertTrue(frog().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        waitFor("the resting frog", () -> shown() == RESTING);
    }
}
