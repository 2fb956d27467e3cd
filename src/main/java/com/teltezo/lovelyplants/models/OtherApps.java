package com.teltezo.lovelyplants.models;

/**
 * Another app of the publisher: its name and its store link.
 */
public class OtherApps {
    private String name;
    private String appUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}
