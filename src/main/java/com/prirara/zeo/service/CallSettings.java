package com.prirara.zeo.service;

import java.io.Serializable;

/** Simple class that holds properties we use persistent during differnt calls for one account**/
public final class CallSettings implements Serializable {

	/**
	 * One shared instance per process, created lazily on first getInstance.
	 */
	static CallSettings instance = null;
	
	public static CallSettings getInstance() {
		if(instance==null) {
			instance = new CallSettings();
		}
		return instance;
	}
	
	private CallSettings() {
		
	}
	
	public int audioCodec;
	public boolean speakerDefault;
	public boolean autoAnswer;
	public Boolean echoCancel;
	public String password;
	public int ringVolume;
	public String transportMode;
	
	/**
	 * Package-private, so only the service package writes these fields; register and requestAccountConfig
	 * update them.
	 */
	String username;String sipPassword;String opcode;String proxy;String domain;public int sampleRate;public int jitterBuffer;public int dtmfMode;
}
