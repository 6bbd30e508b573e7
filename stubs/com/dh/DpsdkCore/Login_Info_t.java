// Stand-in for the video platform SDK's login parameters.
package com.dh.DpsdkCore;

public class Login_Info_t {

    public byte[] szIp;
    public int nPort;
    public byte[] szUsername;
    public byte[] szPassword;
    public int nProtocol;
}
