/*
 * Runs real calls under Robolectric with shadowed audio: the current session's recorder reads a
 * steady level, MediaStandIn echoes each relay's packets, and the test checks what reached the
 * relay and what the session's player wrote. Every session is stored in the session field before
 * it starts, so the audio hooks can tell it apart from other calls. setUp resets the static
 * switches that tests change.
 */
package com.prirara.zeo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prirara.zeo.c.dynport.DynPortSender;
import com.prirara.zeo.c.rtp.RtpSender;
import com.prirara.zeo.codec.StreamConfig;
import com.prirara.zeo.service.CallSettings;
import com.prirara.zeo.sip.SipCall;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.tcp.TcpAudioStream;
import com.prirara.zeo.tcp.TcpConnection;
import com.prirara.zeo.ui.generic.AppConfig;
import com.prirara.zeo.utils.Constants;
import com.zayan.sip.media.RtpPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.zoolu.b.i;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import standin.MediaStandIn;
import standin.SipStandIn;
import standin.StandIn;

/** Microphone audio through each transport to the echoing stand-in and back to the player. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {

    /** A microphone level of 1000 travels as codec byte 4 and plays back as 1024. */
    static final short SPOKEN = 1000;

    /**
     * Volatile because the shadow audio hooks read it from audio threads while the test thread
     * sets it.
     */
    volatile AudioSession session;
    /** Relay ports that got this test's audio (other tests' calls may still be sending silence). */
    final List<Integer> heardOn = new CopyOnWriteArrayList<>();
    /**
     * Copies of PCM buffers written to the current session's player, in write order; assertPlayed
     * checks only the first.
     */
    final List<byte[]> played = new CopyOnWriteArrayList<>();
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        if (session != null && track == session.player)
            played.add(data.clone());
    };
    /**
     * Two fixed sources: voice reads SPOKEN and silence reads 0.
     */
    final ShadowAudioRecord.AudioRecordSource voice = microphone(SPOKEN), silence = microphone((short) 0);
    Context context;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        // A recorder gets voice only while it belongs to the current session; any other gets
        // silence.
        ShadowAudioRecord.setSourceProvider(record -> session != null && record == session.recorder ? voice : silence);
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Static switches shared by all tests: the mute test clears encodeEnabled and the booster
        // test enables both boosters, so each test starts with encoding on and boosters off.
        RtpSender.encodeEnabled = true;
        AppConfig.volBoosterEnabled = false;
        AppConfig.spkBoosterEnabled = false;
    }

    @After
    public void tearDown() {
        if (session != null)
            session.stop();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // A no-op, so packets from calls still running after this test no longer land in this
        // test's heardOn.
        MediaStandIn.received = (port, data) -> { };
    }

    static ShadowAudioRecord.AudioRecordSource microphone(short level) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8); // a real microphone gives 8 samples a millisecond
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples instead of filling the buffer.
                    return 0;
                }
                Arrays.fill(audioData, offset, offset + size, level);
                return size;
            }
        };
    }

    /** Notes the relays that receive whole frames all at this codec level, once unpacked. */
    void listen(int level, Function<byte[], byte[]> unpack) {
        MediaStandIn.received = (port, data) -> {
            byte[] frames = unpack.apply(data);
            // A multiple of 20 bytes means whole frames: 160 samples encode to 20 bytes, as the
            // encode call in assertStopClosesEncoder sizes it. Null from unpack means the packet
            // was not of the expected kind.
            if (frames != null && frames.length > 0 && frames.length % 20 == 0) {
                for (byte b : frames)
                    if (b != level)
                        return;
                heardOn.add(port);
            }
        };
    }

    static byte[] rtpPayload(byte[] packet) {
        // RTP version 2, payload type 18 (G729), 12-byte header
        return packet[0] == (byte) 0x80 && packet[1] == 18 ? Arrays.copyOfRange(packet, 12, packet.length) : null;
    }

    static byte[] inflated(byte[] packet) {
        try {
            // Any decompression failure becomes null, which listen skips instead of throwing on
            // the receiving thread.
            return Compressor.decompress(packet, packet.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The codec chosen from an answer offering these payload types. */
    static StreamConfig.CallListener answer(String payloadTypes) {
        // A minimal SDP answer in which only the payload types on the m=audio line vary.
        return StreamConfig.negotiate(new i("v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=call\r\n"
                + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP " + payloadTypes + "\r\n"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 50 ms apart, about five seconds, then one last check, so a condition
        // met during the final sleep still passes.
        for (int wait = 0; wait < 100 && !condition.getAsBoolean(); wait++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the session's player to get audio and checks every sample of it. */
    void assertPlayed(int level) throws InterruptedException {
        await(() -> !played.isEmpty());
        byte[] pcm = played.get(0);
        // Whole 20 ms buffers: 160 samples of two bytes each make 320.
        assertTrue(pcm.length > 0 && pcm.length % 320 == 0);
        for (int s = 0; s < pcm.length; s += 2)
            assertEquals(level, (short) ((pcm[s] & 0xFF) | (pcm[s + 1] << 8)));
    }

    /** Stopping the call ends its send loop, which closes the encoder. */
    void assertStopClosesEncoder() throws InterruptedException {
        session.stop();
        // Polls until encode on the stopped session's handle returns 0, which the test takes as
        // the encoder being closed.
        await(() -> RtpPlayer.encode(session.encoderHandle, new short[160], 0, new byte[20], 160, 160, 0) == 0);
    }

    RtpSender rtpCall(String profile) {
        // The mode is the profile constant plus "-001", set on the shared CallSettings before the
        // sender is built.
        CallSettings.getInstance().transportMode = profile + "-001";
        RtpSender sender = new RtpSender(context, "127.0.0.1", MediaStandIn.udpPort, 40000, answer("0 18 101"));
        // Stored before start, so the recorder's first read already gets voice and the player's
        // writes are recorded.
        session = sender;
        return sender;
    }

    @Test
    public void profileFSendsRtpPacketsAndPlaysTheEcho() throws Exception {
        listen(4, CallAudioTest::rtpPayload);
        rtpCall(Constants.udpProfileF).start();
        await(() -> heardOn.contains(MediaStandIn.udpPort));
        assertPlayed(1024);
        assertStopClosesEncoder();
    }

    @Test
    public void profileGSendsCompressedFramesAndPlaysTheEcho() throws Exception {
        // Profile G sends compressed frames, so they are inflated before the level check.
        listen(4, CallAudioTest::inflated);
        rtpCall(Constants.udpProfileG).start();
        await(() -> heardOn.contains(MediaStandIn.udpPort));
        assertPlayed(1024);
    }

    @Test
    public void muteStopsSendingUntilUnmuted() throws Exception {
        listen(4, CallAudioTest::rtpPayload);
        RtpSender.encodeEnabled = false;
        rtpCall(Constants.udpProfileF).start();
        // With encoding off, 600 ms pass with nothing sent; played stays empty because the player
        // only gets what the relay echoes.
        Thread.sleep(600);
        assertTrue(heardOn.isEmpty());
        assertTrue(played.isEmpty());
        // Encoding is turned back on in the running session, which must resume sending without a
        // restart.
        RtpSender.encodeEnabled = true;
        await(() -> heardOn.contains(MediaStandIn.udpPort));
        assertPlayed(1024);
    }

    @Test
    public void boostersScaleMicrophoneAndSpeakerSamples() throws Exception {
        // The gains are not reset in setUp; turning the boosters off there is what keeps them from
        // affecting other tests.
        AppConfig.volBoosterEnabled = true;
        AppConfig.micGain = 2.0;
        AppConfig.spkBoosterEnabled = true;
        AppConfig.speakerGain = 1.5;
        listen(8, CallAudioTest::inflated); // 2000 / 256
        rtpCall(Constants.udpProfileG).start();
        await(() -> heardOn.contains(MediaStandIn.udpPort));
        assertPlayed(3072); // 8 * 256 * 1.5
    }

    @Test
    public void dynamicPortCallMovesToThePortTheEchoCarries() throws Exception {
        // Sets the usp mode and stores 3 under omsUdpspCountKey in "user_acc_pref"; commit writes
        // before returning, so the value is there before the sender is built.
        CallSettings.getInstance().transportMode = "usp-S-16-001";
        context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit()
                .putInt(Constants.omsUdpspCountKey, 3).commit();
        listen(4, packet -> packet);
        session = new DynPortSender(context, "127.0.0.1", MediaStandIn.uspPort, 40002, answer("0 18 101"));
        session.start();
        // Audio must reach uspSecondPort, the port the echo carries, and must also have reached
        // uspPort, where the call began.
        await(() -> heardOn.contains(MediaStandIn.uspSecondPort));
        assertTrue(heardOn.contains(MediaStandIn.uspPort));
        assertPlayed(1024);
        assertStopClosesEncoder();
    }

    @Test
    public void tlsCallStreamsAudioOnceTheServerKnowsTheCall() throws Exception {
        CallSettings.getInstance().transportMode = "tcp-T-16-001";
        listen(4, packet -> packet);
        String server = "127.0.0.1:" + SipStandIn.port;
        SipCall call = new SipCall("1001", "secret", server, server, "31050971", new SipCallBack() {
            public void callStatusCallback(int statusCode, int eventCode, String eventMessage) {
            }

            public void registrationCallback(int statusCode, String eventMessage) {
            }

            public void udpFetchCallback(int statusCode, String outboundProxy, String balance, String sip, String header,
                                        String footer, String dp, String ptime, String outboundRegistrar) {
            }
        }, context);
        // the call makes and starts its session itself: its recorder speaks from the first read, before the test sees it
        ShadowAudioRecord.setSourceProvider(record -> call.mediaSession != null && record == call.mediaSession.recorder ? voice : silence);
        call.call("5550400");
        try {
            // The call builds its media session itself, so the test waits for the field before
            // pointing session at it.
            await(() -> call.mediaSession != null);
            session = call.mediaSession;
            assertTrue(session instanceof TcpAudioStream);
            await(() -> heardOn.contains(MediaStandIn.tlsPort));
            assertPlayed(1024);
            // a stream whose socket fails stops reading (and does not spin on the failure)
            TcpConnection stream = new TcpConnection("127.0.0.1", MediaStandIn.tlsPort, session, 9, 2, "");
            // A second connection announces the current call id in a 64-byte zero-padded message;
            // send is expected to return 1.
            assertEquals(1, stream.send(Arrays.copyOf(("call_id: " + AudioSession.lastCallId).getBytes(), 64), 64));
            Field socket = TcpConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Closeable) socket.get(stream)).close();
            // Up to five seconds for the thread to end; one still alive kept looping on the failed
            // socket.
            stream.join(5000);
            assertFalse(stream.isAlive());
        } finally {
            // Hanging up in finally ends the call even when an assertion fails; clearing session
            // keeps tearDown from stopping it again.
            call.hangUp();
            session = null;
        }
    }

    @Test
    public void tlsStreamEndsCleanlyWhenNoConnectionIsMade() throws Exception {
        CallSettings.getInstance().transportMode = "tcp-T-16-001";
        AudioSession.lastCallId = "no-such-call";
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on the stream's threads are collected here so the test can assert that none
        // escaped.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Field field = TcpAudioStream.class.getDeclaredField("sendThread");
        field.setAccessible(true);
        int closed;
        // Binding port 0 picks a free port; closing it right away leaves that port with no
        // listener.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        try {
            // the relay refuses an unknown call; nothing listens on the closed port
            for (int port : new int[]{MediaStandIn.tlsPort, closed}) {
                session = new TcpAudioStream(context, "127.0.0.1", port, 40004, answer("18"));
                session.start();
                Thread sending = (Thread) field.get(session);
                // Up to ten seconds per port for the send loop to give up.
                sending.join(10000);
                assertFalse("still streaming to port " + port, sending.isAlive());
                // Compared with an empty list, so any escaped exception appears in the failure
                // message.
                assertEquals(Arrays.asList(), crashes);
                session.stop();
            }
        } finally {
            // Restores the handler so later tests in this JVM keep normal crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void negotiationPicksTheFirstSupportedPayloadType() {
        StreamConfig.CallListener g729 = answer("0 18 101");
        assertEquals(18, g729.payloadType);
        assertEquals("G729", g729.codec.getMimeType());
        // None of 0, 8 or 101 is accepted, so negotiation gives null, not a fallback codec.
        assertNull(answer("0 8 101"));
    }
}
