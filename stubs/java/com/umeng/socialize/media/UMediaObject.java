// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.media;

/**
 * 可分享内容的共同类型
 */
public interface UMediaObject {
}
