package com.cyvifen.android.netsvpn;

import java.util.ArrayList;
import java.util.List;

import app.updater.ConfigKeys;
import logging.Logger;

/**
 * The IPv4 routes of the VPN when some subnets stay outside it: every address except the subnets
 * of the EXCLUDED_ROUTES setting (";"-separated "ip/prefix"), as the fewest prefixes.
 */
public abstract class VpnRoutes {

    public static class Route {
        public String address;
        public int prefixLength;

        Route(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    public static List routes = null;

    public static boolean isEnabled() {
        return !ConfigKeys.get(ConfigKeys.EXCLUDED_ROUTES).trim().isEmpty();
    }

    public static void load() {
        List<long[]> excluded = new ArrayList<>();
        for (String entry : ConfigKeys.get(ConfigKeys.EXCLUDED_ROUTES).split(";")) {
            try {
                String[] parts = entry.trim().split("/");
                if (parts[0].isEmpty() || parts[0].contains(":")) {
                    continue;
                }
                int prefix = Integer.parseInt(parts[1]);
                long start = toLong(parts[0]) & mask(prefix);
                excluded.add(new long[]{start, start + (1L << (32 - prefix)) - 1});
            } catch (Exception e) {
                Logger.debug("VpnRoutes", "skipping excluded route '" + entry + "': " + e);
            }
        }
        List result = new ArrayList();
        cover(0L, 0, excluded, result);
        routes = result;
    }

    private static void cover(long start, int prefix, List<long[]> excluded, List result) {
        long end = start + (1L << (32 - prefix)) - 1;
        boolean overlaps = false;
        for (long[] range : excluded) {
            if (range[0] <= start && end <= range[1]) {
                return;
            }
            overlaps |= range[0] <= end && start <= range[1];
        }
        if (!overlaps) {
            result.add(new Route(toText(start), prefix));
            return;
        }
        cover(start, prefix + 1, excluded, result);
        cover(start + (1L << (31 - prefix)), prefix + 1, excluded, result);
    }

    private static long mask(int prefix) {
        return prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
    }

    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | Integer.parseInt(parts[i]);
        }
        return value;
    }

    private static String toText(long value) {
        return (value >> 24 & 255) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255);
    }
}
