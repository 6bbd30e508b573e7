// Stand-in for the video platform SDK's channel information; the app reads none of it.
package com.dh.DpsdkCore;

public class Enc_Channel_Info_Ex_t {
}
