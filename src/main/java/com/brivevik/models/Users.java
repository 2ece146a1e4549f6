package com.brivevik.models;

/**
 * The school server's reply to every ApiInterface call: result is "OK" or "FAIL".
 */
public class Users {
    private String result;
    private String userId;

    public String getResult() {
        return result;
    }

    public String getUserId() {
        return userId;
    }
}
