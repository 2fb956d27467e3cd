package com.teltezo.lovelyplants.listeners;

/**
 * Told which way to earn gems was chosen: 2 for watching an ad, 1 for doing tasks.
 */
public interface PurchaseGemsDialogListener {
    void onDismiss(int choice);
}
