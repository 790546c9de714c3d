// Stand-in for the SIP library's header (name and value): hands on to jain-sip-ri's headers.
package org.zoolu.c.e;

public class m {
    public final String name;
    public final String value;

    public m(String name, String value) {
        this.name = name;
        this.value = value == null ? "" : value;
    }

    /** The value. */
    public String e() {
        return value;
    }
}
