// Stand-in for the card-reader SDK's entry com.fenvevo.merchant.reader.api.SumUpAPI (written from DialogFragmentPayment
// and ActivitySumup); not vendor code. There is no reader and no SDK screen: login and checkout answer
// the activity's onActivityResult (on the main looper) with the result extras the callers read ("smp-result-code",
// "smp-message", "smp-tx-code", "tx-info"). The answer is "cancelled" unless a test's own call set the next one
// (setNextLogin / setNextCheckout; each is used once).
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.reader.models.TransactionInfo;

import java.lang.reflect.Method;

public class SumUpAPI {
  /** Result code of a screen the user left without logging in or paying. */
  public static final int RESULT_CANCELLED = 2;

  private static Integer nextLogin;
  private static Intent nextCheckout;

  public static synchronized void setNextLogin(int resultCode) {
    nextLogin = resultCode;
  }

  public static synchronized void setNextCheckout(int resultCode, String message, String txCode, TransactionInfo info) {
    nextCheckout = result(resultCode, message).putExtra("smp-tx-code", txCode).putExtra("tx-info", info);
  }

  public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
    Intent data;
    synchronized (SumUpAPI.class) {
      data = nextLogin != null ? result(nextLogin, "") : result(RESULT_CANCELLED, "Login cancelled");
      nextLogin = null;
    }
    answer(activity, requestCode, data);
  }

  public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
    Intent data;
    synchronized (SumUpAPI.class) {
      data = nextCheckout != null ? nextCheckout : result(RESULT_CANCELLED, "Payment cancelled");
      nextCheckout = null;
    }
    answer(activity, requestCode, data);
  }

  private static Intent result(int resultCode, String message) {
    return new Intent().putExtra("smp-result-code", resultCode).putExtra("smp-message", message);
  }

  private static void answer(Activity activity, int requestCode, Intent data) {
    int code = data.getIntExtra("smp-result-code", RESULT_CANCELLED) == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, requestCode, code, data);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    });
  }
}
