package com.prirara.zeo.utils;

/**
 * Event codes, preference keys and transport profiles shared by the service and the screens.
 */
public final class Constants {

    // "Signal_type" of the service's broadcasts: call events, registration results, fetch results
    public static final int callEventType = 1;
    public static final int registrationEventType = 2;
    public static final int fetchEventType = 3;

    // keys in "user_acc_pref"
    public static String autoLoginKey = "PREF_AUTO_LOGIN";
    public static String phoneNumberKey = "PREF_PHONE_NUMBER";
    public static String wifiModeKey = "wifi";
    public static String dataModeKey = "data";
    public static String ptimeValuesKey = "values";
    public static String tcpPtimeKey = "tcpptime";
    public static String tcpSockIncKey = "tcpSockInc";
    public static String isStunFromOmsKey = "isstun";
    public static String omsUdpCountKey = "udpPortCount";
    public static String omsUdpspCountKey = "spPortCount";
    public static String omsTcpCountKey = "tcpPortCount";
    public static String isVadFromOmsKey = "isvad";

    public static String mobileNetworkType = "mobileData";
    // the network type the account was registered on: "REG_WIFI" or mobileNetworkType
    public static String registeredNetwork = "REG_WIFI";
    // operator code (MCC+MNC) when the account was registered
    public static String carrierCode = "";
    // the account balance, as the balance URL last returned it
    public static String balance = "";

    /*
     * A transport mode is a profile plus "-" and a 3-digit set id: "udp-F-001". The media code
     * compares the mode without its last 4 chars to the UDP profiles; SipCall sends chars 4 up to
     * length-4 ("F") as mparam. tcp and usp modes keep a 7-char tail: "tcp-T-16-001".
     */
    public static String udpProfileF = "udp-F";
    public static String udpProfileG = "udp-G";
    public static String defaultWifiProfile = udpProfileF + "-001";
    public static String defaultDataProfile = udpProfileF + "-001";
}
