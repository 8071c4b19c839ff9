package app.updater;

/**
 * The remote-config keys. Every key is an Entry (a SettingFlags.Flag); NsVpnClient copies the
 * companion package's configuration into the static Entry fields declared here.
 */
public class ConfigKeys {
    public static class Key extends SettingFlags.Flag {
        public Key(String key, String defaultValue) {
            super(key, defaultValue);
        }
    }

    public static class Entry extends Key {
        public Entry(String key, String defaultValue) {
            super(key, defaultValue);
        }
    }

    public static String get(Key key) {
        return SettingsUpdater.getSettings().getValue(key);
    }

    public static final Entry NETWORK_CLOSE_REVOKE_COUNT = new Entry("NETWORK_CLOSE_REVOKE_COUNT", "0");  // after this many VPN revocations the network is closed (0 = never)
    public static final Entry ENABLE_IPV6 = new Entry("ENABLE_IPV6", "1");  // 2 = on, 1 = detect, 0 = off
    public static final Entry ALLOW_INTERFACE_LOCK = new Entry("ALLOW_INTERFACE_LOCK", "0");
    public static final Entry SUPPORT_IPV6 = new Entry("SUPPORT_IPV6", "1");
    public static final Entry DNS_SERVERS = new Entry("DNS_SERVERS", "");  // ;-separated
    public static final Entry DNS_SERVERS_IPV6 = new Entry("DNS_SERVERS_IPV6", "");  // ;-separated
    public static final Entry ROUTES = new Entry("ROUTES", "");  // ;-separated ip/prefix
    public static final Entry ADD_EXTRA_ROUTES = new Entry("ADD_EXTRA_ROUTES", "0");
    public static final Entry PACKET_IP_CHECK_MODE = new Entry("PACKET_IP_CHECK_MODE", "-1");  // -1 = ignore, odd = log mismatches, >1 = drop them
    public static final Entry ALLOW_BYPASS = new Entry("ALLOW_BYPASS", "0");
    public static final Entry DISABLE_BLOCK_POPUP = new Entry("DISABLE_BLOCK_POPUP", "0");
    public static final Entry VPN_BUG_REPORT_EXTRA = new Entry("VPN_BUG_REPORT_EXTRA", "");
    public static final Entry VPN_BUG_TIMEOUT = new Entry("VPN_BUG_TIMEOUT", "60000");  // ms
    public static final Entry VPN_BUG_SCREEN_OFF_TIMEOUT = new Entry("VPN_BUG_SCREEN_OFF_TIMEOUT", "300000");  // ms
    public static final Entry PROC_NET_MAX_AGE = new Entry("PROC_NET_MAX_AGE", "1000");  // ms
    public static final Entry PROC_NET_READ_TIMEOUT = new Entry("PROC_NET_READ_TIMEOUT", "500");  // ms
    public static final Entry APP_CONFIG_JSON = new Entry("APP_CONFIG_JSON", "");
    public static final Entry APP_TUNNEL_PARAMS = new Entry("APP_TUNNEL_PARAMS", "");
    public static final Entry APP_SECURITY_PARAMS = new Entry("APP_SECURITY_PARAMS", "");
    public static final Entry KP2_CONFIG_JSON = new Entry("KP2_CONFIG_JSON", "");
    public static final Entry KP2_TUNNEL_PARAMS = new Entry("KP2_TUNNEL_PARAMS", "");
    public static final Entry KP2_SECURITY_PARAMS = new Entry("KP2_SECURITY_PARAMS", "");
    public static final Entry GENERAL_CONFIG_PARAMS = new Entry("GENERAL_CONFIG_PARAMS", "");
    public static final Entry CLIENT_ID = new Entry("CLIENT_ID", "");
    public static final Entry RETRY_ON_PERMISSION = new Entry("RETRY_ON_PERMISSION", "1");
    public static final Entry SEND_SCON = new Entry("SEND_SCON", "1");
    public static final Entry AUTH_WITH_SERVER_KEY = new Entry("AUTH_WITH_SERVER_KEY", "0");
    public static final Entry PROXY_ENABLED = new Entry("PROXY_ENABLED", "0");
    public static final Entry DOMAIN_TO_EDIT = new Entry("DOMAIN_TO_EDIT", "");
    public static final Entry ICON_ENABLED_SETTING = new Entry("ICON_ENABLED_SETTING", "0");
    public static final Entry SHOW_ICON_ON_KEYGUARD = new Entry("SHOW_ICON_ON_KEYGUARD", "0");
    public static final Entry SHOW_ICON_ON_APPS = new Entry("SHOW_ICON_ON_APPS", "0");
    public static final Entry CLOSE_ADMIN_SCREEN = new Entry("CLOSE_ADMIN_SCREEN", "0");
    public static final Entry MANAGER_ENABLED_KEY = new Entry("MANAGER_ENABLED_KEY", "0");
    public static final Entry MAX_LEVEL_KEY = new Entry("MAX_LEVEL_KEY", "3");
    public static final Entry STORED_LEVEL_KEY = new Entry("STORED_LEVEL_KEY", "0");
    public static final Entry PROTECTED_REMOVAL_SERVER_KEY = new Entry("PROTECTED_REMOVAL_SERVER_KEY", "");
    public static final Entry SAMSUNG_ENABLED_KEY = new Entry("SAMSUNG_ENABLED_KEY", "0");
    public static final Entry SAMSUNG_PACKAGE_KEY = new Entry("SAMSUNG_PACKAGE_KEY", "");
    public static final Entry SAMSUNG_PLUGIN_NAME_KEY = new Entry("SAMSUNG_PLUGIN_NAME_KEY", "");
    public static final Entry SAMSUNG_URL_KEY = new Entry("SAMSUNG_URL_KEY", "");
    public static final Entry LG_ENABLED_KEY = new Entry("LG_ENABLED_KEY", "0");
    public static final Entry LG_PACKAGE_KEY = new Entry("LG_PACKAGE_KEY", "");
    public static final Entry LG_PLUGIN_NAME_KEY = new Entry("LG_PLUGIN_NAME_KEY", "");
    public static final Entry LG_URL_KEY = new Entry("LG_URL_KEY", "");
    public static final Entry XIAOMI_ENABLED_KEY = new Entry("XIAOMI_ENABLED_KEY", "0");
    public static final Entry XIAOMI_PACKAGE_KEY = new Entry("XIAOMI_PACKAGE_KEY", "");
    public static final Entry XIAOMI_PLUGIN_NAME_KEY = new Entry("XIAOMI_PLUGIN_NAME_KEY", "");
    public static final Entry XIAOMI_URL_KEY = new Entry("XIAOMI_URL_KEY", "");
    public static final Entry PLUGIN_DOWNLOAD_URL_KEY = new Entry("PLUGIN_DOWNLOAD_URL_KEY", "");
    public static final Entry SERVER_URL = new Entry("SERVER_URL", "");  // the app server's base URL
    public static final Entry WEB_SITE_URL = new Entry("WEB_SITE_URL", "");  // the in-app web site's base URL
    public static final Entry IMAGE_CHECK_URL = new Entry("IMAGE_CHECK_URL", "");  // the image-check server's base URL
    public static final Entry staticSubnetEnabled = new Entry("staticSubnetEnabled", "0");
    public static final Entry staticIp4Subnet = new Entry("staticIp4Subnet", "");
    public static final Entry staticIp6Subnet = new Entry("staticIp6Subnet", "");
    public static final Entry accessibilityOption = new Entry("accessibilityOption", "1");
    public static final Entry TCP_RELAY_HOST = new Entry("TCP_RELAY_HOST", "www.tcp-relay.example");  // TcpClient's relay host (port 1007)
    public static final Entry FILTER_LEVEL = new Entry("FILTER_LEVEL", "0");  // 2 = every app in the list is blocked
    public static final Entry EXCLUDED_ROUTES = new Entry("EXCLUDED_ROUTES", "");  // ;-separated ip/prefix kept outside the VPN
}
