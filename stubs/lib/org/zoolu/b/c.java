// Stand-in for the SIP library's SDP media descriptor: hands on to jain-sip-ri's javax.sdp media descriptions.
package org.zoolu.b;

import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

/**
 * Holds one SDP media section and converts it both ways with jain-sip-ri: the package-private
 * constructor reads a MediaDescription in, and description() builds one for the session to encode.
 */
public class c {
    /** The media field. */
    public d a;
    final String connection;
    final Vector attributes;

    /** The connection ("IN IP4 address") may be null; attributes holds a_2. */
    public c(d media, String connection, Vector attributes) {
        this.a = media;
        this.connection = connection;
        this.attributes = attributes;
    }

    c(MediaDescription description) throws SdpException {
        Media media = description.getMedia();
        a = new d(media.getMediaType(), media.getMediaPort(), media.getProtocol(), media.getMediaFormats(true));
        connection = description.getConnection() == null ? null : i.value(description.getConnection());
        attributes = new Vector();
        if (description.getAttributes(false) != null)
            for (Object attribute : description.getAttributes(false))
                attributes.add(new a_2(((Attribute) attribute).getName(), ((Attribute) attribute).getValue()));
    }

    MediaDescription description() throws SdpException {
        SdpFactory factory = SdpFactory.getInstance();
        String[] formats = new String[a.formats.size()];
        for (int index = 0; index < formats.length; index++)
            formats[index] = String.valueOf(a.formats.get(index));
        MediaDescription description = factory.createMediaDescription(a.type, a.port, 1, a.transport, formats);
        if (connection != null) {
            String[] words = connection.trim().split("\\s+");
            description.setConnection(factory.createConnection(words[0], words[1], words[2]));
        }
        Vector encoded = new Vector();
        for (Object attribute : attributes)
            encoded.add(factory.createAttribute(((a_2) attribute).name, ((a_2) attribute).value));
        description.setAttributes(encoded);
        return description;
    }
}
