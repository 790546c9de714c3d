// Stands in for the obfuscated HTTP client library's byte buffer; hands on to okio (okhttp 2.7.5's).
package a;

import okio.Buffer;

public class c {
    public final Buffer buffer = new Buffer();

    /** Reads the whole buffer as UTF-8 text. */
    public String l() {
        return buffer.readUtf8();
    }
}
