package cz.calnora;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A small XML writer for the SOAP and Pohoda messages: no declaration, attributes in the order
 * given, and every element closed by its own end tag (never "/>"), the form exclusive
 * canonicalization gives, so a fragment signed as written verifies. When a JSON object is set,
 * every attribute written from then on is also put into it.
 */
public class XmlSerializer {

  /** With false, an attribute whose value is null is left out; with true it is written empty. */
  public boolean isEmtpyAttributeAllowed = true;

  private Writer writer;
  private JSONObject jsonObject;
  private final Deque<String> tags = new ArrayDeque<>();
  /**
   * "<name" is written without its ">", so attributes can still follow.
   */
  private boolean startTagOpen;

  public void setOutput(Writer writer) {
    this.writer = writer;
  }

  public void setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  private void closeStartTag() throws IOException {
    if (startTagOpen) {
      writer.write(">");
      startTagOpen = false;
    }
  }

  public void startTag(String name) throws IOException {
    // A child first closes the start tag of its parent.
    closeStartTag();
    writer.write("<" + name);
    tags.push(name);
    startTagOpen = true;
  }

  public void attribute(String name, String value) throws IOException, JSONException {
    // Attributes are allowed only between startTag and the first content or child.
    if (!startTagOpen) throw new IllegalStateException("Attribute " + name + " outside of a start tag.");
    if (value == null && !isEmtpyAttributeAllowed) return;
    writer.write(" " + name + "=\"" + escape(value == null ? "" : value, true) + "\"");
    // The unescaped value goes in; JSONObject.put with null removes the key, while the XML gets an
    // empty attribute.
    if (jsonObject != null) jsonObject.put(name, value);
  }

  public void endTag(String name) throws IOException {
    String open = tags.pop();
    // The top is popped before the check, so after a mismatch the stack has lost it. An end tag
    // with no open element throws NoSuchElementException.
    if (!open.equals(name)) throw new IllegalStateException("End tag " + name + " does not match " + open + ".");
    // An empty element thus becomes "<a></a>", never "<a/>".
    closeStartTag();
    writer.write("</" + name + ">");
  }

  public void text(String text) throws IOException {
    closeStartTag();
    if (text != null) writer.write(escape(text, false));
  }

  /** Writes an already serialized fragment as it is. */
  public void xml(String xml) throws IOException {
    closeStartTag();
    // Not escaped; it must already be well-formed and canonical, or a signature over it fails.
    writer.write(xml);
  }

  public void flush() throws IOException {
    closeStartTag();
    writer.flush();
  }

  private static String escape(String s, boolean isAttribute) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        // These rules follow canonical XML: in attributes '>' stays and '"', tab and LF become
        // references; in text '>' is escaped and the quote stays; CR is a reference in both.
        case '>': sb.append(isAttribute ? ">" : "&gt;"); break;
        case '"': sb.append(isAttribute ? "&quot;" : "\""); break;
        case '\r': sb.append("&#xD;"); break;
        case '\t': sb.append(isAttribute ? "&#x9;" : "\t"); break;
        case '\n': sb.append(isAttribute ? "&#xA;" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
