// Stands in for the obfuscated HTTP client library's client (call, response, body); hands on to okhttp 2.7.5.
package com.a.a;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;

public class t {
    private final OkHttpClient client = new OkHttpClient();

    public Call a(v request) {
        return new Call(client.newCall(request.request));
    }

    public static final class Call {
        private final com.squareup.okhttp.Call call;

        Call(com.squareup.okhttp.Call call) {
            this.call = call;
        }

        /** Executes the call and waits for the response. */
        public Response a() throws IOException {
            return new Response(call.execute());
        }
    }

    public static final class Response {
        public final Body g;

        Response(com.squareup.okhttp.Response response) {
            g = new Body(response.body());
        }
    }

    public static final class Body {
        private final com.squareup.okhttp.ResponseBody body;

        Body(com.squareup.okhttp.ResponseBody body) {
            this.body = body;
        }

        /** The body's text. */
        public String d() throws IOException {
            return body.string();
        }
    }
}
