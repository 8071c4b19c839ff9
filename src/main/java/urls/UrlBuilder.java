package urls;

import java.net.URLEncoder;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

/**
 * Builds a page URL of the app's web site: the WEB_SITE_URL setting, then /mobile.php and the
 * query. Arguments are name/value pairs; a null value adds the name alone (a page name), an odd
 * last name is added alone too. Values are URL-encoded.
 */
public abstract class UrlBuilder {

    public static String build(String... keyValuePairs) {
        StringBuilder url = new StringBuilder(SettingsUpdater.getSettings().getValue(ConfigKeys.WEB_SITE_URL));
        url.append("/mobile.php?");
        try {
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                if (i > 0) {
                    url.append('&');
                }
                url.append(URLEncoder.encode(keyValuePairs[i], "UTF-8"));
                String value = i + 1 < keyValuePairs.length ? keyValuePairs[i + 1] : null;
                if (value != null) {
                    url.append('=').append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
