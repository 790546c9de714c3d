// Stand-in for the SIP library's client transaction: hands on to jain-sip-ri's client transactions.
package org.zoolu.c.h;

import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.f.e;
import org.zoolu.c.g.f;

public class h implements f.Listener {
    private final f provider;
    private final e request;
    private final i listener;

    public h(f provider, e request, i listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
    }

    /** Sends the request; a request that can't be sent counts as unanswered. */
    public void a() {
        try {
            provider.transaction((Request) request.message, this).sendRequest();
        } catch (SipException ex) {
            listener.a(this);
        }
    }

    public void response(ClientTransaction transaction, Response response) {
        int code = response.getStatusCode();
        if (code < 200)
            listener.a(this, new e(response));
        else if (code < 300)
            listener.b(this, new e(response));
        else
            listener.c(this, new e(response));
    }

    public void timeout(ClientTransaction transaction) {
        listener.a(this);
    }
}
