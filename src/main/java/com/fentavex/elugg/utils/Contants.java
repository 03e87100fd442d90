/*
 * Holds the app ID that both activities use to create IWXAPI.
 */
package com.fentavex.elugg.utils;

public class Contants {

	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

}
