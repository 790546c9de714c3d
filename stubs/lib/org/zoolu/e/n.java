// Stand-in for the SIP library's word parser (plain Java, nothing to hand on to).
package org.zoolu.e;

public class n {
    private final String text;
    private int index;

    public n(String text) {
        this.text = text;
    }

    /** Skips the next word. */
    public n w() {
        x();
        return this;
    }

    /** The next word (text up to white space). */
    public String x() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index)))
            index++;
        int start = index;
        while (index < text.length() && !Character.isWhitespace(text.charAt(index)))
            index++;
        return text.substring(start, index);
    }
}
