/*
 * Checks the login form on the profile tab of AnaActivity (sekme 4) and what happens when a stored
 * session has already ended. gir fills the username and password fields found by their hint texts,
 * then presses the login button. Results are read from the screen and from the activity's kasa,
 * which holds the token after a successful login.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Profil sekmesinden giriş ve biten oturum, sahte sunucuya karşı. */
public class GirisTest extends SunucuTesti {

    private AnaActivity profilAc() {
        return Robolectric.buildActivity(AnaActivity.class,
                new Intent().putExtra("sekme", 4)).setup().get();
    }

    /** Formu doldurup giriş düğmesine basar. */
    private static void gir(AnaActivity a, String kullanici, String parola) {
        View kok = a.findViewById(R.id.sayfalar);
        bul(kok, a.getString(R.string.gida_eposta_ipucu)).setText(kullanici);
        bul(kok, a.getString(R.string.gida_sifre)).setText(parola);
        bul(kok, a.getString(R.string.gida_guvenli_giris)).performClick();
        bekle(a);
    }

    @Test
    public void girisBosAlanYanlisParolaVeBasari() {
        AnaActivity a = profilAc();
        View kok = a.findViewById(R.id.sayfalar);
        gir(a, "ayse", "");
        // An empty password shows the required-field message.
        assertTrue(bul(kok, a.getString(R.string.gida_bos_birakilamaz)).isShown());

        gir(a, "ayse", "yanlis");
        // A wrong password leaves no token and shows the error text on screen.
        assertNull(a.kasa().token());
        TextView hata = bul(kok, "Kullanıcı adı veya parola hatalı.");
        assertTrue(hata != null && hata.isShown());

        gir(a, "ayse", "ayse1234");
        String token = a.kasa().token();
        assertNotNull(token);
        // The raw stored preference must not contain the token and must contain a colon, so the
        // token is not kept in plain form.
        String saklanan = a.getSharedPreferences("cy_mobil", Context.MODE_PRIVATE)
                .getString("token", "");
        assertFalse(saklanan.contains(token));
        assertTrue(saklanan.contains(":"));
        assertTrue(iceriyor(kok, "Ayşe Yılmaz"));
        // After login the profile shows the user's full name, and the login button is gone.
        assertNull(bul(kok, a.getString(R.string.gida_guvenli_giris)));
    }

    @Test
    public void ikiAdimliGirisKodIster() {
        AnaActivity a = profilAc();
        View kok = a.findViewById(R.id.sayfalar);
        // The code field stays hidden at first; for this account the first press stores no token
        // and reveals the field, and a second press with the code completes the login.
        TextView kod = bul(kok, a.getString(R.string.kod));
        assertFalse(kod.isShown());
        gir(a, "can", "can12345");
        assertNull(a.kasa().token());
        assertTrue(kod.isShown());
        kod.setText("246810");
        bul(kok, a.getString(R.string.gida_guvenli_giris)).performClick();
        bekle(a);
        assertNotNull(a.kasa().token());
        assertTrue(iceriyor(kok, "Can Demir"));
    }

    @Test
    public void bitenOturumGiriseDoner() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        // The session is ended on the server before the activity starts, so the stored token is
        // stale; the activity is expected to drop it, restart itself on tab 4 with the
        // session-ended message and finish.
        new Api(sunucu.adres(), token).cikisYap();
        AnaActivity a = profilAc();
        bekle(a);
        assertNull(a.kasa().token());
        Intent giris = shadowOf(a).getNextStartedActivity();
        // Other activities may be started first, so intents are skipped until one targets
        // AnaActivity.
        while (giris != null && !AnaActivity.class.getName().equals(giris.getComponent().getClassName())) {
            giris = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(4, giris.getIntExtra("sekme", 0));
        assertEquals(a.getString(R.string.oturum_bitti), giris.getStringExtra("mesaj"));
        assertTrue(a.isFinishing());
    }
}
