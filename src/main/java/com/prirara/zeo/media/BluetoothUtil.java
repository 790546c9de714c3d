package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;

/**
 * Bluetooth headset audio (SCO) for calls; prepare() runs before each call.
 */
public final class BluetoothUtil {

	static AudioManager audioManager;

	public static void prepare(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** True when the device has bluetooth and it is switched on. */
	public static boolean isAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** True when the platform can carry call audio over bluetooth SCO. */
	public static boolean isSupported() {
		return audioManager != null && audioManager.isBluetoothScoAvailableOffCall();
	}

	public static void setBluetoothScoOn(boolean on) {
		if (on)
			audioManager.startBluetoothSco();
		else
			audioManager.stopBluetoothSco();
		audioManager.setBluetoothScoOn(on);
	}
}
