package com.teltezo.lovelyplants.utilities;

import com.teltezo.lovelyplants.models.AdCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared between screens for the life of the process.
 */
public class GlobalVariables {
    // The ad slots read from the shared settings at each sign-in.
    public static List<AdCounter> adCounterList = new ArrayList<>();
    // The user's live isGCashAvailable flag; PaymentActivity's listener keeps it current.
    public static int isGCashAvailable;
}
