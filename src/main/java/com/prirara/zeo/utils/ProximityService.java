/*
 * Blanks the screen while the proximity sensor reports something close, through a proximity
 * screen-off wake lock. onCreate builds the lock and subscribes to the default proximity sensor;
 * each reading then acquires or releases the lock, and onDestroy unsubscribes before releasing it.
 */
package com.prirara.zeo.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs during a call: turns the screen off while something is near the proximity sensor.
 */
public class ProximityService extends Service implements SensorEventListener {

    private SensorManager sensorManager;
    private PowerManager.WakeLock proximityWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityService");
        // Not reference counted, so many near readings that each call acquire are undone by one
        // release.
        proximityWakeLock.setReferenceCounted(false);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A device with no proximity sensor gets no listener, so the lock is never acquired.
        if (proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings below the sensor's maximum range count as near; with a 5.0 range, 0.0 acquires
        // and 5.0 releases.
        if (event.values[0] < event.sensor.getMaximumRange())
            proximityWakeLock.acquire();
        else
            proximityWakeLock.release();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late reading from acquiring the lock again after the release
        // below.
        sensorManager.unregisterListener(this);
        proximityWakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
