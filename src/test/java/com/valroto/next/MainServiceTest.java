/*
 * Runs MainService against a shadow accelerometer and checks when a reading makes it broadcast
 * media-next key events. Setup adds the sensor, sets the screen on and music playing, then starts
 * the service and waits for its listener. shake feeds one reading and counts the new broadcasts,
 * checking that each is a media button intent carrying KEYCODE_MEDIA_NEXT. The vibrator shadow and
 * the "data" preferences supply the other checks, and a second startCommand makes the service read
 * changed preferences.
 */
package com.valroto.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	private final ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ServiceController<MainService> service;

	@Before
	public void startService() throws InterruptedException {
		sensors.addSensor(accelerometer);
		setPhone(true, true);
		service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		// The listener is registered on a thread of its own
		for (int i = 0; i < 100 && sensors.getListeners().isEmpty(); i++) {
			// Polls up to 100 times at 20 ms each, about 2 s in all, before the assertion below
			// fails the setup.
			Thread.sleep(20);
		}
		assertFalse(sensors.getListeners().isEmpty());
	}

	private void setPhone(boolean screenOn, boolean musicPlays) {
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
		shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(musicPlays);
	}

	/** Sends one reading and answers how many media-next broadcasts it caused. */
	private int shake(float x, float y, float z) {
		// Counts from the earlier total because the shadow keeps every broadcast sent since the
		// test began.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent intent : sent.subList(before, sent.size())) {
			assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
			KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
		}
		return sent.size() - before;
	}

	@Test
	public void shakeAtThresholdSendsNextKeyDownAndUpAndVibrates() {
		// No axis reaches 50 in size, so nothing is sent even though the three readings together
		// measure about 71. A single axis at -50 is enough, so each axis's absolute value is
		// compared, and 50 itself counts.
		assertEquals(0, shake(49.9f, -49.9f, 9.8f));
		assertFalse(vibrator.isVibrating());
		// One skip produces two broadcasts and a 300 ms vibration.
		assertEquals(2, shake(0, -50, 0));
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());
	}

	@Test
	public void shakesWithin1500MsOfASkipAreIgnored() {
		assertEquals(2, shake(60, 0, 0));
		// Idling the main looper moves its clock. A shake 1400 ms after a skip is ignored, and
		// once the clock reaches 1500 ms a shake counts again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(0, shake(60, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, shake(60, 0, 0));
	}

	@Test
	public void savedSettingsGateTheSkipOnceTheServiceStartsAgain() {
		// With the default settings a skip needs both the screen on and music playing.
		setPhone(false, true);
		assertEquals(0, shake(0, 0, 60));
		setPhone(true, false);
		assertEquals(0, shake(0, 0, 60));

		data.edit().putInt("t", 80).putInt("check1", 0).putInt("check2", 0).putInt("check3", 0).commit();
		// A new start command reloads the settings: threshold 80 and all three options at 0.
		service.startCommand(0, 2);
		setPhone(false, false);
		// With the screen off and no music, 79 misses and 80 skips, and with the options at 0 no
		// vibration follows.
		assertEquals(0, shake(0, 0, 79));
		assertEquals(2, shake(0, 0, 80));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void stoppingTheServiceStopsListening() {
		// Destroying the service unregisters its listener.
		service.destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
