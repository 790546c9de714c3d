// Stand-in for the SIP library's INVITE dialog: hands on to jain-sip-ri (INVITE, ACK, CANCEL, BYE, digest answers).
package org.zoolu.c.c;

import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.c.g.f;

/**
 * Runs one outgoing INVITE dialog on jain-sip-ri: a(request) sends the INVITE, the provider hands
 * response(), timeout() and request() the stack's events, and state moves from inviting through
 * early and confirmed to closing or closed, each outcome going to the d listener as soon as it is
 * known.
 */
public class e implements f.Listener {
    static final int IDLE = 0, INVITING = 1, EARLY = 2, CONFIRMED = 6, CLOSING = 7, CLOSED = 8;

    private final f provider;
    private final AuthenticationHelper authentication;
    private final d listener;
    private a_2 dialog;
    private ClientTransaction invite;
    private boolean challenged;
    private boolean cancelled;
    private Dialog sipDialog;
    private String localSdp;
    private String remoteSdp;
    private int state = IDLE;

    /** A dialog of the provider; ownUri is our own address, the credentials answer digest challenges. */
    public e(f provider, org.zoolu.c.a.a_2 ownUri, String username, String password, d listener) {
        this.provider = provider;
        this.listener = listener;
        authentication = provider.authentication(username, password);
    }

    /** Sends the INVITE. */
    public synchronized void a(org.zoolu.c.f.e request) {
        Request message = (Request) request.message;
        localSdp = message.getRawContent() == null ? null : new String(message.getRawContent());
        dialog = new a_2(((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId());
        state = INVITING;
        try {
            invite = provider.transaction(message, this);
            invite.sendRequest();
        } catch (Exception ex) {
            refused(unanswered(message));
        }
    }

    /** Sets the local SDP. */
    public synchronized void a(String sdp) {
        localSdp = sdp;
    }

    /** The local SDP. */
    public synchronized String b() {
        return localSdp;
    }

    /** The remote SDP (null until an answer carries one). */
    public synchronized String c() {
        return remoteSdp;
    }

    /** Whether the dialog is in this state: 1 inviting, 2 early, 6 confirmed. */
    public synchronized boolean b(int state) {
        return this.state == state;
    }

    /** Hangs up: CANCEL before the answer, BYE after it. */
    public synchronized void d() {
        if (state == INVITING || state == EARLY) {
            cancelled = true;
            try {
                provider.transaction(invite.createCancel(), this).sendRequest();
            } catch (Exception ex) {
                // the INVITE's final answer still ends the call
            }
        } else if (state == CONFIRMED) {
            bye();
        }
    }

    public synchronized void response(ClientTransaction transaction, Response response) {
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        int code = response.getStatusCode();
        org.zoolu.c.f.e message = new org.zoolu.c.f.e(response);
        if (method.equals(Request.BYE) && code >= 200)
            closed(message);
        if (!method.equals(Request.INVITE) || transaction != invite || code == 100)
            return;
        if (response.getRawContent() != null)
            remoteSdp = new String(response.getRawContent());
        if (code < 200) {
            state = EARLY;
            if (code == 180)
                listener.b(dialog, message);
            else if (code == 183)
                listener.a(dialog, message);
        } else if (code < 300) {
            state = CONFIRMED;
            sipDialog = transaction.getDialog();
            sipDialog.setApplicationData(this);
            try {
                Request ack = sipDialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber());
                provider.route(ack);
                sipDialog.sendAck(ack);
            } catch (Exception ex) {
                // the answer is retransmitted until acknowledged
            }
            // A 2xx that arrives after d() cancelled the call is still acknowledged, then ended at
            // once with BYE instead of being reported as answered.
            if (cancelled)
                bye();
            else
                listener.a(dialog, response.getReasonPhrase(), message);
        } else if (!((code == 401 || code == 407) && !challenged && !cancelled && answer(transaction, response))) {
            refused(message);
        }
    }

    public synchronized void timeout(ClientTransaction transaction) {
        if (transaction == invite)
            refused(unanswered(transaction.getRequest()));
        else if (transaction.getRequest().getMethod().equals(Request.BYE))
            closed(unanswered(transaction.getRequest()));
    }

    /** Answers the remote party's BYE with 200. */
    public synchronized void request(RequestEvent event) {
        Request request = event.getRequest();
        if (!request.getMethod().equals(Request.BYE))
            return;
        try {
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null)
                transaction = provider.sipProvider.getNewServerTransaction(request);
            transaction.sendResponse(f.messages.createResponse(Response.OK, request));
        } catch (Exception ex) {
            // the remote party ends the call all the same
        }
        state = CLOSED;
        listener.e(dialog, new org.zoolu.c.f.e(request));
    }

    /** Sends the INVITE again with digest credentials; false if it can't. */
    private boolean answer(ClientTransaction transaction, Response response) {
        challenged = true;
        try {
            invite = authentication.handleChallenge(response, transaction, provider.sipProvider, -1, true);
            invite.setApplicationData(this);
            invite.sendRequest();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void bye() {
        state = CLOSING;
        try {
            Request bye = sipDialog.createRequest(Request.BYE);
            sipDialog.sendRequest(provider.transaction(bye, this));
        } catch (Exception ex) {
            closed(unanswered(sipDialog.getFirstTransaction().getRequest()));
        }
    }

    private void refused(org.zoolu.c.f.e message) {
        state = CLOSED;
        if (cancelled)
            listener.c(dialog, message);
        else
            listener.b(dialog, ((Response) message.message).getReasonPhrase(), message);
    }

    private void closed(org.zoolu.c.f.e message) {
        if (state == CLOSED)
            return;
        state = CLOSED;
        listener.d(dialog, message);
    }

    /** A local 408 for a request without answer. */
    private static org.zoolu.c.f.e unanswered(Request request) {
        try {
            return new org.zoolu.c.f.e(f.messages.createResponse(Response.REQUEST_TIMEOUT, request));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
