package com.cyvifen.android.netsvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * The VpnService the app's VPN builds on: it reports the addresses its interface holds and is told
 * when the interface was closed.
 */
public abstract class ImplVpnService extends VpnService {

    /**
     * One address of the VPN interface. It equals another prefix with the same address and length,
     * or a String holding its address.
     */
    public static class AddressPrefix {
        public final String address;
        public final int prefixLength;

        public AddressPrefix(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof String) {
                return address.equals(o);
            }
            if (!(o instanceof AddressPrefix)) {
                return false;
            }
            AddressPrefix other = (AddressPrefix) o;
            return address.equals(other.address) && prefixLength == other.prefixLength;
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }

        @Override
        public String toString() {
            return address + "/" + prefixLength;
        }
    }

    /**
     * The addresses of this app's VPN network, as the system reports them; empty while no VPN
     * network is up.
     */
    public Iterable<AddressPrefix> getAddresses() {
        List<AddressPrefix> result = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                LinkProperties properties = cm.getLinkProperties(network);
                if (properties == null) {
                    continue;
                }
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    result.add(new AddressPrefix(linkAddress.getAddress().getHostAddress(), linkAddress.getPrefixLength()));
                }
            }
        } catch (Throwable t) {
            logging.Logger.debug("ImplVpnService", "getAddresses got error: " + t);
        }
        return result;
    }

    /**
     * Called after the interface was closed: the watchdog of that interface has nothing left to
     * watch.
     */
    public void onInterfaceClosed() {
        NsVpnService.VpnBugChecker.stopCheck();
    }
}
