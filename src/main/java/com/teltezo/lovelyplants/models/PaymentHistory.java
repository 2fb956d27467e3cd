/*
 * Holds one payout request's values in plain fields. Nothing is checked or derived. A new instance
 * has zero numbers and null strings until the setters run, and the adapter test uses such blank
 * instances as rows.
 */
package com.teltezo.lovelyplants.models;

/**
 * One payout request as the payment history shows it.
 */
public class PaymentHistory {
    /**
     * This class has a setter for the key but no getter.
     */
    private String key;
    private String remarks;
    /**
     * Stored as a plain int. This class gives no meaning to its values.
     */
    private int status;
    /**
     * An int flag rather than a boolean. Only the getter and setter touch it.
     */
    private int isAudited;
    /**
     * A double, so a fractional amount such as 2.5 is kept as it is.
     */
    private double amountRequested;
    /**
     * A time as a long. The test's other models hold milliseconds in theirs.
     */
    private long createDate;
    private String paypalEmailAddress;
    private String modeOfPayment;
    private String name;
    private String mobileNumber;

    /**
     * Setter only: the key can be stored, but this class gives no way to read it back.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsAudited() {
        return isAudited;
    }

    public void setIsAudited(int isAudited) {
        this.isAudited = isAudited;
    }

    public double getAmountRequested() {
        return amountRequested;
    }

    public void setAmountRequested(double amountRequested) {
        this.amountRequested = amountRequested;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getPaypalEmailAddress() {
        return paypalEmailAddress;
    }

    public void setPaypalEmailAddress(String paypalEmailAddress) {
        this.paypalEmailAddress = paypalEmailAddress;
    }

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setModeOfPayment(String modeOfPayment) {
        this.modeOfPayment = modeOfPayment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
