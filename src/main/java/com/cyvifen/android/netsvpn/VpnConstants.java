/*
 * Holds two shared constants: the accessibility select action id and a fixed list of package names
 * that the app treats as VPN packages.
 */
package com.cyvifen.android.netsvpn;

import android.view.accessibility.AccessibilityNodeInfo;

public abstract class VpnConstants {
    public static final int selectActionId = AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT.getId();
    public static final String[] vpnPackageNames = new String[] {"com.cyvifen.android.netsvpn", "con.cyvifen.mobile", "com.rimon.vpn", "com.tom.vpn",
    	    "com.etrog.vpn","com.canopy.vpn", "com.canopy.vpn.filter", "com.nativ.vpn", "com.askan.vpn", "com.safetec.vpn", "com.netsmart.vpn"};
		
}
