package cn.jpush.android.helpers;

public class f {

    public static boolean a(String url) {
        return url != null && url.matches("(?i)(https?|file)://.+");
    }
}
