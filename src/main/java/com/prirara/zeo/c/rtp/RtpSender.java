/*
 * Captures microphone audio, encodes it in fixed-size groups, and sends each group over UDP in a
 * form chosen by the transport mode and network type. start() begins recording and playback and
 * launches SendLoop, whose worker thread owns the socket and a UdpReceiver bound to it. Under
 * profile F the payload is wrapped in an RtpPacket. Under profile G it is trimmed and compressed,
 * and otherwise it is sent raw. Every branch except profile F off wifi replaces the socket and
 * receiver after newPortThreshold sends. stop() clears running, and the worker then closes the
 * socket, releases the recorder and closes the encoder once through releaseRtp.
 */
package com.prirara.zeo.c.rtp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioRouter;
import com.prirara.zeo.media.AudioSession;
import com.prirara.zeo.media.Compressor;
import com.prirara.zeo.codec.StreamConfig;
import com.prirara.zeo.net.RtpPacket;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.DialerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Handle RTP packet send
 */
public final class RtpSender extends AudioSession {

	public static boolean encodeEnabled = true;

	/**
	 * The sequence number, timestamp and packet buffer are static, so every RtpSender in the
	 * process shares one sequence and one timestamp counter, and all of them write into the same
	 * packet buffer.
	 */
	static int sequenceNumber = 5678;
	/**
	 * Starts from the wall-clock milliseconds at class load and advances by payload size, not by
	 * elapsed time.
	 */
	static long timestamp = System.currentTimeMillis();
	static byte[] packetBuffer = new byte[2048];
	static RtpPacket rtpPacket = new RtpPacket(packetBuffer,
			packetBuffer.length);


	Thread thread = null;


	volatile boolean running = true;
	boolean finished = false;
	boolean started = false;
	/**
	 * Number of recorded samples encoded into each datagram, in 160-sample chunks. It defaults to
	 * 1760, or 11 chunks.
	 */
	int frameBytes = 1760;

	int sentCount = 0;
	
	boolean closing = false;

	public RtpSender(Context context, String host, int port,
			int localPort, StreamConfig.CallListener negotiated) {
		super(context, host, port, localPort, negotiated);
	}

	// Send packet loop

	final class SendLoop implements Runnable {
		@Override
		public final void run() {

			finished = false;
			started = true;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					UdpReceiver udpReciever = null;
					
					DatagramSocket socket = null;
	                
	                try{
	                	
	                	if ( ptimeSpec.contains(",") ) {
	                		
	                		if(CallSettings.getInstance().password!=null)
	                		frameBytes = Integer.parseInt(ptimeSpec.split(",")[0]) * 160;
	                		
	            			String netType = DialerUtils.networkType(context);
	            			// The wifi test overrides any value from the password check. For
	            			// ptimeSpec "2,6" mobile gives 960 and wifi gives 320, and without a
	            			// comma wifi always uses 1760.
	            			if (!netType.equals("wifi"))
	            				frameBytes = Integer.parseInt(ptimeSpec.split(",")[1]) * 160;
	            			else {
	            				frameBytes = Integer.parseInt(ptimeSpec.split(",")[0]) * 160;
	            			}
	            			
	            		} else {
	            			
	            			if(CallSettings.getInstance().password!=null)
	            				frameBytes = Integer.parseInt(ptimeSpec) * 160;
	            			
	            			String netType = DialerUtils.networkType(context);
	            			if (!netType.equals("wifi"))
	            				frameBytes = Integer.parseInt(ptimeSpec) * 160;
	            			else {
	            				frameBytes = 1760;
	            			}
	            			
	            		}
	                	
	                	
	    				// Шлем серию "дымовых" пакетов
	                	byte[] b = DialerUtils.buildPacket();
	    				socket = new DatagramSocket();
	    		
	    				
	    				// The receiver starts before the burst so that replies arrive on the same
	    				// socket.
	    				udpReciever =  new UdpReceiver(socket, listener,0);
	    				udpReciever.start();
	    				
	    				// Sends the built packet three times, 100 ms apart. Any exception here,
	    				// including a parse failure, is swallowed.
	    				if (sendInitBurst) {
	    					DatagramPacket testPacket = new DatagramPacket(b,
	    							b.length, remoteAddress, remotePort);
	    					socket.send(testPacket);
	    					Thread.sleep(100);
	    					socket.send(testPacket);
	    					Thread.sleep(100);
	    					socket.send(testPacket);
	    				}
	                	
					} catch (Exception e2) {
						
					}
	                
	                
	        		// Guards against a ptimeSpec of 0, which would make the encode loop read no
	        		// samples.
	        		if (frameBytes == 0)
	        			frameBytes = 1760;
	        		
	        		
	        		// Read once, so the branch chosen below stays fixed for the whole call even if
	        		// the network changes.
	        		String netType = DialerUtils.networkType(context);
	        		
	    			int startCount = 0;
	                
	        		while (running) {	
	        			
	        			short[] psBuffer = new short[4048];
	        			byte[] pdBuffer = new byte[4048];
	        			ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
	        			
	        			if (encodeEnabled) {
	        				
	        				// With 1760 samples this makes 11 reads of 160 samples each, appending
	        				// each encoded chunk to baos.
	        				for (int i = 0; i < frameBytes; i+=160) {
	           					int count = recorder.read(psBuffer, 0, 160);
	        					int length = RtpPlayer.encode(encoderHandle, psBuffer, 0, pdBuffer, count, count, 0);
	        					baos.write(pdBuffer, 0, length);
	        				}
	        	    		
	        	    		pdBuffer = baos.toByteArray();
	        	    		int encLen = pdBuffer.length;
	        	    		
	         	    		try {
								baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
	         	    		
	         	    		DatagramPacket sendPacket = null;
	         	    		
	        	    		//RTP profile F
    	    				if (transportMode.substring(0, transportMode.length() - 4).equals(Constants.udpProfileF) && !netType.equals("wifi")) {
    	    					
    	    					// Profile F off wifi wraps the payload in the shared RtpPacket and
    	    					// never replaces the socket.
    	    					byte[] encryptedData = Arrays.copyOfRange(pdBuffer, 0, encLen);
    	    					
    	    					rtpPacket.setPayloadType(0x12);
    	    					
    	    					rtpPacket.setPayload(encryptedData,
    	    							encryptedData.length);
    	    					
    	    					
    	    					rtpPacket.setTimestamp(timestamp);
    	    					rtpPacket.setSequenceNumber(sequenceNumber++);
    	    					
    	    					// The step uses integer division: a 220-byte payload advances the
    	    					// timestamp by 11 × 160 = 1760, and so does a 230-byte one.
    	    					timestamp += encryptedData.length / 20 * 160;
    	    					
    	    					
    	    					// The packet is copied to its real length so that the next pass
    	    					// can reuse the shared buffer.
    	    					byte[] packetData = Arrays.copyOf(
    	    							rtpPacket.getPacket(), rtpPacket.getLength());
    	    	    				

    	        	        	    sendPacket = new DatagramPacket(packetData,
    	        			        		packetData.length, remoteAddress, remotePort);    	        	        	    
    	    					
    	    				    
    	    				} else 
    	    					//RTP profile F on wifi networks

    	    					if (transportMode.substring(0, transportMode.length() - 4).equals(Constants.udpProfileF) && netType.equals("wifi")) {

    	    						// Profile F on wifi builds the same packet as the branch
    	    						// above, but also rotates the socket.
    	    						byte[] encryptedData = Arrays.copyOfRange(pdBuffer, 0, encLen);

    	    						rtpPacket.setPayloadType(0x12);

    	    						rtpPacket.setPayload(encryptedData,
    	    								encryptedData.length);


    	    						rtpPacket.setTimestamp(timestamp);
    	    						rtpPacket.setSequenceNumber(sequenceNumber++);

    	    						timestamp += encryptedData.length / 20 * 160;


    	    						byte[] packetData = Arrays.copyOf(
    	    								rtpPacket.getPacket(), rtpPacket.getLength());


    	    						sendPacket = new DatagramPacket(packetData,
    	    								packetData.length, remoteAddress, remotePort);
    	    						
    	    						// With a threshold of 100, the switch happens on the 101st
    	    						// pass, and the packet built above is sent on the new socket.
    	    						// The remote port stays unchanged.
    	    						if (sentCount == newPortThreshold) {
    	    							try {
    	    								DatagramSocket previous = socket;
    	    								socket = new DatagramSocket();
    	    								previous.close();
    	    								if (udpReciever != null)
    	    									udpReciever.running = false;
    	    								udpReciever =  new UdpReceiver(socket, listener, startCount);
    	    	    						udpReciever.start();
    	    	    						sentCount = 0;
    	    	    						
    	    							} catch (SocketException e1) {
    	    								e1.printStackTrace();
    	    							}
    	    						}
    	    						
    	    					} else        		
    	    					
    	    					//RTP profile G
    	    					if (transportMode.substring(0, transportMode.length() - 4).equals(Constants.udpProfileG)) {
    	        	    		
    	    						// Trims the payload to a multiple of 20 bytes, so 230 bytes
    	    						// become 220, before compression. encLen then becomes the
    	    						// compressed size.
    	    						byte[] encryptedData  = Arrays.copyOf(pdBuffer, encLen - encLen % 20); 								                	   
    	    						
    	    						byte[] encData = Compressor.compress(encryptedData);
    	    						encLen = encData.length;
    	    						
    	    						if (sentCount == newPortThreshold) {
    	    							try {
    	    								DatagramSocket previous = socket;
    	    								socket = new DatagramSocket();
    	    								previous.close();
    	    								if (udpReciever != null)
    	    									udpReciever.running = false;
    	    								udpReciever =  new UdpReceiver(socket, listener, startCount);
    	    	    						udpReciever.start();
    	    	    						sentCount = 0;
    	    	    						
    	    							} catch (SocketException e1) {
    	    								e1.printStackTrace();
    	    							}
    	    						}
    	    						
    	    						sendPacket = new DatagramPacket(encData, encLen,
    	        			        		remoteAddress, remotePort);

    	    					}
    	        	    		else{
    	        	    			
    	        	    			// Any other mode sends the raw encoded bytes, with the same
    	        	    			// socket rotation.
    	        	    			if (sentCount == newPortThreshold) {
    	    							try {
    	    								DatagramSocket previous = socket;
    	    								socket = new DatagramSocket();
    	    								previous.close();
    	    								if (udpReciever != null)
    	    									udpReciever.running = false;
    	    								udpReciever =  new UdpReceiver(socket, listener, startCount);
    	    	    						udpReciever.start();
    	    	    						sentCount = 0;
    	    	    						
    	    							} catch (SocketException e1) {
    	    								e1.printStackTrace();
    	    							}
    	    						}
    	        	    			
    	        	    			sendPacket = new DatagramPacket(pdBuffer, encLen,
    	        			        		remoteAddress, remotePort);
    	        	    		}
    	            		
    	            		
    	            		
        					try {
        						
        						// An empty payload sends nothing but still counts. A failed send
        						// advances neither counter, which delays the next rotation.
        						if (encLen > 0) {
        							socket.send(sendPacket);
        						}
        						startCount++;
        						sentCount++;
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        				        				        		
	        			}
	        		}
	        		
	        		// Runs only after stop() has cleared running. Locking on the sender keeps
	        		// recorder.release() from overlapping stop()'s recorder.stop().
	        		socket.close();
	        		// released here, once the loop no longer reads it and stop() has stopped it
	        		synchronized (RtpSender.this) {
	        			recorder.release();
	        		}
	        		finished = true;
	        		releaseRtp();
				}
			}).start();
		}
	}

	
	@Override
	public final void start() {
		// Recording must begin before the loop starts, because the worker calls recorder.read
		// immediately.
		sessionGuard.acquire();
		
		recorder.startRecording();
		player.play();
		thread = new Thread(new SendLoop());
		thread.start();
	}
	

	@Override
	public final synchronized void stop() {
		// Setting closing lets the worker's final releaseRtp close the encoder. The recorder is
		// stopped here but released by the worker.
		closing = true;
		running = false;
		try {
			player.stop();
			recorder.stop();
			player.release();
			sessionGuard.release();
		} catch (Exception e) {
		}
	}
	
	final synchronized void releaseRtp() {
		// Closes the encoder only when all three flags are set, and clears closing so that it runs
		// at most once.
		if ( finished && started && closing ) {
			closing = false;
			try {
				RtpPlayer.close(encoderHandle);
			} catch (Exception e) {
			}
		}
	}
}
