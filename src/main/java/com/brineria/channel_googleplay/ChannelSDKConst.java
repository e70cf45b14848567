/*
 * Holds the fixed channel name and SDK version strings that the Google Play channel reports, plus
 * a test flag.
 */
package com.brineria.channel_googleplay;

public class ChannelSDKConst {
	final public static String ChannelName = "googleplay";   //渠道名称
	final public static String ChannelVersion  = "3.0.2";  // sdk 版本号
	final public static boolean ForceTest = false;
}
