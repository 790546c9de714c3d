// Stands in for the obfuscated HTTP client library's request and its builder; hands on to okhttp 2.7.5.
package com.a.a;

import com.squareup.okhttp.Request;

public class v {
    final Request request;

    v(Request request) {
        this.request = request;
    }

    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        public a_2 a(String method, w body) {
            builder.method(method, body.body);
            return this;
        }

        public v a() {
            return new v(builder.build());
        }
    }
}
