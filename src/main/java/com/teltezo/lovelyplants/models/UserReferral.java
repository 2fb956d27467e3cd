/*
 * Holds a referred user's values in plain fields. The type can be set but not read through this
 * class.
 */
package com.teltezo.lovelyplants.models;

/**
 * A referred user as the referral list shows it.
 */
public class UserReferral {
    private String type;
    private String name;
    private long dateMember;
    private String photoUri;

    /**
     * No getter exists for type, so readers of this model cannot see it.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A time as a long, with no conversion done here.
     */
    public long getDateMember() {
        return dateMember;
    }

    public void setDateMember(long dateMember) {
        this.dateMember = dateMember;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
