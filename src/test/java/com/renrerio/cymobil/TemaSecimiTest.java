/*
 * Checks that TemaSecimi keeps only its known choices, and that sar applies the saved choice to a
 * context's night mode under a forced day configuration.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Görünüm seçiminin saklanması ve bağlama uygulanması. */
@RunWith(RobolectricTestRunner.class)
public class TemaSecimiTest {

    @Test
    @Config(qualifiers = "notnight")
    public void secimSaklanirVeGeceKipiniZorlar() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(TemaSecimi.SISTEM, TemaSecimi.secili(c));
        // With the system choice, sar returns the same context unchanged.
        assertSame(c, TemaSecimi.sar(c));
        assertFalse(TemaSecimi.koyuMu(c));

        // A display text such as "Koyu" is not a known choice, so the selection stays SISTEM.
        TemaSecimi.yaz(c, "Koyu");
        assertEquals(TemaSecimi.SISTEM, TemaSecimi.secili(c));

        TemaSecimi.yaz(c, TemaSecimi.KOYU);
        assertEquals(TemaSecimi.KOYU, TemaSecimi.secili(c));
        assertTrue(TemaSecimi.koyuMu(TemaSecimi.sar(c)));

        TemaSecimi.yaz(c, TemaSecimi.ACIK);
        assertFalse(TemaSecimi.koyuMu(TemaSecimi.sar(c)));
    }
}
