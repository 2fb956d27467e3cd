package com.teltezo.lovelyplants.listeners;

/**
 * Told how a dialog was closed: true when the user confirmed it.
 */
public interface DialogDismissListener {
    void onDismiss(boolean isConfirmed);
}
