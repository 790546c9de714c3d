package com.prirara.zeo.sip;

/**
 * Receives status and data from the SIP classes; on failure codes udpFetchCallback gets only nulls.
 */
public interface SipCallBack
{
    public abstract void callStatusCallback(int statusCode, int eventCode, String eventMessage);

    public abstract void registrationCallback(int statusCode, String eventMessage);

    public abstract void udpFetchCallback(int statusCode, String outboundProxy, String balance, String sip,
                                                String header, String footer, String dp, String ptime, String outboundRegistrar);
}
