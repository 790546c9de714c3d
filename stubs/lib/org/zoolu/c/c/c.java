// Stand-in for the SIP library's INVITE dialog listener base: empty reactions to the jain-sip-ri events.
package org.zoolu.c.c;

public class c implements d {
    public void a(a_2 dialog, String reason, org.zoolu.c.f.e response) {
    }

    public void a(a_2 dialog, org.zoolu.c.f.e response) {
    }

    public void b(a_2 dialog, String reason, org.zoolu.c.f.e response) {
    }

    public void b(a_2 dialog, org.zoolu.c.f.e response) {
    }

    public void c(a_2 dialog, org.zoolu.c.f.e response) {
    }

    public void d(a_2 dialog, org.zoolu.c.f.e response) {
    }

    public void e(a_2 dialog, org.zoolu.c.f.e request) {
    }
}
