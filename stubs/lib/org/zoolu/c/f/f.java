// Stand-in for the SIP library's request factory: hands on to jain-sip-ri's message factory.
package org.zoolu.c.f;

import java.util.Collections;

import javax.sip.address.Address;
import javax.sip.message.Request;

import org.zoolu.c.a.a_2;
import org.zoolu.c.a.b;

/**
 * Builds jain-sip-ri requests with a fresh random CSeq, a UDP Via at the provider's address and
 * Max-Forwards 70; an INVITE body goes as application/sdp, any other as text/plain.
 */
public class f {

    /** A request from the provider; contact, tag and body may be null. */
    public static e a(org.zoolu.c.g.f provider, String method, b requestUri, a_2 to, a_2 from, a_2 contact,
                      String callId, String tag, String body) {
        try {
            Request request = org.zoolu.c.g.f.messages.createRequest(org.zoolu.c.g.f.addresses.createURI(requestUri.toString()),
                    method, org.zoolu.c.g.f.headers.createCallIdHeader(callId),
                    org.zoolu.c.g.f.headers.createCSeqHeader(org.zoolu.c.g.f.g(), method),
                    org.zoolu.c.g.f.headers.createFromHeader(address(from), tag),
                    org.zoolu.c.g.f.headers.createToHeader(address(to), null),
                    Collections.singletonList(org.zoolu.c.g.f.headers.createViaHeader(provider.localIp, provider.port, "udp", null)),
                    org.zoolu.c.g.f.headers.createMaxForwardsHeader(70));
            if (contact != null)
                request.setHeader(org.zoolu.c.g.f.headers.createContactHeader(address(contact)));
            e message = new e(request);
            if (body != null)
                message.a(method.equals(Request.INVITE) ? "application/sdp" : "text/plain", body);
            return message;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** An INVITE to the request URI, offering the SDP. */
    public static e a(org.zoolu.c.g.f provider, b requestUri, a_2 to, a_2 from, a_2 contact, String sdp) {
        return a(provider, Request.INVITE, requestUri, to, from, contact, provider.f(), org.zoolu.c.g.f.e(), sdp);
    }

    private static Address address(a_2 address) throws java.text.ParseException {
        return org.zoolu.c.g.f.addresses.createAddress(address.toString());
    }
}
