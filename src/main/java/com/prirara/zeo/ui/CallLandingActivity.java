/*
 * Runs the in-call screen of a VoIP dialer. It places the call through the bound
 * AppConfig.callService, shows caller name, photo, timer and keypad, and toggles speaker, mute,
 * Bluetooth SCO and volume boost. onCreate takes the pending number from AppConfig. It then either
 * dials through connectCall or, when the current carrier or network differs from the label saved
 * at registration, re-registers and closes. Status broadcasts reach callReceiver, which updates
 * the screen and, for account events, fetches and stores server config through saveAccountConfig,
 * saveRegistration, fetchRegistration and registerAccount, which all share the "user_acc_pref"
 * preferences. The receiver and several helpers reach the live screen through the static instance
 * field, so onCreate must run first; onDestroy releases audio and wake resources and logs the
 * call.
 */
package com.prirara.zeo.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.ContentResolver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.liteezal.app.R;
import com.prirara.zeo.db.ContactsDatabase;
import com.prirara.zeo.log.Logger;
import com.prirara.zeo.log.LoggerFactory;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;
import com.prirara.zeo.utils.DialerUtils;
import com.prirara.zeo.utils.ProximityService;
import com.prirara.zeo.utils.ProximityServiceUtils;
import com.prirara.zeo.utils.call.CallStrategy;
import com.prirara.zeo.utils.call.ConnectionTask;
import com.prirara.zeo.utils.call.LegacyCallStrategy;
import com.prirara.zeo.utils.call.ModernCallStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CallLandingActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Static handle to the live screen, set in onCreate. callReceiver, updateCallStatus,
     * fetchRegistration and onCallEnd use it to reach views, the progress dialog and finish().
     */
    public static CallLandingActivity instance = null;
    public static String pendingNumber = null;
    public static int callState = 1;
    public static String notificationTag = "InCallNotification";
    /**
     * Default shared preferences, loaded in onCreate; onSettingsPad reads the saved booster flags
     * and volume levels from it.
     */
    static SharedPreferences preferences = null;
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };
    Logger logger = LoggerFactory.getLogger(CallLandingActivity.class);
    /**
     * Created in onCreate at wakeLockLevel and not reference counted, so one release frees it
     * however many acquires ran. onSensorChanged takes and drops it as the proximity reading
     * changes.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Chosen in onCreate by SDK level. updateCallStatus calls onCallConnected on it when the call
     * connects, and onDestroy detaches it.
     */
    private CallStrategy callStrategy;
    ContactsDatabase contactsLogDb;
    Chronometer callTimer;
    ImageView contactImage;
    TextView callerName, callerNumber;
    TableLayout numberLayout;
    EditText numberInput;
    /**
     * Insertion point in numberInput, refreshed from the selection on each keypad press and moved
     * one past the inserted character.
     */
    int cursorPosition;
    BluetoothAdapter bluetoothAdapter;
    ProgressDialog progressDialog;
    /**
     * The four toggle flags mirror the current audio and keypad state, so onCallEnd undoes only
     * the toggles that are on and the buttons show the right icon on the next press.
     */
    boolean speakerOn = false;
    boolean micMuted = false;
    boolean bluetoothScoOn = false;
    boolean keypadShown = false;
    /**
     * Copied from AppConfig.pendingNumber in onCreate. An empty value or the text "false" skips
     * the contact lookup in connectCall.
     */
    public String callNumber = "";
    /**
     * Filled by the contact lookup in connectCall; while it stays empty, onDestroy writes no log
     * row.
     */
    public String contactName = "";
    ToneGenerator toneGenerator = null;
    Dialog volumeDialog = null;
    ConnectionTask connectionTask = null;
    int wakeLockLevel = PowerManager.FULL_WAKE_LOCK;
    /*
     * Receiver for 'call-status' message
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Every branch touches views or dialogs, so the whole handler runs on the UI thread;
            // intent is final so the runnable can read its extras.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "Loading" is shown first and is replaced by the sig_reason text below
                    // whenever that text is non-blank.
                    updateCallStatus("Loading");
                    int message_status = intent.getIntExtra("sig_status", -1);
                    final String callStatusString = intent.getStringExtra("sig_reason");
                    int eventCodeType = intent.getIntExtra("Signal_type", -1);
                    // SIG_CALL_STATUS is read separately from sig_status. A missing extra gives
                    // -1, which matches no branch.
                    int status = intent.getIntExtra("SIG_CALL_STATUS", -1);
                    // Call status 3026 toasts the reason, stops proximity handling, sets the main
                    // screen's status to "Connected" and closes this screen. It stays open only
                    // when sig_status is also 521, so the 521 branch below can show its dialog on
                    // it.
                    if (status == 3026) {
                        Toast.makeText(getApplicationContext(), callStatusString, Toast.LENGTH_SHORT).show();

                        ProximityServiceUtils.stopProximityService(instance.getApplicationContext());
                        TextView mainCallStatus = (TextView) MainActivity.instance.findViewById(R.id.statusTxt);
                        mainCallStatus.setText("Connected");
                        if (message_status != 521)
                            finish();
                    }
                    // A reason of "Connected" also starts the call timer and Wi-Fi lock inside
                    // updateCallStatus.
                    updateCallStatus(callStatusString);
                    // Constants.callEventType and Constants.fetchEventType select which table of
                    // sig_status codes applies; codes outside both tables only update the status
                    // text.
                    if (eventCodeType == Constants.callEventType) {
                        switch (message_status) {
                            case 521:
                                // Stored on instance so the later fetch outcomes (3000, 3001 and
                                // fetchRegistration) can dismiss it and close the screen. It is
                                // made non-cancelable, so the user cannot dismiss it while
                                // waiting.
                                instance.progressDialog = new ProgressDialog(CallLandingActivity.this);
                                instance.progressDialog.setMessage("Please wait loading...");
                                instance.progressDialog.show();
                                instance.progressDialog.setCancelable(false);
                                try {
                                    // Asks the call service for the account config using the
                                    // server address and AppConfig.otpValPrefix, which
                                    // registerAccount sets from PREF_OPCODE. A RemoteException is
                                    // only printed and leaves the dialog showing.
                                    AppConfig.callService.requestAccountConfig(AppConfig.serverAddress, AppConfig.otpValPrefix);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 522:
                                DialerUtils.showOkDialog(MainActivity.instance, " Call Limit Exceeds , pls try after sometimes !");
                                break;
                            case 523:
                                DialerUtils.showProceedDialog(MainActivity.instance, " Update Dialer , New Version Available !");
                                break;
                        }
                    } else if (eventCodeType == Constants.fetchEventType) {
                        switch (message_status) {
                            // Codes 520 and 3002 both start fetchRegistration, which does its
                            // network work on a new thread.
                            case 520:
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchRegistration(AppConfig.accountId);
                                    }
                                });
                                break;

                            case 3000:
                                // Clears callActive so the next onCreate does not reject a call.
                                // It then saves the udpresponse JSON and re-registers with it; a
                                // parse or number error in that JSON shows "Service Unavailable
                                // !." on the main screen instead.
                                AppConfig.callActive = false;
                                String responseStr = intent.getStringExtra("udpresponse");
                                if (responseStr != null) {
                                    try {
                                        saveAccountConfig(CallLandingActivity.this, responseStr);
                                        registerAccount(CallLandingActivity.this);
                                    } catch (Exception e) {
                                        DialerUtils.showOkDialog(MainActivity.instance, "Service Unavailable !.");
                                    }
                                }
                                // Dismisses the dialog and closes only when the 521 branch created
                                // one; with no dialog, the screen stays open.
                                instance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (instance.progressDialog != null)
                                            instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    instance.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });
                                    }
                                });

                                break;
                            // Code 3001 dismisses any progress dialog, closes, and shows the
                            // "Invalid Opcode !" message on the main screen either way.
                            case 3001:
                                instance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (instance.progressDialog != null)
                                            instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    instance.progressDialog.dismiss();
                                                    finish();
                                                }
                                            });

                                        DialerUtils.showOkDialog(MainActivity.instance, "Invalid Opcode !");
                                    }
                                });

                                break;
                            case 3002:
                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchRegistration(AppConfig.accountId);
                                    }
                                });
                                break;
                        }
                    }
                }
            });

        }
    };

    /**
     * Fills in caller name and photo, then starts the proximity service, lets MainActivity
     * configure the call and asks the call service to dial. The lookup is skipped for an empty
     * number or the text "false", but the service start and makeCall still run. A RemoteException
     * from makeCall is swallowed and leaves the current status text as it is.
     */
    private void connectCall() {
        if (!callNumber.equals("false") && callNumber.length() > 0) {
            contactName = DialerUtils.lookupContactName(getApplicationContext(), callNumber);
            callerName.setText(contactName);
            // Copied into a final local so the photo runnable can read it.
            final String number = callNumber;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentResolver cr = getApplicationContext().getContentResolver();
                        // PhoneLookup's filter URI matches the encoded number against stored
                        // numbers; only the first matching row's photo URI is used.
                        Uri cursorUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                        Cursor cursor = cr.query(cursorUri, new String[]{ContactsContract.Contacts.PHOTO_URI}, null, null, null);
                        if (cursor.moveToFirst()) {
                            String uriStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                            cursor.close();
                            // A contact without a photo keeps the layout's default image; the
                            // cursor is already closed on this path.
                            if (uriStr == null) {
                                return;
                            }

                            try {
                                // An empty URI is skipped too, and any decoding failure leaves the
                                // default image.
                                if (!uriStr.equals(""))
                                    contactImage.setImageBitmap(MediaStore.Images.Media.getBitmap(cr, Uri.parse(uriStr)));
                            } catch (FileNotFoundException e) {

                            } catch (IOException e) {

                            } catch (Exception e) {

                            }
                        } else {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // ProximityService is started for every dial. onCallEnd and the 3026 status stop it.
        Intent intent1 = new Intent(getApplicationContext(), ProximityService.class);
        instance.getApplicationContext().startService(intent1);
        MainActivity.configureCall(getApplicationContext());
        try {
            AppConfig.callService.makeCall(callNumber);
        } catch (RemoteException e) {
        }
    }


    /**
     * On the trimmed text "Connected", restarts the timer from now, takes a Wi-Fi lock and
     * notifies callStrategy; any non-blank text is then shown in call_status. Null or blank text
     * changes nothing, so an earlier message stays until a real reason arrives. Errors from the
     * timer, lock or strategy are swallowed.
     */
    private void updateCallStatus(String callStatusString) {
        if (callStatusString != null && callStatusString.trim().equals("Connected")) {
            // Looked up through instance so the call works from the receiver's runnables as well
            // as from onCreate.
            callTimer = (Chronometer) instance.findViewById(R.id.call_Timer);
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The base is set to the connect moment, so the timer reads 00:00 when the
                        // call connects rather than when the screen opened.
                        callTimer.setBase(SystemClock.elapsedRealtime());
                        callTimer.start();
                    } catch (Exception e) {
                    }
                }
            });
            try {
                DialerUtils.acquireWifiLock(MainActivity.appContext);
                callStrategy.onCallConnected();
            } catch (Exception e) {
            }
        }
        if (callStatusString != null && !callStatusString.trim().equals("")) {
            TextView callStatus = (TextView) instance.findViewById(R.id.call_status);
            callStatus.setText(callStatusString);
        }
    }

    /**
     * Shared by onCallEnd and onCallmute; a RemoteException is ignored, so the flag callers clear
     * may not match the service.
     */
    private static void unmuteMic() {
        try {
            AppConfig.callService.setMute(false);

        } catch (RemoteException e) {
        }
    }

    /**
     * Plays the key's DTMF tone for 100 ms and inserts the character at the cursor, moving the
     * cursor one place right. Example: text "123", cursor after "1", digit "9" gives "1923" with
     * the cursor at 2.
     */
    private void appendDigit(String digit) {
        String number = numberInput.getText().toString();
        cursorPosition = numberInput.getSelectionStart();
        if (digit.equals("#")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
        } else if (digit.equals("*")) {
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
        } else if (digit.equals("+")) {
            // "+" has no DTMF tone
        } else {
            // ToneGenerator.TONE_DTMF_0 to TONE_DTMF_9 have the values 0 to 9, so a parsed digit
            // is its own tone constant; numberOnClick passes only digits, "*" and "#".
            toneGenerator.startTone(Integer.parseInt(digit), 100);
        }

        String leftString = number.substring(0, cursorPosition);
        // The byte length equals the character count for the ASCII keypad text, so this takes
        // everything after the cursor.
        String rightString = number.substring(cursorPosition, number.getBytes().length);
        number = leftString + digit + rightString;
        cursorPosition = cursorPosition + 1;
        numberInput.setText(number);
        numberInput.setSelection(cursorPosition);
    }

    /**
     * Drops the current registration, resets the service and registers again with credentials and
     * hosts from "user_acc_pref". It stores the opcode in AppConfig.otpValPrefix and records in
     * Constants.registeredNetwork which network label the registration used; onCreate compares
     * that label with the current network to decide whether to dial. It is static and runs on
     * worker threads from onCreate and fetchRegistration. A RemoteException is printed and
     * otherwise ignored.
     */
    public static void registerAccount(Context context) {
        try {
            AppConfig.callService.unregister();
            AppConfig.callService.reset();
            SharedPreferences pref = context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);

            String uname = pref.getString("PREF_USER_NAME", "");
            String password = pref.getString("PREF_USER_PASSWORD", "");
            String opcode = pref.getString("PREF_OPCODE", "31050971");
            String outboundIp = pref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
            String sipIp = pref.getString("PREF_SIP_HOST", "203.0.113.11");
            AppConfig.otpValPrefix = opcode;
            DialerUtils.refreshNetworkState();
            String operator = DialerUtils.carrierCode(MainActivity.appContext);
            String network = DialerUtils.networkType(MainActivity.appContext);
            // On the mobile network type, unless the carrier is one of the two listed codes, the
            // outbound host switches to PREF_DUDATA_HOST and falls back to PREF_OUTBOUND_HOST when
            // that is unset. The listed carriers keep the normal host but are still labelled
            // "mobileData"; Wi-Fi and any other network are labelled "REG_WIFI".
            if (network.equals(Constants.mobileNetworkType) && !operator.equals("42402") && !operator.equals("4242")) {
                outboundIp = pref.getString("PREF_DUDATA_HOST", null);
                if (outboundIp == null) {
                    outboundIp = pref.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                }
                Constants.registeredNetwork = "mobileData";
            } else if (network.equals("wifi")) {
                Constants.registeredNetwork = "REG_WIFI";
            } else if ((operator.equals("42402") || operator.equals("4242"))) {
                Constants.registeredNetwork = "mobileData";
            } else
                Constants.registeredNetwork = "REG_WIFI";

            AppConfig.callService.register(uname, password, opcode, outboundIp, sipIp, "1009");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the account config the OPCODE fetch returned (status 3000); StartActivity shares it.
     */
    public static void saveAccountConfig(Context context, String responseStr) throws JSONException {
        // The six top-level keys are required: a missing one throws JSONException before anything
        // is written. omsSettings is optional and holds a nested JSON object as text. Without it,
        // the wifi and data profiles take their defaults and the other tuning keys keep their
        // earlier values.
        JSONObject jsonObj = new JSONObject(responseStr);
        String outBoundHost = jsonObj.getString("outBound").trim();
        String sipHost = jsonObj.getString("sip").trim();
        String headerData = jsonObj.getString("header").trim();
        String footerData = jsonObj.getString("footer").trim();
        String balanceUrl = jsonObj.getString("balance").trim();
        String outDuData = jsonObj.getString("outdu").trim();
        JSONObject omsJsonObj = new JSONObject();
        if (jsonObj.has("omsSettings")) {
            String omsSettings = jsonObj.getString("omsSettings").trim();
            omsJsonObj = new JSONObject(omsSettings);
        }
        // Hosts, header, footer and auto login are committed first. The same editor then collects
        // the tuning values for a second commit at the end, so a number format error midway leaves
        // the hosts saved and drops the pending tuning values.
        SharedPreferences.Editor ed = context.getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
        ed.putString("PREF_OUTBOUND_HOST", outBoundHost);
        ed.putString("PREF_BALANCE_URL", balanceUrl);
        ed.putString("PREF_SIP_HOST", sipHost);
        ed.putString("PREF_HEADER_DATA", headerData);
        ed.putString("PREF_FOOTER_DATA", footerData);
        ed.putBoolean(Constants.autoLoginKey, true);
        ed.putString("PREF_DUDATA_HOST", outDuData);
        ed.commit();
        // A missing or JSON-null profile falls back to the defaults in Constants, so both mode
        // keys are always written.
        if (omsJsonObj.has("wifi") && !omsJsonObj.isNull("wifi")) {
            ed.putString(Constants.wifiModeKey, omsJsonObj.getString("wifi"));
        } else {
            ed.putString(Constants.wifiModeKey, Constants.defaultWifiProfile);
        }

        if (omsJsonObj.has("data") && !omsJsonObj.isNull("data")) {
            ed.putString(Constants.dataModeKey, omsJsonObj.getString("data"));
        } else {
            ed.putString(Constants.dataModeKey, Constants.defaultDataProfile);
        }

        // Keeps only the first two comma-separated entries: "20,40,60" stores "20,40". The value
        // must contain at least one comma for splits[1] to exist.
        if (omsJsonObj.has("values") && !omsJsonObj.isNull("values")) {
            String vals = omsJsonObj.getString("values");
            String[] splits = vals.split(",");
            ed.putString(Constants.ptimeValuesKey, splits[0] + "," + splits[1]);

        }
        // Only the first tcpptime entry is stored, as an int: "30,60" stores 30.
        if (omsJsonObj.has("tcpptime") && !omsJsonObj.isNull("tcpptime")) {
            String vals = omsJsonObj.getString("tcpptime");
            String[] ptimeSplits = vals.split(",");
            ed.putInt(Constants.tcpPtimeKey, Integer.parseInt(ptimeSplits[0]));
        }

        if (omsJsonObj.has("tcpSockInc") && !omsJsonObj.isNull("tcpSockInc")) {
            String tcpSockInc = omsJsonObj.getString("tcpSockInc");
            ed.putInt(Constants.tcpSockIncKey, Integer.parseInt(tcpSockInc));
        }

        // Any text other than exactly "true" stores false; an absent or null key leaves the
        // earlier value.
        if (omsJsonObj.has("isstun") && !omsJsonObj.isNull("isstun")) {
            String isStun = omsJsonObj.getString("isstun");
            if (isStun.equals("true")) {
                ed.putBoolean(Constants.isStunFromOmsKey, true);
            } else {
                ed.putBoolean(Constants.isStunFromOmsKey, false);
            }
        }

        // The port counts are parsed with Integer.parseInt. Non-numeric text throws
        // NumberFormatException, which is unchecked and reaches callers that catch Exception.
        if (omsJsonObj.has("udpPortCount") && !omsJsonObj.isNull("udpPortCount")) {
            String udpPortCount = omsJsonObj.getString("udpPortCount");
            ed.putInt(Constants.omsUdpCountKey, Integer.parseInt(udpPortCount));
        }
        if (omsJsonObj.has("spPortCount") && !omsJsonObj.isNull("spPortCount")) {
            String spPortCount = omsJsonObj.getString("spPortCount");
            ed.putInt(Constants.omsUdpspCountKey, Integer.parseInt(spPortCount));
        }
        if (omsJsonObj.has("isvad") && !omsJsonObj.isNull("isvad")) {
            String isVad = omsJsonObj.getString("isvad");
            if (isVad.equals("true")) {
                ed.putBoolean(Constants.isVadFromOmsKey, true);
            } else {
                ed.putBoolean(Constants.isVadFromOmsKey, false);
            }
        }
        if (omsJsonObj.has("tcpPortCount") && !omsJsonObj.isNull("tcpPortCount")) {
            String tcpPortCount = omsJsonObj.getString("tcpPortCount");
            ed.putInt(Constants.omsTcpCountKey, Integer.parseInt(tcpPortCount));
        }
        // The second commit persists the tuning values gathered since the first.
        ed.commit();
    }

    /**
     * Saves the account config the HTTP fetch returned (code 200) and gives back the code; StartActivity shares it.
     */
    public static String saveRegistration(Context context, String fetchResponse) throws JSONException {
        // The editor is created up front but only written when code is "200"; any other code
        // returns with the preferences unchanged, so the caller can branch on it.
        final SharedPreferences.Editor ed = context.getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
        JSONObject jsonObj = new JSONObject(fetchResponse);
        // The code is compared as text, and a response without "code" throws JSONException.
        String responseCode = jsonObj.getString("code");
        if (responseCode.equals("200")) {
            JSONObject dataobj = jsonObj.getJSONObject("data");
            //footer
            String footer = null;
            // org.json's getString turns a JSON null into the text "null". That text is treated as
            // no footer, and null is stored.
            String footerData = dataobj.getString("f").trim();
            if (!footerData.equals("null")) {
                footer = dataobj.getString("f").trim();
            }
            //Outbound Ip
            String outBoundIp = dataobj.getString("ouI").trim();
            //balanceUrl
            String balanceUrl = dataobj.getString("b").trim();
            //sipPort
            String sipPort = dataobj.getString("p").trim();
            //outboundPort
            String outBoundPort = dataobj.getString("ouP").trim();
            //header
            String headerData = null;
            String header = dataobj.getString("h").trim();
            if (!header.equals("null")) {
                headerData = dataobj.getString("h").trim();
            }
            //sipIp
            String sipIp = dataobj.getString("i").trim();

            // ptimeString holds a nested JSON object as text, read with the same keys, defaults
            // and parsing as omsSettings in saveAccountConfig.
            String ptimeInformation = dataobj.getString("ptimeString").trim();
            JSONObject jsonObj1 = new JSONObject(ptimeInformation);

            if (jsonObj1.has("wifi") && !jsonObj1.isNull("wifi")) {
                ed.putString(Constants.wifiModeKey, jsonObj1.getString("wifi"));
            } else {
                ed.putString(Constants.wifiModeKey, Constants.defaultWifiProfile);
            }

            if (jsonObj1.has("data") && !jsonObj1.isNull("data")) {
                ed.putString(Constants.dataModeKey, jsonObj1.getString("data"));
            } else {
                ed.putString(Constants.dataModeKey, Constants.defaultDataProfile);
            }

            // Same two-entry rule as in saveAccountConfig: "20,40,60" stores "20,40", and a value
            // without a comma fails on splits[1].
            if (jsonObj1.has("values") && !jsonObj1.isNull("values")) {
                String vals = jsonObj1.getString("values");
                String[] splits = vals.split(",");
                ed.putString(Constants.ptimeValuesKey, splits[0] + "," + splits[1]);

            }

            if (jsonObj1.has("tcpptime") && !jsonObj1.isNull("tcpptime")) {
                String vals = jsonObj1.getString("tcpptime");
                String[] ptimeSplits = vals.split(",");
                ed.putInt(Constants.tcpPtimeKey, Integer.parseInt(ptimeSplits[0]));
            }

            if (jsonObj1.has("tcpSockInc") && !jsonObj1.isNull("tcpSockInc")) {
                String tcpSockInc = jsonObj1.getString("tcpSockInc");
                ed.putInt(Constants.tcpSockIncKey, Integer.parseInt(tcpSockInc));
            }

            if (jsonObj1.has("isstun") && !jsonObj1.isNull("isstun")) {
                String isStun = jsonObj1.getString("isstun");
                if (isStun.equals("true")) {
                    ed.putBoolean(Constants.isStunFromOmsKey, true);
                } else {
                    ed.putBoolean(Constants.isStunFromOmsKey, false);
                }
            }

            if (jsonObj1.has("udpPortCount") && !jsonObj1.isNull("udpPortCount")) {
                String udpPortCount = jsonObj1.getString("udpPortCount");
                ed.putInt(Constants.omsUdpCountKey, Integer.parseInt(udpPortCount));
            }
            if (jsonObj1.has("spPortCount") && !jsonObj1.isNull("spPortCount")) {
                String spPortCount = jsonObj1.getString("spPortCount");
                ed.putInt(Constants.omsUdpspCountKey, Integer.parseInt(spPortCount));
            }
            if (jsonObj1.has("isvad") && !jsonObj1.isNull("isvad")) {
                String isVad = jsonObj1.getString("isvad");
                if (isVad.equals("true")) {
                    ed.putBoolean(Constants.isVadFromOmsKey, true);
                } else {
                    ed.putBoolean(Constants.isVadFromOmsKey, false);
                }
            }
            if (jsonObj1.has("tcpPortCount") && !jsonObj1.isNull("tcpPortCount")) {
                String tcpPortCount = jsonObj1.getString("tcpPortCount");
                ed.putInt(Constants.omsTcpCountKey, Integer.parseInt(tcpPortCount));
            }

            // outreg, when present, is stored as the mobile-data host. Otherwise that host is the
            // joined outbound address, e.g. ouI "gw" and ouP "7000" give "gw:7000".
            if (dataobj.has("outreg")) {
                String outreg = dataobj.getString("outreg").trim();
                ed.putString("PREF_DUDATA_HOST", outreg);
            } else {
                ed.putString("PREF_DUDATA_HOST", outBoundIp + ":" + outBoundPort);
            }
            // Outbound and SIP hosts are stored as "host:port", built from ouI/ouP and i/p.
            ed.putString("PREF_OUTBOUND_HOST", outBoundIp + ":" + outBoundPort);
            ed.putString("PREF_BALANCE_URL", balanceUrl);
            ed.putString("PREF_SIP_HOST", sipIp + ":" + sipPort);
            ed.putString("PREF_HEADER_DATA", headerData);
            ed.putString("PREF_FOOTER_DATA", footer);
            ed.putBoolean(Constants.autoLoginKey, true);
            ed.commit();
        }
        return responseCode;
    }

    /**
     * Fetches the account config through DialerUtils.fetchUniqueId on a new thread and posts UI
     * steps back with runOnUiThread. Code "200" saves, re-registers and closes; "500" shows
     * "Invalid Opcode !", and while a progress dialog exists also clears auto login and closes.
     * Other codes do nothing further. A failed fetch or a parse error shows "Service Unavailable
     * !.", and a dialog, when present, is dismissed and the screen closed.
     */
    public final void fetchRegistration(final String accountId) {
        Thread accThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This editor is used only by the failure branches, to turn auto login off.
                final SharedPreferences sp = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
                final SharedPreferences.Editor ed = sp.edit();
                String fetchResponse = DialerUtils.fetchUniqueId(accountId);
                // The literal text "null" marks a failed fetch; any other response goes to
                // saveRegistration.
                if (!"null".equals(fetchResponse)) {
                    try {
                        String responseCode = saveRegistration(getApplicationContext(), fetchResponse);
                        if (responseCode.equals("200")) {
                            // Re-registration runs here on the worker thread, before the UI work
                            // that closes the screen is posted.
                            registerAccount(getApplicationContext());
                            instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (instance.progressDialog != null)
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                instance.progressDialog.dismiss();
                                                finish();
                                            }
                                        });
                                }
                            });
                        } else if (responseCode.equals("500")) {
                            instance.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (instance.progressDialog != null)
                                        instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                instance.progressDialog.dismiss();
                                                ed.putBoolean(Constants.autoLoginKey, false);
                                                ed.commit();
                                                finish();
                                            }
                                        });

                                    DialerUtils.showOkDialog(MainActivity.instance, "Invalid Opcode !");
                                }
                            });

                        }

                    } catch (Exception e) {
                        // Parse, number and registration errors all end here, so the user sees the
                        // generic service message.
                        e.printStackTrace();
                        instance.runOnUiThread(new Runnable() {
                            public void run() {
                                if (instance.progressDialog != null) {
                                    instance.progressDialog.dismiss();
                                    finish();
                                }
                                DialerUtils.showOkDialog(MainActivity.instance, "Service Unavailable !.");
                            }
                        });
                    }
                } else {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            if (instance.progressDialog != null) {

                                instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        instance.progressDialog.dismiss();
                                        ed.putBoolean(Constants.autoLoginKey, false);
                                        ed.commit();
                                        finish();
                                    }
                                });
                            }
                            DialerUtils.showOkDialog(MainActivity.instance, "Service Unavailable !.");
                        }
                    });
                }
            }
        });
        accThread.start();
    }

    public void numberOnClick(View view) {

        String number = numberInput.getText().toString();
        // Presses are ignored once the field holds 40 or more characters. Otherwise the key
        // flashes: alpha goes from 1 to 0 over 100 ms and back once through the reverse repeat.
        if (number.length() < 40) {
            Animation mAnimation = new AlphaAnimation(1, 0);
            mAnimation.setDuration(100);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.setBackgroundColor(getResources().getColor(android.R.color.white));
            mAnimation.setRepeatCount(1);
            mAnimation.setRepeatMode(Animation.REVERSE);
            view.startAnimation(mAnimation);
            // Maps the pressed key's view id to the character inserted by appendDigit; ids outside
            // this list only flash.
            switch (view.getId()) {
                case R.id.num_one:
                    appendDigit("1");
                    break;
                case R.id.num_two:
                    appendDigit("2");
                    break;
                case R.id.num_three:
                    appendDigit("3");
                    break;
                case R.id.num_four:
                    appendDigit("4");
                    break;
                case R.id.num_five:
                    appendDigit("5");
                    break;
                case R.id.num_six:
                    appendDigit("6");
                    break;
                case R.id.num_seven:
                    appendDigit("7");
                    break;
                case R.id.num_eight:
                    appendDigit("8");
                    break;
                case R.id.num_nine:
                    appendDigit("9");
                    break;
                case R.id.num_star:
                    appendDigit("*");
                    break;
                case R.id.num_zero:
                    appendDigit("0");
                    break;
                case R.id.num_hash:
                    appendDigit("#");
                    break;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onBluetooth(View view) {
        ImageButton bluetoothButton = (ImageButton) findViewById(R.id.call_bluetooth);
        // SCO routing is toggled only while the audio manager reports A2DP or SCO active;
        // otherwise a toast says no headset is connected.
        if (AppConfig.audioManager.isBluetoothA2dpOn() || AppConfig.audioManager.isBluetoothScoOn()) {
            try {
                // bluetoothScoOn tracks the toggle so onCallEnd can turn SCO off; exceptions leave
                // the flag and icon unchanged.
                if (!bluetoothScoOn) {
                    AppConfig.audioManager.setBluetoothScoOn(true);
                    AppConfig.audioManager.startBluetoothSco();
                    bluetoothScoOn = true;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
                } else {
                    AppConfig.audioManager.setBluetoothScoOn(false);
                    AppConfig.audioManager.stopBluetoothSco();
                    bluetoothScoOn = false;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
                }
            } catch (Exception e) {

            }
        } else {
            Toast.makeText(this, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the current call and restores the audio routing.
     */
    public void onCallEnd(View view) {
        AppConfig.micOn = false;

        if (volumeDialog != null)
            volumeDialog.dismiss();

        // Each toggle is undone only when its flag is on, so the next call starts with the speaker
        // off, the mic unmuted and SCO off.
        if (speakerOn) {
            speakerOn = false;
            try {
                AppConfig.callService.setSpeakerphone(false);
            } catch (RemoteException e) {
            }

        }
        if (micMuted) {
            micMuted = false;
            unmuteMic();
        }
        if (bluetoothScoOn) {
            bluetoothScoOn = false;
            AppConfig.audioManager.setBluetoothScoOn(false);
            AppConfig.audioManager.stopBluetoothSco();
        }
        // Resets the main screen's status, stops the proximity service and hangs up. finish runs
        // again after the try, so the screen closes even when hangUp throws RemoteException.
        try {
            TextView mainCallStatus = (TextView) MainActivity.instance.findViewById(R.id.statusTxt);
            mainCallStatus.setText("Connected");
            ProximityServiceUtils.stopProximityService(instance.getApplicationContext());
            AppConfig.callService.hangUp();
            finish();
        } catch (RemoteException e) {
        }
        instance.finish();
    }

    public void onCallLoud(View view) {
        ImageButton loudButton = (ImageButton) findViewById(R.id.call_loud);
        // Direction 0 is AudioManager.ADJUST_SAME, so this only shows the system volume panel for
        // STREAM_MUSIC and leaves the level unchanged.
        AppConfig.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        // Toggles speakerphone through the call service. The flag and icon change even when the
        // remote call throws.
        if (!speakerOn) {
            speakerOn = true;
            try {
                AppConfig.callService.setSpeakerphone(true);
            } catch (RemoteException e) {
            }
            loudButton.setImageResource(R.drawable.ic_speaker);

        } else {
            speakerOn = false;
            try {
                AppConfig.callService.setSpeakerphone(false);
            } catch (RemoteException e) {
            }
            loudButton.setImageResource(R.drawable.ic_speaker_normal);
        }

    }

    public void onCallmute(View view) {
        ImageButton muteButton = (ImageButton) findViewById(R.id.call_mute);
        // Toggles mute through the call service. The flag and icon follow the tap even when the
        // remote call fails.
        if (!micMuted) {
            micMuted = true;
            try {
                AppConfig.callService.setMute(true);
            } catch (RemoteException e) {
            }
            muteButton.setImageResource(R.drawable.ic_mic_disable);

        } else {
            micMuted = false;
            unmuteMic();
            muteButton.setImageResource(R.drawable.ic_mic);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall);
        // instance is set before callReceiver is registered, because the receiver's branches go
        // through instance.
        instance = this;
        // The pending number is taken and cleared, so a later onCreate does not dial it again.
        callNumber = AppConfig.pendingNumber;
        AppConfig.pendingNumber = "";
        registerReceiver(callReceiver, new IntentFilter("com.eagle.ua.incallreceiver"));
        AppConfig.volumeControlStream = this.getVolumeControlStream();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        AppConfig.micOn = true;
        contactsLogDb = new ContactsDatabase(CallLandingActivity.this);
        contactImage = (ImageView) findViewById(R.id.contact_image);
        callerName = (TextView) findViewById(R.id.caller_name);
        callerNumber = (TextView) findViewById(R.id.caller_number);
        callTimer = (Chronometer) findViewById(R.id.call_Timer);
        callerNumber.setText(callNumber);
        numberLayout = (TableLayout) findViewById(R.id.Num_layout);
        numberInput = (EditText) findViewById(R.id.dailedNumber);
        // Used by appendDigit for keypad tones at full DTMF volume and released in onDestroy.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

        // The strategy must be attached before dialing, since a "Connected" status calls
        // onCallConnected on it.
        if (CallStrategy.isSdkAtLeast(5))
            callStrategy = new ModernCallStrategy();
        else
            callStrategy = new LegacyCallStrategy();
        callStrategy.attach(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Because the lock is not reference counted, the second acquire adds no count, and one
        // release in onSensorChanged or onDestroy frees it.
        proximityWakeLock = powerManager.newWakeLock(wakeLockLevel, "SipService");
        proximityWakeLock.setReferenceCounted(false);
        proximityWakeLock.acquire();
        proximityWakeLock.acquire();
        // A call already in progress rejects this one with a toast. finish only schedules closing,
        // so the callActive check below is what prevents dialing.
        if (AppConfig.callActive) {
            Toast.makeText(instance, AppConfig.callActiveMessage, Toast.LENGTH_SHORT).show();
            instance.finish();
        }
        if (!AppConfig.callActive) {
            boolean isConnectionCall = false;
            String data = null;
            String carrier = null;
            try {
                data = DialerUtils.networkType(MainActivity.appContext);
                carrier = DialerUtils.carrierCode(MainActivity.appContext);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Call directly only when the network matches the one used for registration
            if (Constants.carrierCode.equals(carrier)) {
                // The app dials directly when the carrier equals Constants.carrierCode and either
                // the network label equals registeredNetwork, or the phone is on "wifi" and
                // registration was not labelled "mobileData". Example: same carrier, network
                // "wifi", registeredNetwork "REG_WIFI" gives a direct call.
                if (data.equals(Constants.registeredNetwork)) {
                    isConnectionCall = true;
                } else if (data.equals("wifi") && !("mobileData".equals(Constants.registeredNetwork))) {
                    isConnectionCall = true;
                }
            }
            if (isConnectionCall) {
                connectCall();
            } else {
                // Otherwise registerAccount runs on a worker thread with the current network,
                // waits 2 s and closes the screen, and the dialog asks the user to call again.
                updateCallStatus("ReRegistering...");
                final ProgressDialog dialog = new ProgressDialog(instance);
                dialog.setMessage("Network Change Identified ...Call Again");
                dialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            registerAccount(CallLandingActivity.this);
                            sleep(2000);
                            dialog.dismiss();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
            }
        }

    }


    /**
     * Releases the call resources and logs the finished call.
     */
    @Override
    protected void onDestroy() {
        // Exceptions from detaching or unregistering are ignored so the rest of the teardown still
        // runs.
        try {
            callStrategy.detach();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        // The lock is released only if held, since onSensorChanged may already have released it.
        if (proximityWakeLock.isHeld())
            proximityWakeLock.release();
        toneGenerator.release();
        try {
            unregisterReceiver(callReceiver);
        } catch (Exception e) {
        }
        try {
            // A log row is written only when a contact name was found and a number was dialled.
            // The number comes from the caller_number view and totalTime is the timer's displayed
            // text, e.g. "02:15".
            if (!contactName.equals("") && !callNumber.equals("")) {
                String number = instance.callerNumber.getText().toString();
                String totalTime = callTimer.getText().toString();
                ContentValues values = new ContentValues();
                values.put("contact_id", number);
                values.put("flag", "1");
                values.put("noOfTimes", 1);
                values.put("contactName", contactName);
                values.put("lastCalledTime", System.currentTimeMillis());
                values.put("totalTime", totalTime);
                // Opens the database, inserts into contacts_log and closes the helper; any failure
                // is swallowed so super.onDestroy still runs.
                contactsLogDb.open();
                contactsLogDb.sqlDb.insert("contacts_log", null, values);
                contactsLogDb.dbHelper.close();
            }
        } catch (Exception e) {
        }
        AppConfig.micOn = false;
        try {
            CallHistoryFragment ca = new CallHistoryFragment();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void onHideKeyPad(View view) {
        ImageButton keypadButton = (ImageButton) findViewById(R.id.call_keypad);
        // Slides the keypad down by its own height over 500 ms and then hides it.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, numberLayout.getHeight());
        anim.setDuration(500);
        numberLayout.startAnimation(anim);
        numberLayout.setVisibility(View.INVISIBLE);
        keypadShown = false;
        keypadButton.setImageResource(R.drawable.ic_keypad);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super blocks the default back handling while in a call.
        // A RemoteException from isInCall falls through to normal handling.
        try {
            // Back and home are swallowed while a call is running
            if (keyCode == KeyEvent.KEYCODE_BACK && AppConfig.callService.isInCall()
                    || keyCode == KeyEvent.KEYCODE_HOME && AppConfig.callService.isInCall())
                return false;
        } catch (RemoteException e) {
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyPad(View view) {
        ImageButton keypadButton = (ImageButton) findViewById(R.id.call_keypad);
        // Showing slides the keypad up from one height below into place; hiding reverses that, and
        // the icon follows keypadShown.
        if (!keypadShown) {
            numberLayout.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(0, 0, numberLayout.getHeight(), 0);
            anim.setDuration(500);
            numberLayout.startAnimation(anim);
            keypadShown = true;
            keypadButton.setImageResource(R.drawable.ic_keypad_on);

        } else {

            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, numberLayout.getHeight());
            anim.setDuration(500);
            numberLayout.startAnimation(anim);
            numberLayout.setVisibility(View.INVISIBLE);
            keypadShown = false;
            keypadButton.setImageResource(R.drawable.ic_keypad);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // An intent from the notification starts StartActivity when instance is null;
            // otherwise the existing screen is reused.
            if (intent.getBooleanExtra("fromNotification", false)) {
                if (instance == null) {
                    startActivity(new Intent(this, StartActivity.class));
                }
            }
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 takes the wake lock and any other reading releases it; the held checks
        // keep repeated readings from acquiring or releasing twice.
        if (event.values[0] == 0) {
            if (!proximityWakeLock.isHeld())
                proximityWakeLock.acquire();
        } else {
            if (proximityWakeLock.isHeld())
                proximityWakeLock.release();
        }

    }

    public void onSettingsPad(View view) {
        // Builds the volume booster dialog; onCallEnd dismisses it when the call ends.
        volumeDialog = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) findViewById(R.id.vol_booster_layout);
        View view2 = inflater.inflate(R.layout.volume_booster_dialog, layout);
        volumeDialog.setTitle("Volume Booster");
        volumeDialog.setContentView(view2);

        final CheckBox micCheckBox = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox spkCheckBox = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);
        SeekBar volumeSkbar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
        SeekBar spkVolumeSkbar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

        // The seek bars start from the levels saved as text, defaulting to "100" when none is
        // saved.
        volumeSkbar.setProgress(Integer.parseInt(preferences.getString(AppConfig.micVolumeKey, "100")));
        spkVolumeSkbar.setProgress(Integer.parseInt(preferences.getString(AppConfig.spkVolumeKey, "100")));

        // A booster box is checked and its seek bar enabled only when both the AppConfig flag and
        // the saved preference are true.
        if (AppConfig.volBoosterEnabled && preferences.getBoolean(AppConfig.volBoosterKey, false)) {
            volumeSkbar.setEnabled(true);
            micCheckBox.setChecked(true);
        } else {
            volumeSkbar.setEnabled(false);
            micCheckBox.setChecked(false);
        }

        if (AppConfig.spkBoosterEnabled && preferences.getBoolean(AppConfig.spkBoosterKey, false)) {
            spkCheckBox.setChecked(true);
            spkVolumeSkbar.setEnabled(true);
        } else {
            spkCheckBox.setChecked(false);
            spkVolumeSkbar.setEnabled(false);
        }

        micCheckBox.setOnClickListener(new View.OnClickListener() {

            SharedPreferences.Editor mPref = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar volumeSkbar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);

            @Override
            public void onClick(View v) {

                // The AppConfig flag, the seek bar state and the saved preference change together,
                // so the next dialog opens in the same state.
                if (micCheckBox.isChecked()) {
                    AppConfig.volBoosterEnabled = true;
                    volumeSkbar.setEnabled(true);
                    mPref.putBoolean(AppConfig.volBoosterKey, true);
                } else {
                    AppConfig.volBoosterEnabled = false;
                    volumeSkbar.setEnabled(false);
                    mPref.putBoolean(AppConfig.volBoosterKey, false);
                }

                mPref.commit();
                mPref.apply();
            }
        });

        spkCheckBox.setOnClickListener(new View.OnClickListener() {

            SharedPreferences.Editor mPref = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar spkVolumeSkbar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

            @Override
            public void onClick(View v) {

                if (spkCheckBox.isChecked()) {
                    AppConfig.spkBoosterEnabled = true;
                    spkVolumeSkbar.setEnabled(true);
                    mPref.putBoolean(AppConfig.spkBoosterKey, true);
                } else {
                    AppConfig.spkBoosterEnabled = false;
                    spkVolumeSkbar.setEnabled(false);
                    mPref.putBoolean(AppConfig.spkBoosterKey, false);
                }

                mPref.commit();
                mPref.apply();
            }
        });

        volumeSkbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor mPref = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Gain rises linearly from 1.0 with progress: 100 gives 1.1 and 500 gives 1.5.
                // Progress is saved as text because onSettingsPad reads it back with
                // Integer.parseInt.
                AppConfig.micGain = 1 + seekBar.getProgress() / 1000.0;
                mPref.putString(AppConfig.micVolumeKey, String.valueOf(seekBar.getProgress()));
                mPref.commit();
                mPref.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Gain follows the bar live while dragging; it is saved only when the drag ends.
                AppConfig.micGain = 1 + progress / 1000.0;
            }
        });

        spkVolumeSkbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            SharedPreferences.Editor mPref = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Same mapping for the speaker: progress 250 gives a speakerGain of 1.25, saved
                // under spkVolumeKey.
                AppConfig.speakerGain = 1 + seekBar.getProgress() / 1000.0;
                mPref.putString(AppConfig.spkVolumeKey, String.valueOf(seekBar.getProgress()));
                mPref.commit();
                mPref.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Speaker gain follows the bar live while dragging and is saved only on release.
                AppConfig.speakerGain = 1 + progress / 1000.0;
            }
        });
        volumeDialog.show();
    }
}
