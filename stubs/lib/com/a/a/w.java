// Stands in for the obfuscated HTTP client library's request body; hands on to okhttp 2.7.5.
package com.a.a;

import a.c;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

public class w {
    final RequestBody body;

    w(RequestBody body) {
        this.body = body;
    }

    /** Writes the body into the buffer. */
    public void a(c buffer) throws IOException {
        body.writeTo(buffer.buffer);
    }
}
