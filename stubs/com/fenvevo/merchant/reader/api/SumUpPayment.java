// Stand-in for the card-reader SDK's payment request com.fenvevo.merchant.reader.api.SumUpPayment (written from
// DialogFragmentPayment, its caller); not vendor code.
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
  public enum Currency {
    EUR, CZK
  }

  final BigDecimal total;
  final Currency currency;
  final boolean skipSuccessScreen;

  private SumUpPayment(Builder b) {
    total = b.total;
    currency = b.currency;
    skipSuccessScreen = b.skipSuccessScreen;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private BigDecimal total;
    private Currency currency;
    private boolean skipSuccessScreen;

    public Builder total(BigDecimal total) {
      this.total = total;
      return this;
    }

    public Builder currency(Currency currency) {
      this.currency = currency;
      return this;
    }

    public Builder skipSuccessScreen() {
      skipSuccessScreen = true;
      return this;
    }

    public SumUpPayment build() {
      if (total == null || currency == null) throw new IllegalArgumentException("total and currency are mandatory");
      return new SumUpPayment(this);
    }
  }
}
