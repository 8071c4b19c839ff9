package com.cyvifen.android.netsvpn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Finds the uid owning a local port in the kernel's socket tables /proc/net/{tcp,tcp6} (iptype 1)
 * or /proc/net/{udp,udp6} (iptype 0). Throws when a table cannot be read.
 */
public abstract class ProcNetParser {

    static String procNetDir = "/proc/net/";

    public static int getUidForAddress(int iptype, short port) throws IOException {
        String base = iptype == 1 ? "tcp" : "udp";
        int uid = findUid(procNetDir + base, port & 0xffff);
        if (uid == NsVpnService.noUid) {
            uid = findUid(procNetDir + base + "6", port & 0xffff);
        }
        return uid;
    }

    // columns: sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
    private static int findUid(String path, int port) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            reader.readLine(); // header
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 8) {
                    continue;
                }
                int colon = fields[1].lastIndexOf(':');
                if (colon < 0) {
                    continue;
                }
                try {
                    if (Integer.parseInt(fields[1].substring(colon + 1), 16) == port) {
                        return Integer.parseInt(fields[7]);
                    }
                } catch (NumberFormatException e) {
                    // a line of another form
                }
            }
        }
        return NsVpnService.noUid;
    }
}
