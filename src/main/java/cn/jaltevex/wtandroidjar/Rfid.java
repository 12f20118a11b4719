/*
 * Drives a serial RFID reader: each public method builds a command frame, writes it through the
 * shared ComIO port, then reads and checks the reply. Frames are STX 0x02, two zero bytes, a
 * length byte (payload size plus three), a command byte, the payload, a one-byte checksum of
 * length, command and raw payload, and ETX 0x03. Payload bytes equal to 0x02, 0x03 or 0x10 are
 * sent after a 0x10 prefix. Private helpers escape outgoing bytes, strip escapes from replies and
 * convert wallet values to little-endian bytes. Failures show as false or 0, and IOExceptions are
 * printed, not thrown.
 */
package cn.jaltevex.wtandroidjar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Rfid {
    /**
     * The one port every command writes to and reads from. Each method reads its reply straight
     * after its own write, so commands must not run concurrently on one instance.
     */
    private ComIO comio;

    /**
     * RFID构造函数，传入COM口即可。
     * 使用指定波特率工作时请调用
     * RFID(COM,ComIO.Baudrate baudrate)构造函数
     * @param COM com设备
     */
    public Rfid(String COM){
        // No baud rate is set here, so the port runs at whatever rate ComIO starts with.
        comio = new ComIO(COM);
    }

    /**
     * RFID构造函数，
     * @param COM com设备
     * @param baudrate RFID模块工作波特率
     */
    public Rfid(String COM,ComIO.Baudrate baudrate){
        comio = new ComIO(COM);
        // The rate is applied right after construction, before any command can be sent.
        comio.setSerialBaudrate(baudrate);
    }

    /**
     * Close COM
     */
    public void RFID_Close(){
        // Delegates to ComIO.readFinish; no other state in this class is reset.
        comio.readFinish();
    }


    /**
     * @brief   RESET CARD
     * @param   none
     * @retval  none
     */
    public void RFID_PosCardReset(){
        // The reset bytes are written raw, without the STX/length/checksum frame the other
        // commands use, and no reply is read. Clearing the buffer first drops stale reply bytes so
        // a later command does not read them. Any exception, including an interrupted sleep, is
        // only printed.
        try{
            Thread.sleep(100);
            comio.clearBuffer();
            byte[] data = new byte[]{0x03,0x02,0x00};
            comio.write(data);
            Thread.sleep(50);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @brief   Set Reader Work Way
     * @para    DS/MS/ISO14443/ICPRO
     * @return  status
     */
    public boolean RFID_SetWorkWay(int way)
    {
        byte[] cmd = null;
        // 打包数据
        byte comand = (byte)Integer.parseInt(Integer.toHexString(way), 16);
        // These values collide with STX, ETX and escape, so they are sent after a 0x10 prefix. The
        // checksum is 0x04 + 0x3A + mode; the 0x10 prefix is not counted.
        if(comand==0x02||comand==0x03||comand==0x10)
        {
            // Escaped frame, for example mode 0x10 gives 02 00 00 04 3A 10 10 4E 03.
            cmd = new byte[9];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x3A;
            cmd[5] = 0x10;
            cmd[6] = comand;
            cmd[7] = (byte)(0x3E + comand);
            cmd[8] = 0x03;//ETX
        }
        else
        {
            // Unescaped frame, for example mode 0x01 gives 02 00 00 04 3A 01 3F 03.
            cmd = new byte[8];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x3A;
            cmd[5] = comand;
            cmd[6] = (byte)(0x3E + comand);
            cmd[7] = 0x03;//ETX
        }
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int len;
            // Waits up to 300 ms for a nine-byte reply; a result of 0 or less means nothing
            // arrived.
            len = comio.read(buf, 0,buf.length, 300);
            if(len > 0){
                // In this reply the status is at index 6. The checksum at index 7 is compared with
                // the sum of bytes 1, 2, 4 and 5 taken as signed values. Any nonzero status is a
                // failure.
                if(buf[6]!=0)
                    return false;
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else
                    return true;
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the write or the read threw.
        return false;
    }

    /**
     * Search Cards
     * @return b[2]
     * b[0]:CARD TYPE H
     * b[1]:CARD TYPE L
     */
    public boolean RFID_SearchCards(byte[] b) {
        // 打包数据
        byte[] cmd = new byte[8];
        // Fixed frame with payload 0x52; its checksum 0x9C is 0x04 + 0x46 + 0x52.
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x46;
        cmd[5] = 0x52;
        cmd[6] = (byte)0x9C;
        cmd[7] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[50];
            int len;
            // Waits up to 500 ms. The 50-byte buffer is larger than either accepted reply, so an
            // unexpected length is rejected below instead of being truncated into a valid size.
            len = comio.read(buf, 0,buf.length, 500);
            // A 10-byte reply holds the status at 5 and the two type bytes at 6 and 7, checked
            // against the checksum at 8.
            if(len==10)
            {
                if(buf[5]!= 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[3]+buf[4]+buf[6]+buf[7])!=buf[8])
                    return false;
                else{
                    // The caller must pass an array of at least two bytes.
                    b[0] = buf[6];
                    b[1] = buf[7];
                    return true;
                }
            }
            else if(len == 11)
            {

                // An 11-byte reply is read one position later, with the status at 6 and the type
                // at 7 and 8; its checksum is not compared.
                if(buf[6]!= 0x00)
                    return false;
                else{
                    b[0] = buf[7];
                    b[1] = buf[8];
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @brief   Anti-Collision
     * @para    none
     * @return  Card NO.
     * b[4]:CARD_NO
     */
    public boolean RFID_AntiCollision(byte[] b) {
        // 打包数据
        int index = 6, i;
        // Fixed frame; checksum 0x4F = 0x04 + 0x47 + 0x04.
        byte[] cmd = new byte[8];
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x47;
        cmd[5] = 0x04;
        cmd[6] = 0x4F;
        cmd[7] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[12];
            int len;
            // Up to 12 bytes within 300 ms, which leaves room for four card bytes even when some
            // are escaped.
            len = comio.read(buf, 0,buf.length, 300);
            if(len>0){
                if(buf[5]!= 0x00)
                    return false;
                else{
                    // Copies four card-number bytes starting at index 6 and skips a 0x10 prefix
                    // before an escaped byte, so 10 03 11 22 33 yields 03 11 22 33. The index
                    // checks against len keep a short reply from filling b with stale buffer
                    // bytes, but b may already be partly written when false is returned. b needs
                    // room for four bytes.
                    for(i = 0; i<4; i++){
                        if(index >= len)
                            return false;
                        if(buf[index]== 0x10){//0x10 为转义字节，取其后一字节
                            index++;
                            if(index >= len)
                                return false;
                            b[i] = buf[index];
                        }else{
                            b[i] = buf[index];
                        }
                        index++;
                    }
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @brief Select Card
     * @para   uid
     * @return SAK[0]
     */
    public boolean RFID_SelectCard(byte []uid, byte[] sak) {
        // 打包数据
        byte[] cmd;
        int i;
        byte check = 0;
        // The uid is escaped into list while check sums the raw bytes, so the checksum covers the
        // values and not the prefixes.
        List<Byte> list = new ArrayList<Byte>();
        for (i = 0; i < uid.length; i++) {
            if(uid[i] == 0x02|| uid[i] == 0x03||uid[i] == 0x10){//特殊字段
                list.add((byte)(0x10));
            }
            list.add(uid[i]);
            check += uid[i];
        }
        //7个固定字符加列表
        cmd = new byte[7+list.size()];
        // The length counts the unescaped uid plus three, so a 4-byte uid gives 7. The hex round
        // trip leaves small lengths unchanged.
        int len = Integer.parseInt(Integer.toHexString(uid.length +3), 16 );//有效信息字节变成有效字符加三
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte)len;
        cmd[4] = 0x48;
        check += cmd[3];
        check += cmd[4];
        for (i = 0; i < list.size(); i++) {
            cmd[5 + i] = list.get(i);
        }
        // Example uid 01 02 03 04: check = 0x0A + 0x07 + 0x48 = 0x59, giving the frame 02 00 00 07
        // 48 01 10 02 10 03 04 59 03.
        cmd[5 + list.size()] = (byte)(check & 0xFF);
        cmd[6 + list.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[20];
            int ret;
            ret = comio.read(buf, 0,buf.length, 300);
            // The status is at 5, the SAK at 6, and the checksum at 7 covers bytes 1 to 4 and 6.
            if(ret>0){
                if(buf[5] != 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[3]+buf[4]+buf[6])!=buf[7])
                    return false;
                else{
                    sak[0] = buf[6];
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief Verify Key
     * @para   cardno-块号
     * @return sta
     */
    public boolean RFID_VerifyKey(int cardno, byte[] key, byte keytype) {
        // 打包数据
        int cardNo = Integer.parseInt(Integer.toHexString(cardno), 16 );
        // cardNo equals cardno for non-negative input. A negative block makes parseInt throw
        // NumberFormatException before anything is sent.
        byte[] cmd;
        int i;
        byte check = 0;
        List<Byte> list = new ArrayList<Byte>();
        // Key bytes are escaped into list and summed raw.
        for (i = 0; i < key.length; i++) {
            if(key[i] == 0x02|| key[i] == 0x03||key[i] == 0x10){//特殊字段
                list.add((byte)(0x10));
            }
            list.add(key[i]);
            check += key[i];
        }
        // When the block byte needs escaping, the block goes to the head of list and its 0x10
        // prefix into cmd[6], so the frame keeps the order prefix, block, key.
        boolean escBlock = ((byte) cardNo == 0x02 || (byte) cardNo == 0x03 || (byte) cardNo == 0x10);
        if(escBlock){//特殊字段
            list.add(0, (byte) cardNo);
        }
        //9个固定字符加列表
        cmd = new byte[9+list.size()];
        // The length counts the key plus key type, block and three, so a 6-byte key gives 11
        // (0x0B).
        int len = key.length + 5;
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte) len;
        cmd[4] = 0x4A;
        cmd[5] = keytype;
        cmd[6] = escBlock ? (byte) 0x10 : (byte) cardNo;
        check += cmd[3];
        check += cmd[4];
        // The block number is added as an int here, and the total is then truncated back to a
        // byte. A block byte equal to STX, ETX or 0x10 is escaped like the key bytes.
        check += cmd[5] + cardno;
        for (i = 0; i < list.size(); i++) {
            cmd[7 + i] = list.get(i);
        }
        // Example key 11 22 33 44 55 66, key type 0x01, block 4: 0x65 + 0x0B + 0x4A + 0x01 + 0x04
        // = 0xBF.
        cmd[7 + list.size()] = (byte)(check & 0xFF);
        cmd[8 + list.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret;
            // A nine-byte reply is read within 500 ms; the status is at 6 and the checksum at 7
            // covers bytes 1, 2, 4 and 5.
            ret = comio.read(buf, 0,buf.length, 500);
            if(ret>0){
                if(buf[6] != 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief ReadBLOCK
     * @para   cardno-块号
     * @return data hex value
     */
    public int RFID_ReadBlock(int cardno, byte[] buffer) {
        // 打包数据
        int cardNo = Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte[] cmd;
        int i;
        byte check = 0;
        List<Byte> list2 = new ArrayList<Byte>();
        cmd = new byte[8];
        byte card = (byte)cardNo;
        // The checksum 0x04 + 0x4B + block folds into block + 0x4F, so block 8 gives 0x57.
        check = (byte)(card + 0x4F);
        // Escaped variant: block 0x03 gives 02 00 00 04 4B 10 03 52 03.
        if(card == 0x02||card == 0x03||card == 0x10)
        {
            cmd = new byte[9];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x4B;
            cmd[5] = 0x10;
            cmd[6] = card;
            cmd[7] = check;
            cmd[8] = 0x03;//ETX
        }
        else{
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x4B;
            cmd[5] = (byte) cardNo;
            cmd[6] = check;
            cmd[7] = 0x03;//ETX
        }
        try {
            comio.write(cmd);
            // The 100-byte buffer leaves room for a data payload whose bytes may be escaped.
            byte[] buf = new byte[100];
            int index = 0;
            int ret = comio.read(buf, 0,buf.length, 500);
            // If the first byte is not STX, one leading byte is taken to precede the frame, and
            // every field is read one position later.
            if(buf[0] != 0x02)
            {
                index = 1;
            }
            // The status is at index+5 and the data starts at index+6. ThumbPackage stops two
            // bytes before ret, which drops the checksum and ETX.
            if(buf[index+5] == 0x00 && ret>0)
            {
                List<Byte> list = ThumbPackage(buf, index+6, ret);
                // A payload larger than buffer returns 0 with nothing copied, so callers can tell
                // success from failure only by a nonzero return.
                if(list.size() > buffer.length)
                    return 0;
                for (i = 0; i < list.size(); i++) {
                    buffer[i] = list.get(i);
                }
                return list.size();
            }
            // On failure a second read drains up to 500 ms of further bytes so they are not taken
            // as the reply to the next command; its result is ignored.
            comio.read(buf, 0,buf.length, 500);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //int to byte[] 低位在前
    private static byte[] int2Byte(int res) {
        // Little-endian order: 300 (0x12C) becomes 2C 01 00 00, and a negative value keeps its
        // two's-complement bytes, so -1 gives FF FF FF FF.
        byte[] targets = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            targets[i] = (byte) ((res >> offset) & 0xff);
        }
        return targets;
    }
    //二进制转int 低位在前
    private static int byte2Int(byte[] res) {
        // Reverses int2Byte, so 2C 01 gives 0x12C = 300. Each byte is masked to 0..255 before
        // shifting so its sign bit does not spread.
        int targets = 0;
        for (int i = 0; i < res.length; i++) {
            int offset = i * 8;
            targets += (res[i] & 0xff) << (offset);
        }
        return targets;
    }
    //块分包内部函数，去掉转义字节
    private List<Byte> ThumbPackage(byte[] buf, int trim, int len){
        int i;
        List<Byte> list = new ArrayList<Byte>();
        // Scans from trim up to len-3, which leaves the last two bytes, checksum and ETX, out. A
        // 0x10 followed by 0x10, 0x02 or 0x03 is dropped and the next byte kept as data, so 41 10
        // 03 42 becomes 41 03 42. A 0x10 followed by any other byte is dropped, and that byte is
        // handled on the next pass.
        for (i = trim; i < len-2; i++) {
            if(buf[i] ==  0x10)//十六进制 0x10 重填
            {
                if(buf[i+1] == 0x10||buf[i+1] == 0x02||buf[i+1] == 0x03)//值域填冲
                {
                    i++;
                    list.add(buf[i]);
                }
            }else
            {
                list.add(buf[i]);
            }
        }
        return list;
    }
    //转义打包内部函数，sum[0] 返回校验和
    private List<Byte> Appendlist(byte[] rec, byte[] sum){
        // Escapes rec like the inline loops elsewhere and returns the raw-byte sum in sum[0], so
        // callers can add several parts into one checksum. sum needs at least one element and is
        // overwritten on each call.
        int i;
        byte check = 0;
        List<Byte> list = new ArrayList<Byte>();
        for (i = 0; i < rec.length; i++) {
            if(rec[i] == 0x02|| rec[i] == 0x03||rec[i] == 0x10){//特殊字段
                list.add((byte)(0x10));
            }
            list.add(rec[i]);
            check += rec[i];
        }
        sum[0] = check;
        return list;
    }
    /**
     * @brief Write BLOCK
     * @para   cardno-块地址
     * @para   data-要写入的数据的起始地址
     * @return Y-Success.N-Failure
     */
    public boolean RFID_WriteBlock(int cardno, byte[] buffer) {
        // 打包数据用的参数（request、update）
        byte[] cmd;
        // 其他参数
        int i;
        int cardNo = Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte check = 0;
        List<Byte> list = new ArrayList<Byte>();
        for (i = 0; i < buffer.length; i++) {
            if(buffer[i] == 0x02|| buffer[i] == 0x03||buffer[i] == 0x10){//特殊字段
                list.add((byte)(0x10));
            }
            list.add(buffer[i]);
            check += buffer[i];
        }
        boolean escBlock = ((byte) cardNo == 0x02 || (byte) cardNo == 0x03 || (byte) cardNo == 0x10);
        if(escBlock){//特殊字段
            list.add(0, (byte) cardNo);
        }
        //8个固定字符加列表
        cmd = new byte[8+list.size()];
        int len = buffer.length+4;
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte)len;
        cmd[4] = 0x4C;
        cmd[5] = escBlock ? (byte) 0x10 : (byte) cardNo;
        check += cmd[3];
        check += cmd[4];
        // The checksum is the sum of the data bytes, the length, the command and the block number.
        // A block byte equal to STX, ETX or 0x10 is sent after a 0x10 prefix.
        check += (byte) cardNo;
        for (i = 0; i < list.size(); i++) {
            cmd[6 + i] = list.get(i);
        }
        cmd[6 + list.size()] = (byte)(check & 0xFF);
        cmd[7 + list.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[50];
            int ret;
            ret = comio.read(buf, 0,buf.length, 500);
            if(buf[6] == 0x00 && ret>0){
                if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            comio.read(buf, 0,buf.length, 1000);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief Make block number
     * @para   sector-扇区号
     * @para   block-扇区内块号
     * @return 块号
     */
    public Byte RFID_MAKE_BLOCK(int sector, int block){
        Byte CardNo = 0;
        if(sector<32)
        {
            CardNo = (byte)(sector<<2|block);//描述块的块号
        }
        else
        {
            CardNo = (byte)(((sector-32)<<4|block)+0x80);
        }
        return CardNo;
    }
    /**
     * @brief   Init Wallet
     * @return  Y-N
     */
    public boolean RFID_InitWallet(int cardno, int befire) {
        // 打包数据用的参数（request、update）
        byte[] cmd;
        // The value is sent as four little-endian bytes, so 1000 goes out as E8 03 00 00.
        byte[] buffer = int2Byte(befire);
        // The block uses the same hex round trip, and a negative cardno throws
        // NumberFormatException outside the try.
        byte card = card = (byte)Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte[] temp = new byte[1];
        List<Byte> list1 = Appendlist(new byte[]{card}, temp);
        byte check = temp[0];//目标前0x4D
        List<Byte> list2 = Appendlist(buffer, temp);
        check += temp[0];
        // The checksum is block + value bytes + command 0x4D + length 8, where 8 counts the block,
        // four value bytes and three. Block 4 with value 1000 gives 4 + 0xE8 + 0x03 + 0x4D + 8 =
        // 0x144, kept as 0x44.
        check += 0x4D + 8;
        // Seven fixed bytes plus the escaped block and value; each value byte equal to 0x02, 0x03
        // or 0x10 adds one byte.
        cmd = new byte[7+list1.size() + list2.size()];
        int len = 8;
        int i;
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte)len;
        cmd[4] = 0x4D;
        for (i = 0; i < list1.size(); i++) {
            cmd[5 + i] = list1.get(i);
        }
        for (i = 0; i < list2.size(); i++) {
            cmd[5 + list1.size() + i] = list2.get(i);
        }
        cmd[5 + list1.size()+ list2.size()] = (byte)(check & 0xFF);
        cmd[6 + list1.size()+ list2.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret = comio.read(buf, 0,buf.length, 500);
            // The reply has the same nine-byte shape as the other status replies: status at 6,
            // checksum at 7.
            if(ret>0){
                if(buf[6] != 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief   Read Wallet
     * @return  Y-N
     */
    public boolean RFID_ReadWallet(int cardno, byte[] buffer) {
        // 打包数据
        byte[] cmd;
        int i;
        int cardNo = Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte check = 0;
        cmd = new byte[8];
        byte card = (byte)cardNo;
        // The checksum 0x04 + 0x4E + block folds into block + 0x52.
        check = (byte)(card + 0x52);
        if(card == 0x02||card == 0x03||card == 0x10)
        {
            cmd = new byte[9];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x4E;
            cmd[5] = 0x10;
            cmd[6] = card;
            cmd[7] = check;
            cmd[8] = 0x03;//ETX
        }
        else{
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x4E;
            cmd[5] = (byte) cardNo;
            cmd[6] = check;
            cmd[7] = 0x03;//ETX
        }
        try {
            comio.write(cmd);
            byte[] buf = new byte[20];
            int ret;
            // Waits up to 1000 ms.
            ret = comio.read(buf, 0,buf.length, 1000);
            // A timeout or a nonzero status returns false.
            if(ret <= 0 || buf[5] != 0x00)
                return false;
            else{
                // The data starts at index 6, with no leading-byte shift as in RFID_ReadBlock, and
                // the last two bytes are dropped. The number of bytes copied is not returned, so
                // the caller must know the expected size.
                List<Byte> list = ThumbPackage(buf, 0+6, ret);
                if(list.size() > buffer.length)
                    return false;
                for (i = 0; i < list.size(); i++) {
                    buffer[i] = list.get(i);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief   Recharge Wallet
     * @return  Y-N
     * 作为冲值函数使用
     */
    public boolean RFID_RechargeWallet(int cardno, int befire) {
        // 打包数据用的参数（request、update）
        byte[] cmd;
        // Same frame layout as RFID_InitWallet with command 0x50; only the command byte and the
        // checksum constant differ.
        byte[] buffer = int2Byte(befire);
        byte card = card = (byte)Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte[] temp = new byte[1];
        List<Byte> list1 = Appendlist(new byte[]{card}, temp);
        byte check = temp[0];
        List<Byte> list2 = Appendlist(buffer, temp);
        check += temp[0];
        // Block 4 with value 1000 gives 4 + 0xE8 + 0x03 + 0x50 + 8 = 0x147, kept as 0x47.
        check += 0x50+8;//目标前0x50
        cmd = new byte[7+list1.size() + list2.size()];
        int len = 8;
        int i;
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte)len;
        cmd[4] = 0x50;
        for (i = 0; i < list1.size(); i++) {
            cmd[5 + i] = list1.get(i);
        }
        for (i = 0; i < list2.size(); i++) {
            cmd[5 + list1.size() + i] = list2.get(i);
        }
        cmd[5 + list1.size()+ list2.size()] = (byte)(check & 0xFF);
        cmd[6 + list1.size()+ list2.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            // With no reply the call fails; otherwise the status and checksum are tested.
            int ret = comio.read(buf, 0,buf.length, 500);
            if(ret <= 0 || buf[6] != 0x00)
                return false;
            else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                return false;
            else{
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @brief   Deduct Money
     * @return  Y-N
     * 作为扣费函数使用
     */
    public boolean RFID_DeductMoney(int cardno, int befire) {
        // 打包数据用的参数（request、update）
        byte[] cmd;
        byte[] buffer = int2Byte(befire);
        byte card = card = (byte)Integer.parseInt(Integer.toHexString(cardno), 16 );
        byte[] temp = new byte[1];
        List<Byte> list1 = Appendlist(new byte[]{card}, temp);
        byte check = temp[0];
        List<Byte> list2 = Appendlist(buffer, temp);
        check += temp[0];
        // Block 4 with value 1000 gives 4 + 0xE8 + 0x03 + 0x4F + 8 = 0x146, kept as 0x46.
        check += 0x4F+8;//目标前0x4F
        cmd = new byte[7+list1.size() + list2.size()];
        int len = 8;
        int i;
        cmd[0] = 0x02;//STX
        cmd[1] = 0x00;
        cmd[2] = 0x00;
        cmd[3] = (byte)len;
        cmd[4] = 0x4F;
        for (i = 0; i < list1.size(); i++) {
            cmd[5 + i] = list1.get(i);
        }
        for (i = 0; i < list2.size(); i++) {
            cmd[5 + list1.size() + i] = list2.get(i);
        }
        cmd[5 + list1.size()+ list2.size()] = (byte)(check & 0xFF);
        cmd[6 + list1.size()+ list2.size()] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            // This reply window is 300 ms, shorter than the 500 ms used by the other wallet
            // writes.
            int ret = comio.read(buf, 0,buf.length, 300);
            if(ret <= 0 || buf[6] != 0x00)
                return false;
            else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                return false;
            else{
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @brief   Halt
     * @param   none
     * @return  Y-N
     */
    public boolean RFID_Halt() {
        // 打包数据用的参数（request、update）
        byte[] cmd;
        // Fixed frame; checksum 0x33 = 0x04 + 0x29 + 0x06.
        cmd = new byte[8];
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x29;
        cmd[5] = 0x06;
        cmd[6] = 0x33;
        cmd[7] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret;
            ret = comio.read(buf, 0,buf.length, 300);
            if(ret>0){
                if(buf[6] != 0x00) {
                    return false;
                }
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * @brief Reset The COS Card
     * @para  cos型卡的复位操作
     * @return ATR-答复
     */
    public boolean RFID_Pro_Reset(byte TYPE, byte[] len, byte[] ATR) {
        // 打包数据
        byte[] cmd = null;
        byte[] buf = null;
        int i;
        int index = 6;
        // Only TYPE 0x26 or 0x52 builds a frame. Their checksums are 0x7D = 0x04 + 0x53 + 0x26 and
        // 0xA9 = 0x04 + 0x53 + 0x52.
        if(TYPE == 0x26)
        {
            cmd = new byte[8];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x53;//CMD
            cmd[5] = 0x26;//TYPE
            cmd[6] = 0x7D;
            cmd[7] = 0x03;//ETX
        }
        else if(TYPE == 0x52)
        {
            cmd = new byte[8];
            cmd[0] = 0x02;//STX
            cmd[3] = 0x04;
            cmd[4] = 0x53;//CMD
            cmd[5] = 0x52;//TYPE
            cmd[6] = (byte)0xA9;
            cmd[7] = 0x03;//ETX
        }
        //请求卡复位之后 返回的数据分包处理
        try {
            comio.write(cmd);
            buf = new byte[100];
            int ret;
            // Waits up to 1000 ms into a 100-byte buffer.
            ret = comio.read(buf, 0,buf.length, 1000);
            // A 9-byte reply or no reply is treated as an error with no ATR.
            if(ret<=0 || ret==9) {
                return false;
            }
            else
            {
                // The ATR length is the reply's length byte minus three, so 0x0F gives 12 bytes.
                // len[0] is set even when copying later fails. A length byte below 3 gives a
                // negative count, so nothing is copied and true is returned.
                len[0] = (byte)(buf[3]-3);
                // Copies from index 6 and skips a 0x10 prefix. It stops with false if ATR is full
                // or the reply ends first.
                for(i = 0; i<len[0]; i++)
                {
                    if(i >= ATR.length || index >= ret)
                        return false;
                    if(buf[index] == 0x10)
                    {
                        index++;
                        if(index >= ret)
                            return false;
                        ATR[i] = buf[index];
                    }
                    else
                        ATR[i] = buf[index];
                    index++;
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @brief Set Reader BaudRate
     * @return Y-N
     */
    public boolean RFID_SetBaudrate(int baud){
        // The frame is fixed: payload 0x03 is sent after a 0x10 prefix, and the checksum is 0x1C =
        // 0x04 + 0x15 + 0x03.
        byte[] cmd = new byte[9];
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x15;//CMD
        cmd[5] = 0x10;
        cmd[6] = 0x03;
        cmd[7] = 0x1C;
        cmd[8] = 0x03;//ETX

        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret;
            ret = comio.read(buf, 0,buf.length, 1000);
            if(ret>0){
                if(buf[6] != 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike most methods, this catch returns false itself.
            return false;
        }
    }

    /**
     * @brief Enable Antenna
     * @para  null
     * @return Y-N
     */
    public boolean RFID_EnableAntenna() {
        // 打包数据
        byte[] cmd = new byte[9];
        // Payload 0x02 is sent as 10 02, and the checksum is 0x0B = 0x04 + 0x05 + 0x02. The reply
        // window is only 100 ms.
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x05;//CMD
        cmd[5] = 0x10;
        cmd[6] = 0x02;
        cmd[7] = 0x0B;
        cmd[8] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret;
            ret = comio.read(buf, 0,buf.length, 100);
            if(ret>0){
                if(buf[6] != 0x00)
                    return false;
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else{
                    return true;
                }
            }
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @brief Disable Antenna
     * @para  null
     * @return Y-N
     */
    public boolean RFID_DisableAntenna() {
        // 打包数据
        byte[] cmd = new byte[8];
        // Same command 0x05 with the zero payload left in cmd[5]; checksum 0x09 = 0x04 + 0x05 +
        // 0x00. The reply window is 50 ms.
        cmd[0] = 0x02;//STX
        cmd[3] = 0x04;
        cmd[4] = 0x05;//CMD
        cmd[6] = 0x09;
        cmd[7] = 0x03;//ETX
        try {
            comio.write(cmd);
            byte[] buf = new byte[9];
            int ret;
            ret = comio.read(buf, 0,buf.length, 50);
            if(ret>0){
                if(buf[6] != 0x00){
                    return false;}
                else if((buf[1]+buf[2]+buf[4]+buf[5])!=buf[7])
                    return false;
                else
                    return true;
            }
            else
                return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends with a default reply timeout of 300 ms.
     */
    public boolean RFID_Cos_Command(int len, byte[] command, byte[] data_len, byte[] data) {
        //串口通讯函数
        return RFID_Cos_Command(len,command,data_len,data,300);
    }
    /**
     * data_len[0] 返回读取的数据长度（去掉无效数据）
     */
    public boolean RFID_Cos_Command(int len, byte[] command, byte[] data_len, byte[] data,int timeout) {
        //串口通讯函数

        // 打包数据
        // 其他参数
        int i;
        // c_len counts the command bytes plus three, so len 5 gives 8. The byte cast wraps, so len
        // 253 or more gives a negative int that is later cast back to the same byte.
        int c_len =  (byte)(len + 0x03);
        List<Byte> list2 = new ArrayList<Byte>();
        List<Byte> list = new ArrayList<Byte>();
        // The body from the two zero bytes to the checksum is built unescaped first, so the
        // checksum covers the raw length, command 0x54 and command bytes.
        list.add((byte)0x00);
        list.add((byte)0x00);
        list.add((byte)c_len);
        list.add((byte)0x54);
        byte check = (byte)(c_len + 0x54);
        for (i = 0; i < len; i++) {
            list.add(command[i]);
            check += command[i];
        }
        list.add((byte)(check & 0xFF));
        // Here every body byte is escaped, the length and checksum included, so a checksum of 0x03
        // goes out as 10 03.
        for (i = 0; i < list.size(); i++) {
            if(list.get(i) ==  0x02|| list.get(i) ==  0x03||list.get(i) ==  0x10){
                list2.add((byte)(0x10));

            }
            list2.add(list.get(i));
        }
        // Two extra bytes hold the STX and ETX around the escaped body.
        byte[] cmd = new byte[list2.size()+2];
        int temp = 0;
        cmd[temp] = 0x02;//STX
        for (i = 0; i < list2.size(); i++) {
            temp++;
            cmd[temp] = list2.get(i);
        }
        temp++;
        cmd[temp] = 0x03;//ETX

        try {
            comio.write(cmd);
            byte[] buf = new byte[300];
            int ret;
            ret = comio.read(buf, 0,buf.length, timeout);
            // A reply of exactly nine bytes is taken as an error reply. A timeout (ret 0 or less)
            // falls through, leaves list2 empty and fails the size check.
            if(ret==9)
                return false;
            else{
                //提取有效信息
                list2 = new ArrayList<Byte>();
                // Unescapes the whole reply, STX and ETX included. Any 0x10 followed by another
                // byte is dropped and that byte kept, whatever its value.
                for (i = 0; i < ret; i++) {
                    if(buf[i] ==  0x10 && i + 1 < ret)//十六进制 0x10 重填
                    {
                        i++;
                        list2.add(buf[i]);
                    }else
                    {
                        list2.add(buf[i]);
                    }
                }
                if(list2.size() < 4)
                    return false;
                //包长度减去3得到数据长度
                data_len[0] = (byte)(list2.get(3)&0xFF);
                data_len[0] -= 0x03;
                // Rejects data that would overflow data or run past the unescaped reply, so
                // data_len[0] can be set even when false is returned.
                if((data_len[0]&0xFF) > data.length || (data_len[0]&0xFF) + 6 > list2.size())
                    return false;
                for (i = 0; i < (data_len[0]&0xFF); i++) {
                    data[i] = list2.get(i+6);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
