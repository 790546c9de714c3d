// Stands in for the obfuscated HTTP client library's request body; hands on to okhttp 2.7.5.
package com.a.a;

import com.squareup.okhttp.RequestBody;

public class w {
    final RequestBody body;

    w(RequestBody body) {
        this.body = body;
    }
}
