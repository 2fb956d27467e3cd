package com.teltezo.lovelyplants.models;

/**
 * One of the three ad slots named in the shared settings, with its position.
 */
public class AdCounter {
    private int position;
    private String adName;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }
}
