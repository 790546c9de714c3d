// Stand-in for the SIP library's SDP attribute (name and value): jain-sip-ri's javax.sdp encodes it.
package org.zoolu.b;

public class a_2 {
    public final String name;
    public final String value;

    public a_2(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
