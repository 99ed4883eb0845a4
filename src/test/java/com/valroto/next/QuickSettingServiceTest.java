/*
 * Checks that QuickSettingService's tile mirrors whether MainService runs, and that a click on the
 * tile toggles the service and MainActivity's switch together. Setup launches the activity without
 * help to get its switch, then creates the tile service. The shadow activity manager reports only
 * what setServiceRunning last set, so the test sets the state the system would report after an
 * action before it triggers that action.
 */
package com.valroto.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	private QuickSettingService tile;
	private CheckBox serviceSwitch;

	@Before
	public void openScreenAndTile() {
		context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("showHelp", 0).commit();
		// The switch is kept from this launched activity so that the tile's effect on it can be
		// checked.
		serviceSwitch = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.cb_switch);
		tile = Robolectric.buildService(QuickSettingService.class).create().get();
	}

	/** What the activity manager reports, as the system would once the service started or stopped. */
	private void setServiceRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, MainService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	@Test
	public void listeningShowsServiceStateAndClicksToggleServiceAndSwitch() {
		// With nothing reported running, the tile shows inactive.
		tile.onStartListening();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		setServiceRunning(true);
		// Checked so that the switch agrees with the running service before the clicks.
		serviceSwitch.setChecked(true);
		tile.onStartListening();
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

		// After each click the switch shows the state the system reports, and its listener starts
		// or stops the service a second time to match
		setServiceRunning(false);
		tile.onClick();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		assertFalse(serviceSwitch.isChecked());
		// Two stops are queued: one from the tile and one from the switch's listener.
		for (int i = 0; i < 2; i++) {
			assertEquals(MainService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
		}

		// Clears earlier starts, including the one made at launch, so that exactly the click's two
		// starts are counted.
		application.clearStartedServices();
		setServiceRunning(true);
		tile.onClick();
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
		assertTrue(serviceSwitch.isChecked());
		for (int i = 0; i < 2; i++) {
			assertEquals(MainService.class.getName(), application.getNextStartedService().getComponent().getClassName());
		}
	}
}
