package sk.meldelor.ekasa.datamessages;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes XML in canonical form (exclusive c14n): attributes in the order given, no empty-element
 * tags, no whitespace between elements, canonical escaping. The signed parts of a data message are
 * digested exactly as written here, so the receiver's canonical form must match them byte for
 * byte. Attributes with a null value are left out.
 */
public class XmlSerializer {
    private Writer writer;
    /**
     * ">" of a start tag is deferred so attributes can follow; every other write closes it first,
     * so an empty element is written as "<a></a>".
     */
    private boolean startTagOpen;

    public void setOutput(Writer writer) {
        this.writer = writer;
        // Resetting the state keeps a tag left open on the previous writer from being closed on
        // the new one.
        startTagOpen = false;
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            writer.write(">");
            startTagOpen = false;
        }
    }

    public void startTag(String name) throws IOException {
        closeStartTag();
        writer.write("<" + name);
        startTagOpen = true;
    }

    public void attribute(String name, String value) throws IOException {
        // A null value is skipped before the start-tag check, so it never throws.
        if (value == null) {
            return;
        }
        if (!startTagOpen) {
            throw new IllegalStateException("Attribute " + name + " outside of a start tag.");
        }
        writer.write(" " + name + "=\"" + escape(value, true) + "\"");
    }

    public void endTag(String name) throws IOException {
        closeStartTag();
        writer.write("</" + name + ">");
    }

    public void text(String text) throws IOException {
        closeStartTag();
        if (text != null) {
            writer.write(escape(text, false));
        }
    }

    /**
     * Inserts already serialized XML as it is.
     */
    public void xml(String xml) throws IOException {
        // Written unescaped; it must already be canonical or the digest of the enclosing part
        // changes.
        closeStartTag();
        writer.write(xml);
    }

    public void flush() throws IOException {
        closeStartTag();
        writer.flush();
    }

    private static String escape(String s, boolean isAttribute) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                // Canonical form escapes '>' only in text, '"', tab and newline only in
                // attributes, and '\r' everywhere, e.g. attribute value a"b becomes a&quot;b.
                case '>': sb.append(isAttribute ? ">" : "&gt;"); break;
                case '"': sb.append(isAttribute ? "&quot;" : "\""); break;
                case '\t': sb.append(isAttribute ? "&#x9;" : "\t"); break;
                case '\n': sb.append(isAttribute ? "&#xA;" : "\n"); break;
                case '\r': sb.append("&#xD;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
