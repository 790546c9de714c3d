/*
 * Holds app-wide settings and shared runtime state as public static fields that any class can read
 * or reassign, so every value here is process-global and mutable. It covers server and API
 * endpoints, audio gain and booster flags, call-state flags, and preference keys for stored
 * settings and colors. Other screens read it directly: the payment activities build their URLs
 * from paymentBaseUrl, the fund transfer prefixes the receiver with otpPrefix, and
 * NumberEntryActivity writes pendingNumber before opening the call screen.
 */
package com.prirara.zeo.ui.generic;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

import com.prirara.zeo.service.SipServiceInterface;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;

/**
 * this class is contains all the commonly used config of the app
 */
public final class AppConfig extends Activity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public static SipServiceInterface callService;
    public static String serverAddress  = "203.0.113.20:5003";
    public static String accountId      = "31050971";
    public static String clientName = "Eagle-android";
    /**
     * Two fields are declared here; volumeControlStream has no initializer, so it starts at 0
     * until something assigns it.
     */
    public static int maxRetries = 4, volumeControlStream;
    public static double micGain=1.0,speakerGain = 1.0;
    public static boolean spkBoosterEnabled = false,volBoosterEnabled = false;
    // preference keys
    public  static  String usernameKey = "username";
    /**
     * These are key names only, not the stored values, so changing one makes values saved under
     * the old key unreadable.
     */
    public  static  String spkBoosterKey = "ena_spk_booster";
    public  static  String volBoosterKey = "ena_vol_booster";
    public  static  String micVolumeKey = "mic_volume";
    public  static  String spkVolumeKey = "spk_volume";
    public static AudioManager audioManager = null;
    public static boolean debugLogging = false;
    public static CallHistoryFragment callHistory;
    /**
     * Both start empty; NumberEntryActivity stores each entered number in pendingNumber before it
     * launches the call screen.
     */
    public static String pendingNumber = "",lastNumber = "";
    public static boolean callActive = false,speakerOn=false,micOn=false;
    public static String callActiveMessage = "A call is already in progress";
    public static String rechargePrefix = "R-";
    public static String dialpadColorKey = "dialpad_color";
    public static String menuColorKey = "menu_color";
    public static String callbuttonColorKey = "callbutton_color";
    public static String actionbarColorKey = "actionbar_color";
    public static String otpValPrefix = "op_val_";
    /**
     * Prepended as-is to the receiver number in the fund transfer request.
     */
    public static String otpPrefix = "OTP";
    public static String apiBaseUrl = "http://203.0.113.10:8080/VOIPAPI/rest/v1/";
    // payment base URL
    public static String paymentBaseUrl = "https://billing.example/rest/v2/subscriber";
    public static int sessionLimit = 4;
    public static String rcodeUrl = "http://203.0.113.10:8080/VOIPAPI/rest/v1/subscriber/getrcode";


}
