package com.prirara.zeo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.generic.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class DialerUtils {

    static WifiManager.WifiLock wifiLock = null;

    /** "wifi" when the active network is Wi-Fi, else Constants.mobileNetworkType. */
    public static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        return Constants.mobileNetworkType;
    }

    /** The operator code (MCC+MNC) of the mobile network, "" when there is none. */
    public static String carrierCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    /** Keeps the operator the account registers on, so a call can tell a changed network. */
    public static void refreshNetworkState() {
        Constants.carrierCode = carrierCode(MainActivity.appContext);
    }

    /** The contact's name for the number, "Unknown" when no contact has it. */
    public static String lookupContactName(Context context, String number) {
        String name = "Unknown";
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    name = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception e) {
        }
        return name;
    }

    /** A round tile with the name's first letter, for contacts without a photo. */
    public static Bitmap createLetterTile(Context context, String name) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(actionBarColor());
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        String letter = name.trim().isEmpty() ? "?" : name.trim().substring(0, 1).toUpperCase(Locale.US);
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    public static void showOkDialog(Context context, String message) {
        new AlertDialog.Builder(context).setTitle("Info").setMessage(message).setCancelable(false)
                .setPositiveButton("OK", null).show();
    }

    /** Asks to proceed to the app's store page, e.g. for a new version. */
    public static void showProceedDialog(final Context context, String message) {
        new AlertDialog.Builder(context).setTitle("Info").setMessage(message).setCancelable(false)
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** An RTP header without payload, sent ahead of the media to open the way through NAT. */
    public static byte[] buildPacket() {
        byte[] packet = new byte[12];
        packet[0] = (byte) 0x80;
        packet[1] = 0x12;
        return packet;
    }

    /** Keeps Wi-Fi awake while a call is connected. */
    public static void acquireWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SipService");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public static void applyUsLocale(Context context) {
        Locale.setDefault(Locale.US);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.US);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The account config for the opcode from the API, as JSON, or "null" when it can't be had.
     */
    public static String fetchUniqueId(String accountId) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.apiBaseUrl
                    + "subscriber/fetchuniqueid/" + Uri.encode(accountId)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "null";
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return "null";
        }
    }

    /** The action bar colour (R.color.actionbar_color). */
    public static int actionBarColor() {
        return Color.parseColor("#00796B");
    }
}
