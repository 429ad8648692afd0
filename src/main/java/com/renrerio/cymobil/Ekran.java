/*
 * Sets up the shared toolbar for a screen: the title, an optional back arrow that calls
 * onBackPressed, and, on SDK 35 and above, a window-insets listener on the root view.
 */
package com.renrerio.cymobil;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toolbar;

/** Ekranların ortak araç çubuğu kurulumu. */
final class Ekran {
    private Ekran() {
    }

    /** Araç çubuğunu kurar; geriGoster ise geri oku eklenir. */
    static void hazirla(Activity activity, CharSequence baslik, boolean geriGoster) {
        // Every layout passed here must contain arac_cubugu and kok; if one is missing, these
        // calls throw NullPointerException.
        Toolbar arac = activity.findViewById(R.id.arac_cubugu);
        arac.setTitle(baslik);
        activity.setActionBar(arac);
        if (geriGoster) {
            arac.setNavigationIcon(R.drawable.i_geri);
            arac.setNavigationContentDescription(R.string.geri);
            arac.setNavigationOnClickListener(v -> activity.onBackPressed());
        }
        // SDK 35 ve üstünde araç çubuğu sistem çubukları kadar, kök görünüm de
        // alttaki sistem çubuğu ya da klavye kadar içeri alınır.
        View kok = activity.findViewById(R.id.kok);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            kok.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets sistem = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets klavye = insets.getInsets(WindowInsets.Type.ime());
                arac.setPadding(sistem.left, sistem.top, sistem.right, 0);
                // The larger bottom inset wins; for example, a 48 px navigation bar with an 800 px
                // keyboard gives 800.
                v.setPadding(0, 0, 0, Math.max(sistem.bottom, klavye.bottom));
                // Returning CONSUMED stops the insets from reaching child views, so they are not
                // applied twice.
                return WindowInsets.CONSUMED;
            });
        }
    }
}
