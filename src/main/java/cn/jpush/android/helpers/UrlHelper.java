/*
 * Tests that a string is non-null and is an http, https or file URL, with the scheme in any letter
 * case and at least one character after "://".
 */
package cn.jpush.android.helpers;

public class UrlHelper {

    public static boolean isValidUrl(String url) {
        return url != null && url.matches("(?i)(https?|file)://.+");
    }
}
