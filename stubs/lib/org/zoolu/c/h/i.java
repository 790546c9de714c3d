// Stand-in for the SIP library's client transaction listener (jain-sip-ri events, as h hands them on).
package org.zoolu.c.h;

import org.zoolu.c.f.e;

public interface i {
    /** No final answer in time. */
    void a(h transaction);

    /** A provisional (1xx) answer. */
    void a(h transaction, e response);

    /** A success (2xx) answer. */
    void b(h transaction, e response);

    /** A failure (3xx-6xx) answer. */
    void c(h transaction, e response);
}
