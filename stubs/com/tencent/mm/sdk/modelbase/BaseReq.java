// Stand-in for the messaging app SDK's request base type.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
