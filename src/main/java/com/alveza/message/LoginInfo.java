/*
 * Plain mutable holder for one account's credentials, phone, status values and cpid.
 */
package com.alveza.message;

public final class LoginInfo {
    public String account;
    public String password;
    public String phone;
    public int status;
    public int lastStatus;
    public int cpid;

    public LoginInfo() {
    }
}
