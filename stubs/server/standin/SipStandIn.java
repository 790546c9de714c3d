// Stand-in for the VoIP operator's SIP registrar and call server (UDP on loopback), for tests and the start command.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the operator's SIP registrar and call server (UDP, loopback). */
public final class SipStandIn {
    public static int port;

    /** One "METHOD user" line per request received (user of the request URI, else of To). */
    public static final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    /** The media settings the OPCODE fetch hands out in its ptime header. */
    public static volatile String mediaSettings = "{\"tcpptime\":\"20\",\"tcpSockInc\":\"1\",\"isstun\":\"false\","
            + "\"udpPortCount\":\"2\",\"spPortCount\":\"2\",\"tcpPortCount\":\"2\",\"isvad\":\"false\"}";

    /** The fetch's outreg header: null gives the server's own address, "" leaves the header out. */
    public static volatile String outreg;

    /** Callee number -> the latest INVITE to it, as received. */
    public static final Map<String, String> invites = new ConcurrentHashMap<>();

    /** Callee number -> "ring", "bye" or "code reason"; numbers not here are answered. */
    private static final Map<String, String> behaviours = new ConcurrentHashMap<>();
    private static final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** Last response per transaction (Call-ID, CSeq, branch), sent again when a request is retransmitted. */
    private static final Map<String, String> answered = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SipStandIn.timer");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom random = new SecureRandom();
    private static final Pattern parameter = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)");
    private static DatagramSocket socket;

    private static final class Call {
        Message invite;
        SocketAddress source;
        String number, tag = Long.toHexString(random.nextLong());
        volatile boolean live;
        int cseq = 1;
    }

    /** Calls to this number are refused with this status and reason. */
    public static void reject(String number, int code, String reason) {
        behaviours.put(number, code + " " + reason);
    }

    /** Calls to this number ring (180) and are never answered. */
    public static void ring(String number) {
        behaviours.put(number, "ring");
    }

    /** Calls to this number are answered, then ended by the server (BYE) once acknowledged. */
    public static void hangUpFromServer(String number) {
        behaviours.put(number, "bye");
    }

    public static synchronized void start() throws Exception {
        if (socket != null)
            return;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = socket.getLocalPort();
        Thread receiver = new Thread(SipStandIn::receive, "SipStandIn");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** True while the call with this Call-ID is set up and not yet ended. */
    public static boolean isLiveCall(String callId) {
        Call call = callId == null ? null : calls.get(callId);
        return call != null && call.live;
    }

    /** Ends the live call to this number from the server side; false if there is none. */
    public static boolean sendBye(String number) {
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call call = entry.getValue();
            if (call.live && call.number.equals(number)) {
                call.live = false;
                Message invite = call.invite;
                String contact = invite.header("contact");
                String target = contact != null && contact.contains("<") ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>'))
                        : contact != null ? contact.split(";")[0].trim() : invite.uri;
                send("BYE " + target + " SIP/2.0\r\n"
                        + "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + Long.toHexString(random.nextLong()) + "\r\n"
                        + "Max-Forwards: 70\r\n"
                        + "From: " + withTag(invite.header("to"), call.tag) + "\r\n"
                        + "To: " + invite.header("from") + "\r\n"
                        + "Call-ID: " + entry.getKey() + "\r\n"
                        + "CSeq: " + (++call.cseq) + " BYE\r\n"
                        + "Content-Length: 0\r\n\r\n", call.source);
                return true;
            }
        }
        return false;
    }

    private static void receive() {
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.trim().isEmpty() || text.startsWith("SIP/2.0"))
                    continue; // keep-alives and answers to the server's own BYE
                handle(new Message(text), packet.getSocketAddress());
            } catch (Exception e) {
                if (socket.isClosed())
                    return;
                e.printStackTrace();
            }
        }
    }

    private static void handle(Message request, SocketAddress source) {
        String callId = request.header("call-id");
        seen.add(request.method + " " + request.user());
        String transaction = callId + "|" + request.header("cseq") + "|" + request.branch();
        String previous = answered.get(transaction);
        if (previous != null && !request.method.equals("ACK")) {
            send(previous, source);
            return;
        }
        Call call = calls.get(callId);
        switch (request.method) {
            case "REGISTER":
                register(request, source, transaction);
                break;
            case "MESSAGE":
                if (request.text.toLowerCase(Locale.ROOT).contains("opcode"))
                    fetch(request, source, transaction);
                else
                    reply(request, source, transaction, 200, "OK", null, "", null);
                break;
            case "INVITE":
                invite(request, source, transaction);
                break;
            case "ACK":
                if (call != null && call.live && "bye".equals(behaviours.get(call.number)))
                    timer.schedule(() -> sendBye(call.number), 300, TimeUnit.MILLISECONDS);
                break;
            case "BYE":
                if (call != null)
                    call.live = false;
                // A BYE whose Call-ID matches no call still gets 200 OK here. RFC 3261 has a user
                // agent answer a BYE for a dialog that does not exist with 481.
                reply(request, source, transaction, 200, "OK", null, "", null);
                break;
            case "CANCEL":
                // A CANCEL always gets 200 OK here, even when no INVITE with this Call-ID is
                // pending, where RFC 3261 asks for 481. The 487 for the INVITE follows only while
                // the call is not yet live.
                reply(request, source, transaction, 200, "OK", null, "", null);
                if (call != null && !call.live) {
                    Message invite = call.invite;
                    calls.remove(callId);
                    reply(invite, call.source, callId + "|" + invite.header("cseq") + "|" + invite.branch(),
                            487, "Request Terminated", call.tag, "", null);
                }
                break;
            default:
                reply(request, source, transaction, 200, "OK", null, "", null);
        }
    }

    private static void register(Message request, SocketAddress source, String transaction) {
        Boolean right = credentials(request, "authorization");
        if (right == null) {
            reply(request, source, transaction, 401, "Unauthorized", null,
                    "WWW-Authenticate: " + challenge(request) + "\r\n", null);
            return;
        }
        if (!right) {
            reply(request, source, transaction, 403, "Forbidden", null, "", null);
            return;
        }
        StringBuilder extra = new StringBuilder();
        String contact = request.header("contact");
        String expires = request.header("expires");
        if (contact != null)
            extra.append("Contact: ").append(contact).append("\r\n");
        // Expires: 0 (header or contact parameter) unregisters; nothing is kept either way.
        extra.append("Expires: ").append(expires != null ? expires.trim() : "3600").append("\r\n");
        reply(request, source, transaction, 200, "OK", null, extra.toString(), null);
    }

    /** Answers the OPCODE MESSAGE: the account config for a known opcode (request URI user), else 404. */
    private static void fetch(Message request, SocketAddress source, String transaction) {
        if (!Accounts.opcodes.containsKey(request.user())) {
            reply(request, source, transaction, 404, "Not Found", null, "", null);
            return;
        }
        String address = "127.0.0.1:" + port;
        reply(request, source, transaction, 200, "OK", null,
                "out: " + address + "\r\n"
                        + "bal: " + HttpStandIn.balanceUrl() + "\r\n"
                        + "si: " + address + "\r\n"
                        + "hd: Stand-in operator\r\n"
                        + "ft: Loopback test service\r\n"
                        + "dp: " + address + "\r\n"
                        + "ptime: " + mediaSettings + "\r\n"
                        + (outreg == null ? "outreg: " + address + "\r\n" : outreg.isEmpty() ? "" : "outreg: " + outreg + "\r\n"), null);
    }

    private static void invite(Message request, SocketAddress source, String transaction) {
        Boolean right = credentials(request, "proxy-authorization");
        if (right == null)
            right = credentials(request, "authorization");
        if (right == null) {
            reply(request, source, transaction, 407, "Proxy Authentication Required", null,
                    "Proxy-Authenticate: " + challenge(request) + "\r\n", null);
            return;
        }
        if (!right) {
            reply(request, source, transaction, 403, "Forbidden", null, "", null);
            return;
        }
        String callId = request.header("call-id");
        Call call = calls.get(callId);
        if (call == null) {
            call = new Call();
            calls.put(callId, call);
        }
        call.invite = request;
        call.source = source;
        call.number = request.user();
        invites.put(call.number, request.text);
        Call current = call;
        String behaviour = behaviours.getOrDefault(call.number, "answer");
        reply(request, source, transaction, 100, "Trying", null, "", null);
        int space = behaviour.indexOf(' ');
        if (space > 0) {
            calls.remove(callId);
            reply(request, source, transaction, Integer.parseInt(behaviour.substring(0, space)),
                    behaviour.substring(space + 1), call.tag, "", null);
            return;
        }
        String contact = "Contact: <sip:" + call.number + "@127.0.0.1:" + port + ">\r\n";
        timer.schedule(() -> {
            if (calls.get(callId) != current)
                return;
            reply(request, source, transaction, 180, "Ringing", current.tag, contact, null);
            if (!behaviour.equals("ring"))
                timer.schedule(() -> {
                    if (calls.get(callId) != current)
                        return;
                    current.live = true;
                    reply(request, source, transaction, 200, "OK", current.tag, contact, sdp(request));
                }, 200, TimeUnit.MILLISECONDS);
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** The answer: G729 and telephone-event on the media stand-in port of the INVITE's transport. */
    private static String sdp(Message request) {
        String mparam = String.valueOf(request.header("mparam"));
        int media = mparam.contains("+tr") ? MediaStandIn.tlsPort : mparam.contains("+sp") ? MediaStandIn.uspPort : MediaStandIn.udpPort;
        // The answer always lists G729 and telephone-event, whatever payload types the INVITE
        // offered. The offer's SDP is never read. RFC 3264 has an answer pick its formats from
        // those in the offer.
        return "v=0\r\n"
                + "o=standin " + (random.nextInt(1000000) + 1) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=call\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + "m=audio " + media + " RTP/AVP 18 101\r\n"
                + "a=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\n"
                + "a=fmtp:101 0-15\r\n";
    }

    private static String challenge(Message request) {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        return "Digest realm=\"" + request.host() + "\", nonce=\"" + hex(nonce) + "\", algorithm=MD5";
    }

    /** Null without credentials in this header, else whether the digest matches the account's password. */
    private static Boolean credentials(Message request, String header) {
        String value = request.header(header);
        if (value == null)
            return null;
        Map<String, String> digest = new HashMap<>();
        Matcher matcher = parameter.matcher(value.trim().replaceFirst("^(?i)digest\\s+", ""));
        while (matcher.find())
            digest.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        Accounts.Account account = Accounts.get(digest.get("username"));
        if (account == null || digest.get("response") == null)
            return false;
        // Realm, nonce, uri and nc are used exactly as the client sent them. Nothing checks that
        // the nonce came from challenge or is still fresh, or that the realm matches the one
        // challenged. An RFC 2617 digest server checks the nonce it issued.
        String first = md5(account.user + ":" + digest.get("realm") + ":" + account.password);
        String second = md5(request.method + ":" + digest.get("uri"));
        String qop = digest.get("qop");
        String expected = qop == null ? md5(first + ":" + digest.get("nonce") + ":" + second)
                : md5(first + ":" + digest.get("nonce") + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":" + qop + ":" + second);
        return expected.equalsIgnoreCase(digest.get("response"));
    }

    private static void reply(Message request, SocketAddress source, String transaction, int code, String reason,
                              String tag, String extra, String body) {
        StringBuilder response = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String via : request.all("via"))
            response.append("Via: ").append(via).append("\r\n");
        response.append("From: ").append(request.header("from")).append("\r\n")
                .append("To: ").append(code > 100 && tag != null ? withTag(request.header("to"), tag) : request.header("to")).append("\r\n")
                .append("Call-ID: ").append(request.header("call-id")).append("\r\n")
                .append("CSeq: ").append(request.header("cseq")).append("\r\n")
                .append("Server: stand-in\r\n")
                .append(extra);
        if (body != null)
            response.append("Content-Type: application/sdp\r\n");
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        response.append("Content-Length: ").append(content.length).append("\r\n\r\n").append(body == null ? "" : body);
        answered.put(transaction, response.toString());
        send(response.toString(), source);
    }

    private static String withTag(String address, String tag) {
        return address.matches("(?i).*;\\s*tag=.*") ? address : address + ";tag=" + tag;
    }

    private static synchronized void send(String text, SocketAddress target) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, target));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    /** A received request: method, request URI and headers (lower-case names, compact forms expanded). */
    private static final class Message {
        private static final Map<String, String> compact = Map.of("v", "via", "f", "from", "t", "to", "i", "call-id",
                "m", "contact", "l", "content-length", "c", "content-type", "e", "content-encoding", "o", "event");
        final String text, method, uri;
        final List<String[]> headers = new ArrayList<>();

        Message(String text) {
            this.text = text;
            String[] lines = text.split("\r\n\r\n|\n\n", 2)[0].split("\r?\n");
            String[] first = lines[0].trim().split("\\s+");
            method = first[0];
            uri = first.length > 1 ? first[1] : "";
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0)
                    continue;
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = lines[i].substring(colon + 1).trim();
                name = compact.getOrDefault(name, name);
                if (name.equals("via"))
                    for (String via : value.split(",(?=\\s*SIP/)"))
                        headers.add(new String[]{name, via.trim()});
                else
                    headers.add(new String[]{name, value});
            }
        }

        String header(String name) {
            for (String[] header : headers)
                if (header[0].equals(name))
                    return header[1];
            return null;
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] header : headers)
                if (header[0].equals(name))
                    values.add(header[1]);
            return values;
        }

        String branch() {
            Matcher matcher = Pattern.compile("branch=([^;,\\s]+)").matcher(String.valueOf(header("via")));
            return matcher.find() ? matcher.group(1) : "";
        }

        /** User of the request URI, or of the To address when the URI has none. */
        String user() {
            String user = userOf(uri);
            return user != null ? user : userOf(String.valueOf(header("to")));
        }

        /** Host of the request URI, without port. */
        String host() {
            String address = uri.replaceFirst("^sips?:", "");
            address = address.substring(address.indexOf('@') + 1).split("[;>?]")[0];
            return address.startsWith("[") ? address.substring(0, address.indexOf(']') + 1) : address.split(":")[0];
        }

        private static String userOf(String address) {
            Matcher matcher = Pattern.compile("sips?:([^@;>:]+)@").matcher(address);
            return matcher.find() ? matcher.group(1) : null;
        }
    }
}
