// Stand-in for Umeng social share (records the share, contacts no platform): written from this app's calls, not the vendor's code.
package com.umeng.socialize.media;

/**
 * 新浪微博分享内容
 */
public class SinaShareContent extends BaseShareContent {
}
