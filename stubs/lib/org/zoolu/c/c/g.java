// Stand-in for the SIP library's registration agent: hands on to jain-sip-ri (REGISTER, digest answers).
package org.zoolu.c.c;

import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import javax.sip.ClientTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.a.a_2;
import org.zoolu.c.a.b;
import org.zoolu.c.e.m;
import org.zoolu.c.g.f;

/**
 * A daemon thread that, while q is true, registers for 3600 seconds and renews after waiting
 * EXPIRES * 500 ms, half that time; each result goes to the h listener, and a digest challenge
 * gets one retry.
 */
public class g extends Thread implements f.Listener {
    /** Seconds each registration asks for; it is renewed at half of that. */
    static final int EXPIRES = 3600;

    /** Registers again while true. */
    public boolean q = true;
    /** The opcode, sent with each REGISTER as header "opcode". */
    public String u;
    /** The transport mode, sent with each REGISTER as header "mparam". */
    public String v;

    private final f provider;
    private final b registrar;
    private final a_2 to;
    private final a_2 from;
    private final String username;
    private final h listener;
    private final AuthenticationHelper authentication;
    private final String callId;
    private long cseq = f.g();
    private ClientTransaction retried;

    public g(f provider, b registrar, a_2 to, a_2 from, String username, String password, h listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.to = to;
        this.from = from;
        this.username = username;
        this.listener = listener;
        authentication = provider.authentication(username, password);
        callId = provider.f();
        setDaemon(true);
    }

    @Override
    public void run() {
        while (q) {
            a(EXPIRES);
            synchronized (this) {
                try {
                    wait(EXPIRES * 500L);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /** Sends a REGISTER asking for this many seconds; 0 unregisters. */
    public void a(int expires) {
        try {
            org.zoolu.c.f.e message = org.zoolu.c.f.f.a(provider, Request.REGISTER, registrar, to, from,
                    new a_2(provider.b(username)), callId, f.e(), null);
            Request request = (Request) message.message;
            synchronized (this) {
                ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setSeqNumber(++cseq);
                notifyAll();
            }
            request.setHeader(f.headers.createExpiresHeader(expires));
            if (u != null)
                message.a(new m("opcode", u), false);
            if (v != null)
                message.a(new m("mparam", v), false);
            authentication.setAuthenticationHeaders(request);
            provider.transaction(request, this).sendRequest();
        } catch (Exception ex) {
            listener.b(ex.toString());
        }
    }

    public synchronized void response(ClientTransaction transaction, Response response) {
        int code = response.getStatusCode();
        if (code < 200)
            return;
        if ((code == 401 || code == 407) && transaction != retried) {
            try {
                retried = authentication.handleChallenge(response, transaction, provider.sipProvider, -1, true);
                retried.setApplicationData(this);
                cseq = ((CSeqHeader) retried.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
                retried.sendRequest();
                return;
            } catch (Exception ex) {
                // answered as the failure below
            }
        }
        String result = code + " " + response.getReasonPhrase();
        // Only a refusal or a successful registration with a positive Expires is reported, so the
        // 2xx to an unregister (Expires 0) reaches no listener.
        if (code >= 300)
            listener.b(result);
        else if (((ExpiresHeader) transaction.getRequest().getHeader(ExpiresHeader.NAME)).getExpires() > 0)
            listener.a(result);
    }

    public void timeout(ClientTransaction transaction) {
        listener.b("Timeout");
    }
}
