/*
 * Places one outgoing SIP call and runs its audio. The constructor closes any earlier shared
 * sipProvider, opens a new one on a random local port routed to the proxy, and records itself as
 * callEngine. call builds an SDP offer listing every supported codec plus telephone-event 101,
 * adds custom headers and hands the request to invite. The "Session in progress" and "Connected"
 * callbacks run startMedia, which picks one codec, re-offers it and starts a single audio session
 * chosen by transportMode. The failure, cancel and close callbacks stop that media and send end
 * codes to callback.
 */
package com.prirara.zeo.sip;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.prirara.zeo.log.Logger;
import com.prirara.zeo.log.LoggerFactory;
import com.prirara.zeo.media.AudioSession;
import com.prirara.zeo.media.BluetoothUtil;
import com.prirara.zeo.c.dynport.DynPortSender;
import com.prirara.zeo.c.rtp.RtpSender;
import com.prirara.zeo.codec.CodecInfo;
import com.prirara.zeo.codec.StreamConfig;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.tcp.TcpAudioStream;
import com.prirara.zeo.utils.NetworkUtils;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.zoolu.b.i;
import org.zoolu.c.c.d;
import org.zoolu.c.c.e;
import org.zoolu.c.e.m;
import org.zoolu.c.g.f;
import org.zoolu.e.n;

public final class SipCall extends org.zoolu.c.c.c implements d
{
    /**
     * Static, so it is shared by every SipCall; each new SipCall calls a() on the previous
     * provider before replacing it.
     */
    public static f  sipProvider;
    /** The newest call, which SipService stops before a new call and when the call is ended from outside. */
    public static SipCall callEngine;
    Logger         logger      = LoggerFactory.getLogger(SipCall.class);
    String         username;
    String         password;
    String         domain;
    String         displayUser;
    String         proxy;
    String         opcode;
    SipCallBack    callback;
    String         transportMode;
    /**
     * Stays null until call() runs; isActive checks for null, but hangUp needs call() to have run
     * first.
     */
    protected e invite        = null;
    /**
     * Set on the first startMedia so only one media session is created per call, even though both
     * the progress and the connected callbacks run startMedia.
     */
    boolean        started     = false;
    /**
     * Holds the latest SDP text; allocateMedia rebuilds it from scratch and addMediaDescription
     * appends to it.
     */
    String         sdp;
    Context        context     = null;
    /**
     * Sent when the package lookup in call() fails; otherwise call() replaces it with the package
     * versionCode.
     */
    String         appVersion  = "5010";
    org.zoolu.c.a.a_2               localUri;
    org.zoolu.c.a.a_2               remoteUri;

    public AudioSession mediaSession = null;

    public SipCall(String username, String password, String domain, String proxy, String opcode, SipCallBack callback, Context context)
    {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.proxy = proxy;
        this.opcode = opcode;
        this.callback = callback;
        this.context = context;
        callEngine = this;
        this.transportMode = CallSettings.getInstance().transportMode;

        localUri = new org.zoolu.c.a.a_2(username + "@" + domain);
        remoteUri = new org.zoolu.c.a.a_2(username + "@" + domain);
        // Removes every "OTP" in the username, so "OTP123" becomes "123".
        displayUser = username.replace("OTP", "");
        remoteUri.a = displayUser;
        try
        {
            // String.format in addMediaDescription uses the default locale, so fixing it to en-US
            // keeps the %d numbers in the SDP as ASCII digits; any exception here is ignored.
            Locale.setDefault(new Locale("en", "us"));
        } catch (Exception ex)
        {
        }


        if(sipProvider != null)
        {
            sipProvider.a();
        }
        // A fresh provider on a random local port between 3000 and 60000 becomes the shared one
        // for all later SIP traffic.
        sipProvider = new f(NetworkUtils.getLocalIp(), NetworkUtils.randomPort(3000, 60000));

        org.zoolu.c.a.b proxyHost = new org.zoolu.c.a.b(proxy);
        sipProvider.a(proxyHost);

        // Builds an initial all-codec offer; call() rebuilds it with a new port before sending.
        allocateMedia(null);
    }

    /**
     * Each run starts a new SDP from the local address and draws a new audio port between 10000
     * and 50000, so startMedia's single-codec re-offer uses a different port from the first offer.
     */
    private void allocateMedia(StreamConfig.CallListener codecNegotiator) {
        i localSdp = new i(username + "@" + domain, NetworkUtils.getLocalIp());
        sdp = localSdp.toString();
        addMediaDescription("audio", NetworkUtils.randomPort(10000, 50000), codecNegotiator);
    }

    /**
     * Parses the current sdp and appends one media line. A null negotiator lists every supported
     * payload type; otherwise only the negotiated one is listed. For example, payload type 8 with
     * MIME type X gives the rtpmap "8 X/8000".
     */
    private void addMediaDescription(String mediaType, int port, StreamConfig.CallListener codecNegotiator) {

        i localSdp = new i(sdp);

        Vector formats = new Vector<>();
        Vector attributes = new Vector<>();
        if(codecNegotiator == null) {
            for(int payloadType : StreamConfig.supportedPayloadTypes()) {
                CodecInfo codec = StreamConfig.codecFor(payloadType);
                formats.add(String.valueOf(payloadType));
                String mediaDescriptor = String.format("%d %s/%d", payloadType, codec.getMimeType(), 8000);
                attributes.add(new org.zoolu.b.a_2("rtpmap", mediaDescriptor));
            }
        }
        else {
            formats.add(String.valueOf(codecNegotiator.payloadType));
            String mediaDescriptor = String.format("%d %s/%d", codecNegotiator.payloadType, codecNegotiator.codec.getMimeType(), 8000);
            attributes.add(new org.zoolu.b.a_2("rtpmap", mediaDescriptor));
        }
        // Payload 101 always goes last, after the audio formats, whichever branch ran.
        formats.add("101");
        String telephoneEventDescriptor = String.format("%d telephone-event/%d", 101, 8000);
        attributes.add(new org.zoolu.b.a_2("rtpmap", telephoneEventDescriptor));
        // Gives "101 0-15", the event range offered for payload 101.
        String telephoneEventFormats = String.format("%d 0-15", 101);
        attributes.add(new org.zoolu.b.a_2("fmtp", telephoneEventFormats));

        org.zoolu.b.d mediaDescription = new org.zoolu.b.d(mediaType, port, "RTP/AVP", formats);
        localSdp.a(new org.zoolu.b.c(mediaDescription, null, attributes));
        sdp = localSdp.toString();
    }

    /**
     * The steps run in this order. First negotiate against invite.c(), then rebuild sdp with only
     * that codec and pass it to invite.a(). Only then is invite.b() parsed for the local audio
     * port.
     */
    private void startMedia() {

        i remoteSession = new i(invite.c());
        StreamConfig.CallListener listener = StreamConfig.negotiate(remoteSession);
        String speech = "audio";
        allocateMedia(listener);

        invite.a(sdp);

        i localSession = new i(invite.b());
        StreamConfig.CallListener negotiated = StreamConfig.negotiate(localSession);
        // Takes the port of the first "audio" media line in the SDP parsed from invite.b(), so it
        // reflects the re-offer just sent.
        int localAudioPort = localSession.a(speech).a.b();
        n connectionParser = new n(remoteSession.d.toString());

        // The remote media address comes from the connection line of the remote SDP, not from the
        // media lines.
        String remoteAudioAddress = connectionParser.w().w().x();

        // Stays 0 if the remote SDP has no audio media; if there are several, the last one wins.
        int remoteAudioPort = 0;
        Enumeration iterator = remoteSession.g.elements();
        while(iterator.hasMoreElements()) {
            org.zoolu.b.d mediaDescriptor = ((org.zoolu.b.c) iterator.nextElement()).a;
            String mediaType = mediaDescriptor.a();
            if(mediaType.equals(speech)) {
                remoteAudioPort = mediaDescriptor.b();
            }
        }

        // The second run, from whichever callback comes later, still re-offers sdp above but skips
        // starting media.
        if(!started)
        {
            started = true;
            // "tcp" is checked before "usp"; any other mode falls through to RTP.
            if(transportMode.contains("tcp"))
            {
                mediaSession = new TcpAudioStream(context, remoteAudioAddress, remoteAudioPort, localAudioPort, negotiated);
            } else if(transportMode.contains("usp"))
            {
                mediaSession = new DynPortSender(context, remoteAudioAddress, remoteAudioPort, localAudioPort, negotiated);
            }
            else
            {
                mediaSession = new RtpSender(context,  remoteAudioAddress, remoteAudioPort, localAudioPort, negotiated);
            }
            mediaSession.start();
        }
    }

    /**
     * Nulling the field makes later calls no-ops, so the several end callbacks can all call this
     * safely.
     */
    private void stopMedia() {
        if(mediaSession != null) {
            mediaSession.stop();
            mediaSession = null;
        }
    }

    public final void call(String number)
    {
        // Bluetooth setup runs before any SIP work for the call.
        BluetoothUtil.prepare(context);
        org.zoolu.c.a.a_2 contactUri = new org.zoolu.c.a.a_2(sipProvider.b(remoteUri.b.a()));
        org.zoolu.c.a.b destAddr = new org.zoolu.c.a.b(number, domain);
        org.zoolu.c.a.a_2 fromUrl = new org.zoolu.c.a.a_2(number + "@" + domain);
        // Replaces the constructor's offer with a fresh one on a new random port before the
        // request is built.
        allocateMedia(null);
        org.zoolu.c.f.e req = org.zoolu.c.f.f.a(sipProvider, destAddr, fromUrl, remoteUri, contactUri, sdp);
        invite = new e(sipProvider, remoteUri, username, password, this);
        // Stays empty if the device-ID lookup throws, for example a SecurityException when the
        // phone-state permission is missing.
        String imei = "";
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception ex)
        {
        }
        // Read here but used only in the tcp branch, where it is multiplied by 20: a value of 3
        // gives "+tr60:16:".
        int audioCodec = CallSettings.getInstance().audioCodec;
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }

        // transport-specific media parameters sent as a custom INVITE header
        m param;
        if(transportMode.contains("tcp"))
        {
            // Keeps the characters from index 4 up to length-7; for a 20-character mode that is
            // indices 4 to 12. A mode shorter than 11 characters throws
            // StringIndexOutOfBoundsException.
            String s = transportMode.substring(4, transportMode.length() - 7) + "+tr" + (audioCodec * 20) + ":16:" + opcode + ":" + appVersion;
            param = new m("mparam", s);
        }else if(transportMode.contains("usp"))
        {
            param = new m("mparam", transportMode.substring(4, transportMode.length() - 7) + "+sp:16:" + opcode + ":" + appVersion);
        }else
        {
            // This branch trims only the last 4 characters, not 7.
            param = new m("mparam", transportMode.substring(4, transportMode.length() - 4) + ":" + opcode + ":" + appVersion);
        }
        m imeiHeader = new m("imei", imei);
        m opcodeHeader = new m("opcode", opcode);
        // The last three characters of transportMode; a shorter string throws.
        m setidHeader = new m("setid", transportMode.substring(transportMode.length() - 3));
        m buildHeader = new m("build", appVersion);
        // Headers are added in this order: build, opcode, mparam, setid, imei.
        req.a(buildHeader, false);
        req.a(opcodeHeader, false);
        req.a(param, false);
        req.a(setidHeader, false);
        req.a(imeiHeader, false);
        // The request is built before invite exists and is sent through it only after every header
        // is attached.
        invite.a(req);
    }

    @Override
    public final void a(org.zoolu.c.c.a_2 dialog, String reason, org.zoolu.c.f.e inv)
    {
        // Reports status 3027 with event 3015, then starts media before the base class handles the
        // dialog.
        callback.callStatusCallback(3027, 3015, "Connected");
        startMedia();
        super.a(dialog, reason, inv);
    }

    @Override
    public final void a(org.zoolu.c.c.a_2 dialog, org.zoolu.c.f.e message)
    {
        callback.callStatusCallback(3027, 3014, "Session in progress");
        // Saves the dialog's ID for TcpAudioStream before media starts, so a TCP session created
        // in startMedia can use it.
        TcpAudioStream.lastCallId = dialog.a();
        startMedia();
        super.a(dialog, message);
    }

    public final boolean isActive()
    {
        // False before call() creates invite; otherwise true when invite.b returns true for any of
        // 6, 1 or 2.
        return invite!=null?(invite.b (6) || invite.b (1) || invite.b (2)):false;
    }

    public final void hangUp()
    {
        invite.d();
        stopMedia();
    }

    /** Ends the call as hangUp does (CANCEL or BYE, media stopped) if it is still up. */
    public final void stop()
    {
        if(isActive())
        {
            hangUp();
        }
    }

    @Override
    public final void b(org.zoolu.c.c.a_2 dialog, String reason, org.zoolu.c.f.e message)
    {
        stopMedia();
        if(reason.contains("Reset"))
        {
            callback.callStatusCallback(3026, 521, reason);
        } else if(reason.contains("Limit Exceed"))
        {
            callback.callStatusCallback(3026, 522, reason);
        } else if(reason.contains("Contact Admin"))
        {
            callback.callStatusCallback(3026, 520, reason);
        } else
        {
            int code = message.o().a();
            if(code == 523)
            {
                callback.callStatusCallback(3026, 523, reason);
            } else
            {
                callback.callStatusCallback(3026, 3022, reason);
            }
        }
        super.b(dialog, reason, message);
    }

    @Override
    public final void b(org.zoolu.c.c.a_2 dialog, org.zoolu.c.f.e message)
    {
        // Reports ringing only; media does not start on this event.
        callback.callStatusCallback(3027, 3014, "Ringing");
        TcpAudioStream.lastCallId = dialog.a();
        super.b(dialog, message);
    }

    @Override
    public final void c(org.zoolu.c.c.a_2 dialog, org.zoolu.c.f.e message)
    {
        // Cancel, close and bye each stop media and report 3027's end counterpart 3026 with event
        // 3017, differing only in the message text.
        stopMedia();
        callback.callStatusCallback(3026, 3017, "Call Cancel");
        super.c(dialog, message);
    }

    @Override
    public final void d(org.zoolu.c.c.a_2 dialog, org.zoolu.c.f.e message)
    {
        stopMedia();
        callback.callStatusCallback(3026, 3017, "Call Closed");
        super.d(dialog, message);
    }

    @Override
    public final void e(org.zoolu.c.c.a_2 dialog, org.zoolu.c.f.e message)
    {
        stopMedia();
        callback.callStatusCallback(3026, 3017, "bye");
        super.e(dialog, message);
    }
}
