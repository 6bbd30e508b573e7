// Stand-in for the video platform SDK's out-parameter holding one int.
package com.dh.DpsdkCore;

public class Return_Value_Info_t {

    public int nReturnValue;
}
