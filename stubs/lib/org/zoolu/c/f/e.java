// Stand-in for the SIP library's SIP message: hands on to jain-sip-ri's messages.
package org.zoolu.c.f;

import java.text.ParseException;

import javax.sip.SipException;
import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Response;

import org.zoolu.c.e.m;

public class e {

    /** The status line of a response. */
    public static class StatusLine {
        private final int code;

        StatusLine(int code) {
            this.code = code;
        }

        /** The status code. */
        public int a() {
            return code;
        }
    }

    public final Message message;

    public e(Message message) {
        this.message = message;
    }

    /** The first header of this name, or null. */
    public m e(String name) {
        Header header = message.getHeader(name);
        if (header == null)
            return null;
        String text = header.toString();
        return new m(name, text.substring(text.indexOf(':') + 1).trim());
    }

    /** Whether the message has a header of this name. */
    public boolean d(String name) {
        return message.getHeader(name) != null;
    }

    /** Adds the header on top of those of its name, or after them. */
    public void a(m header, boolean top) {
        try {
            Header added = org.zoolu.c.g.f.headers.createHeader(header.name, header.value);
            if (top)
                message.addFirst(added);
            else
                message.addLast(added);
        } catch (ParseException | SipException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sets the header, in place of those of its name. */
    public void a(m header) {
        try {
            message.setHeader(org.zoolu.c.g.f.headers.createHeader(header.name, header.value));
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sets the body and its content type ("type/subtype"). */
    public void a(String contentType, String body) {
        try {
            String[] type = contentType.split("/", 2);
            message.setContent(body, org.zoolu.c.g.f.headers.createContentTypeHeader(type[0], type[1]));
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** The status line (of a response). */
    public StatusLine o() {
        return new StatusLine(((Response) message).getStatusCode());
    }
}
