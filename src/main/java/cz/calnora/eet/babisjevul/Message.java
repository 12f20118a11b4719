package cz.calnora.eet.babisjevul;

/**
 * Holds one message with source, destination, subject, body and delivery bookkeeping. The
 * four-argument constructor stamps createdAt with the current time and leaves id, attempts and
 * lastError at their defaults.
 */
public class Message {
    long id;
    int attempts;
    long createdAt;
    String src;
    String dst;
    String subject;
    String body;
    String lastError;

    public Message() {
    }

    public Message(String src, String dst, String subject, String body) {
        this.createdAt = System.currentTimeMillis();
        this.src = src;
        this.dst = dst;
        this.subject = subject;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Message{ id=" + id + " src=" + src + " dst=" + dst + " subject=" + subject + "\n body='" + body + "}";
    }
}
