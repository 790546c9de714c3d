// Stand-in for the SIP library's name-address: hands on to jain-sip-ri (which parses its text).
package org.zoolu.c.a;

public class a_2 {
    /** The display name, or null. */
    public String a;
    public b b;

    /** From "url", "<url>" or "name <url>", the url as b takes it. */
    public a_2(String address) {
        int open = address.indexOf('<');
        if (open < 0) {
            b = new b(address);
        } else {
            String name = address.substring(0, open).trim().replace("\"", "");
            a = name.isEmpty() ? null : name;
            b = new b(address.substring(open + 1, address.indexOf('>', open)));
        }
    }

    public a_2(b url) {
        b = url;
    }

    @Override
    public String toString() {
        return (a == null ? "" : "\"" + a + "\" ") + "<" + b + ">";
    }
}
