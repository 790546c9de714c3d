// Stand-in for the SIP library's dialog, as the INVITE dialog e (on jain-sip-ri) reports it.
package org.zoolu.c.c;

public class a_2 {
    private final String callId;

    public a_2(String callId) {
        this.callId = callId;
    }

    /** The Call-ID. */
    public String a() {
        return callId;
    }
}
