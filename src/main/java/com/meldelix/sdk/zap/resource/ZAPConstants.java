/*
 * Holds the SDK client version as one shared string constant.
 */
package com.meldelix.sdk.zap.resource;

public class ZAPConstants {

	public static final String ClientVersion = "2.5.0";

}
