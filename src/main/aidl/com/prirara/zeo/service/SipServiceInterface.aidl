package com.prirara.zeo.service;

/** What the screens ask of SipService (primitives and Strings only). */
interface SipServiceInterface {
    void setMute(boolean mute);
    void setSpeakerphone(boolean speakerOn);
    void unregister();
    void release();
    void reset();
    void configure(String transportMode, String password, int audioCodec, int dtmfMode, int jitterBuffer,
            boolean enableEchoCancellation, boolean speakerDefault, boolean autoAnswer, int ringVolume, int sampleRate);
    void register(String username, String password, String opcode, String proxy, String domain, String transportMode);
    void hangUp();
    void requestAccountConfig(String server, String opcode);
    boolean isInCall();
    void reconnect();
    int getState();
    void endCall();
    void makeCall(String number);
}
