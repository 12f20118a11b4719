/*
 * Full-screen PIN entry screen that the manager's input methods launch. onCreate reads
 * randomNumbers, maxLength, timeout and offlineMode from PinPadManager.instance, so an input call
 * must fill the singleton before the launch. The layout stacks a background view and the keyboard,
 * and adds an input display and a title unless the static view mode is NO_INPUTVIEW. A timer
 * starts a timeout task after the manager's timeout, and key presses go to a listener built around
 * this activity.
 */
package com.fentavel.sdk.pin.pinpad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;

/**
 * PIN密码对话框
 */
public class PinPadPasswordActivity extends Activity {
    /**
     * Key of the intent extra the manager sets. Its boolean is forwarded by setPinPadMode and
     * defaults to false if the extra is absent.
     */
    static final String EXTRA_DISABLE_SYSTEM_BARS = "DISABLE_SYSTEM_BARS";
    TextView titleView;
    Timer timeoutTimer;
    PinPadManager manager;
    PinPadInputView inputView;
    byte[] randomNumbers;
    StringBuffer inputBuffer = new StringBuffer();
    private PinPadKeyBoard padKeyboard;

    /**
     * Sends the zcs.action.PINPAD_MODE broadcast with pinpad_enable set to the flag. onCreate
     * sends the intent's value and onDestroy always sends false.
     */
    private void setPinPadMode(boolean isDisableAllMode) {
        Intent it = new Intent("zcs.action.PINPAD_MODE");
        it.putExtra("pinpad_enable", isDisableAllMode);
        this.sendBroadcast(it);
    }

    /**
     * The empty body means the Back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setPinPadMode(intent.getBooleanExtra(EXTRA_DISABLE_SYSTEM_BARS, false));
        // Reads the singleton directly, so it must be created through getInstance first. Otherwise
        // manager is null and the next line throws.
        this.manager = PinPadManager.instance;
        this.randomNumbers = manager.randomNumbers;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams wmlaypas = getWindow().getAttributes();
        wmlaypas.format = PixelFormat.TRANSLUCENT;
        wmlaypas.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wmlaypas.gravity = Gravity.TOP | Gravity.RIGHT;
        wmlaypas.x = 0;
        wmlaypas.y = 0;
        wmlaypas.alpha = 1.0f;
        wmlaypas.width = display.getWidth();
        wmlaypas.height = display.getHeight();
        wmlaypas.dimAmount = 1.0f;
        getWindow().setAttributes(wmlaypas);
        // setFlags(0, FLAG_DIM_BEHIND) clears the dim flag that was set in the attributes above.
        getWindow().setFlags(0,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //***************************************************************

        RelativeLayout mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                wmlaypas.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        PinPadLayoutView pinpadLayoutView = new PinPadLayoutView(this);
        pinpadLayoutView.setId(1);
        //創建鍵盤界面
        RelativeLayout.LayoutParams pinpadLayoutParams;
        // The background takes 55% of the display height when the input display is shown and 40%
        // without it; e.g. 1280 px gives 704 or 512.
        if (PinPadManager.keyBoardViewMode != PinKeyboardViewModeEnum.NO_INPUTVIEW) {
            pinpadLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (wmlaypas.height * 0.55));
        } else {
            pinpadLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (wmlaypas.height * 0.4));
        }
        pinpadLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pinpadLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(pinpadLayoutView, pinpadLayoutParams);

        //創建鍵盤
        this.padKeyboard = new PinPadKeyBoard(this, this.randomNumbers);
        padKeyboard.setId(2);
        RelativeLayout.LayoutParams pKParmas = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (wmlaypas.height * 0.36));
        // The keyboard is 36% of the height and sits 20 dp above the bottom; e.g. 1280 px gives
        // 460 px.
        pKParmas.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
        pKParmas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(padKeyboard, pKParmas);

        if (PinPadManager.keyBoardViewMode != PinKeyboardViewModeEnum.NO_INPUTVIEW) {
            //创建PIN文本显示区域对象
            int inputViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, this.getResources().getDisplayMetrics());
            // Sized by the manager's maxLength, which the input methods cap at 12.
            inputView = new PinPadInputView(this, this.manager.maxLength);
            inputView.setId(3);
            inputView.setWidth(inputViewWidth);

            RelativeLayout.LayoutParams pDParmas = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (wmlaypas.height * 0.085));
            // The ABOVE rules chain title over input view over keyboard, so the ids given to setId
            // must stay distinct.
            pDParmas.addRule(RelativeLayout.ABOVE, padKeyboard.getId());
            pDParmas.setMargins(10, 0, 10, (int) (wmlaypas.height * 0.01));
            mainLayout.addView(inputView, pDParmas);

            titleView = new TextView(this);
            titleView.setId(4);
            // offlineMode is set by the manager's input methods and chooses between the two static
            // titles.
            if (manager.offlineMode) {
                titleView.setText(PinPadManager.offlinePinTitle);
            } else {
                titleView.setText(PinPadManager.inputPinTitle);
            }
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setWidth(inputViewWidth);
            titleView.setTextSize(18f);
            titleView.setTextColor(0xBB3399FF);
            RelativeLayout.LayoutParams pTParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (wmlaypas.height * 0.065));
            pTParams.addRule(RelativeLayout.ABOVE, inputView.getId());
            pTParams.setMargins(10, 0, 10, 0);
            mainLayout.addView(titleView, pTParams);
        }

        //***************************************************************

        setContentView(mainLayout);

        wmlaypas.width = display.getWidth();
        wmlaypas.height = display.getHeight();
        getWindow().setAttributes(wmlaypas);
        // The task runs once after the timeout in seconds, e.g. 60 becomes 60000 ms, on the
        // Timer's own thread rather than the UI thread.
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new PinPadTimeoutTask(this),
                this.manager.timeout * 1000);
        padKeyboard.setKeyListener(new PinPadKeyListener(this));
    }

    @Override
    protected void onDestroy() {
        setPinPadMode(false);
        super.onDestroy();
    }
}
