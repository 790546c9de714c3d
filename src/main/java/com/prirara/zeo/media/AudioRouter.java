package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Where a call's audio goes: earpiece or speaker, and whether bluetooth SCO carries it.
 */
public final class AudioRouter {

	public boolean speakerOn = false;
	public boolean bluetoothScoOn = false;
	public final AudioManager audioManager;

	public AudioRouter(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A call starts on the earpiece; the speaker toggle flips speakerOn from here
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(false);
	}
}
