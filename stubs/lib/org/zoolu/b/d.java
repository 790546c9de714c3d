// Stand-in for the SIP library's SDP media field: jain-sip-ri's javax.sdp encodes it.
package org.zoolu.b;

import java.util.Vector;

public class d {
    final String type;
    final int port;
    final String transport;
    final Vector formats;

    public d(String type, int port, String transport, Vector formats) {
        this.type = type;
        this.port = port;
        this.transport = transport;
        this.formats = formats;
    }

    /** The media type, e.g. "audio". */
    public String a() {
        return type;
    }

    /** The port. */
    public int b() {
        return port;
    }
}
