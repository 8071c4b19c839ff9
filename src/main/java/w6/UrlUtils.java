package w6;

import java.net.InetAddress;
import java.net.URL;

public class UrlUtils {
    /**
     * True when the URL's host is this device or its local network (loopback, link-local,
     * site-local). A host name is looked up.
     */
    public static boolean isLocal(URL url) {
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
