// Stand-in for the SIP library's INVITE dialog listener (jain-sip-ri events, as e hands them on).
package org.zoolu.c.c;

public interface d {
    /** Answered (2xx): connected. */
    void a(a_2 dialog, String reason, org.zoolu.c.f.e response);

    /** Session progress (183). */
    void a(a_2 dialog, org.zoolu.c.f.e response);

    /** Refused (3xx-6xx) or unanswered (a local 408). */
    void b(a_2 dialog, String reason, org.zoolu.c.f.e response);

    /** Ringing (180). */
    void b(a_2 dialog, org.zoolu.c.f.e response);

    /** Cancelled by us before the answer. */
    void c(a_2 dialog, org.zoolu.c.f.e response);

    /** Closed by us: our BYE answered. */
    void d(a_2 dialog, org.zoolu.c.f.e response);

    /** Closed by the remote party's BYE. */
    void e(a_2 dialog, org.zoolu.c.f.e request);
}
