// Stand-in for the SIP library's one-value Event header: hands on to jain-sip-ri's headers.
package org.zoolu.c.e;

public class ac extends m {
    public ac(String value) {
        super("Event", value);
    }
}
