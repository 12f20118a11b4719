// Stand-in for the payment-app client's failure io.renbeza.client.Failure (written from
// cz.calnora.eet.babisjevul.DialogFragmentPayment, which reads its code and message); not vendor code.
package io.renbeza.client;

public class Failure {
  private final int code;
  private final String failureMessage;

  public Failure(int code, String failureMessage) {
    this.code = code;
    this.failureMessage = failureMessage;
  }

  public int getCode() {
    return code;
  }

  public String getFailureMessage() {
    return failureMessage;
  }
}
