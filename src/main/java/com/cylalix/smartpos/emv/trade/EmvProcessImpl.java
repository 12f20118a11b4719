/*
 * Drives a card transaction through an EMV kernel from one shared instance. It turns EMVTransData
 * into the kernel's fixed binary parameter block, and turns the kernel's status bytes into
 * TransResult objects for an EMVTransListener. emvProcess and emvApplicationSelection both fill a
 * 256-byte buffer through a chain of private setters: each writes its field at the offset it is
 * given and returns the offset just past it, so the nesting order fixes the layout. emvProcess
 * then runs the kernel, reads its ten-byte process result, maps the status to a result code and
 * reports it. tradeResponse and emvIssuerAuthentication feed an online response code and issuer
 * data back to the kernel as TLV, and the remaining public methods pass straight through so the
 * steps can be called one at a time. The static processing flag, the static cardMode and the
 * isRestart field carry state from one call into the next.
 */
package com.cylalix.smartpos.emv.trade;

import android.content.Context;
import android.text.TextUtils;

import com.cylalix.smartpos.emv.function.EmvTerminalImpl;
import com.cylalix.smartpos.emv.inter.EmvInterface;
import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.Tlv;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Obtained only through getInstance, since the constructor is private.
 */
public class EmvProcessImpl implements EmvProcessInter,Tag{

    private final String TAG = getClass().getSimpleName();

    /**
     * Kernel handle from EmvInterface.getInstance(); every kernel call in this class goes through
     * it.
     */
    private final EmvInterface emv;
    /**
     * Terminal callbacks registered with the kernel in the constructor; setListener and
     * removeListener keep its listener in step with emvTransListener.
     */
    private final EmvTerminalInter emvTerminal;
    /**
     * The one instance handed out by getInstance; it is created on the first call and then reused.
     */
    private static EmvProcessImpl posTradeProcess;
    /**
     * Static guard that makes emvProcess return -6 while an earlier call has not yet reached its
     * finally block; emvApplicationSelection and the single-step methods neither check nor set it.
     */
    private static boolean processing = false;
    /**
     * Set by setListener and cleared by removeListener, which emvProcess calls in its finally
     * block.
     */
    private EMVTransListener emvTransListener;
    /**
     * Set when the kernel returns -8. setKernelRestart turns it into a restart byte of 1 on the
     * next packing in card mode 1 and then clears it; setTradeProcess clears it in card mode 0.
     */
    public boolean isRestart;
    /**
     * Static card mode, 0 or 1, taken from PosEvent.eventType at the start of each packing; it
     * starts at 0 and keeps its previous value when the event type is neither 3 nor 5.
     */
    public static int cardMode;

    /**
     * Fetches the kernel, builds the terminal implementation from the given APIs and context, and
     * registers it with the kernel before any transaction can run.
     */
    private EmvProcessImpl(DeviceApi deviceApi,TerminalApi terminalApi,Context context){
        emv = EmvInterface.getInstance();
        emvTerminal = new EmvTerminalImpl(deviceApi,terminalApi,context);
        emv.emvImplenmentsInit(emvTerminal);
    }

    /**
     * The arguments count only on the first call; later calls return the existing instance and
     * ignore them.
     */
    public static EmvProcessImpl getInstance(DeviceApi deviceApi,TerminalApi terminalApi,Context context){
        if(posTradeProcess==null){
            posTradeProcess =  new EmvProcessImpl(deviceApi,terminalApi,context);
            return posTradeProcess;
        }
        return posTradeProcess;
    }

    /**
     * Stores the listener and also hands it to the terminal implementation, so kernel callbacks
     * and this class report to the same object.
     */
    @Override
	public void setListener(EMVTransListener listener){
        TYLog.i(TAG,"-->> call setListener <<--");
        this.emvTransListener = listener;
        emvTerminal.setListener(listener);
    }

    /**
     * Clears this class's listener and the terminal's, so later kernel callbacks have no listener
     * to reach.
     */
    @Override
	public void removeListener(){
        TYLog.i(TAG,"-->> call removeListener <<--");
        if(this.emvTransListener!=null){
            this.emvTransListener = null;
        }
        emvTerminal.setListener(null);
    }

    /**
     * Passes only flag to the kernel and returns 0 regardless of the kernel's outcome.
     */
    @Override
	public int emvGetEcBal(int flag, byte[] parameterEC,byte[] format, byte[] balance,byte[] currencyCodeAndUnit){
        TYLog.i(TAG,"-->> call emvGetEcBal <<--");
        emv.emvGetEcBalance(flag);
        return 0;
    }

    /**
     * Passes only type to the kernel's card-log read and returns 0 regardless of its outcome.
     */
    @Override
	public int emvReadCardLog(int type, int flag,byte[] pTxnRecord){
        TYLog.i(TAG,"-->> call emvReadCardLog <<--");
        emv.emvGetCardLog(type);
        return 0;
    }

    /**
     * Same as emvProcess, with the result code dropped.
     */
    @Override
    public void process(EMVTransData emvTransData,EMVTransListener listener) {
        TYLog.i(TAG,"-->> call process <<--");
        emvProcess(emvTransData,listener);
    }

    /**
     * Runs a whole transaction in one call and returns its code: -6 if another run is in progress,
     * -8 when the kernel asks for a restart, -1 on any exception, and otherwise the code mapped
     * from the kernel status below.
     */
    @Override
    public int emvProcess(EMVTransData emvTransData, EMVTransListener listener) {
        TYLog.i(TAG,"-->> call emvProcess <<--");
        int res = 0;
        if(processing){
            TYLog.w(TAG,"emv is processing");
            return -6;
        }
        try {
            // Set inside the try so that the finally block always clears it, including after the
            // early -8 return.
            processing = true;
            // The listener is installed before any data is read, so even a null emvTransData,
            // which throws on the next statement, is reported through the catch block.
            setListener(listener);

            emvTransData.isSupportCVM();

            Map<String,Object> extField = emvTransData.getExtField();
            // A missing map becomes empty so that the extField.get lookups and setExtField below
            // don't throw.
            if(extField == null) extField = new HashMap<String, Object>();
            // The kernel is reinitialised on each run before it receives the new parameters.
            emv.emvKernelInit();
            // Zero-filled buffer; fields whose setter only advances the offset, such as an invalid
            // trace number or merchant number, stay zero.
            byte[] transData = new byte[256];

            //卡模式
            if(PosEvent.eventType == 5){
                // Event type 5 selects card mode 1 and event type 3 selects mode 0. Any other type
                // leaves the static cardMode from the previous call, which setTradeProcess,
                // setKernelRestart and the PIN check below all read.
                cardMode = 1;
            }else if(PosEvent.eventType == 3){
                cardMode = 0;
            }

            // Java evaluates the innermost call first, so fields land from offset 0 in this order:
            // trade process (2 bytes, or none if cardMode is neither 0 nor 1); one byte each for
            // card auth, EC support, force online, force online PIN, card confirm, kernel restart,
            // transaction type and currency exponent; then merchant name 41, trace 3, amount 6,
            // other amount 6, currency code 2, date 3, time 3, merchant number 15 and terminal
            // number 8. The fixed fields end at offset 97, before the optional extension block.
            setExtField(transData,
                        setTerNo(transData,
                             setMerNo(transData,
                                     setTransTime(transData,
                                             setTransDate(transData,
                                                     setTransCurrCode(transData,
                                                             setOtherAmount(transData,
                                                                     setAmount(transData,
                                                                            setTraceNo(transData,
                                                                                    setMerName(transData,
                                                                                            setTransCurrExp(transData,
                                                                                                    setTransType(transData,
                                                                                                            setKernelRestart(transData,
                                                                                                                    setCardConfirm(transData,
                                                                                                                            setForceOnlinePin(transData,
                                                                                                                                    setForceOnline(transData,
                                                                                                                                            setEcSupport(transData,
                                                                                                                                                    setCardAuth(transData,
                                                                                                                                                            setTradeProcess(transData,0,emvTransData.getFlow()),
                                                                                                                                                            emvTransData.isCardAuth()),
                                                                                                                                                    emvTransData.isSupportEC()),
                                                                                                                                            emvTransData.isForceOnline())))),
                                                                                                            emvTransData.getTransType()),
                                                                                                    (String) extField.get("5F36"))),
                                                                                            emvTransData.getTraceNo()),
                                                                                    emvTransData.getAmount()),
                                                                            emvTransData.getOtherAmount()),
                                                                    (String) extField.get("5F2A")),
                                                            emvTransData.getTransDate()),
                                                    emvTransData.getTransTime()),
                                            (String) extField.get("9F16")),
                                    (String)extField.get("9F1C")),
                            extField);


           // The kernel works from the packed buffer; a return of -8 is handled apart from every
           // other value.
           res = emv.emvProcess(transData);

           // A -8 return marks the next card-mode-1 packing as a kernel restart and is reported as
           // status 0x20 with result code -8. Returning here still runs the finally block, which
           // frees the guard and removes the listener.
           if(res == -8){
               isRestart = true;
               if(this.emvTransListener!=null){
                   TransResult result = new TransResult();
                   result.setResultCode(res);
                   this.emvTransListener.onTransResult(0x20, result);
               }
               return res;
           }else{
               // Bytes 0 to 9 of the process result are read by position, so the kernel must
               // return at least ten bytes.
               byte[] processResult = emv.emvGetKernelProcessResult();
               byte kernelType = processResult[0];
               byte ucStatus = processResult[1];
               byte cvm = processResult[2];
               byte bCmd = processResult[3];
               byte errL1 = processResult[4];
               byte errL2 = processResult[5];
               byte errL3 = processResult[6];
               // Status word built big-endian from bytes 7 and 8, each masked to unsigned: 0x6A
               // and 0x82 give 0x6A*256 + 0x82 = 0x6A82.
               int sw1Sw2 = (processResult[7] & 0xFF)*256 + (processResult[8] & 0xFF);
               byte identify  = processResult[9];

               // In card mode 1, a CVM byte of 0x20 makes the listener prompt for the cardholder
               // PIN with arguments true and 3; with no listener set, the kernel's bytes are kept
               // as they are.
               if(cardMode == 1 && cvm==(byte)0x20){
                   if(emvTransListener!=null) {
                       TransResult result = emvTransListener.onCardHolderPwd(true, 3);
                       int resultCode = result.getResultCode();
                       // Result codes -1 and -3 turn the status into 0x40 with errL3 2, and -2
                       // turns it into 0x40 with errL3 1. Any other code leaves status and errL3
                       // as the kernel gave them, and a null TransResult throws into the catch
                       // block.
                       switch (resultCode){
                           case -1:
                           case -3:
                               ucStatus = (byte)0x40;
                               errL3 = 2;
                               break;
                           case -2:
                               ucStatus = (byte)0x40;
                               errL3 = 1;
                               break;
                       }
                   }
               }

               // Status 0x10 maps to 0, 0x20 to -1 and 0x30 to 1. Any other status, including 0x40
               // from the PIN step, gets a detailed code from getQUICSRes when the kernel type is
               // 0x02, and otherwise keeps the kernel's own return value already in res.
               if(ucStatus == (byte)0x10){
                   res = 0;
               }else if(ucStatus == (byte)0x20){
                   res = -1;
               }else if(ucStatus == (byte)0x30){
                   res = 1;
               }else if(kernelType == 0x02){
                   res = getQUICSRes(errL2,bCmd,sw1Sw2);
               }
               // Every decoded byte goes into the result, so the listener can inspect kernel type,
               // error levels, status word, CVM, command and identify byte alongside the code.
               TransResult result = new TransResult();
               result.setKernelType(kernelType);
               result.setResultCode(res);
               result.setErrL1(errL1);
               result.setErrL2(errL2);
               result.setSw1Sw2(sw1Sw2);
               result.setErrL3(errL3);
               result.setCvm(cvm);
               result.setCmd(bCmd);
               result.setIdentify(identify);

               // The listener gets the possibly rewritten status byte as its first argument, so a
               // 0x40 set by the PIN step reaches it in place of the kernel's value.
               if(this.emvTransListener!=null){
                   this.emvTransListener.onTransResult(ucStatus,result);
               }
           }
        } catch(Exception e){
            e.printStackTrace();
            res = -1;
            // The failure is reported like a status 0x20 result, so the listener is not left
            // waiting.
            if(this.emvTransListener!=null){
                TransResult result = new TransResult();
                result.setResultCode(res);
                this.emvTransListener.onTransResult(0x20, result);
            }
        }finally {
            // Runs on every path, including the -8 return and the catch, so a finished run does
            // not leave the guard set.
            removeListener();
            processing = false;
        }
        TYLog.i(TAG,"-->> emvProcess out");
        return res;
    }

    /**
     * Sends the online response to the kernel and returns the status byte of the kernel's result,
     * sign-extended to int: 0x10 comes back as 16, and bytes from 0x80 up come back negative.
     */
    @Override
    public int tradeResponse(String responseCode, String icData) {
        TYLog.i(TAG,"-->> call tradeResponse <<--");

        // The response code is always the first TLV, tag 8A, built from the string's bytes in the
        // platform charset; a null responseCode throws here.
        StringBuilder tlvList = new StringBuilder();
        //应答码
        tlvList.append(TlvUtils.packet("8A", responseCode.getBytes()));
        //ICC 数据列表
        if(!TextUtils.isEmpty(icData)){
            // Only tags 71, 72 and 91 are copied from icData, in icData's order; other tags are
            // dropped.
            for(Tlv tlv:TlvUtils.builderTlvList(icData)){
                // Tags are parsed as hex, so a tag that isn't hex text makes parseInt throw
                // NumberFormatException, which nothing in this method catches.
                switch (Integer.parseInt(tlv.getTag(),16)){
                    case 0x71:
                        tlvList.append(TlvUtils.packet("71", tlv.getValue()));
                        break;
                    case 0x72:
                        tlvList.append(TlvUtils.packet("72", tlv.getValue()));
                        break;
                    case 0x91:
                        int len = tlv.getLength();
                        String tag91 = tlv.getValue();
                        // When tag 91 reports a length of 8, the response code converted by
                        // str2HexStr is appended to its value before repacking.
                        if(len == 8){
                           tag91 = tag91 + GPMethods.str2HexStr(responseCode);
                        }
                        tlvList.append(TlvUtils.packet("91", tag91));
                        break;
                    default:break;
                }
            }
        }
        TYLog.i(TAG,"tlv :" + tlvList.toString());

        // The kernel finishes the transaction from the packed TLV list, and its process result is
        // read back afterwards.
        emv.emvAfterOnlineProcess(GPMethods.str2bytes(tlvList.toString()));
        byte[] processResult = emv.emvGetKernelProcessResult();

        // Bytes are taken at these positions, with byte 7 alone as the status word and byte 9 as
        // the format parameter; only ucStatus leaves this method.
        byte kernelType = processResult[0];
        byte ucStatus = processResult[1];
        byte cvm = processResult[2];
        byte bCmd = processResult[3];
        byte errL1 = processResult[4];
        byte errL2 = processResult[5];
        byte errL3 = processResult[6];
        byte sw1Sw2 = processResult[7];
        byte identify  = processResult[8];
        byte[] pFormatParameter = new byte[1];
        pFormatParameter[0] = processResult[9];
        TYLog.i(TAG, "ucStatus : " + ucStatus);
        return ucStatus;
    }

    /**
     * Returns the kernel's own status for the write, unchanged.
     */
    @Override
	public int emvSetTlv(int tag, byte[] value){
        TYLog.i(TAG,"-->> call emvSetTlv <<--");
        return emv.emvSetTlv(tag, value);
    }

    /**
     * Tags are given as ints, with one-byte tags written as in 0x0082; getQUICSRes treats a null
     * return as a missing tag.
     */
    @Override
	public byte[] emvGetTlv(int tag){
        TYLog.i(TAG,"-->> call emvGetTlv <<--");
        return emv.emvGetTlv(tag);
    }

    /**
     * Maps true to 1 and false to 0 for the kernel's log switch.
     */
    @Override
	public void emvLogSwitch(boolean isPrint) {
        TYLog.i(TAG,"-->> call emvLogSwitch <<--");
        if (isPrint) {
            emv.jniEmvLogSwitch(1);
        } else {
            emv.jniEmvLogSwitch(0);
        }
    }

    /**
     * Writes two bytes, a flow code and a card-mode byte, and returns index+2; for example,
     * cardMode 1 with flow 4 gives 3 and 1. If cardMode is neither 0 nor 1, nothing is written and
     * index comes back unchanged, which shifts every later field two bytes down.
     */
    private int setTradeProcess(byte[] tradeProcess,int index,int flow){
        int offset = index;
        if(cardMode == 0){
            // Mode 0 always clears isRestart, and because this runs before setKernelRestart, the
            // restart byte is 0 in this mode.
            isRestart = false;
            // Flow 2 becomes 1; flow 1 and any other flow become 0.
            switch (flow){
                case 1:
                    tradeProcess[offset++] = 0;
                    break;
                case 2:
                    tradeProcess[offset++] = 1;
                    break;
                default:
                    tradeProcess[offset++] = 0;
                    break;
            }

            tradeProcess[offset++] = 0;
        }else if(cardMode == 1){
            // Flow 4 becomes 3; flow 3 and any other flow become 2.
            switch (flow){
                case 3:
                    tradeProcess[offset++] = 2;
                    break;
                case 4:
                    tradeProcess[offset++] = 3;
                    break;
                default:
                    tradeProcess[offset++] = 2;
                    break;
            }

            tradeProcess[offset++] = 1;

        }
        return offset;
    }

    /**
     * Writes 1 for true and 0 for false and returns index+1; setEcSupport and setForceOnline below
     * follow the same pattern.
     */
    private int setCardAuth(byte[] cardAuth,int index,boolean isCardAuth){
        int offset = index;
        if(isCardAuth){
            cardAuth[offset++] = 1;
        }else{
            cardAuth[offset++] = 0;
        }
        return offset;
    }

    private int setEcSupport(byte[] ecSupport,int index,boolean isSupportEC){
        int offset = index;
        if(isSupportEC){
            ecSupport[offset++] = 1;
        }else{
            ecSupport[offset++] = 0;
        }
        return offset;
    }

    private int setForceOnline(byte[] forceOnline,int index,boolean isForceOnline){
        int offset = index;
        if(isForceOnline){
            forceOnline[offset++] = 1;
        }else{
            forceOnline[offset++] = 0;
        }
        return offset;
    }

    /**
     * Always writes 0 at this position, whatever emvTransData holds.
     */
    private int setForceOnlinePin(byte[] forceOnlinePin,int index){
        int offset = index;
        forceOnlinePin[offset++] = 0;
        return offset;
    }

    /**
     * Always writes 1 at this position.
     */
    private int setCardConfirm(byte[] cardConfirm,int index){
        int offset = index;
        cardConfirm[offset++] = 1;
        return offset;
    }

    /**
     * Writes 1 only when a restart is pending and cardMode is 1, clearing the flag so the restart
     * is requested once; otherwise it writes 0 and leaves isRestart alone.
     */
    private int setKernelRestart(byte[] kernelRestart,int index){
        int offset = index;
        if(isRestart&&(cardMode==1)){
            kernelRestart[offset++] = 1;
            isRestart = false;
        }else{
            kernelRestart[offset++] = 0;
        }
        return offset;
    }


    /**
     * Copies the transaction type byte as given.
     */
    private int setTransType(byte[] TransType,int index,byte transTransType){
        int offset = index;
        TransType[offset++] = transTransType;
        return offset;
    }

    /**
     * Parses the 5F36 value as a hex byte: 02 gives 2, and null gives 0. Byte.valueOf accepts only
     * -128 to 127, so 80 or non-hex text throws NumberFormatException, which emvProcess catches
     * and emvApplicationSelection does not.
     */
    private int setTransCurrExp(byte[] TransCurrExp,int index,String transCurrExp){
        int offset = index;
        if(transCurrExp!=null){
            TransCurrExp[offset++] = Byte.valueOf(transCurrExp,16);
        }else{
            TransCurrExp[offset++] = 0;
        }
        return offset;
    }

    /**
     * Writes one zero byte and skips 40 more, 41 bytes in all, which stay zero from the new
     * buffer.
     */
    private int setMerName(byte[] MerName,int index){
        int offset = index;
        MerName[offset++] = 0;
        offset += 40;
        return offset;
    }

    /**
     * Copies the converted trace number only when conversion gives exactly three bytes; otherwise
     * those bytes stay zero. The offset advances by 3 either way.
     */
    private int setTraceNo(byte[] traceNo,int index,String trace){
        int offset = index;
        byte[] transTraceBcd = GPMethods.str2bytes(trace);
        if(transTraceBcd!=null && transTraceBcd.length == 3){
            traceNo[offset++] = transTraceBcd[0];
            traceNo[offset++] = transTraceBcd[1];
            traceNo[offset++] = transTraceBcd[2];
        }else{
            offset += 3;
        }
        return offset;
    }

    /**
     * The amount is turned into decimal text, left-padded by paddingLeft0 with 6 as its argument,
     * and converted, and its first six bytes are copied; a converted array shorter than six bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    private int setAmount(byte[] amount,int index,long transAmount){
        int offset = index;
        byte[] transAmountBcd = GPMethods.str2bytes(GPMethods.paddingLeft0(transAmount+"",6));
        amount[offset++] = transAmountBcd[0];
        amount[offset++] = transAmountBcd[1];
        amount[offset++] = transAmountBcd[2];
        amount[offset++] = transAmountBcd[3];
        amount[offset++] = transAmountBcd[4];
        amount[offset++] = transAmountBcd[5];
        return offset;
    }

    /**
     * Same packing as setAmount, for the other amount, in the next six bytes.
     */
    private int setOtherAmount(byte[] otherAmount,int index,long transOtherAmount){
        int offset = index;
        byte[] transOtherAmountBcd = GPMethods.str2bytes(GPMethods.paddingLeft0(transOtherAmount+"",6));
        otherAmount[offset++] = transOtherAmountBcd[0];
        otherAmount[offset++] = transOtherAmountBcd[1];
        otherAmount[offset++] = transOtherAmountBcd[2];
        otherAmount[offset++] = transOtherAmountBcd[3];
        otherAmount[offset++] = transOtherAmountBcd[4];
        otherAmount[offset++] = transOtherAmountBcd[5];
        return offset;
    }

    /**
     * A null 5F2A value leaves two zero bytes; otherwise the first two converted bytes are copied,
     * and a shorter array throws.
     */
    private int setTransCurrCode(byte[] currencyCode,int index,String transCurrCode){
        int offset = index;
        if(transCurrCode!=null){
            byte[] transCurrCodeBcd = GPMethods.str2bytes(GPMethods.paddingLeft0(transCurrCode,2));
            currencyCode[offset++] = transCurrCodeBcd[0];
            currencyCode[offset++] = transCurrCodeBcd[1];
        }else{
            offset += 2;
        }
        return offset;
    }

    /**
     * A null date or one not eight characters long is replaced by today's date in yyyyMMdd form
     * using the default locale. Bytes 1 to 3 of the converted value are then copied, skipping byte
     * 0.
     */
    private int setTransDate (byte[] transDate, int index, String transDateF){
        int offset = index;
        if(transDateF == null || transDateF.length() != 8){
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            transDateF = df.format(new Date());
        }
        byte[] transDateBcd = GPMethods.str2bytes(transDateF);
        transDate[offset++] = transDateBcd[1];
        transDate[offset++] = transDateBcd[2];
        transDate[offset++] = transDateBcd[3];
        return offset;
    }

    /**
     * Same rule as setTransDate, with six-character HHmmss text and bytes 0 to 2 copied.
     */
    private int setTransTime(byte[] transTime,int index,String transTimeF){
        int offset = index;
        if(transTimeF == null || transTimeF.length() != 6){
            SimpleDateFormat df = new SimpleDateFormat("HHmmss", Locale.getDefault());
            transTimeF = df.format(new Date());
        }
        byte[] transTimeBcd = GPMethods.str2bytes(transTimeF);
        transTime[offset++] = transTimeBcd[0];
        transTime[offset++] = transTimeBcd[1];
        transTime[offset++] = transTimeBcd[2];
        return offset;
    }

    /**
     * Copies the converted 9F16 value only when the text is exactly 30 characters long. The offset
     * advances by 15 in every case, so a missing or wrong-length value leaves 15 zero bytes.
     */
    private int setMerNo(byte[] merNo,int index,String merNoF){
        int offset = index;
        if(merNoF != null && merNoF.length() == 30){
            byte[] merNoBcd = GPMethods.str2bytes(merNoF);
            System.arraycopy(merNoBcd, 0, merNo, offset, merNoBcd.length);
        }
        offset += 15;
        return offset;
    }

    /**
     * Same rule for the 9F1C value, with 16 characters and 8 bytes.
     */
    private int setTerNo(byte[] terNo,int index,String terNoF){
        int offset = index;
        if(terNoF != null && terNoF.length() == 16){
            byte[] terNoBcd = GPMethods.str2bytes(terNoF);
            System.arraycopy(terNoBcd, 0, terNo, offset, terNoBcd.length);
        }
        offset += 8;
        return offset;
    }

    /**
     * Packs every other extension entry as a hex TLV string, skipping the four tags already placed
     * in fixed fields. It then writes a length byte followed by the converted bytes; an empty
     * result writes nothing and returns index unchanged.
     */
    private int setExtField(byte[] bExtField,int index,Map<String,Object> extField){
        int offset = index;
        StringBuilder extFieldSb = new StringBuilder();
        // Entries come in the map's iteration order, so for a HashMap the entries that fit under
        // the cap are not predictable.
        for(String key : extField.keySet()){
            if("5F36".equals(key)||"5F2A".equals(key)||"9F16".equals(key)||"9F1C".equals(key)){
                continue;
            }
            // Values are cast to String, so a value of any other type throws ClassCastException.
            String s = TlvUtils.packet(key,(String)extField.get(key));
            // Stops at the first entry that would bring the text to 320 characters or more,
            // dropping it and all later entries even if they are shorter; for example, 300
            // characters plus a 24-character entry stops here.
            if(extFieldSb.length() + s.length() >= 320){
                break;
            }
            extFieldSb.append(s);
        }
        if(extFieldSb.length() > 0){
            // Length in bytes, at two hex characters per byte: 20 characters give 10.
            bExtField[offset++] = (byte)(extFieldSb.length()/2);
            byte[] extFieldBcd = GPMethods.str2bytes(extFieldSb.toString());
            if (extFieldBcd != null && extFieldBcd.length > 0) {
                System.arraycopy(extFieldBcd,0,bExtField,offset,extFieldBcd.length);
                offset += extFieldBcd.length;
            }
        }
        return offset;
    }

    /**
     * Maps level-2 error and command byte to a detailed negative code, with -999 for any
     * combination not listed. Byte arguments arrive sign-extended, so values of 0x80 and above
     * never match a case.
     */
    private int getQUICSRes(int boErrL2,int boDspN04,int sw1Sw2){
        int res = -999;
        switch (boErrL2) {
            case 0x01:
                // For level-2 error 1 on command 3, the kernel data is checked tag by tag in this
                // order, and the first missing tag picks the code; if all five are present, the
                // result stays -999.
                if (boDspN04 == 0x03) {
                    if (emv.emvGetTlv(0x0082) == null) { //未取到AIP
                        res = -4045;
                        break;
                    }
                    if (emv.emvGetTlv(0x9F36) == null) { //未取到ATC
                        res = -4044;
                        break;
                    }
                    if (emv.emvGetTlv(0x0057) == null) { //未取到Track2
                        res = -4043;
                        break;
                    }
                    if(emv.emvGetTlv(0x9F10) == null) { //未取到IAD
                        res = -4042;
                        break;
                    }
                    if(emv.emvGetTlv(0x9F26) == null) { //未取到应用密文
                        res = -4041;
                        break;
                    }
                }
                break;
            case 0x03:
                // Error 3 delegates to the status-word table for command 2, 3 or 4; for example,
                // command 2 with status word 0x6A82 gives -4073.
                if (boDspN04 == 0x02) {
                    res = getCmd02(sw1Sw2);
                } else if (boDspN04 == 0x03) {
                    res = getCmd03(sw1Sw2);
                } else if (boDspN04 == 0x04) {
                    res = getCmd04(sw1Sw2);
                }
                break;
            case 0x04:
                if (boDspN04 == 0x03) {
                    res = -4000;
                }
                break;
            // Errors 5 and 0x11 give fixed codes whatever the command.
            case 0x05:
                res = -4095;
                break;
            case 0x11:
                res = -4030;
                break;
            default:
                break;

        }
        return res;
    }

    /**
     * Packs the same buffer as emvProcess, hands it to the kernel's application selection and
     * returns the kernel's result unchanged. Unlike emvProcess, it has no processing guard and no
     * exception handling, and it leaves the listener set afterwards.
     */
    @Override
    public int emvApplicationSelection(EMVTransData emvTransData, EMVTransListener listener){
        setListener(listener);

        emvTransData.isSupportCVM();

        Map<String,Object> extField = emvTransData.getExtField();
        if(extField == null) extField = new HashMap<String, Object>();
        emv.emvKernelInit();
        byte[] transData = new byte[256];

        //卡模式
        if(PosEvent.eventType == 5){
            cardMode = 1;
        }else if(PosEvent.eventType == 3){
            cardMode = 0;
        }

        // Same field chain as in emvProcess; the two layouts must be changed together.
        setExtField(transData,
                setTerNo(transData,
                        setMerNo(transData,
                                setTransTime(transData,
                                        setTransDate(transData,
                                                setTransCurrCode(transData,
                                                        setOtherAmount(transData,
                                                                setAmount(transData,
                                                                        setTraceNo(transData,
                                                                                setMerName(transData,
                                                                                        setTransCurrExp(transData,
                                                                                                setTransType(transData,
                                                                                                        setKernelRestart(transData,
                                                                                                                setCardConfirm(transData,
                                                                                                                        setForceOnlinePin(transData,
                                                                                                                                setForceOnline(transData,
                                                                                                                                        setEcSupport(transData,
                                                                                                                                                setCardAuth(transData,
                                                                                                                                                        setTradeProcess(transData,0,emvTransData.getFlow()),
                                                                                                                                                        emvTransData.isCardAuth()),
                                                                                                                                                emvTransData.isSupportEC()),
                                                                                                                                        emvTransData.isForceOnline())))),
                                                                                                        emvTransData.getTransType()),
                                                                                                (String) extField.get("5F36"))),
                                                                                        emvTransData.getTraceNo()),
                                                                                emvTransData.getAmount()),
                                                                        emvTransData.getOtherAmount()),
                                                                (String) extField.get("5F2A")),
                                                        emvTransData.getTransDate()),
                                                emvTransData.getTransTime()),
                                        (String) extField.get("9F16")),
                                (String)extField.get("9F1C")),
                        extField);

        return emv.emvApplicationSelection(transData);
    }

    /**
     * These single-step methods pass straight to the kernel and return its result; nothing here
     * checks that they are called in any particular order.
     */
    @Override
    public int emvApplicationInit(){
        return emv.emvApplicationInit();
    }

    @Override
    public int emvReadApplicationData(){
        return emv.emvReadApplicationData();
    }

    @Override
    public int emvOfflineDataAuthentication(){
        return emv.emvOfflineDataAuthentication();
    }

    @Override
    public int emvProcessingRestrictions(){
        return emv.emvProcessingRestrictions();
    }
    @Override
    public int emvCardholderVerification(){
        return emv.emvCardholderVerification();
    }
    @Override
    public int emvTerminalRiskManagement(){
        return emv.emvTerminalRiskManagement();
    }
    @Override
    public int emvTerminalActionAnalysis(){
        return emv.emvTerminaAacionAnalysis();
    }
    /**
     * Builds the same TLV list as tradeResponse, but returns the kernel's issuer authentication
     * result directly instead of a status byte read afterwards.
     */
    @Override
    public int emvIssuerAuthentication(String responseCode, String icData){
        StringBuilder tlvList = new StringBuilder();
        //应答码
        tlvList.append(TlvUtils.packet("8A", responseCode.getBytes()));
        //ICC 数据列表
        if(!TextUtils.isEmpty(icData)){
            for(Tlv tlv:TlvUtils.builderTlvList(icData)){
                switch (Integer.parseInt(tlv.getTag(),16)){
                    case 0x71:
                        tlvList.append(TlvUtils.packet("71", tlv.getValue()));
                        break;
                    case 0x72:
                        tlvList.append(TlvUtils.packet("72", tlv.getValue()));
                        break;
                    case 0x91:
                        int len = tlv.getLength();
                        String tag91 = tlv.getValue();
                        if(len == 8){
                            tag91 = tag91 + GPMethods.str2HexStr(responseCode);
                        }
                        tlvList.append(TlvUtils.packet("91", tag91));
                        break;
                    default:break;
                }
            }
        }
        TYLog.i(TAG,"tlv :" + tlvList.toString());
        return emv.emvIssuerAuthentication(GPMethods.str2bytes(tlvList.toString()));
    }

    @Override
    public int emvScriptProcessing1(){
        return emv.emvScriptProcessing1();
    }

    @Override
    public int emvCompletion(){
        return emv.emvCompletion();
    }

    @Override
    public int emvScriptProcessing2(){
        return emv.emvScriptProcessing2();
    }

    // resCode is the card status word SW1SW2
    private int getCmd02(int resCode){
        // Maps the status word for command 2 to its code; any word not listed gives -999.
        int res = -999;
        switch (resCode){
            case 0x6283:
                res = -4077;
                break;
            case 0x6300:
                res = -4090;
                break;
            case 0x63C1:
                res = -4089;
                break;
            case 0x6400:
                res = -4076;
                break;
            case 0x6500:
                res = -4075;
                break;
            case 0x6A88:
                res = -4078;
                break;
            case 0x9001:
                res = -4074;
                break;
            case 0x6983:
                res = -4088;
                break;
            case 0x6984:
                res = -4087;
                break;
            case 0x6985:
                res = -4080;
                break;
            case 0x6A81:
                res = -4097;
                break;
            case 0x6A82:
                res = -4073;
                break;
            case 0x6A83:
                res = -4079;
                break;
        }
        return res;
    }

    /**
     * Table for command 3; unlike the command 2 and command 4 tables, it also maps 0x9408 and
     * 0x6986.
     */
    private int getCmd03(int resCode){
        int res = -999;
        switch (resCode){
            case 0x6283:
                res = -4071;
                break;
            case 0x6300:
                res = -4064;
                break;
            case 0x63C1:
                res = -4063;
                break;
            case 0x6400:
                res = -4048;
                break;
            case 0x6500:
                res = -4055;
                break;
            case 0x6A88:
                res = -4056;
                break;
            case 0x9001:
                res = -4060;
                break;
            case 0x9408:
                res = -4031;
                break;
            case 0x6983:
                res = -4062;
                break;
            case 0x6984:
                res = -4047;
                break;
            case 0x6985:
                res = -4046;
                break;
            case 0x6986:
                res = -4061;
                break;
            case 0x6A81:
                res = -4059;
                break;
            case 0x6A82:
                res = -4058;
                break;
            case 0x6A83:
                res = -4057;
                break;
        }
        return res;
    }

    /**
     * Table for command 4, covering the same status words as the command 2 table with its own
     * codes.
     */
    private int getCmd04(int resCode){
        int res = -999;
        switch (resCode){
            case 0x6283:
                res = -4028;
                break;
            case 0x6300:
                res = -4027;
                break;
            case 0x63C1:
                res = -4026;
                break;
            case 0x6400:
                res = -4012;
                break;
            case 0x6500:
                res = -4011;
                break;
            case 0x6A88:
                res = -4013;
                break;
            case 0x9001:
                res = -4010;
                break;
            case 0x6983:
                res = -4025;
                break;
            case 0x6984:
                res = -4024;
                break;
            case 0x6985:
                res = -4023;
                break;
            case 0x6A81:
                res = -4016;
                break;
            case 0x6A82:
                res = -4015;
                break;
            case 0x6A83:
                res = -4014;
                break;
        }
        return res;
    }

    @Override
    public void emvCancel(){
    }

    @Override
    public int getEmvHashCode(){
        return 0;
    }
}
