// Stands in for the native G.729 codec library: a plain lossy codec, 160 samples <-> 20 bytes.
package com.zayan.sip.media;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtpPlayer {

	static final int FRAME_SAMPLES = 160, FRAME_BYTES = 20, STEP = FRAME_SAMPLES / FRAME_BYTES;
	static final Set<Integer> openHandles = ConcurrentHashMap.newKeySet();
	static final AtomicInteger nextHandle = new AtomicInteger(1);

	int handle;

	/** Opens this codec's handle (once) and returns it. */
	public synchronized int open() {
		if (handle == 0) {
			handle = nextHandle.getAndIncrement();
			openHandles.add(handle);
		}
		return handle;
	}

	public synchronized void close() {
		close(handle);
		handle = 0;
	}

	public static void close(int handle) {
		openHandles.remove(handle);
	}

	/**
	 * Encodes whole 160-sample frames of the first min(count, length) samples into out at
	 * outOffset: each byte is the mean of 8 samples in steps of 256. Returns the bytes written.
	 */
	public static int encode(int handle, short[] samples, int offset, byte[] out, int count, int length, int outOffset) {
		if (!openHandles.contains(handle))
			return 0;
		int bytes = Math.min(count, length) / FRAME_SAMPLES * FRAME_BYTES;
		for (int b = 0; b < bytes; b++) {
			int sum = 0;
			for (int s = 0; s < STEP; s++)
				sum += samples[offset + b * STEP + s];
			out[outOffset + b] = (byte) Math.max(-128, Math.min(127, Math.round(sum / (STEP * 256f))));
		}
		return bytes;
	}

	/** Decodes the whole 20-byte frames of data[0..length) into out. Returns the samples written. */
	public static int decode(int handle, byte[] data, int length, short[] out) {
		if (!openHandles.contains(handle))
			return 0;
		int bytes = length / FRAME_BYTES * FRAME_BYTES;
		for (int b = 0; b < bytes; b++)
			for (int s = 0; s < STEP; s++)
				out[b * STEP + s] = (short) (data[b] * 256);
		return bytes * STEP;
	}
}
