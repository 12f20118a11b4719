package sk.meldelor.ekasa.chdu;

/**
 * Byte channel to a CHDU device (serial port, USB serial, WORM card or the internal store).
 * Commands go out with sendData; the reply is collected with recvData, which returns the number
 * of bytes available now (0 when nothing has arrived yet, -1 on error).
 */
public abstract class DeviceDriver {

    public abstract boolean init();

    /**
     * Returns the number of bytes sent; Ebox.comm treats any count other than cmd.length as a
     * failed command.
     */
    public abstract int sendData(byte[] cmd);

    public abstract int recvData(byte[] readBuffer);

    public abstract void stop();
}
