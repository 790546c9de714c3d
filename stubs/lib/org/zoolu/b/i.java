// Stand-in for the SIP library's SDP session descriptor: hands on to jain-sip-ri's javax.sdp sessions.
package org.zoolu.b;

import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

public class i {
    private final SessionDescription session;
    /** The session's connection, "IN IP4 address", or null. */
    public String d;
    /** The media descriptors (c). */
    public Vector g = new Vector();

    /** A session of this owner with its origin and connection at this address, without media. */
    public i(String owner, String address) {
        this("v=0\r\no=" + owner + " " + System.currentTimeMillis() + " 1 IN IP4 " + address + "\r\ns=-\r\n"
                + "c=IN IP4 " + address + "\r\nt=0 0\r\n");
    }

    public i(String sdp) {
        try {
            session = SdpFactory.getInstance().createSessionDescription(sdp);
            d = session.getConnection() == null ? null : value(session.getConnection());
            Vector descriptions = session.getMediaDescriptions(false);
            if (descriptions != null)
                for (Object description : descriptions)
                    g.add(new c((MediaDescription) description));
        } catch (SdpException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Adds a media descriptor. */
    public void a(c media) {
        try {
            session.getMediaDescriptions(true).add(media.description());
            g.add(media);
        } catch (SdpException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** The first media descriptor of this media type, or null. */
    public c a(String media) {
        for (Object descriptor : g)
            if (((c) descriptor).a.a().equals(media))
                return (c) descriptor;
        return null;
    }

    @Override
    public String toString() {
        return session.toString();
    }

    static String value(Connection connection) throws SdpException {
        return connection.getNetworkType() + " " + connection.getAddressType() + " " + connection.getAddress();
    }
}
