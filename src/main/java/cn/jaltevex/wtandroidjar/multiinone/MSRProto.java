/*
 * Keeps up to eleven numbered card-reader configuration layers in one shared static table, and
 * moves them between a flat int record stream and typed parameter objects.
 * deconstructMSRConfigData fills the table from a received stream and constructMSRConfigData
 * writes it back out, each record being the layer number, its length and then its values. The
 * build methods encode parameter objects into layers, and the resolve methods decode layers back
 * into parameters. Every method reads or replaces slots of allLayers directly, so a resolve call
 * returns whatever the last build or deconstruct call stored in that slot.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MSRProto {
    /**
     * Slot i holds layer number i+1, so layer 1 is at index 0 and layer 11 is at index 10; the
     * static block below fills every slot so that lookups by index find an object.
     */
    public static MSRLayer[] allLayers = new MSRLayer[11];

    static {
        for (int i = 0; i < allLayers.length; i++) allLayers[i] = new MSRLayer();
    }

    /**
     * Starts at index 2, so layers 1 and 2 keep their contents while layers 3 to 11 are marked
     * absent with num -1.
     */
    public static void clearLayerNDatas() {
        for (int i = 2; i < allLayers.length; i++) {
            allLayers[i].num = -1;
            allLayers[i].data = null;
            allLayers[i].dataLen = 0;
        }
    }

    /**
     * The caller must size data for two header values plus dataLen values for every present layer,
     * because nothing here checks bounds; the return value is how many ints were written.
     */
    public static int constructMSRConfigData(int[] data) {
        if (data == null) return 0;

        int len = 0;
        for (MSRLayer layer : allLayers) {
            if (layer == null) continue;
            // Layers marked -1 are left out entirely, so they leave no header in the stream.
            if (layer.num == -1) continue;
            data[len] = layer.num;
            data[len + 1] = layer.dataLen;
            len += 2;

            System.arraycopy(layer.data, 0, data, len, layer.dataLen);
            len += layer.dataLen;
        }
        return len;
    }

    /**
     * Parsing stops at the first number that is not positive, or at a header whose length would
     * run past the array end. For example, {3,2,7,8,0} yields layer 3 holding {7,8} and returns 4.
     */
    public static int deconstructMSRConfigData(int[] data) {
        if (data == null) return 0;

        int len = 0;
        int layerNum;
        while (len + 1 < data.length && (layerNum = data[len]) > 0) {
            int dataLen = data[len + 1];
            if (dataLen < 0 || dataLen > data.length - len - 2) break;
            MSRLayer layer = new MSRLayer();
            layer.num = layerNum;
            layer.dataLen = dataLen;
            len += 2;
            layer.data = new int[layer.dataLen];
            System.arraycopy(data, len, layer.data, 0, layer.dataLen);
            len += layer.dataLen;

            // numbers above 0x10 carry the ASCII-mode flag in bit 4
            if (layerNum > 0x10) {
                layerNum &= 0xf;
                layerNum--;
                if (layerNum >= 0 && layerNum <= 10) allLayers[layerNum] = layer;
            } else {
                layerNum--;
                if (layerNum >= 0 && layerNum <= 10) allLayers[layerNum] = layer;
            }
        }
        return len;
    }

    /**
     * Needs at least 18 values in allLayers[0].data; the start and end characters come from 0 to
     * 5, packed flags from 6, card settings from 7 to 9, the iButton fields from 10 to 15 and the
     * JIS-II characters from 16 and 17.
     */
    public static MSRLayerParams.MSRLayer1Params resolveMSRLayer1() {
        MSRLayerParams.MSRLayer1Params msrLayer1Params = new MSRLayerParams.MSRLayer1Params();
        MSRLayer msrLayerData = allLayers[0];

        int[] data = msrLayerData.data;
        msrLayer1Params.ch1ss = (char) data[0];
        msrLayer1Params.ch1es = (char) data[1];
        msrLayer1Params.ch2ss = (char) data[2];
        msrLayer1Params.ch2es = (char) data[3];
        msrLayer1Params.ch3ss = (char) data[4];
        msrLayer1Params.ch3es = (char) data[5];

        msrLayer1Params.beepFlag = (data[6] & 1) == 1;
        msrLayer1Params.ibmFlag = ((data[6] >> 2) & 1) == 1;
        msrLayer1Params.checkFormatFlag = ((data[6] >> 3) & 1) == 1;
        msrLayer1Params.usbModeFlag = ((data[6] >> 4) & 1) == 1;
        msrLayer1Params.newFlag = ((data[6] >> 5) & 1) == 1;

        // Only the low two bits hold the card value and bit 2 holds the enter flag.
        msrLayer1Params.card1 = data[7] & 0x3;
        msrLayer1Params.chard1EnterFlag = ((data[7] >> 2) & 1) == 1;
        msrLayer1Params.card2 = data[8] & 0x3;
        msrLayer1Params.chard2EnterFlag = ((data[8] >> 2) & 1) == 1;
        msrLayer1Params.card3 = data[9] & 0x3;
        msrLayer1Params.chard3EnterFlag = ((data[9] >> 2) & 1) == 1;

        msrLayer1Params.iButtonOnOffsetStart = data[10] & 0xf;
        msrLayer1Params.iButtonOnOffsetType = (data[10] >> 4) & 0xf;
        msrLayer1Params.iButtonOnOffsetLen = data[11] & 0xf;
        msrLayer1Params.iButtonOnBeepFlag = ((data[11] >> 4) & 1) == 1;
        msrLayer1Params.iButtonOffOffsetStart = data[12] & 0xf;
        msrLayer1Params.iButtonOffOffsetType = (data[12] >> 4) & 0xf;
        msrLayer1Params.iButtonOffOffsetLen = data[13] & 0xf;
        msrLayer1Params.iButtonOffBeepFlag = ((data[13] >> 4) & 1) == 1;
        msrLayer1Params.iButtonss = (char) data[14];
        msrLayer1Params.iButtones = (char) data[15];

        msrLayer1Params.jis2ss = (char) data[16];
        msrLayer1Params.jis2es = (char) data[17];

        System.arraycopy(msrLayerData.data, 0, data, 0, data.length);

        return msrLayer1Params;
    }

    public static void buildMSRLayer1Data(MSRLayerParams.MSRLayer1Params msrLayer1Params) {
        int num = 1;
        // Only the first 18 of the 30 slots are set here; the rest stay 0.
        int dataLen = 30;
        MSRLayer msrLayerData = new MSRLayer(num, dataLen);
        int[] data = new int[dataLen];

        data[0] = msrLayer1Params.ch1ss;
        data[1] = msrLayer1Params.ch1es;
        data[2] = msrLayer1Params.ch2ss;
        data[3] = msrLayer1Params.ch2es;
        data[4] = msrLayer1Params.ch3ss;
        data[5] = msrLayer1Params.ch3es;

        // Packs the flags into one value; bit 1 is never set. For example, beep plus checkFormat
        // gives 1 | 8 = 9.
        data[6] = b2i(msrLayer1Params.beepFlag)
                | b2i(msrLayer1Params.ibmFlag) << 2
                | b2i(msrLayer1Params.checkFormatFlag) << 3
                | b2i(msrLayer1Params.usbModeFlag) << 4
                | b2i(msrLayer1Params.newFlag) << 5;

        data[7] = msrLayer1Params.card1 + '0' | b2i(msrLayer1Params.chard1EnterFlag) << 2;
        data[8] = msrLayer1Params.card2 + '0' | b2i(msrLayer1Params.chard2EnterFlag) << 2;
        data[9] = msrLayer1Params.card3 + '0' | b2i(msrLayer1Params.chard3EnterFlag) << 2;

        // Each iButton value shares an int with another field in its upper four bits, so starts,
        // offsets and lengths must fit in 0 to 15.
        data[10] = msrLayer1Params.iButtonOnOffsetStart | msrLayer1Params.iButtonOnOffsetType << 4;
        data[11] = msrLayer1Params.iButtonOnOffsetLen | b2i(msrLayer1Params.iButtonOnBeepFlag) << 4;
        data[12] = msrLayer1Params.iButtonOffOffsetStart | msrLayer1Params.iButtonOffOffsetType << 4;
        data[13] = msrLayer1Params.iButtonOffOffsetLen | b2i(msrLayer1Params.iButtonOffBeepFlag) << 4;
        data[14] = msrLayer1Params.iButtonss;
        data[15] = msrLayer1Params.iButtones;

        data[16] = msrLayer1Params.jis2ss;
        data[17] = msrLayer1Params.jis2es;

        // Clears bit 8 in every entry, so a character above 0xFF loses that bit.
        for (int i = 0; i < data.length; i++) data[i] = data[i] & ~0x100;

        System.arraycopy(data, 0, msrLayerData.data, 0, dataLen);

        allLayers[num - 1] = msrLayerData;
    }

    /**
     * Flattens row by row, so arr2[i][j] lands at i*len2b+j; arr2 must have at least len2a rows of
     * len2b entries.
     */
    private static int[] arr2ToArr1(int[][] arr2, int len2a, int len2b) {
        int[] arr1 = new int[len2a * len2b];
        int pos = 0;
        for (int i = 0; i < len2a; i++) {
            for (int j = 0; j < len2b; j++) {
                arr1[pos++] = arr2[i][j];
            }
        }
        return arr1;
    }

    public static MSRLayerParams.MSRLayer2Params resolveMSRLayer2() {
        MSRLayerParams.MSRLayer2Params msrLayer2Params = new MSRLayerParams.MSRLayer2Params();
        MSRLayer msrLayerData = allLayers[1];
        msrLayer2Params.index = msrLayerData.data[0];
        return msrLayer2Params;
    }

    /**
     * The stored layer is the table index at data[0] followed by 96 rows of 2 scancode values, 193
     * ints in total.
     */
    public static void buildMSRLayer2Data(int index) {
        int num = 2;
        int[][] arr2 = MSRConstants.HID_SCANCODE[index];
        int[] arr1 = arr2ToArr1(arr2, 96, 2);
        MSRLayer msrLayerData = new MSRLayer(num, arr1.length + 1);
        msrLayerData.data[0] = index;
        System.arraycopy(arr1, 0, msrLayerData.data, 1, arr1.length);
        allLayers[num - 1] = msrLayerData;

        Log.e("devlog", "buildMSRLayer2Data " + (arr1.length - 1));
    }

    /**
     * Only the number is reset and the data stays in place, but constructMSRConfigData and
     * resolveMSRLayerN both treat the layer as absent from then on.
     */
    public static void invalidateMSRLayerNData(int layer) {
        allLayers[layer - 1].num = -1;
    }

    public static void buildMSRLayerNData(MSRLayerParams.MSRLayerNParam msrLayerNParam) {
        int num = msrLayerNParam.n;
        boolean asciiMode = msrLayerNParam.asciiMode;
        int[] data = msrLayerNParam.data;

        // Layers 1 and 2 have their own formats and builders, so only 3 to 11 are accepted; any
        // other value leaves the table unchanged.
        if (num < 3 || num > 11) return;

        if (asciiMode) {
            // For example, layer 5 in ASCII mode is stored as 0x15, which deconstructMSRConfigData
            // maps back to index 4.
            num |= 0x10;
        }
        MSRLayer msrLayerData = new MSRLayer(num, data.length);
        // A layer with no data is still stored, but marked -1 so it is left out of the stream.
        if (msrLayerData.dataLen == 0 || msrLayerData.data == null || msrLayerData.data.length < 1) {
            msrLayerData.num = -1;
        } else {
            System.arraycopy(data, 0, msrLayerData.data, 0, data.length);
        }

        // Uses the unflagged n for the slot, because num may now carry bit 4.
        allLayers[msrLayerNParam.n - 1] = msrLayerData;
    }

    /**
     * Returns null for numbers outside 3 to 11 or for a layer marked -1; otherwise it returns a
     * fresh copy of dataLen values with the mode taken from bit 4.
     */
    public static MSRLayerParams.MSRLayerNParam resolveMSRLayerN(int layer) {
        MSRLayerParams.MSRLayerNParam msrLayerNParam = null;
        if (layer < 3 || layer > 11) return msrLayerNParam;

        MSRLayer msrLayerData = allLayers[layer - 1];
        if (msrLayerData.num == -1) return msrLayerNParam;

        msrLayerNParam = new MSRLayerParams.MSRLayerNParam();
        msrLayerNParam.n = layer;
        msrLayerNParam.asciiMode = ((msrLayerData.num >> 4) & 1) == 1;
        msrLayerNParam.data = new int[msrLayerData.dataLen];
        System.arraycopy(msrLayerData.data, 0, msrLayerNParam.data, 0, msrLayerData.dataLen);

        return msrLayerNParam;
    }

    /**
     * Resolves layers 3 to 11 in order and drops the null results, so the list can be empty.
     */
    public static List<MSRLayerParams.MSRLayerNParam> resolveMSRLayerNs() {
        List<MSRLayerParams.MSRLayerNParam> msrLayerNParams = new ArrayList<>();
        for (int i = 3; i < 12; i++) {
            MSRLayerParams.MSRLayerNParam nParam = resolveMSRLayerN(i);
            if (nParam != null) msrLayerNParams.add(nParam);
        }
        return msrLayerNParams;
    }

    /**
     * Gives 1 for true and 0 for false as a byte, which the shifts above widen back to int.
     */
    private static byte b2i(boolean b) {
        return (byte) (b ? 1 : 0);
    }
}
