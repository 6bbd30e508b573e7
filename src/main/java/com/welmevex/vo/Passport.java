package com.welmevex.vo;

/**
 * Where and as whom to log in to a class's video server (GetClassConfig). Gson fills the fields
 * by their names, the server's keys.
 */
public class Passport {

    private String Ip;
    private int Port;
    private String Name;
    private String Pwd;

    public String getIp() {
        return Ip;
    }

    public int getPort() {
        return Port;
    }

    public String getName() {
        return Name;
    }

    public String getPwd() {
        return Pwd;
    }
}
