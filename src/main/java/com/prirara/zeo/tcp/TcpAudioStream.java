/*
 * Captures microphone audio, encodes it and streams it to host:port over a pool of socketCount TLS
 * connections. start opens the codec, recorder and player, then runs SendTask on its own thread.
 * SendTask handshakes one connection per slot with a 64-byte call-id packet, then loops reading,
 * encoding and writing packets to the slot at socketIndex. Background threads replace connections
 * and move socketIndex along. stop clears running, which ends the loop and tells every connection
 * to stop.
 */
package com.prirara.zeo.tcp;

import android.content.Context;

import com.zayan.sip.media.RtpPlayer;
import com.prirara.zeo.media.AudioSession;
import com.prirara.zeo.codec.StreamConfig.CallListener;
import com.prirara.zeo.c.rtp.RtpSender;

import java.io.ByteArrayOutputStream;

public class TcpAudioStream extends AudioSession 
{
	Thread sendThread;
	/**
	 * Shared by stop, the send loop and the replacement threads; it is volatile so the loop sees a
	 * clear made by stop.
	 */
	volatile boolean running;
	static int callCounter = 0;
	int failCount;
	int socketCount;
	static int socketIndex = 0;
	
	public TcpAudioStream(Context context, String host, int port, int localPort, CallListener negotiated) 
	{
		super(context, host, port, localPort, negotiated);
		sendThread = null;
		running = true;
		failCount = 0;
		// Pool size, fixed for this session; it sizes the connection array and bounds the slot
		// rotation.
		socketCount = streamCount;
	}

	@Override
	public final void start() 
	{
		codec.open();
		recorder.startRecording();
		player.play();
		sendThread = new Thread(new SendTask());
		sendThread.start();
	}

	@Override
	public final void stop() 
	{
		running = false;

		try 
		{
			player.stop();
			recorder.stop();
			recorder.release();
			player.release();
			codec.close();

		} catch (Exception exception) 
		{
			exception.printStackTrace();
		}
	}

	final class SendTask implements Runnable 
	{
		public final void run() 
		{

			int encodedLen  = 0;
			int sampleCount   = 0;
			
			// Samples per packet, read in 160-sample chunks: packetSize 10 gives 1600 samples,
			// read as ten chunks.
			int frameSize = packetSize * 160;
			short tempBuffer[] = new short[4096];
			byte out[] = new byte[2048];
			running = true;
			player.play();
			recorder.startRecording();
			
			TcpConnection[] connections = new TcpConnection[socketCount];
			
			callId = (new StringBuilder()).append("call_id: ").append(callId).toString();
			// Fixed at 64 bytes so that TcpConnection.send treats it as the handshake; the call-id
			// text must fit, and the remaining bytes stay zero.
			byte[] sndData = new byte[64];
			byte[] callIdBytes = callId.getBytes();
			
			for (int j = 0; j < callIdBytes.length; j++)
				sndData[j] = callIdBytes[j];

			// callCounter and socketIndex are static: thread ids and the send slot start again at 0
			// for this call.
			callCounter = 0;
			socketIndex = 0;
			for (int s = 0; s < socketCount; s++) 
			{ 
				int tryCount = 0;
				int returnVal;
				
				// Retries while the handshake returns 0, for up to five tries (after the fifth,
				// tryCount 5 exceeds 4) or until running clears; a -1 reply or five failures leave
				// the slot null.
				do 
				{
					
					TcpConnection con = new TcpConnection(host, port,listener, callCounter++, packetSize, "");
					
					tryCount++;
					returnVal =con.send(sndData, sndData.length);
					
					if (returnVal == 1) 
						connections[s] = con;
					
				} while (!((tryCount > 4) || (!running)) && (returnVal == 0));
			}

			// Counts loop passes since the last connection refresh, including passes whose packet
			// was dropped.
			int portCount = 0;
			
			while (running)
			{
				ByteArrayOutputStream strm = new ByteArrayOutputStream(1000);
				if (RtpSender.encodeEnabled) 
						{
						byte[] sndbuffer = null;

						if (frameSize == 0)
							frameSize = 1600;

						for (int i = 0; i < frameSize; i += 160) 
							{
							// The count actually read, which may be below 160, is passed to the
							// encoder as the sample count.
							sampleCount = recorder.read(tempBuffer, 0, 160);

							encodedLen = RtpPlayer.encode(encoderHandle,tempBuffer, 0, out, sampleCount, sampleCount, 0);
							strm.write(out, 0, encodedLen);
							}

						sndbuffer = strm.toByteArray();
						encodedLen = sndbuffer.length;

							// Only an encoded packet of exactly packetSize*20 bytes is sent;
							// others are dropped. A send result of 0, or an empty slot (no
							// connection was made for it), ends streaming.
							if (encodedLen == packetSize * 20) 
							{

							TcpConnection current = connections[socketIndex];
							int result = current == null ? 0 : current.send(sndbuffer,encodedLen);
											if (result == 0) 
											{
											running = false;
											break;
											}
							} 
							failCount = 0;
							failCount++;

							// Every newPortCount packets a fresh connection replaces the current one
							if (portCount == newPortCount) 
							{
									// Handshakes a new connection for the current slot, retrying
									// while the reply is 0 and streaming goes on. On success it
									// stops the old connection, installs the new one and ends the
									// loop; on -1 it stops the old connection and gives up.
									Thread t = new Thread() 
									{
										public final void run()
										{
											
											TcpConnection con = null;
											int successCount = 0;
											int ret;

												do 
												{
													 con = new TcpConnection(host,port, listener, callCounter++,packetSize, "");
													ret = con.send( sndData, sndData.length);
													if (ret == 1)
													{
														if (connections[socketIndex] != null)
															connections[socketIndex].running = false;
														connections[socketIndex] = con;
														// one write, so the send thread never sees the pool size
														socketIndex = (socketIndex + 1) % socketCount;
														successCount++;

														if ((successCount > 2)&& (running)) 
														{
															break;
														}

													} 
													else if (ret == -1)
													{
														if (connections[socketIndex] != null)
															connections[socketIndex].running = false;
														break;
													}
												

											} while (ret == 0 && running);
										}
									};

									t.start();

									portCount = 0;
							}

							portCount = portCount + 1;
						}
				}
			try 
			{
				
				// Clearing each connection's running flag ends its read loop, after which
				// TcpConnection.run closes that socket.
				for (int i = 0; i < socketCount; i++) 
					{
						if (connections[i] != null)
							connections[i].running = false;
					}
			} 
			catch (Exception e) 
			{
			}
		}
	 }
}
