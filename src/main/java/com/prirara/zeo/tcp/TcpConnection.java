package com.prirara.zeo.tcp;

import com.prirara.zeo.media.AudioSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Owns one TLS socket; send() starts this thread as the reader after the call-id handshake returns
 * 1.
 */
public final class TcpConnection extends Thread
{

    int tid ;
    volatile boolean running ;
    String host;
    int port;
    AudioSession callback;
    int packetSize;
    InputStream input;
    OutputStream output;
    SSLSocket socket;
    boolean closed ;
    String callId;

   public TcpConnection(String host, int port, AudioSession audioSession,
		int threadId, int packetSize, String callId) {
	   
	    running = true;
	    this.input = null;
	    this.output = null;
	    this.socket = null;
	    this.closed = false;
	   this.host = host;
	   this.port = port;
	   this.callback = audioSession;
	   this.packetSize = packetSize;
	   this.tid = threadId;
	   this.callId=callId;
	   
	   

	   try 
	{
		    
		// WE USE TLS - TRANSPORT SECURITY
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key and trust managers make the context use the platform defaults.
		sslContext.init(null, null, new SecureRandom());
		SSLSocketFactory sslFactory = sslContext.getSocketFactory();
		
		TlsSocketFactory socketFactory = new TlsSocketFactory(sslFactory);
		
		
		this.socket = (SSLSocket) socketFactory.createSocket(host, port);
		this.socket.setUseClientMode(true);
		// The handshake happens in the constructor; on any failure the exception is printed, the
		// socket closed and the streams may stay null.
		this.socket.startHandshake();
		this.input = this.socket.getInputStream();
		this.output = this.socket.getOutputStream();
		this.socket.setTcpNoDelay(true);
		// A blocked read throws after 60 seconds; run() catches it and keeps reading.
		this.socket.setSoTimeout(60000);
	}
	 catch (Exception e) 
	{
	e.printStackTrace();
	try { if (this.socket != null) this.socket.close(); } catch (Exception closeFailed) { }
	}
	    
	   }

	/**
	 * Code is the byte count to write. Exactly 64 means handshake: returns 1 on success, -1 when
	 * the call is gone or closing, 0 otherwise (a failed handshake closes the socket). Any other
	 * count writes and returns 1, or 0 when the write fails.
	 */
	public final int send(byte[] data, int code)
	  {
	    try
	    {
	      // A 64-byte packet is the call-id handshake; the server's reply decides the result
	      if (code == 64)
	      {
	        this.output.write(data, 0, code);
	        this.output.flush();
	        
	        byte[] reply = new byte[64];
	        // The reply must arrive within this one read of at most 64 bytes.
	        int count = this.input.read(reply);
	        
	        String response = new String(reply, 0, count);
	        if (response.contains("success"))
	        {
	          code = 1;
	        }
	        else if ((response.contains("callnotfound")) || (response.contains("404- Not found")) || (response.contains("callunderclose")))
	        {
	          code = -1;
	        }
	        else
	        {
	          code = 0;
	        }
	      }
	      else
	      {
	        this.output.write(data, 0, code);
	        this.output.flush();
	        return 1;
	      }
	    }
	    catch (Exception e1)
	    {
	      code = 0;
	      e1.printStackTrace();
	      return code;
	    }
	    try
	    {
	      
	      // The reader thread is started only after a successful handshake.
	      if (code == 1) {
	        start();
	      } else {
	        this.socket.close();
	      }
	     
	      
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return code;
	  }

	  public final void run()
	  {
	    byte[] buffer = null;
	    this.running = true;
	    int count = 0;
	    // Read timeouts are skipped; reading stops when the stream ends, a read fails or running is
	    // cleared
	    while (this.running)
	    {
	      try
	      {
	        // A new buffer for every read, so the callback may keep it; packetSize 2 gives 40
	        // bytes.
	        buffer = new byte[this.packetSize * 20];
	        count = this.input.read(buffer, 0, this.packetSize * 20);
	        // End of stream (-1) or a zero-length read stops the reader, which then closes the
	        // socket.
	        if (count > 0)
	        {
	          this.callback.onPacketReceived(buffer, count);
	        }
	        else
	        {
	          this.running = false;
	          break;
	        }
	      }
	      catch (Exception e)
	      {
	        e.printStackTrace();
	        if (!(e instanceof SocketTimeoutException))
	          break;
	      }
	    }
	    try
	    {
	      // The closed flag keeps the socket from being closed twice.
	      if (!this.closed)
	      {
	        this.socket.close();
	        this.running = false;
	        this.closed = true;
	      
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }
}
