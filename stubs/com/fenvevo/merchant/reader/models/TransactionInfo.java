// Stand-in for the card-reader SDK's transaction result com.fenvevo.merchant.reader.models.TransactionInfo (written
// from DialogFragmentPayment, ActivitySumup and Tatrabanka, which read it from the result extra "tx-info"); not vendor
// code.
package com.fenvevo.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {
  public static class Card {
    private final String type;
    private final String last4Digits;

    Card(String type, String last4Digits) {
      this.type = type;
      this.last4Digits = last4Digits;
    }

    public String getType() {
      return type;
    }

    public String getLast4Digits() {
      return last4Digits;
    }
  }

  private final String transactionCode;
  private final Card card;

  public TransactionInfo(String transactionCode, String cardType, String last4Digits) {
    this.transactionCode = transactionCode;
    this.card = new Card(cardType, last4Digits);
  }

  public String getTransactionCode() {
    return transactionCode;
  }

  public Card getCard() {
    return card;
  }

  @Override
  public String toString() {
    return transactionCode + " " + card.type + " " + card.last4Digits;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(transactionCode);
    dest.writeString(card.type);
    dest.writeString(card.last4Digits);
  }

  public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
    @Override
    public TransactionInfo createFromParcel(Parcel in) {
      return new TransactionInfo(in.readString(), in.readString(), in.readString());
    }

    @Override
    public TransactionInfo[] newArray(int size) {
      return new TransactionInfo[size];
    }
  };
}
