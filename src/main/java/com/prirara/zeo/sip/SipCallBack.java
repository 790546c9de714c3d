package com.prirara.zeo.sip;

/**
 * Receives status and data from the SIP classes; on failure codes udpFethCallback gets only nulls.
 */
public interface SipCallBack
{
    public abstract void callStatusCallback(int statusCode, int eventCode, String eventMessage);

    public abstract void registrationCallback(int statusCode, String eventMessage);

    public abstract void udpFethCallback(int statusCode, String outbountproxy, String balance, String si,
                                                String hd, String ft, String dp, String ptime, String outboundregistrar);
}
