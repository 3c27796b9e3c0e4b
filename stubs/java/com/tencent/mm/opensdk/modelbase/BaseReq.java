// Stand-in for the WeChat pay SDK (billing is not rebuilt): written from this app's calls, not the vendor's code.
package com.tencent.mm.opensdk.modelbase;

/**
 * 发给微信的请求
 */
public abstract class BaseReq {

}
