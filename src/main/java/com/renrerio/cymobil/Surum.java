/*
 * Reads this app's own version name and version code from the package manager and opens web
 * addresses in an outside app. Both version getters share the private lookup, which returns null
 * instead of throwing, so they fall back to "?" or 0.
 */
package com.renrerio.cymobil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/** Uygulama surumu ve dis baglantilar. */
final class Surum {

    private Surum() {
    }

    /** Gorunen surum adi (or. "1.0.0"); okunamazsa "?" . */
    static String ad(Context context) {
        PackageInfo bilgi = bilgi(context);
        return bilgi != null && bilgi.versionName != null ? bilgi.versionName : "?";
    }

    /** Derleme/ana surum kodu: versionCode. */
    static int kod(Context context) {
        PackageInfo bilgi = bilgi(context);
        if (bilgi == null) {
            return 0;
        }
        // From API 28 the long version code is read and cast to int, which keeps only its low 32
        // bits. Older platforms read the int field directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) bilgi.getLongVersionCode() : bilgi.versionCode;
    }

    /** Adresi varsayilan tarayicida acar; {@code https://} veya {@code http://} ile baslamiyorsa atlar. */
    static void ac(Activity activity, String adres) {
        // Only http and https addresses go through. Null input, other schemes and relative text
        // return without doing anything.
        if (adres == null || !(adres.startsWith("https://") || adres.startsWith("http://"))) {
            return;
        }
        try {
            // If no installed app can handle the view intent, the exception is swallowed and
            // nothing is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adres)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static PackageInfo bilgi(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
