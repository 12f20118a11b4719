// Stand-in (not vendor code) for a Nexi card terminal speaking ZVT over TCP at the setting nexoUrl (host:port), as
// cz.calnora.eet.babisjevul.Nexi/TcpClient talk to it: it takes an Authorisation (06 01: BMP 04 amount in BCD cents,
// BMP 49 currency code), acknowledges it (80 00 00), sends Status-Information (04 0F: result code 27, amount 04,
// currency 49, card number 22, card name 8B) and then Completion (06 0F) when approved, or Abort (06 1E) with the
// result code when declined. Each message it sends waits for the register's 80 00 00. A payment is approved with the
// card a test set by approve(); by default it is declined with result code 05 (declined).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class NexiZvtTerminal {
  private final ServerSocket server;
  private volatile String cardName;
  private volatile String cardNumber;
  private volatile int declineCode = 0x05;

  public NexiZvtTerminal() throws IOException {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(this::serve, "nexi-zvt");
    thread.setDaemon(true);
    thread.start();
  }

  /** The next payments are approved with this card (number as 16 digits, masked digits as '*'). */
  public void approve(String cardName, String cardNumber) {
    this.cardName = cardName;
    this.cardNumber = cardNumber;
  }

  /** The next payments are declined with this ZVT result code (the default is 05). */
  public void decline(int resultCode) {
    cardName = null;
    declineCode = resultCode;
  }

  /** The address to put into nexoUrl. */
  public String getHostAndPort() {
    return "127.0.0.1:" + server.getLocalPort();
  }

  public void stop() throws IOException {
    server.close();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] request = read(in);
        if (request[0] != 0x06 || request[1] != 0x01) {
          out.write(new byte[] {(byte) 0x84, (byte) 0x83, 0x00}); // command not possible
          continue;
        }
        out.write(new byte[] {(byte) 0x80, 0x00, 0x00});
        byte[] amount = bmp(request, 0x04, 6);
        byte[] currency = bmp(request, 0x49, 2);
        String name = cardName;
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(0x27);
        status.write(name != null ? 0x00 : declineCode);
        status.write(0x04);
        status.write(amount);
        status.write(0x49);
        status.write(currency);
        if (name != null) {
          status.write(0x22);
          status.write(new byte[] {(byte) 0xF1, (byte) 0xF6});
          for (int i = 0; i < 16; i += 2) {
            status.write(digit(cardNumber.charAt(i)) << 4 | digit(cardNumber.charAt(i + 1)));
          }
          byte[] text = name.getBytes(StandardCharsets.US_ASCII);
          status.write(0x8B);
          status.write(new byte[] {(byte) (0xF0 | text.length / 10), (byte) (0xF0 | text.length % 10)});
          status.write(text);
        }
        send(out, in, 0x04, 0x0F, status.toByteArray());
        if (name != null) {
          send(out, in, 0x06, 0x0F, new byte[0]);
        } else {
          send(out, in, 0x06, 0x1E, new byte[] {(byte) declineCode});
        }
      } catch (IOException e) {
        // connection gone or server stopped: wait for the next one
      }
    }
  }

  private static int digit(char c) {
    return c == '*' ? 0xE : c - '0';
  }

  /** The value of a fixed-length BMP of an APDU (after its 3 header bytes). */
  private static byte[] bmp(byte[] apdu, int tag, int length) throws IOException {
    for (int i = 3; i < apdu.length - length; ) {
      int t = apdu[i] & 0xFF;
      if (t == tag) {
        byte[] value = new byte[length];
        System.arraycopy(apdu, i + 1, value, 0, length);
        return value;
      }
      // Any other BMP is taken as one byte long here, while ZVT gives each BMP its own length.
      i += 1 + (t == 0x04 ? 6 : t == 0x49 ? 2 : 1); // 04 amount, 49 currency, other one-byte BMPs
    }
    throw new IOException("BMP " + Integer.toHexString(tag) + " missing");
  }

  private static void send(OutputStream out, DataInputStream in, int c1, int c2, byte[] data) throws IOException {
    out.write(new byte[] {(byte) c1, (byte) c2, (byte) data.length});
    out.write(data);
    out.flush();
    read(in); // the register's 80 00 00
  }

  private static byte[] read(InputStream input) throws IOException {
    DataInputStream in = (DataInputStream) input;
    byte[] header = new byte[3];
    in.readFully(header);
    // Only the one-byte length is read; ZVT also allows FF followed by a two-byte length for long
    // APDUs.
    byte[] apdu = new byte[3 + (header[2] & 0xFF)];
    System.arraycopy(header, 0, apdu, 0, 3);
    in.readFully(apdu, 3, apdu.length - 3);
    return apdu;
  }
}
