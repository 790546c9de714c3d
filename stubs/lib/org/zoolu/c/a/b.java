// Stand-in for the SIP library's SIP URL: hands on to jain-sip-ri (which parses its text).
package org.zoolu.c.a;

public class b {
    private final String user;
    private final String hostPort;

    /** From "host[:port]", "user@host[:port]" or "sip:user@host[:port]". */
    public b(String url) {
        url = url.trim().replaceFirst("^(?i)sip:", "");
        int at = url.lastIndexOf('@');
        this.user = at < 0 ? null : url.substring(0, at);
        this.hostPort = url.substring(at + 1);
    }

    public b(String user, String hostPort) {
        this.user = user;
        this.hostPort = hostPort;
    }

    /** The user part, or null. */
    public String a() {
        return user;
    }

    @Override
    public String toString() {
        return "sip:" + (user == null ? "" : user + "@") + hostPort;
    }
}
