package com.teltezo.lovelyplants.listeners;

/**
 * Told how the redeem dialog was closed, with the payout details entered. The fields that the
 * chosen mode does not ask for are empty.
 */
public interface RedeemDialogListener {
    void onDismiss(boolean isConfirmed, String gCashAccountName, String gCashAccountNumber,
                   String mobileNumber, String payPalEmailAddress);
}
