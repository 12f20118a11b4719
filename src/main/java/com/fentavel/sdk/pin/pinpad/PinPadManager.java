package com.fentavel.sdk.pin.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.pin.MagEncryptTypeEnum;
import com.fentavel.sdk.pin.PinAlgorithmMode;
import com.fentavel.sdk.pin.PinAlgorithmModeEnum;
import com.fentavel.sdk.pin.PinEncryptTypeEnum;
import com.fentavel.sdk.pin.PinMacTypeEnum;
import com.fentavel.sdk.pin.PinWorkKeyTypeEnum;
import com.fentavel.sdk.util.MessageDigestUtils;
import com.fentavel.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Singleton facade over the native pinpad calls. Per-entry settings live in instance fields and in
 * statics shared with the activity and callbacks, so only one PIN entry can be in progress at a
 * time.
 */
public class PinPadManager {
    static SmartPosJni jni;
    protected static PinPadManager instance;

    String pinData;
    PinAlgorithmMode algorithmMode;
    byte keyIndex;
    protected OnPinPadInputListener listener;
    protected PinCallback callback;
    protected byte maxLength;
    protected byte minLength;
    protected int timeout;
    protected byte[] randomNumbers;
    protected byte inputFlag;
    protected boolean offlineMode = false;
    protected static String inputPinTitle;
    protected static String offlinePinTitle;
    static {
        inputPinTitle = "ENTER PIN:";
        offlinePinTitle = "ENTER OFFLINE PIN:";
        if(Locale.getDefault().toString().contains(Locale.CHINA.getLanguage())){
            inputPinTitle = "请输入密码(无密码按确认键):";
            offlinePinTitle = "请输入脱机密码(无密码按确认键):";
        }
    }

    /**
     * 密码界面模式
     */
    protected static PinKeyboardViewModeEnum keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;

    /**
     * EditText
     */
    protected static EditText editTextView = null;

    /********************************
     *               接口回调
     ********************************/
    public interface OnPinPadInputListener {
        /**
         * 成功
         *
         * @param pinBlock
         */
        void onSuccess(byte[] pinBlock);

        /**
         * 失败
         *
         * @param errorCode
         */
        void onError(int errorCode);
    }

    interface PinCallback {
        void onSuccess2(byte[] pinPadIndex);

        void onError2(int errorCode);
    }

    private PinPadManager() {
    }

    /**
     * The jni handle is replaced on every call, even after the instance exists, so the last
     * caller's handle is the one all later native calls use.
     */
    public static PinPadManager getInstance(SmartPosJni mJni) {
        PinPadManager.jni = mJni;
        // Double-checked creation. Because instance is not volatile, another thread may see a
        // partly built object.
        if (instance == null) {
            synchronized (PinPadManager.class) {
                if (instance == null) {
                    instance = new PinPadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 停止密码输入
     */
    public int cancelInputPin() {

        return jni.sdkPadInputCancel();
    }

    /**
     * 关闭密码输入
     */
    public int closeInputPin() {
        return jni.sdkPadClose();
    }

    public int exStartPinPadEntry(int keyType, int keyIndex, int mkeyLength, byte workKeyType) {

        return jni.sdkExStartPinPadEntry(keyType, keyIndex, mkeyLength, workKeyType);
    }

    /**
     * 计算PinBlock
     *
     * @param pinPassword pin密码
     * @param master      主密钥索引
     * @param encryMode   加密方式
     * @param timeout     超时时间(Second)
     * @param pinBlock    计算结果
     */
    public int getPinBlock(String pinPassword, byte master, PinAlgorithmMode encryMode, int timeout, byte[] pinBlock) {

        int result;
        // The native call expects a NUL-terminated buffer. The extra zero byte at index length
        // ends it, so "1234" becomes 5 bytes.
        byte[] pass = pinPassword.getBytes();
        int length = pass.length;
        byte[] p = new byte[length + 1];
        System.arraycopy(pass, 0, p, 0, length);

        // The timeout parameter is in seconds and the native layer takes milliseconds, so 30
        // becomes 30000.
        result = jni.sdkPedInputPin(master, p, encryMode.getModeType(), timeout * 1000, pinBlock);

        return result;
    }

    /**
     * 启动离线密码
     *
     * @param context 应用上下文
     * @param min     密码最短长度
     * @param max     密码最大长度
     * @param timeout 密码输入超时时间，超过时间会以取消回调
     * @param flag    是否启用音效
     * @param l       以回调方式返回密码block
     */
    public void inputOfflinePin(Context context, final byte min, final byte max, final int timeout, boolean flag, OnPinPadInputListener l) {
        inputOfflinePin(context, min, max, timeout, flag, true, l);

    }

    /**
     * 启动离线密码
     *
     * @param context        应用上下文
     * @param min            密码最短长度
     * @param max            密码最大长度
     * @param timeout        密码输入超时时间，超过时间会以取消回调
     * @param bella          是否启用音效
     * @param disableAllMode 禁用系统按键
     * @param l              以回调方式返回密码block
     */
    public void inputOfflinePin(Context context, final byte min, final byte max, final int timeout, boolean bella, boolean disableAllMode, OnPinPadInputListener l) {
        this.offlineMode = true;
        // The length is clamped to 4..12 digits. A min above 12 or a max below 4 is passed through
        // unchanged.
        this.minLength = min < 4 ? 4 : min;
        this.maxLength = max> 12 ? 12 : max;
        this.inputFlag = bella ? (byte) 0x01 : (byte) 0x00;
        this.timeout = timeout;
        this.listener = l;
        // Key layout buffer of 11 bytes. Offline entry fills digits 1..9 in order, puts 0 at index
        // 9 and leaves index 10 as 0, so the keypad is not shuffled.
        this.randomNumbers = new byte[11];
        try {
            for (byte i = 0; i < 9; i++) {
                randomNumbers[i] = (byte) (i + 1);
            }
            this.randomNumbers[9] = 0;

            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent.putExtra(PinPadPasswordActivity.EXTRA_DISABLE_SYSTEM_BARS, disableAllMode));
            // The callback is set after startActivity returns. The activity is created later on
            // the main thread, so it should find the callback in place, but startActivity must
            // stay first.
            this.callback = new OfflinePinCallback(this);
        } catch (Exception e) {
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * 启动在线密码
     *
     * @param context         应用上下文
     * @param min             密码最短长度
     * @param max             密码最大长度
     * @param timeout         密码输入超时         时间，超过时间会以取消回调
     * @param beep            是否启用音效
     * @param pinProcessCode2 密钥信息中的pinProcessCode2
     * @param keyIndex        PIN密钥的主机密钥索引
     * @param encryMode       密码分组密码算法
     * @param l               以回调方式返回密码block
     */
    public void inputOnlinePin(Context context, final byte min, final byte max, final int timeout, boolean beep, String pinProcessCode2, byte keyIndex, PinAlgorithmMode encryMode, OnPinPadInputListener l) {
        inputOnlinePin(context, min, max, timeout, beep, true, pinProcessCode2, keyIndex, encryMode, l);
    }

    /**
     * 启动在线密码
     *
     * @param context         应用上下文
     * @param min             密码最短长度
     * @param max             密码最大长度
     * @param timeout         密码输入超时         时间，超过时间会以取消回调
     * @param beep            是否启用音效
     * @param pinProcessCode2 密钥信息中的pinProcessCode2
     * @param keyIndex        PIN密钥的主机密钥索引
     * @param encryMode       密码分组密码算法
     * @param disableAllMode  禁用系统按键
     * @param l               以回调方式返回密码block
     */
    public void inputOnlinePin(Context context, final byte min, final byte max, final int timeout, boolean beep, boolean disableAllMode, String pinProcessCode2, byte keyIndex, PinAlgorithmMode encryMode, OnPinPadInputListener l) {
        this.offlineMode = false;
        this.minLength = min < 4 ? 4 : min;
        this.maxLength = max> 12 ? 12 : max;
        this.inputFlag = beep ? (byte) 0x01 : (byte) 0x00;
        this.timeout = timeout;
        this.listener = l;
        this.pinData = pinProcessCode2;
        this.algorithmMode = encryMode;
        this.keyIndex = keyIndex;
        this.randomNumbers = new byte[11];

        try {
            // The native pinpad session must be opened before the random key layout is requested.
            // Each native failure is passed to the listener and ends the entry without showing the
            // UI.
            int result = jni.sdkPadInputPin(minLength, maxLength, timeout, inputFlag);
            if (result != 0) {
                this.listener.onError(result);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }
            // Fills randomNumbers with the key layout the activity reads from
            // instance.randomNumbers, so this call must succeed before the activity starts.
            result = jni.sdkPadShowPINRandNum(randomNumbers);
            if (result != 0) {
                this.listener.onError(result);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }
            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent.putExtra(PinPadPasswordActivity.EXTRA_DISABLE_SYSTEM_BARS, disableAllMode));
            // Online PIN: when entry finishes, this callback encrypts using pinData, keyIndex and
            // algorithmMode stored above.
            this.callback = new PinPadOnlineCallback(this);
        } catch (Exception e) {
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * 使用Dukpt模式启动在线密码
     *
     * @param context         应用上下文
     * @param min             密码最短长度
     * @param max             密码最大长度
     * @param timeout         密码输入超时         时间，超过时间会以取消回调
     * @param beep            是否启用音效
     * @param pinProcessCode2 密钥信息中的pinProcessCode2
     * @param keyIndex        PIN密钥的主机密钥索引
     * @param encryMode       加密模式
     * @param dataBoordDevice pin 数据
     * @param l               以回调方式返回密码block
     */
    public void inputOnlinePinByDukpt(Context context, final byte min, final byte max, final int timeout, boolean beep, String pinProcessCode2, byte keyIndex, PinAlgorithmMode encryMode, OnPinPadInputListener l, final byte[] dataBoordDevice) {
        inputOnlinePinByDukpt(context, min, max, timeout, beep, true, pinProcessCode2, keyIndex, encryMode, l, dataBoordDevice);
    }

    /**
     * 使用Dukpt模式启动在线密码
     *
     * @param context         应用上下文
     * @param min             密码最短长度
     * @param max             密码最大长度
     * @param timeout         密码输入超时         时间，超过时间会以取消回调
     * @param beep            是否启用音效
     * @param pinProcessCode2 密钥信息中的pinProcessCode2
     * @param keyIndex        PIN密钥的主机密钥索引
     * @param encryMode       加密模式
     * @param disableAllMode  禁用系统按键
     * @param dataBoordDevice pin 数据
     * @param l               以回调方式返回密码block
     */
    public void inputOnlinePinByDukpt(Context context, final byte min, final byte max, final int timeout, boolean beep, boolean disableAllMode, String pinProcessCode2, byte keyIndex, PinAlgorithmMode encryMode, OnPinPadInputListener l, final byte[] dataBoordDevice) {
        this.offlineMode = false;
        this.minLength = min < 4 ? 4 : min;
        this.maxLength = max> 12 ? 12 : max;
        this.inputFlag = beep ? (byte) 0x01 : (byte) 0x00;
        this.timeout = timeout;
        this.listener = l;
        this.pinData = pinProcessCode2;
        this.algorithmMode = encryMode;
        this.keyIndex = keyIndex;
        this.randomNumbers = new byte[11];

        try {
            int result = jni.sdkPadInputPin(minLength, maxLength, timeout, inputFlag);
            if (result != 0) {
                this.listener.onError(result);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }
            result = jni.sdkPadShowPINRandNum(randomNumbers);
            if (result != 0) {
                this.listener.onError(result);
                keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                editTextView = null;
                return;
            }
            Intent intent = new Intent(context, PinPadPasswordActivity.class);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent.putExtra(PinPadPasswordActivity.EXTRA_DISABLE_SYSTEM_BARS, disableAllMode));
            // Same flow as online entry, but the DUKPT callback keeps dataBoordDevice for its own
            // processing.
            this.callback = new DukptPinCallback(this, dataBoordDevice);
        } catch (Exception e) {
            this.listener.onError(-1517);
            keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            editTextView = null;
            e.printStackTrace();
        }
    }

    /**
     * 启动离线密码
     * @param cardslot 卡槽号
     * @param pinBlock PinBlock
     * @param RSA3072_Exp_Pin 密码数据
     * @param RandomNum 密码随机数
     */
    public int pedOffineCiperPin(CardSlotNoEnum cardslot, byte[] pinBlock, byte[] RSA3072_Exp_Pin, byte RandomNum, byte[] pPinEncBlock){
        return jni.sdkPedOfflineCiperPin(cardslot.getType(), pinBlock, RSA3072_Exp_Pin,RandomNum,pPinEncBlock);
    }


    /**
     * 离线明文pin
     * @param cardslot 卡槽号
     * @param pinBlock pin数据
     */
    public int pedOffinePlaintextPin(CardSlotNoEnum cardslot, byte[] pinBlock){
        return jni.sdkPedOfflinePlaintextPin(cardslot.getType(), pinBlock);
    }


    /**
     * 解密
     *
     * @param keyID      密钥号
     * @param workKeyID  Pin:使用PIN密钥加密;  MAK:使用MAC 密钥加密; TD:使用TD密钥加密
     * @param srcData    原数据
     * @param srcDataLen 原数据长度
     * @param dstData    解密后数据
     * @return 0代表成功
     */
    public int pinPadDecryptData(int keyID, PinWorkKeyTypeEnum workKeyID, byte[] srcData, int srcDataLen, byte[] dstData) {
        int result;
        // Output has the same length as the input. dstData must hold at least srcDataLen bytes, or
        // the copy throws ArrayIndexOutOfBoundsException.
        byte[] response = new byte[srcDataLen];
        // Setting bit 0x10 on the work key type selects decryption in the shared encrypt call. For
        // example, type 0x01 becomes 0x11.
        byte type = (byte) (0x10);
        type = (byte) (type | workKeyID.getType());
        result = jni.sdkPadEncryptData(keyID, type, srcDataLen, srcData, response);
        for (int i = 0; i < srcDataLen; i++) {
            dstData[i] = response[i];
        }
        return result;
    }

    /**
     * 加密
     *
     * @param keyID      密钥号
     * @param workKeyID  Pin:使用PIN密钥加密;  MAK:使用MAC 密钥加密; TD:使用TD密钥加密
     * @param srcData    原数据
     * @param srcDataLen 原数据长度
     * @param dstData    加密后数据
     * @return 0代表成功
     */
    public int pinPadEncryptData(int keyID, PinWorkKeyTypeEnum workKeyID, byte[] srcData, int srcDataLen, byte[] dstData) {
        int result;
        byte[] response = new byte[srcDataLen];

        // The type is passed without the 0x10 bit, which selects encryption.
        byte type = workKeyID.getType();

        result = jni.sdkPadEncryptData(keyID, type, srcDataLen, srcData, response);
        for (int i = 0; i < srcDataLen; i++) {
            dstData[i] = response[i];
        }
        return result;
    }

    /**
     * dukpt模式加密
     *
     * @param keyID       密钥号
     * @param workKeyID   Pin:使用PIN密钥加密;  MAK:使用MAC 密钥加密; TD:使用TD密钥加密
     * @param srcData     原数据
     * @param srcDataLen  原数据长度
     * @param tmsKSNField KSN
     * @param dstData     加密后数据
     * @return 0代表成功
     */
    public int pinPadEncryptDataByDukpt(int keyID, PinWorkKeyTypeEnum workKeyID, byte[] srcData, int srcDataLen, byte[] tmsKSNField, byte[] dstData) {
        int result;
        result = jni.sdkPadEncrypedDukptKey(keyID, workKeyID.getType(), srcData, srcDataLen, tmsKSNField, dstData);
        return result;
    }

    /**
     * 磁条卡加密
     *
     * @param index      密钥号
     * @param workKeyID  ENCRYPT:使用PIN加密  DECRYPT:使用PIN 解密
     * @param srcData    磁道数据
     * @param srcDataLen 数据长度
     * @param dstData    加密后数据
     * @return 0代表成功
     */
    public int pinPadEncryptTrackData(int index, MagEncryptTypeEnum workKeyID, byte[] srcData, byte srcDataLen, byte[] dstData) {
        int result;

        // srcDataLen is a byte, so lengths of 128 or more become negative and the array allocation
        // throws.
        byte[] response = new byte[srcDataLen];
        // k records the index of the first '=' separator but is not used afterward.
        int k = 0;
        int trackLen = srcData.length;
        for (int i = 0; i < trackLen; i++) {
            char chr = (char) srcData[i];
            if (chr == '=') {
                k = i;
                break;
            }
        }
        result = jni.sdkPadEncryptTrackData(index, workKeyID.getType(), srcData, srcDataLen, response);

        for (int i = 0; i < srcDataLen; i++) {
            dstData[i] = response[i];
        }
        return result;
    }

    /**
     * 生成随机数
     *
     * @param random
     */
    public int pinPadGetRandom(byte[] random) {
        int result;
        // The native call always returns 8 random bytes, so random must hold at least 8.
        byte[] values = new byte[8];
        result = jni.sdkPadRandom(values);
        for (int i = 0; i < 8; i++) {
            random[i] = values[i];
        }
        return result;
    }

    /**
     * @param mac         MAC 值，保存8 个字节数据
     */
    public int pinPadMac(int macKeyID, PinMacTypeEnum macTypeEnum, byte[] srcData, int srcDataLen, byte[] mac) {
        int result;
        // The native output buffer is srcDataLen long, but 8 MAC bytes are copied out, so
        // srcDataLen must be at least 8.
        byte[] values = new byte[srcDataLen];
        result = jni.sdkPadMac(macKeyID, macTypeEnum.getType(), srcData, srcDataLen, values);

        for (int i = 0; i < 8; i++) {
            mac[i] = values[i];
        }
        return result;
    }


    public int pinPadMacByDukpt(int workKeyID, PinMacTypeEnum workKey, byte[] srcData, int srcDataLen, byte[] tmsKSNFiled, byte[] MAC) {
        int result;
        result = jni.sdkDukptMac(workKeyID, workKey.getType(), srcData, srcDataLen, tmsKSNFiled, MAC);
        return result;
    }

    public int pinPadSM4Encrypt(byte index, byte[] src, byte[] dest) {

        int result;
        result = jni.sdkPadSM4Encrypt(index, src, dest);
        return result;
    }

    public int pinPadSetAlgorithmMode(PinAlgorithmModeEnum algorithmMode) {
        int result;
        result = jni.sdkPadSetAlgorithmMode(algorithmMode.getModeType());

        return result;
    }

    /**
     * 更新dukpt密钥
     *
     * @param workKeyID    密钥号
     * @param dukptKeyBuff 密钥
     * @param dukptKeyLen  密钥长度
     * @param ksn          ksn
     */
    public int pinPadUpDukpt(int workKeyID, byte[] dukptKeyBuff, byte dukptKeyLen, byte[] ksn) {
        int result;
        result = jni.sdkDownLoadDukptKey(workKeyID, dukptKeyLen, dukptKeyBuff, ksn);
        return result;
    }

    /**
     * 更新系统密钥
     * @param pinPadIndex PIN 密钥索引值
     * @param pinPadKeyKeyBuff  密钥数据
     * @param keyLen 密钥长度
     * @param keyType 密钥类型
     */
    public int pinPadUpEncryptKey(int pinPadIndex,byte[] pinPadKeyKeyBuff,byte keyLen , PinEncryptTypeEnum keyType){

        int result = jni.sdkPadUpEncryptKey(pinPadIndex, pinPadKeyKeyBuff, keyLen, keyType.getType());

        return  result;
    }

    /**
     * 更新密文主密钥
     *
     * @param masterKeyID     密钥号
     * @param encMasterKey    密钥数据
     * @param encMasterKeyLen 密钥长度
     * @param encMode         加密模式
     */
    public int pinPadUpEncryptedMastKey(int masterKeyID, byte[] encMasterKey,byte encMasterKeyLen,byte encMode) {
        int result;
        result = jni.sdkPadUpEncrypedMastKey(masterKeyID, encMasterKey, encMasterKeyLen , encMode);
        return result;
    }

    /**
     * 更新明文主密钥
     *
     * @param masterKeyID     密钥号
     * @param masterKey       明文MasterKey
     * @param masterKeyLen    密钥长度
     * @return 0代表成功
     */
    public int pinPadUpMastKey(int masterKeyID, byte[] masterKey, byte masterKeyLen) {

        int result = jni.sdkPadUpMastKey(masterKeyID, masterKey, masterKeyLen);
        return result;
    }

    /**
     * 更新密钥
     *
     * @param masterKeyID       密钥号
     * @param masterKey         masterKey
     * @param pinWorkKey        PinWorkKey
     * @param macWorkKey        MacWorkKey
     * @param trackWorkKey      TrackWorkKey
     */
    public int pinPadUpPlainWorkKey(final int masterKeyID, final byte[] masterKey,
                                   final byte[] pinWorkKey, final byte[] macWorkKey,
                                   final byte[] trackWorkKey) {

        // -1500 is returned for a bad master key, when no work key is usable, or when an exception
        // is thrown.
        int result = -1500;
        try {
            // The check value is the first 4 bytes of eight zero bytes encrypted with the plain
            // work key.
            byte[] cv = StringUtils.convertHexToBytes("0000000000000000"); //8byte
            int checkLen = 4;
            int keyLen = 16;

            // Only a 16-byte double-length master key is accepted.
            if (masterKey == null || masterKey.length != keyLen) {
                return -1500;
            }

            // Each slot is 16 bytes of the encrypted key followed by 4 check-value bytes, 20 bytes
            // in all.
            byte[] pinKey = new byte[keyLen + checkLen];
            byte[] macKey = new byte[keyLen + checkLen];
            byte[] track2Key = new byte[keyLen + checkLen];
            byte[] temp;
            byte[] checkValue;
            int len1 = 0;
            int len2 = 0;
            int len3 = 0;
            byte[] key;

            // A key is used only if its length is a multiple of 8. Any other key is skipped, and
            // its length of 0 tells the native layer to leave that key unchanged.
            if (pinWorkKey != null && pinWorkKey.length % 8 == 0) {
                len1 = keyLen + checkLen;
                // A single 8-byte key is doubled into K|K, 16 bytes, so it works with the
                // double-length triple DES.
                if (pinWorkKey.length == 8) {
                    key = Arrays.copyOf(pinWorkKey, keyLen);
                    System.arraycopy(key, 0, key, keyLen / 2, keyLen / 2);
                } else {
                    key = pinWorkKey;
                }

                temp = MessageDigestUtils.encodeTripleDES(key, masterKey);
                checkValue = MessageDigestUtils.encodeTripleDES(cv, key);
                System.arraycopy(temp, 0, pinKey, 0, keyLen);
                System.arraycopy(checkValue, 0, pinKey, keyLen, checkLen);
            }

            if (macWorkKey != null && macWorkKey.length % 8 == 0) {
                len2 = keyLen + checkLen;
                if (macWorkKey.length == 8) {
                    key = Arrays.copyOf(macWorkKey, keyLen);
                    System.arraycopy(key, 0, key, keyLen / 2, keyLen / 2);
                } else {
                    key = macWorkKey;
                }

                temp = MessageDigestUtils.encodeTripleDES(key, masterKey);
                checkValue = MessageDigestUtils.encodeTripleDES(cv, key);
                System.arraycopy(temp, 0, macKey, 0, keyLen);
                System.arraycopy(checkValue, 0, macKey, keyLen, checkLen);
            }

            if (trackWorkKey != null && trackWorkKey.length % 8 == 0) {
                len3 = keyLen + checkLen;
                if (trackWorkKey.length == 8) {
                    key = Arrays.copyOf(trackWorkKey, keyLen);
                    System.arraycopy(key, 0, key, keyLen / 2, keyLen / 2);
                } else {
                    key = trackWorkKey;
                }

                temp = MessageDigestUtils.encodeTripleDES(key, masterKey);
                checkValue = MessageDigestUtils.encodeTripleDES(cv, key);
                System.arraycopy(temp, 0, track2Key, 0, keyLen);
                System.arraycopy(checkValue, 0, track2Key, keyLen, checkLen);
            }

            // At least one work key must be valid, otherwise nothing is sent.
            if (len1 == 0 && len2 == 0 && len3 == 0) {
                return result;
            }

            result = jni.sdkPadUpWorkKey(masterKeyID, pinKey, (byte) len1, macKey, (byte) len2, track2Key, (byte) len3);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 更新系统密钥
     *
     * @param masterKeyID       密钥号
     * @param pinWorkKey        pinWorkKey
     * @param pinWorkKeyLen     pinWorkKey长度
     * @param macWorkKey        macWorkKey
     * @param macWorkKeyLen     macWorkKey长度
     * @param trackWorkKey      trackWorkKey
     * @param trackWorkKeyLen   trackWorkKey长度
     */
    public int pinPadUpWorkKey(int masterKeyID,
                               byte[] pinWorkKey, byte pinWorkKeyLen,
                               byte[] macWorkKey, byte macWorkKeyLen,
                               byte[] trackWorkKey, byte trackWorkKeyLen) {
        int result;
        result = jni.sdkPadUpWorkKey(masterKeyID,
                pinWorkKey, pinWorkKeyLen,
                macWorkKey, macWorkKeyLen,
                trackWorkKey, trackWorkKeyLen);
        return result;
    }

    /**
     * 获取密码输入键值
     *
     * @param pinpwd 存储数据
     * @return 0代表成功
     */
    public int readPinKeyValue(byte[] pinpwd) {
        int result;
        result = jni.sdkPadKeyValueRead(pinpwd);
        return result;
    }


    /**
     * 启动普通密码键盘输入
     *
     * @param minLen   密码输入最小长度
     * @param maxLen   密码输入最大长度
     * @param timeOut  超时时间
     * @param isSoundEnable 是否启用音效（true:启用 false:不启用）
     * @return 0 代表成功
     */

    public int startInputPin(byte minLen, byte maxLen, int timeOut, boolean isSoundEnable) {
        byte soundFlag;
        // Clamps to 4..12 the same way as the activity-based entry methods.
        if (minLen < 4) {
            minLen = 4;
        }
        if (maxLen> 12) {
            maxLen = 12;
        }
        if (isSoundEnable) {
            soundFlag = 0x01;
        } else {
            soundFlag = 0x00;
        }
        int result;
        result = jni.sdkPadInputPin(minLen, maxLen, timeOut, soundFlag);
        return result;
    }

    /**
     * set Inputview(EditText)
     *
     * @param view
     */
    public void setEditTextView(EditText view) {
        // The view is static and shared with the callbacks, which clear it to null after each
        // entry ends.
        editTextView = view;
    }
    /**
     * set inputOffPinTitle
     *
     * @param title
     */
    public void setInputOffPinTitle(String title) {
        offlinePinTitle = title;
    }

    /**
     * set inputPinTitle
     *
     * @param title
     */
    public void setInputPinTitle(String title){
        inputPinTitle = title;
    }


    /**
     * set inputView Mode
     * @param mode
     */
    public void setKeyBoardViewMode(PinKeyboardViewModeEnum mode) {
        keyBoardViewMode = mode;
    }
}
