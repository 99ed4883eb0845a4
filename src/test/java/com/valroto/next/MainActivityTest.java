/*
 * Drives MainActivity under Robolectric and checks its effects through two shared records: the
 * "data" preferences (keys t, check1 to check3 and showHelp) and the application shadow's queues
 * of started and stopped service intents. launchWithoutHelp saves showHelp 0 before building the
 * activity. markServiceRunning makes the activity manager report MainService as running.
 * assertServiceStarted takes the next queued start and checks that it names MainService. Tests
 * that expect a start from a later action clear that queue first, so the start made at launch
 * cannot satisfy them.
 */
package com.valroto.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	private final SharedPreferences data = context.getSharedPreferences("data", Context.MODE_PRIVATE);

	private MainActivity launchWithoutHelp() {
		// Written before the activity is built, because launch reads it; with 0 no help dialog
		// opens over the screen.
		data.edit().putInt("showHelp", 0).commit();
		// setup() runs create, start and resume, so launch-time work such as the service start is
		// done when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void markServiceRunning() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, MainService.class);
		// Only the activity manager's report changes; no service is created here, and the list
		// replaces any list set earlier.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
	}

	private void assertServiceStarted() {
		// Takes and removes the oldest queued start, so two calls check two separate starts.
		Intent started = application.getNextStartedService();
		assertNotNull(started);
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void launchRestoresSettingsAndStartsService() {
		data.edit().putInt("t", 30).putInt("check1", 0).putInt("check2", 1).putInt("check3", 0).commit();
		MainActivity activity = launchWithoutHelp();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		// The slider shows 100 minus the saved t, so t 30 gives 70.
		assertEquals(70, ((SeekBar) activity.findViewById(R.id.mainSeekBar1)).getProgress());
		assertFalse(((CheckBox) activity.findViewById(R.id.mainCheckBox1)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.mainCheckBox2)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.mainCheckBox3)).isChecked());
		// Launch starts the service even though nothing reports it running.
		assertServiceStarted();
	}

	@Test
	public void helpShowsOnFirstLaunchUntilConfirmedAndOnRequest() {
		// No showHelp is saved in this test, so it stands for a first launch and the dialog opens
		// by itself.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.help), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work that the click posted to the main looper, so the saved showHelp can be read
		// afterwards; reading with a default of 1 makes a 0 proof of the write.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, data.getInt("showHelp", 1));

		// Forgets the first dialog so that the null check below sees only the second launch.
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		activity.findViewById(R.id.iv_help).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void sliderSavesInvertedThresholdAndRestartsOnlyARunningService() {
		markServiceRunning();
		MainActivity activity = launchWithoutHelp();
		SeekBar slider = activity.findViewById(R.id.mainSeekBar1);
		// Drops the launch's start so that only the restart caused by the slider is counted.
		application.clearStartedServices();
		// Progress 80 is stored inverted as t 20.
		slider.setProgress(80);
		assertEquals(20, data.getInt("t", 0));
		assertServiceStarted();

		// Turns the switch off, which launch had checked because the service was reported running.
		// The activity manager still reports it running, yet the next change is saved without a
		// start.
		activity.findViewById(R.id.cb_switch).performClick();
		application.clearStartedServices();
		slider.setProgress(90);
		assertEquals(10, data.getInt("t", 0));
		assertNull(application.getNextStartedService());
	}

	@Test
	public void optionBoxesSaveTheirValuesAndRestartOnlyARunningService() {
		markServiceRunning();
		MainActivity activity = launchWithoutHelp();
		int[] boxes = {R.id.mainCheckBox1, R.id.mainCheckBox2, R.id.mainCheckBox3};
		for (int i = 0; i < boxes.length; i++) {
			application.clearStartedServices();
			activity.findViewById(boxes[i]).performClick();
			// Reading with a default of 1 means a 0 can only come from the click.
			assertEquals(0, data.getInt("check" + (i + 1), 1));
			assertServiceStarted();
		}
		activity.findViewById(R.id.cb_switch).performClick();
		application.clearStartedServices();
		// A second click on box 2 flips it back and saves 1.
		activity.findViewById(R.id.mainCheckBox2).performClick();
		assertEquals(1, data.getInt("check2", 0));
		assertNull(application.getNextStartedService());
	}

	@Test
	public void switchStartsAndStopsServiceAndShowsItsStateOnResume() {
		// The controller is kept so that the same activity can be paused and resumed later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		data.edit().putInt("showHelp", 0).commit();
		MainActivity activity = controller.setup().get();
		CheckBox serviceSwitch = activity.findViewById(R.id.cb_switch);
		assertFalse(serviceSwitch.isChecked());

		markServiceRunning();
		application.clearStartedServices();
		// Resume reads the service state again: it checks the switch and starts the service.
		controller.pause().resume();
		assertTrue(serviceSwitch.isChecked());
		assertServiceStarted();

		// Unchecking stops the service; checking it again starts the service once more.
		serviceSwitch.performClick();
		assertEquals(MainService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		serviceSwitch.performClick();
		assertServiceStarted();
	}

	@Test
	public void exitStopsServiceAndFinishesWhileBackKeepsBoth() {
		MainActivity activity = launchWithoutHelp();
		// The back key is consumed, since dispatch returns true, but it neither finishes the
		// activity nor stops the service.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertNull(application.getNextStoppedService());

		activity.findViewById(R.id.button).performClick();
		assertEquals(MainService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
