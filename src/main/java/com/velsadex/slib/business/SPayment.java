package com.velsadex.slib.business;

/** One completed payment, as the store reports it. */
public class SPayment {
    public int itemId;
    public String paymentType;
    public String paymentNo;
    public String note;
    public int paymentTime;

    public SPayment() {
    }
}
