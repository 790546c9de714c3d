/*
 * Captures microphone audio, encodes it in fixed-size groups, and sends each group as a raw UDP
 * datagram to the negotiated remote address. start() begins recording and playback and launches
 * SendLoop, which spawns the worker thread that owns the socket and a DynPortReceiver bound to it.
 * After a fixed number of passes the worker switches to a fresh socket and starts a new receiver,
 * and it adopts the port last published in DynPortReceiver.dynPort as the new destination. stop()
 * clears running, and the worker then closes the socket, releases the recorder and, through
 * releaseRtp, closes the encoder once.
 */
package com.prirara.zeo.c.dynport;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioRouter;
import com.prirara.zeo.media.AudioSession;
import com.prirara.zeo.c.rtp.RtpSender;
import com.prirara.zeo.codec.StreamConfig;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.utils.DialerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Dynamique port sender
 */
public final class DynPortSender extends AudioSession {

	public static boolean encodeEnabled = true;

	Thread thread = null;

	volatile boolean running = true;
	boolean finished = false;
	boolean started = false;
	/**
	 * Number of recorded samples encoded into each datagram, read in 160-sample chunks and
	 * recomputed from ptimeSpec when the worker starts.
	 */
	int frameBytes = 1760;

	int sentCount = 0;
	
	boolean closing = false;

	public DynPortSender(Context context, String host, int port,
			int localPort, StreamConfig.CallListener negotiated) {
		super(context, host, port, localPort, negotiated);
	}

	// Send packet loop

	final class SendLoop implements Runnable {
		@Override
		public final void run() {

			finished = false;
			// releaseRtp requires started, so the encoder is closed only for a session whose send
			// loop actually ran.
			started = true;
			
			// Taken once before the worker starts, so a network change during the call does not
			// alter the frame size.
			String netType = DialerUtils.networkType(context);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					DynPortReceiver udpReciever = null;
					
					DatagramSocket socket = null;
	                
	                try{
	                	
	                	if ( ptimeSpec.contains(",") ) {
	                		
	                		if(CallSettings.getInstance().password!=null)
	                		frameBytes = Integer.parseInt(ptimeSpec.split(",")[0]) * 160;
	                		
	            			// The wifi test overrides any value set by the password check. For
	            			// ptimeSpec "2,6" mobile gives 960 and wifi gives 320; without a
	            			// comma, wifi always uses 1760.
	            			if (!netType.equals("wifi"))
	            				frameBytes = Integer.parseInt(ptimeSpec.split(",")[1]) * 160;
	            			else {
	            				frameBytes = Integer.parseInt(ptimeSpec.split(",")[0]) * 160;
	            			}
	            			
	            		} else {
	            			
	            			if(CallSettings.getInstance().password!=null)
	            				frameBytes = Integer.parseInt(ptimeSpec) * 160;
	            			
	            			if (!netType.equals("wifi"))
	            				frameBytes = Integer.parseInt(ptimeSpec) * 160;
	            			else {
	            				frameBytes = 1760;
	            			}
	            			
	            		}
	                	
	                	
	    				// Шлем серию "дымовых" пакетов
	                	byte[] b = DialerUtils.buildPacket();
	    				socket = new DatagramSocket();
	    		
	    				
	    				// The receiver is started before the burst so that any reply to the burst
	    				// is read on the same socket.
	    				udpReciever =  new DynPortReceiver(socket, listener,0);
	    				udpReciever.start();
	    				
	    				// Sends the same built packet three times, 100 ms apart. Any exception in
	    				// this setup, including a bad ptimeSpec, is swallowed, and the frame size
	    				// keeps whatever value it had.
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
	                
	                
	        		// Guards against a ptimeSpec of 0, which would otherwise make the encode loop
	        		// read nothing.
	        		if (frameBytes == 0)
	        			frameBytes = 1760;  // default ptime 11
	        		
	    			int startCount = 0;
	    			int spPortCount = 0;
	                
	        		while (running) {
	        			
	        			//change remote port!
	        			if (spPortCount == spPortThreshold) {
	        				    if (DynPortReceiver.dynPort > 0) {
	        				    	remotePort = DynPortReceiver.dynPort;
	        				    }
	        				    try {
	        						DatagramSocket previous = socket;
	        						socket = new DatagramSocket();
	        						// Closing the old socket makes the old receiver's blocking
	        						// receive fail, which ends that thread.
	        						previous.close();
	        						if (udpReciever != null)
	        							udpReciever.running = false;
	        						udpReciever =  new DynPortReceiver(socket, listener, startCount);
	        						udpReciever.start();
	        						sentCount = 0;
	        						spPortCount = 0;
	        						
	        					} catch (SocketException e1) {
	        						e1.printStackTrace();
	        						spPortCount = 0;
	        					}
	        			} 
	        			
	        			spPortCount++; //dynportcount
	        			
	        			
	        			short[] psBuffer = new short[4048];
	        			byte[] pdBuffer = new byte[4048];
	        			ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
	        			
	        			// When the flag is false, the loop spins without reading audio, and
	        			// spPortCount still advances on each pass.
	        			if (RtpSender.encodeEnabled) {
	        				
	        				// With 1760 samples this runs 11 times, appending each encoded chunk
	        				// to baos.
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
	         	    		
	         	    		DatagramPacket sendPacket = new DatagramPacket(pdBuffer, encLen,
    	        			        		remoteAddress, remotePort);

        					try {
        						
        						// An empty encoding sends nothing but still counts. A failed send
        						// skips both counters.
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
	        		
	        		// Teardown runs only after stop() has cleared running. Locking on the sender
	        		// keeps recorder.release() from interleaving with stop()'s recorder.stop().
	        		socket.close();
	        		// released here, once the loop no longer reads it and stop() has stopped it
	        		synchronized (DynPortSender.this) {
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
		// Recording and playback start before the loop, because the worker reads from recorder
		// right away.
		sessionGuard.acquire();
		
		recorder.startRecording();
		player.play();
		thread = new Thread(new SendLoop());
		thread.start();
	}
	

	@Override
	public final synchronized void stop() {
		// closing is set here so that the worker's later releaseRtp call can close the encoder.
		// The recorder is only stopped here, while the worker releases it.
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
		// Closes the encoder only when all three flags are set, then clears closing so that a
		// second call does nothing.
		if ( finished && started && closing ) {
			closing = false;
			try {
				RtpPlayer.close(encoderHandle);
			} catch (Exception e) {
			}
		}
	}
}
