/*
 * Decides for each connection, given a name and an SNI from the native loop, whether to allow (0),
 * redirect (1) or block (2). A decision comes from the cache keyed "name_sni", or else from an
 * HTTP request through the server's proxy, and each new one is appended to a file. An allowed
 * connection becomes a redirect when an enabled rule maps the name to a different domain. Rules
 * come from the DOMAIN_TO_EDIT setting, and their domains are resolved to IPv4 for getProtectIp.
 * The maps are static and saved to files; the constructor replaces and reloads them for every
 * instance. Roughly daily, rules are reloaded, the cache is cleared and the IPs are resolved
 * again.
 */
package com.cyvifen.android.tcp_direct;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.cyvifen.android.interProcessCommunication.IpcFlag;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.VpnTunnel;
import com.cyvifen.android.utils.Utils;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Log2;

public class TcpDomainDecide {

    /**
     * Maps "name_sni" to an Integer decision code.
     */
    public static HashMap decidedDomains = new HashMap();
    /**
     * Maps a rule's editKey to its entry. getNewSNI(name, sni) looks it up by the SNI.
     */
    private static HashMap domainToEditMap = new HashMap();
    /**
     * Maps a rule domain to the first IPv4 address found for it.
     */
    private static HashMap domainToIpMap = new HashMap();

    private static String domainToEditFileName = "domain_to_edit";
    private static String domainToIpFileName = "domain_to_ip";
    private static String domainDecidedFileName = "domain_decided";
    /**
     * Evaluated at class load, so CyviFenApplication.instance must already exist.
     */
    private static String filesDirPrefix = CyviFenApplication.instance.getFilesDir().getAbsolutePath() + File.separator;

    private static IpcFlag lastCleanCache = null;
    private static IpcFlag lastUpdateSafeIp = null;
    /**
     * Set to the request time whenever a response code is read. A failed request blocks only if no
     * response came in the previous 60 s.
     */
    private static long lastServerErrorTime = 0;

    /**
     * Built once and then reused, so later changes of local address or server do not change it.
     */
    private static String myAuthCache = null;

    private final int decisionAllow = 0;
    private final int decisionBlock = 2;
    private final int decisionRedirect = 1;
    private String domainDecidedPath = filesDirPrefix + domainDecidedFileName;

    private String domainToEditPath = filesDirPrefix + domainToEditFileName;

    private String domainToIpPath = filesDirPrefix + domainToIpFileName;

    /**
     * The rules load first because StringToDomainToEdit refills allEntries, which was just
     * cleared.
     */
    public TcpDomainDecide() {

        domainToEditMap = new HashMap();
        domainToIpMap = new HashMap();
        decidedDomains = new HashMap();
        RedirectionEntry.allEntries.clear();

        StringToDomainToEdit(Utils.readFile(domainToEditPath));
        StringToDomainToIp(Utils.readFile(domainToIpPath));
        StringToDomainDecided(Utils.readFile(domainDecidedPath));
    }

    private static String DomainToEditToString() {

        StringBuilder editString = new StringBuilder();

        // Produces, for example, "a.com,x,y!k!1;b.com,z;". The trailing ";" gives an empty last
        // entry when parsed back.
        for (RedirectionEntry entry : (ArrayList<RedirectionEntry>) RedirectionEntry.allEntries)

        {

            editString.append(entry.toString());
            editString.append(";");
        }

        return editString.toString();
    }

    private static String DomainToIpToString() {

        if (domainToIpMap == null || domainToIpMap.isEmpty()) {

            return "";
        }

        StringBuilder ipString = new StringBuilder();
        Iterator iterator = domainToIpMap.entrySet().iterator();

        while (iterator.hasNext()) {

            Map.Entry pair = (Map.Entry) iterator.next();

            ipString.append((String) pair.getKey());
            ipString.append(",");
            ipString.append((String) pair.getValue());
            ipString.append(";");
        }

        return ipString.toString();
    }

    private void StringToDomainDecided(String decidedRawString) {

        try {

            // Each entry is "name_sni,code". The first malformed entry ends loading and keeps the
            // earlier ones. An empty file loads nothing, because "" splits into [""] and data[1]
            // throws.
            String[] entries = decidedRawString.split(";");

            for (String entry : entries) {

                String[] data = entry.split(",", 10000);

                decidedDomains.put(data[0], Integer.valueOf(data[1]));

            }
        } catch (Exception ignored) {

        }
    }

    private static void StringToDomainToEdit(String domainToEdit) {

        try {

            String[] entries = domainToEdit.split(";", 10000);

            for (String entry : entries) {

                try {

                    // Entries without an edit key still join allEntries through the constructor,
                    // so getNewSNI(sni) can use them. Only keyed entries enter the map.
                    RedirectionEntry editEntry = new RedirectionEntry(entry);
                    String editKey = editEntry.editKey;

                    if (null != editKey) {

                        domainToEditMap.put(editKey, editEntry);
                    }

                } catch (Exception e) {
                    Log2.log("TcpDomainDecide", "StringToDomainToEdit got error: " + e);
                }
            }

        } catch (Exception ignored) {

        }
    }

    private void StringToDomainToIp(String ipMap) {

        try {

            // Each entry is "domain,ip". The first malformed entry ends loading.
            String[] entries = ipMap.split(";");

            for (String entry : entries) {

                String[] data = entry.split(",", 10000);

                domainToIpMap.put(data[0], data[1]);
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * The first argument becomes the URL host and the second the "Skap" header. The request goes
     * through the server host's HTTP proxy on port 1212 with a 1 s connect timeout and a 5 s read
     * timeout.
     */
    private int getDecideFromServer(String currentName, String sni) {

        HttpURLConnection connection = null;
        long requestTime = SystemClock.elapsedRealtime();
        String serverHost = NetServiceHelper.instance.getServerHost();
        int result = 0;

        try {

            String auth = getMyAuth();
            URL url = new URL("http://" + currentName);
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverHost, 1212));

            connection = (HttpURLConnection) url.openConnection(proxy);
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Proxy-Authorization", "Basic " + auth);
            connection.setRequestProperty("Skap", sni);

            int responseCode;

            try {

                responseCode = connection.getResponseCode();
                // Only a received response code updates the stamp. Any code, even 407, counts.
                lastServerErrorTime = requestTime;

            } catch (Exception e) {

                responseCode = -1;

                // For example, a failure 70 s after the last response blocks, while one 30 s after
                // it leaves the result at allow.
                if (requestTime - lastServerErrorTime > 60000) {

                    result = decisionBlock;

                }
            }

            // For 2xx and 3xx codes the body is scanned, and any line exactly "BLOCK" blocks.
            // Every other code leaves allow.
            if (responseCode >= 200 && responseCode <= 399) {

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {

                    if (line.equals("BLOCK")) {

                        result = decisionBlock;
                    }
                }

                in.close();
            }

            // 407 makes the tunnel reconnect and send its connect again, while this request's
            // result stays allow.
            if (responseCode == 407) {

                NetServiceHelper.instance.activeTunnel.reconnect();
                NetServiceHelper.instance.activeTunnel.sendConnect();

            }

            connection.disconnect();

        } catch (Exception ignored) {

            if (connection != null) {

                connection.disconnect();
            }
        }

        return result;
    }

    private static byte[] getIPbyDomain(String destName) {

        byte[] address = null;

        try {

            address = InetAddress.getByName(destName).getAddress();

        } catch (Exception ignored) {

        }

        return address;
    }

    private static IpcFlag getLastCleanCache() {

        if (lastCleanCache == null) {

            lastCleanCache = new IpcFlag("LastUpdateDomainDecide", "0");

        }

        return lastCleanCache;
    }

    private static IpcFlag getLastUpdateSafeIP() {

        if (lastUpdateSafeIp == null) {

            lastUpdateSafeIp = new IpcFlag("LastUpdateSafeIP", "0");

        }

        return lastUpdateSafeIp;
    }

    private static String getMyAuth() {

        if (myAuthCache == null) {

            String userName = DeviceInfo.getHardwareId();
            String localAddress = NetServiceHelper.instance.getLocalAddress();
            int ip = ipToInt(localAddress);
            ip = Integer.reverseBytes(ip);
            String auth;

            if (!SettingsUpdater.isSettingEnabled(ConfigKeys.AUTH_WITH_SERVER_KEY)) {

                auth = ip + ":" + userName + ":" + "CHECK";

            } else {

                String keyPrefix = VpnTunnel.getKeyPrefix();
                String serverName = NetServiceHelper.instance.serverHost;
                auth = ip + ":" + serverName + keyPrefix + ":" + "CHECK";

            }

            // URL-safe Base64 without padding or line breaks, so it fits the Basic header on one
            // line.
            myAuthCache = Base64.encodeToString(auth.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }

        Log.d("mk_d : TcpDomainDecide", "getMyAuth - MY_AUTH ready");

        return myAuthCache;
    }

    private synchronized String getNewSNI(String currentName, String sni) {

        // When the SNI is an edit key, only that rule's patterns are tried. Otherwise every rule
        // is scanned.
        if (domainToEditMap.containsKey(sni)) {

            RedirectionEntry entry = (RedirectionEntry) domainToEditMap.get(sni);

            for (String sourceName : (List<String>) entry.patterns) {

                // A pattern containing "^" is a regex matched against the whole name, e.g.
                // "^.*\.ex\.com" matches "a.ex.com". Other patterns must match exactly.
                if (sourceName.equals(currentName) || (sourceName.contains("^") && currentName.matches(sourceName))) {

                    return entry.domain;

                }
            }

            return currentName;

        } else {

            return getNewSNI(currentName);
        }
    }

    public static int ipToInt(String addr) {

        int ipAddr = 0;
        String[] addrArray = addr.split("\\.");

        for (int i = 0; i < addrArray.length; i++) {

            int power = 3 - i;
            ipAddr += Integer.parseInt(addrArray[i]) << (8 * power);

        }

        return ipAddr;
    }

    private static boolean isIpv6Address(String address) {

        return address.contains(":");

    }

    public static boolean proxyIsEnabled() {

        return SettingsUpdater.isSettingEnabled(ConfigKeys.PROXY_ENABLED);

    }

    public static void setDomainToEdit() {

        try {

            domainToEditMap.clear();
            decidedDomains.clear();

            // Mode 0 overwrites the file with empty content, matching the cleared cache.
            Utils.writeFileBytes(0, domainDecidedFileName, "".getBytes());

            RedirectionEntry.allEntries.clear();

            String domainToEdit = SettingsUpdater.getSettings().getString(ConfigKeys.DOMAIN_TO_EDIT);

            if (!domainToEdit.isEmpty()) {

                StringToDomainToEdit(domainToEdit);

            }

            // An empty setting empties the file, so the constructor loads no removed rules.
            Utils.writeFile(domainToEditFileName, DomainToEditToString());

            // Stamps the reload for updateIfNeeded's daily check, even when the setting was empty.
            getLastCleanCache().setValue(SystemClock.elapsedRealtime());

        } catch (Exception e) {

            Log2.log("TcpDomainDecide", "setDomainToEdit got error: " + e);

        }
    }

    public static void updateDomainIfNeeded() {

        try {

            // resolve each entry's domain to its first IPv4 address
            ArrayList list = RedirectionEntry.allEntries;

            if (list != null) {

                for (RedirectionEntry editEntry : (ArrayList<RedirectionEntry>) list) {

                    // An unresolvable domain throws, which ends the loop and skips the file write,
                    // yet the stamp below is still set.
                    InetAddress[] allIps = InetAddress.getAllByName(editEntry.domain);

                    for (InetAddress ip : allIps) {

                        String ipAddress = ip.getHostAddress();

                        if (ipAddress != null) {

                            if (!isIpv6Address(ipAddress)) {

                                domainToIpMap.put(editEntry.domain, ipAddress);

                                break;

                            }
                        }
                    }
                }
            }

            Utils.writeFile(domainToIpFileName, DomainToIpToString());

        } catch (Exception ignored) {

        }

        getLastUpdateSafeIP().setValue(SystemClock.elapsedRealtime());

    }

    private static void updateIfNeeded() {

        long currentTime = SystemClock.elapsedRealtime();

        long lastCleanCacheTime = Long.parseLong(getLastCleanCache().getValue());
        long lastSafeIPTime = Long.parseLong(getLastUpdateSafeIP().getValue());

        // 3600 * 24 * 1000 is 86,400,000 ms, one day of elapsed realtime.
        if (currentTime - lastCleanCacheTime > 3600 * 24 * 1000) {

            setDomainToEdit();

        }

        if (currentTime - lastSafeIPTime > 3600 * 24 * 1000) {

            updateDomainIfNeeded();

        }
    }

    public synchronized int getDomainDecide(String currentName, String sni) {

        updateIfNeeded();

        int result = decisionAllow;

        try {

            String line;

            // For example, name "a.com" and SNI "b.com" give the key "a.com_b.com".
            String domainName = currentName + "_" + sni;

            if (decidedDomains.containsKey(domainName)) {

                result = (Integer) decidedDomains.get(domainName);

            } else {

                result = getDecideFromServer(currentName, sni);

                // The file stores the decision code, as StringToDomainDecided reads it back.
                line = domainName + "," + result + ";";

                // Overwrites the file when the cache is empty and appends otherwise. The size is
                // checked before put, so the first entry after a clear starts a fresh file.
                Utils.writeFileBytes(decidedDomains.size() == 0 ? 0 : Context.MODE_APPEND, domainDecidedFileName, line.getBytes());

                decidedDomains.put(domainName, result);

            }

            // Only the server's result is cached and stored, so the redirect is worked out again
            // on each call. A disabled rule skips the redirect.
            if (result == decisionAllow) {

                boolean entryDisabled = false;

                if (domainToEditMap.containsKey(sni)) {

                    RedirectionEntry editEntry = (RedirectionEntry) domainToEditMap.get(sni);

                    if (editEntry != null && !editEntry.isEnabled()) {

                        entryDisabled = true;
                    }
                }

                if (!entryDisabled && !getNewSNI(currentName, sni).equals(currentName)) {

                    result = decisionRedirect;

                }
            }

        } catch (Exception ignored) {

        }

        return result;
    }

    public synchronized String getProtectIp(String sni) {

        // Maps the SNI to a rule's target domain, or keeps the SNI itself when no pattern matches.
        // The result is null when that domain has no resolved IPv4.
        sni = getNewSNI(sni);

        return (String) domainToIpMap.get(sni);
    }

    private synchronized String getNewSNI(String sni) {

        for (RedirectionEntry entry : (ArrayList<RedirectionEntry>) RedirectionEntry.allEntries) {

            for (String pattern : (List<String>) entry.patterns) {

                if ((pattern.equals(sni)) || (pattern.contains("^") && sni.matches(pattern))) {

                    return entry.domain;

                }
            }
        }

        return sni;
    }
}
