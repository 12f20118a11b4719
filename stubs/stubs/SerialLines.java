// Stand-in support (not part of any vendor SDK): the far end of the serial and USB-serial lines that the serial
// stand-ins in stubs/ open, by port name (a device file such as /dev/ttyS1, or a USB device name). A test either
// attaches its own peer (the streams of a simulated device) or uses the line's buffers: sent() holds what the app
// wrote, feed() hands the app bytes to read.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class SerialLines {
  private static final Map<String, Line> LINES = new HashMap<>();

  private SerialLines() {}

  public static synchronized Line get(String name) {
    Line line = LINES.get(name);
    if (line == null) {
      line = new Line(null, null);
      LINES.put(name, line);
    }
    return line;
  }

  /** Connects port name to a test's device: the app reads fromDevice and writes into toDevice. */
  public static synchronized void attach(String name, InputStream fromDevice, OutputStream toDevice) {
    LINES.put(name, new Line(fromDevice, toDevice));
  }

  public static synchronized void clear() {
    LINES.clear();
  }

  public static final class Line {
    private final InputStream peerIn;
    private final OutputStream peerOut;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> fed = new ArrayDeque<>();

    Line(InputStream peerIn, OutputStream peerOut) {
      this.peerIn = peerIn;
      this.peerOut = peerOut;
    }

    /** Bytes the app wrote to this line (when no peer is attached). */
    public byte[] sent() {
      synchronized (sent) {
        return sent.toByteArray();
      }
    }

    /** Bytes the app will read from this line (when no peer is attached). */
    public void feed(byte[] data) {
      synchronized (fed) {
        for (byte b : data) fed.add(b);
        fed.notifyAll();
      }
    }

    /** Opens the line as a port: its streams stop working once the port is closed. */
    public Port open() {
      return new Port(this);
    }

    void write(byte[] b, int off, int len) throws IOException {
      if (peerOut != null) {
        peerOut.write(b, off, len);
        peerOut.flush();
      } else {
        synchronized (sent) {
          sent.write(b, off, len);
        }
      }
    }

    int read(Port port, byte[] b, int off, int len, long timeoutMs) throws IOException {
      if (len == 0) return 0;
      if (peerIn != null) return peerIn.read(b, off, len);
      long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
      synchronized (fed) {
        while (fed.isEmpty()) {
          if (port.closed) return -1;
          long left = end - System.currentTimeMillis();
          if (left <= 0) return 0;
          try {
            fed.wait(Math.min(left, 50));
          } catch (InterruptedException e) {
            throw new InterruptedIOException();
          }
        }
        int n = 0;
        while (n < len && !fed.isEmpty()) b[off + n++] = fed.poll();
        return n;
      }
    }
  }

  public static final class Port {
    private final Line line;
    volatile boolean closed;

    Port(Line line) {
      this.line = line;
    }

    public final InputStream input = new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xFF;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("port closed");
        return line.read(Port.this, b, off, len, 0);
      }

      @Override
      public void close() {
        Port.this.close();
      }
    };

    public final OutputStream output = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("port closed");
        line.write(b, off, len);
      }

      @Override
      public void close() {
        Port.this.close();
      }
    };

    /** Reads what is there within timeoutMs: the count, 0 when nothing came. */
    public int read(byte[] b, int timeoutMs) throws IOException {
      return read(b, 0, b.length, timeoutMs);
    }

    /** As read(b, timeoutMs), into len bytes of b from off. */
    public int read(byte[] b, int off, int len, int timeoutMs) throws IOException {
      if (closed) throw new IOException("port closed");
      return line.read(this, b, off, len, timeoutMs);
    }

    /** Drops the bytes that came and were not read yet. */
    public void clear() throws IOException {
      if (closed) throw new IOException("port closed");
      if (line.peerIn != null) {
        line.peerIn.skip(line.peerIn.available());
      } else {
        synchronized (line.fed) {
          line.fed.clear();
        }
      }
    }

    public void close() {
      closed = true;
    }
  }
}
