package com.prirara.zeo.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.codec.StreamConfig;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.ui.SettingsPreferenceActivity;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;

import java.net.InetAddress;
import java.util.zip.DataFormatException;

/**
 * Base of the call-audio transports (RTP over UDP, dynamic-port UDP, TLS streams): the voice-call
 * recorder and player (8 kHz mono 16-bit), the codec, the server's media settings and the one
 * receive path that decodes and plays what arrives.
 */
public abstract class AudioSession {

	static final int SAMPLE_RATE = 8000;

	/** Call-ID of the latest ringing or progressing call; each new session takes it as callId. */
	public static String lastCallId;

	protected final Context context;
	protected final AudioSession listener = this;
	protected final AudioRecord recorder;
	protected final AudioTrack player;
	protected final RtpPlayer codec = new RtpPlayer();
	protected final int encoderHandle;
	protected final PowerManager.WakeLock sessionGuard;
	public final AudioRouter audioRouter;

	protected String host;
	protected int port;
	protected InetAddress remoteAddress;
	protected int remotePort;

	protected String transportMode;
	protected String callId;
	protected String ptimeSpec;
	protected int packetSize;
	protected int streamCount;
	protected int newPortCount;
	protected int newPortThreshold;
	protected int spPortThreshold;
	protected boolean sendInitBurst;

	/**
	 * Host and port are the remote media address; the local port is the one offered in our SDP
	 * (the senders bind fresh sockets of their own).
	 */
	protected AudioSession(Context context, String host, int port, int localPort,
			StreamConfig.CallListener negotiated) {
		this.context = context;
		this.host = host;
		this.port = port;
		this.remotePort = port;
		try {
			remoteAddress = InetAddress.getByName(host);
		} catch (Exception e) {
			e.printStackTrace();
		}
		transportMode = CallSettings.getInstance().transportMode;
		callId = lastCallId;

		// The media settings the server sent with the account configuration
		SharedPreferences prefs = context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
		ptimeSpec = prefs.getString(Constants.ptimeValuesKey, "11");
		packetSize = prefs.getInt(Constants.tcpPtimeKey, 2);
		streamCount = prefs.getInt(Constants.tcpSockIncKey, 1);
		sendInitBurst = prefs.getBoolean(Constants.isStunFromOmsKey, false);
		newPortThreshold = prefs.getInt(Constants.omsUdpCountKey, 500);
		spPortThreshold = prefs.getInt(Constants.omsUdpspCountKey, 500);
		newPortCount = prefs.getInt(Constants.omsTcpCountKey, 500);

		int recordSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize) {
			@Override
			public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
				int count = super.read(audioData, offsetInShorts, sizeInShorts);
				if (AppConfig.volBoosterEnabled)
					scale(audioData, offsetInShorts, count, AppConfig.micGain);
				return count;
			}
		};
		int playSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playSize,
				AudioTrack.MODE_STREAM);

		// Echo, noise and gain settings switch the platform's effects on the recorder
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int audioSession = recorder.getAudioSessionId();
		if (settings.getBoolean(SettingsPreferenceActivity.echoPrefKey, true)
				&& AcousticEchoCanceler.isAvailable())
			enable(AcousticEchoCanceler.create(audioSession));
		if (settings.getBoolean(SettingsPreferenceActivity.noisePrefKey, true)
				&& NoiseSuppressor.isAvailable())
			enable(NoiseSuppressor.create(audioSession));
		if (settings.getBoolean(SettingsPreferenceActivity.gainPrefKey, true)
				&& AutomaticGainControl.isAvailable())
			enable(AutomaticGainControl.create(audioSession));

		encoderHandle = codec.open();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sessionGuard = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zeo:call");
		audioRouter = new AudioRouter(context);
	}

	public abstract void start();

	public abstract void stop();

	/**
	 * Decodes what a receiver got (profile G packets are compressed first) and plays it, with the
	 * speaker gain while the speaker booster is on.
	 */
	public synchronized void onPacketReceived(byte[] data, int length) {
		if (transportMode.substring(0, transportMode.length() - 4).equals(Constants.udpProfileG)) {
			try {
				data = Compressor.decompress(data, length);
			} catch (DataFormatException e) {
				return;
			}
			length = data.length;
		}
		short[] samples = new short[length / 20 * 160];
		int count = RtpPlayer.decode(encoderHandle, data, length, samples);
		if (AppConfig.spkBoosterEnabled)
			scale(samples, 0, count, AppConfig.speakerGain);
		byte[] pcm = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		player.write(pcm, 0, pcm.length);
	}

	static void scale(short[] samples, int offset, int count, double gain) {
		for (int i = offset; i < offset + count; i++)
			samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
					Math.round(samples[i] * gain)));
	}

	private static void enable(AudioEffect effect) {
		if (effect != null)
			effect.setEnabled(true);
	}
}
