/*
 * Passes each what==1 key message from the keyboard view to its listener on this handler's thread,
 * then clears the pending key.
 */
package com.fentavel.sdk.pin.pinpad;

import android.os.Handler;
import android.os.Message;

class PinPadKeyBoardHandler extends Handler {
    final PinPadKeyBoard keyBoard;

    PinPadKeyBoardHandler(PinPadKeyBoard keyBoard) {
        this.keyBoard = keyBoard;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            // -2 marks "no key"
            if (msg.arg1 != -2) {
                this.keyBoard.keyListener.getNumber(msg.arg1);
            }
            // Cleared even when arg1 is -2, before the redraw is queued 50 ms later.
            this.keyBoard.pendingKey = -2;
            this.keyBoard.postInvalidateDelayed(50);
        }
    }
}
