package com.vallenix.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/** Where the client updates from, and which build is installed. */
final class ServerConfig {

    private ServerConfig() {
    }

    /** The "server" preferences' update_url where set, else the built-in one (empty: off). */
    static String updateUrl(Context c) {
        final String url = c.getSharedPreferences("server", Context.MODE_PRIVATE)
                .getString("update_url", "");
        return url.isEmpty() ? c.getString(R.string.update_url) : url;
    }

    /** The installed package's versionCode. */
    static long versionCode(Context c) {
        try {
            final PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
