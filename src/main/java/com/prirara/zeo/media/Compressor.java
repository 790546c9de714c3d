package com.prirara.zeo.media;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate compression of RTP profile G payloads.
 */
public final class Compressor {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		byte[] buffer = new byte[1024];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data, int length) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data, 0, length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(length * 4);
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("truncated");
				out.write(buffer, 0, count);
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
