package com.prirara.zeo.net;

/**
 * An RTP (version 2) packet laid out in a caller's buffer: the 12-byte header, then the payload.
 */
public final class RtpPacket {

	static final int HEADER_LENGTH = 12;

	final byte[] packet;
	int length;

	public RtpPacket(byte[] buffer, int length) {
		this.packet = buffer;
		this.length = length;
		if (length >= HEADER_LENGTH)
			packet[0] = (byte) 0x80;
	}

	public final void setPayloadType(int payloadType) {
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
	}

	public final void setSequenceNumber(int sequenceNumber) {
		packet[2] = (byte) (sequenceNumber >> 8);
		packet[3] = (byte) sequenceNumber;
	}

	public final void setTimestamp(long timestamp) {
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
	}

	public final void setPayload(byte[] payload, int payloadLength) {
		System.arraycopy(payload, 0, packet, HEADER_LENGTH, payloadLength);
		length = HEADER_LENGTH + payloadLength;
	}

	public final byte[] getPacket() {
		return packet;
	}

	public final int getLength() {
		return length;
	}
}
