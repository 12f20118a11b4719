package sk.meldelor.ekasa.chdu;

/**
 * Describes the CHDU file a record belongs to: its type (1 sent, 2 not sent, 3 received, 4 auth,
 * 5 identity, 64 print ...), the record of its first block and the number of its blocks.
 */
public class ChduFileInfo {
    public int type;
    public int pos;
    public int blocks;
    /**
     * File length in bytes, read from every record of the file; it is not the length of one block.
     */
    public int length;
}
