/*
 * Settings screen that starts and stops MainService and saves a shake threshold and three on/off
 * options to the "data" preferences under the keys MainService reads back. The values live in
 * static fields, and saveData writes them all at once. Any change made while the switch is checked
 * calls openService again, and each start command makes the running service reload those
 * preferences. onResume sets the switch from whether the service is actually running. The static
 * cb_switch lets QuickSettingService move the switch through setServiceStatus, which also fires
 * its listener.
 */
package com.valroto.next;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.quicksettings.TileService;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import java.util.List;


public class MainActivity extends Activity implements View.OnClickListener{
	/**
	 * Static so that setServiceStatus can reach it without an instance; it stays null until
	 * onCreate runs and is cleared in onDestroy.
	 */
	public static CheckBox cb_switch;
	public CheckBox CheckBox1,CheckBox2,CheckBox3;
	public SeekBar SeekBar1;
	public CheckBox cb_show_service;

	/**
	 * Shared with the service only through preferences: 1 means on and 0 means off for each CHECK
	 * value, and ACCELERATE_VALUE is the threshold each accelerometer axis is compared against.
	 */
	public static int ACCELERATE_VALUE = 50;
	public static int CHECK1,CHECK2,CHECK3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.button).setOnClickListener(this);
		findViewById(R.id.iv_help).setOnClickListener(this);
		
		cb_switch = findViewById(R.id.cb_switch);
		
		cb_show_service = findViewById(R.id.cb_show_service);
		
		SeekBar1 = findViewById(R.id.mainSeekBar1);	
		// A range of 0 to 100 maps onto thresholds of 100 down to 0, so dragging the slider to 70
		// stores a threshold of 30.
		SeekBar1.setMax(100);
		SharedPreferences settings = getSharedPreferences("data", Context.MODE_PRIVATE);
		// The default of 1 shows the help on first launch; confirming the dialog stores 0.
		int showHelp = settings.getInt("showHelp", 1);
		if(showHelp == 1) {
			showHelp();
		}
		ACCELERATE_VALUE = settings.getInt("t", 50);
		CHECK1 = settings.getInt("check1", 1);
		CHECK2 = settings.getInt("check2", 1);
		CHECK3 = settings.getInt("check3", 1);
		// The slider is inverted: higher progress means a lower threshold
		SeekBar1.setProgress(100 - ACCELERATE_VALUE);
		// Starts the service on every creation, whatever state the switch is in; the switch
		// listener is not attached yet, so nothing else fires here.
		openService();
		
		SeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				ACCELERATE_VALUE = 100-progress;
				saveData();
				// The new start command makes the running service re-read the value just saved.
				if (cb_switch.isChecked()) openService();
			}
		});
		
		// Also fires when onResume or setServiceStatus changes the box, so those calls start or
		// stop the service.
		cb_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					openService();
				}else {
					closeService();
				}
			}
		});

		CheckBox1 = findViewById(R.id.mainCheckBox1);
		CheckBox1.setChecked(CHECK1==1);
		CheckBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					CHECK1 = 1;
				}else {
					CHECK1 = 0;
				}
				saveData();
				if (cb_switch.isChecked()) openService();
			}
		});
		CheckBox2 = findViewById(R.id.mainCheckBox2);
		CheckBox2.setChecked(CHECK2==1);
		CheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					CHECK2 = 1;
				}else CHECK2= 0;
				saveData();
				if (cb_switch.isChecked()) openService();
			}
		});
		CheckBox3 = findViewById(R.id.mainCheckBox3);
		CheckBox3.setChecked(CHECK3==1);
		CheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					CHECK3 = 1;
				}else CHECK3= 0;
				saveData();
				if (cb_switch.isChecked()) openService();
			}
		});


	}
	@Override
	protected void onResume() {

		super.onResume();
		// The name must equal MainService's full class name, because isServiceRunning compares
		// exact strings.
		cb_switch.setChecked(isServiceRunning(this,"com.valroto.next.MainService"));
	}
	
	public void showHelp() {
		// Not cancelable, so the positive button is the only way out; that button also switches
		// off the help on launch.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("\u4f7f\u7528\u8bf4\u660e");
		builder.setMessage(getResources().getString(R.string.help));
		builder.setCancelable(false);
		builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("showHelp", 0);
				// commit writes synchronously before the dialog closes.
				editor.commit();
			}
		});
		builder.show();
	}
	/**
	 * Called by QuickSettingService; the null check covers the case where no activity has been
	 * created yet or it has been destroyed.
	 */
	public static void setServiceStatus(boolean bool){
		if(cb_switch != null) {
			cb_switch.setChecked(bool);
		}
	}
	/**
	 * Saves all four values in one commit; the service only sees them on its next start command.
	 */
	public void saveData(){
		SharedPreferences settings = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("t",ACCELERATE_VALUE);
		editor.putInt("check1",CHECK1);
		editor.putInt("check2",CHECK2);
		editor.putInt("check3",CHECK3);
		editor.commit();
		if (cb_switch.isChecked()) openService();
	}
	
	public void openService(){
		Intent service = new Intent(MainActivity.this, MainService.class);
		startService(service);
		
		// requestListeningState exists only from API 24; it asks the system to bind the tile so
		// that onStartListening refreshes its state.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			TileService.requestListeningState(this,new ComponentName(this,QuickSettingService.class));
		}
	}
	
	public void closeService(){
		Intent service = new Intent(MainActivity.this, MainService.class);
		stopService(service);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			TileService.requestListeningState(this,new ComponentName(this,QuickSettingService.class));
		}
	}
	
	/**
	 * Returns false for an empty name; otherwise scans up to 1000 running services for an exact
	 * class-name match.
	 */
	public static boolean isServiceRunning(Context ctx, String serviceName) {
		if (TextUtils.isEmpty(serviceName)) {
			return false;
		}
		ActivityManager myManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(1000);
		for (int i = 0; i<runningService.size();i++) {
			if (runningService.get(i).service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static reference so the finished activity can be collected.
		if (cb_switch == findViewById(R.id.cb_switch)) cb_switch = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back sends the task to the background instead of finishing, so the activity and its
		// static switch stay alive.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			moveTaskToBack(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// The button stops the service before closing the screen, unlike Back.
		if(v.getId() == R.id.button){
			closeService();
			finish();
		}
		if(v.getId() == R.id.iv_help) {
			showHelp();
		}
	}
}
