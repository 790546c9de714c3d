// Stands in for the obfuscated HTTP client library's form builder; hands on to okhttp 2.7.5.
package com.a.a;

import com.squareup.okhttp.FormEncodingBuilder;

public class n {
    private final FormEncodingBuilder builder = new FormEncodingBuilder();

    public n a(String name, String value) {
        builder.add(name, value);
        return this;
    }

    public w a() {
        return new w(builder.build());
    }
}
