/*
 * Stores the chosen theme ("sistem", "acik" or "koyu") in a private preferences file. It also
 * turns that choice into a context whose night-mode bits are forced, so an activity can wrap its
 * base context before it is created. Reads always turn unknown stored values into the system
 * choice. koyuMu reports the night bit of whatever configuration a context actually carries.
 */
package com.renrerio.cymobil;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Uygulama temasi secimi: sistem, acik ya da koyu.
 */
final class TemaSecimi {

    static final String SISTEM = "sistem";
    static final String ACIK = "acik";
    static final String KOYU = "koyu";

    private static final String DOSYA = "cy_mobil";

    private TemaSecimi() {
    }

    /** Secili tema; kayitli yoksa ya da gecersizse "sistem". */
    static String secili(Context context) {
        String deger = context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE)
                .getString("gorunum", SISTEM);
        // Any stored text other than the two explicit values, such as "Koyu" with a capital
        // letter, counts as the system choice.
        return ACIK.equals(deger) || KOYU.equals(deger) ? deger : SISTEM;
    }

    static void yaz(Context context, String tema) {
        // commit writes at once, so a following secili or a recreated activity sees the new value.
        // The argument is stored unchecked, and secili later maps invalid values back to the
        // system choice.
        context.getSharedPreferences(DOSYA, Context.MODE_PRIVATE)
                .edit().putString("gorunum", tema).commit();
    }

    /**
     * Temel context'e secili temanin gece modunu uygular.
     * "sistem" secimi yapildiginda degistirmez.
     */
    static Context sar(Context context) {
        String tema = secili(context);
        if (SISTEM.equals(tema)) {
            // The context comes back unchanged, so the device's own night setting decides.
            return context;
        }
        // A copy is edited, so the resources' current configuration object is left untouched.
        Configuration yapilandirma = new Configuration(context.getResources().getConfiguration());
        int maske = ~Configuration.UI_MODE_NIGHT_MASK;
        // Clearing the night mask and then OR-ing in YES or NO keeps the other uiMode bits, such
        // as the UI type bits, as they were.
        yapilandirma.uiMode = (yapilandirma.uiMode & maske)
                | (KOYU.equals(tema)
                        ? Configuration.UI_MODE_NIGHT_YES
                        : Configuration.UI_MODE_NIGHT_NO);
        return context.createConfigurationContext(yapilandirma);
    }

    /** Etkin yapilandirma koyu modda mi. */
    static boolean koyuMu(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
