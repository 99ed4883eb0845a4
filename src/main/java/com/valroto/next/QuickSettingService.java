/*
 * Quick settings tile that toggles MainService. Whenever the tile starts listening, it takes its
 * on or off state from the running-service check. A click flips the state, starts or stops the
 * service, and then calls onStopListening, which pushes the service's running state to
 * MainActivity's switch.
 */
package com.valroto.next;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingService extends TileService {
    private final int STATE_OFF = 0;
    private final int STATE_ON = 1;
    private final String LOG_TAG = "QuickSettingService";
    
    /**
     * Starts as on only until onStartListening sets it from the real service state.
     */
    private int toggleState = STATE_ON;
    
    @Override
    public void onTileAdded() {

    }

    @Override
    public void onTileRemoved() {

    }

    @Override
    public void onClick() {

        if (toggleState == STATE_ON) {
            toggleState = STATE_OFF;
            getQsTile().setState(Tile.STATE_INACTIVE);

            Intent startIntent = new Intent(this, MainService.class);
            stopService(startIntent);
        } else {
            toggleState = STATE_ON;
            getQsTile().setState(Tile.STATE_ACTIVE);
            Intent startIntent = new Intent(this, MainService.class);
            startService(startIntent);
        }
        getQsTile().updateTile();
        // Called directly so that the activity's switch follows the tile's click.
        onStopListening();
    }

    @Override
    public void onStartListening() {
        if (MainActivity.isServiceRunning(this,"com.valroto.next.MainService")){
            toggleState = STATE_ON;
            getQsTile().setState(Tile.STATE_ACTIVE);
        }else {
            toggleState = STATE_OFF;
            getQsTile().setState(Tile.STATE_INACTIVE);
        }
        getQsTile().updateTile();
    }

    @Override
    public void onStopListening() {
        // Changing the switch fires its listener, which in turn starts or stops the service.
        MainActivity.setServiceStatus(MainActivity.isServiceRunning(this,"com.valroto.next.MainService"));
    }
}
