// Stand-in for the SIP library's registration listener (jain-sip-ri outcomes, as g hands them on).
package org.zoolu.c.c;

public interface h {
    /** Registered: the status, e.g. "200 OK". */
    void a(String result);

    /** Not registered: the status, e.g. "403 Forbidden", or "Timeout". */
    void b(String result);
}
