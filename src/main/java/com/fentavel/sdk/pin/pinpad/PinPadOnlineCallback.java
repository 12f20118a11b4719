/*
 * Finishes an online PIN entry. On success it sets the PIN index from the given bytes, asks the
 * native layer for an 8-byte PIN block using the manager's pinData, keyIndex, algorithmMode and
 * timeout, and reports the result to the manager's listener. Every path resets the shared static
 * view mode to DEFAULT and clears the static EditText, so the next entry starts from defaults.
 */
package com.fentavel.sdk.pin.pinpad;

class PinPadOnlineCallback implements PinPadManager.PinCallback {
    final PinPadManager manager;

    PinPadOnlineCallback(PinPadManager manager) {
        this.manager = manager;
    }

    @Override
    public void onError2(int error) {
        this.manager.listener.onError(error);
        PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
        PinPadManager.editTextView = null;
    }

    @Override
    public void onSuccess2(byte[] dataBoordDevice) {
        try {
            int ret = PinPadManager.jni.sdkPadSetPINIndex(dataBoordDevice, (byte) dataBoordDevice.length);
            if (ret == 0) {
                byte[] pinBlock = new byte[8];
                byte[] passwordBytes = this.manager.pinData.getBytes();
                // The pinData bytes are copied into a buffer one byte longer so that the last byte
                // is 0, a zero-terminated string; e.g. "ab" becomes {'a','b',0}.
                byte[] pEdata = new byte[(passwordBytes.length + 1)];
                for (int i = 0; i < passwordBytes.length + 1; i++) {
                    if (i == passwordBytes.length) {
                        pEdata[i] = 0;
                    } else {
                        pEdata[i] = passwordBytes[i];
                    }
                }
                // The timeout is kept in seconds and passed in milliseconds, e.g. 30 becomes
                // 30000.
                ret = PinPadManager.jni.sdkPedInputPin(this.manager.keyIndex, pEdata, this.manager.algorithmMode.getModeType(), this.manager.timeout * 1000, pinBlock);
                if (ret == 0) {
                    this.manager.listener.onSuccess(pinBlock);
                    PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                } else {
                    this.manager.listener.onError(ret);
                    PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
                }
            } else {
                this.manager.listener.onError(ret);
                PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            }
            PinPadManager.editTextView = null;
        } catch (Exception e) {
            this.manager.listener.onError(-1517);
            PinPadManager.keyBoardViewMode = PinKeyboardViewModeEnum.DEFAULT;
            PinPadManager.editTextView = null;
            e.printStackTrace();
        }
    }
}
