/*
 * Holds one earning entry's values in fields with getters and setters. Nothing is checked, so an
 * entry built without setters has 0 points, 0 time, and a null log and code. The adapter test
 * relies on such blank entries.
 */
package com.teltezo.lovelyplants.models;

/**
 * One entry of the earning history: the points, what earned them and when.
 */
public class EarningHistory {
    private int points;
    private String log;
    private String code;
    /**
     * Milliseconds since the epoch: the adapter test builds its expected date from new Date with
     * this value.
     */
    private long createDate;

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
