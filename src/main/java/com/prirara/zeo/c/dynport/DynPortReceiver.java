/*
 * Runs a receive thread on a socket owned by DynPortSender and hands each datagram's payload to
 * the AudioSession listener. A datagram whose length is not a multiple of 10 carries a port number
 * in its trailing remainder bytes, which is stored in the static dynPort for the sender to read
 * when it replaces its socket. The loop ends on a 10-second receive timeout, on an IOException
 * such as the sender closing the socket, or when running is found cleared after a receive returns.
 */
package com.prirara.zeo.c.dynport;

import com.prirara.zeo.media.AudioSession;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.utils.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Handle received UDP packet that is modified by adding dynport number
 */


public final class DynPortReceiver extends Thread {
	
	boolean running = true;
	
	private DatagramSocket socket;
	int startCount;
	
	AudioSession listener;
	InetAddress localAddress;
	
	String transportMode = CallSettings.getInstance().transportMode;
	
	/**
	 * Set to 12 when the mode, minus its last four characters, equals the profile F constant, so
	 * that many leading bytes are dropped before the listener sees the payload.
	 */
	int headerOffset = 0;
	
	public static int dynPort = 0;
	
	public DynPortReceiver(DatagramSocket socket, AudioSession listener, int startCount) {
		
		this.socket = socket;
		this.startCount = startCount;
		
		//RTP profile F
		if (transportMode.substring(0, transportMode.length() - 4).equals(Constants.udpProfileF))
			headerOffset = 12;
					
		try {
			this.socket.setSoTimeout(10000);
			localAddress = InetAddress.getByName("localhost");
			this.listener = listener;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	
	@Override
	public final void run() {
		byte[] buf = new byte[4024];
		DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);

		try {
			
			while (running) {

				socket.receive(recvPacket);				
				if (!running) {
					break;
				} 
				
				//get dynamic port
				int remDyn = recvPacket.getLength() % 10;				
				if (remDyn != 0) {
					byte[] data = recvPacket.getData();
					int pos = recvPacket.getLength()-remDyn;
					// Reads the first two trailing bytes as an unsigned big-endian 16-bit value; a
					// 203-byte datagram gives remDyn 3 and pos 200, and bytes 0x1F, 0x90 there
					// yield 8080.
					dynPort = (((data[pos] << 8) & 0xFF00) | (data[pos+1] & 0xFF));
				}
				
				// The payload passed on excludes the header offset and the trailing port bytes,
				// and its valid length is given separately.
				this.listener.onPacketReceived(Arrays.copyOfRange(recvPacket.getData(), headerOffset, recvPacket.getData().length-remDyn), recvPacket.getLength() - remDyn - headerOffset);

			}
		} catch (SocketTimeoutException e) {
			socket.close();
			System.out.println("Socket Timeout");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
