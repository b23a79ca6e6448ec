package com.alveza.message;

public final class LoginInfo {
    public String user;
    public String password;
    public String token;
    public int status;
    public int lastStatus;
    public int cpid;

    public LoginInfo() {
    }
}
