/*
 * Background service that watches the accelerometer and, when any axis reaches the saved
 * threshold, broadcasts a next-track media button press: a key down, then a key up 250 ms later.
 * The options can skip the press when the screen is off or no music is playing, and can add a 300
 * ms vibration. After each press, further shakes are ignored for 1.5 s. The settings are loaded in
 * onCreate and again on every start command. The listener is registered on each start command and
 * removed in onDestroy.
 */
package com.valroto.next;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

public class MainService extends Service {
	AudioManager audioManager;
	SensorManager sensorManager;
	Vibrator vibrator;
	SensorEventListener shakeListener;
	/**
	 * The defaults are overwritten by getData before any sensor event arrives.
	 */
	int ACCELERATE_VALUE = 50;
	int CHECK1 = 0,CHECK2 = 0,CHECK3 = 0;
	/**
	 * 0 means a shake may trigger; 1 means a press was just sent and the cooldown is running.
	 */
	int status = 0;
	private MyBinder mBinder = new MyBinder();

	@Override
	public void onCreate() {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		shakeListener = new ShakeSensorListener();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		getData();
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		// The base onStartCommand calls onStart, so each startService from the activity or the
		// tile reloads the settings here.
		getData();
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Sensor sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// FASTEST delivery gives the most samples, so short spikes still cross the
				// threshold.
				sensorManager.registerListener(shakeListener, sensor,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}).start();
		
		return super.onStartCommand(intent, flags, startId);
	}

	private class ShakeSensorListener implements  SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = Math.abs(values[0]);
			float y = Math.abs(values[1]);
			float z = Math.abs(values[2]);
			// Each axis is checked on its own: with a threshold of 50, a reading of (3, 9.8, -60)
			// triggers on z, whose absolute value is 60. A threshold of 0 matches every event.
			if (x >= ACCELERATE_VALUE || y >= ACCELERATE_VALUE
					|| z >= ACCELERATE_VALUE) {
				if (status == 0){
					// The empty branches act as skip conditions: with CHECK1 on, nothing is sent
					// while the screen is off; with CHECK3 on, nothing is sent unless music is
					// playing.
					if (CHECK1 == 1 && !isScreenOn()) {
					} else if (CHECK3 == 1 && !audioManager.isMusicActive()) {
					} else {
						Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
						KeyEvent keyEventDown = new KeyEvent(
								KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
						intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown);
						sendBroadcast(intent);
						try {
							// Holds the key down for 250 ms; the same intent is reused with its
							// key extra replaced for the release.
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						KeyEvent keyEventUp = new KeyEvent(
								KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
						intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
						sendBroadcast(intent);

						// Set only after both broadcasts have been sent; the delayed runnable
						// clears it after 1500 ms.
						status = 1;
						
						if (CHECK2 == 1) vibrator.vibrate(300);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								status = 0;
							}
						}, 1500);
					}
				}
			}
		}
	}

	public boolean isScreenOn(){
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
	public void getData() {
		SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
		ACCELERATE_VALUE = settings.getInt("t", 50);
		CHECK1 = settings.getInt("check1", 1);
		CHECK2 = settings.getInt("check2", 1);
		CHECK3 = settings.getInt("check3", 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(shakeListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder ;
	}
	
	/**
	 * Has no methods, so binding gives clients nothing to call.
	 */
	class MyBinder extends Binder{
		
	}

}
