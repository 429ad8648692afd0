/*
 * Exercises the profile tab of AnaActivity, opened with tab index 4, against the per-test server
 * and the stored Kasa state. Each test seeds state first, through Kasa (quick questions, session,
 * server address) or the Api, then builds the activity and reads counters and texts from the view
 * tree with the base class's text lookups. Confirmation dialogs pass through onayla, which clicks
 * the positive button and drains the main looper so dialog callbacks finish before the assertions.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profil sekmesi: sayaçlar, seviye, hızlı sorular, görünüm, sıfırlama, çıkış, kayıt ve sunucu adresi. */
public class ProfilTest extends SunucuTesti {

    /**
     * The controller is returned rather than the activity, so a test can see a recreated instance
     * through it.
     */
    private ActivityController<AnaActivity> profil() {
        ActivityController<AnaActivity> c = Robolectric.buildActivity(AnaActivity.class,
                new Intent().putExtra("sekme", 4)).setup();
        bekle(c.get());
        return c;
    }

    /** Sayaç kutusunda başlığın üstündeki sayı. */
    private static String sayac(View kok, String baslik) {
        // The counter's label and number share a parent group, and the number is that group's
        // child at index 1.
        return ((TextView) ((ViewGroup) bul(kok, baslik).getParent()).getChildAt(1)).getText().toString();
    }

    private static AlertDialog onayla() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void sayaclarSeviyeVeSifirlama() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        // One quick question is seeded so the test can check that reset empties the local list
        // too.
        new Kasa(baglam).hizliSorularYaz(Arrays.asList("Şekerli mi?"));
        AnaActivity a = profil().get();
        View kok = a.findViewById(R.id.sayfalar);
        assertEquals("2", sayac(kok, a.getString(R.string.gida_taramalarim)));
        assertEquals("1", sayac(kok, a.getString(R.string.gida_favorilerim)));
        assertEquals("1", sayac(kok, a.getString(R.string.gida_engellerim)));
        assertTrue(iceriyor(kok, a.getString(R.string.gida_seviye_3)));
        assertTrue(iceriyor(kok, "ayse@ornek.com.tr"));
        assertTrue(iceriyor(kok, a.getString(R.string.gida_bildirim_sayisi, 5)));

        // tikla climbs to the first ancestor with a click listener, since the label text itself
        // may have none.
        tikla(bul(kok, a.getString(R.string.gida_sifirla)));
        onayla();
        bekle(a);
        assertEquals(a.getString(R.string.gida_sifirlandi), ShadowToast.getTextOfLatestToast());
        assertTrue(new Kasa(baglam).hizliSorular().isEmpty());
        assertEquals(0, new Api(sunucu.adres(), token).gida("GET", "api/v1/gida/gecmis", null)
                .getJSONArray("data").length());
        assertEquals("0", sayac(kok, a.getString(R.string.gida_taramalarim)));
        assertTrue(iceriyor(kok, a.getString(R.string.gida_seviye_1)));

        tikla(bul(kok, a.getString(R.string.gida_favorilerim)));
        // Tapping the favourites counter selects tab 2.
        assertEquals(2, a.secili());

        // E-postası silinmiş hesapta satır kullanıcı adını gösterir.
        new Api(sunucu.adres(), token).hesapGuncelle(new JSONObject().put("eposta", "").put("eposta_sifre", "ayse1234"));
        a.findViewById(R.id.sekme_profil).performClick();
        bekle(a);
        assertNotNull(bul(kok, "ayse"));
    }

    @Test
    public void hizliSorularEklenirSinirlanirSilinir() throws Exception {
        oturumAc("ayse", "ayse1234");
        List<String> dokuz = new ArrayList<>();
        for (int i = 1; i <= 9; i++) dokuz.add("Soru " + i);
        new Kasa(baglam).hizliSorularYaz(dokuz);
        AnaActivity a = profil().get();
        View kok = a.findViewById(R.id.sayfalar);
        TextView kutu = bul(kok, a.getString(R.string.gida_hizli_soru_ipucu));
        View ekle = ((ViewGroup) kutu.getParent()).getChildAt(1);

        // A two-letter text with surrounding spaces leaves the add button disabled.
        kutu.setText(" ab ");
        assertFalse(ekle.isEnabled());
        // A duplicate clears the box, but the stored count stays 9.
        kutu.setText("Soru 3");
        ekle.performClick();
        assertEquals("", kutu.getText().toString());
        assertEquals(9, new Kasa(baglam).hizliSorular().size());

        kutu.setText("Vegan mı?");
        ekle.performClick();
        assertTrue(bul(kok, "Vegan mı?").isShown());
        // With 10 stored, the eleventh is refused: a toast appears, the text stays, and the count
        // remains 10.
        kutu.setText("Helal mi?");
        ekle.performClick();
        assertEquals(a.getString(R.string.gida_hizli_soru_dolu), ShadowToast.getTextOfLatestToast());
        assertEquals("Helal mi?", kutu.getText().toString());
        assertEquals(10, new Kasa(baglam).hizliSorular().size());

        ((ViewGroup) bul(kok, "Soru 3").getParent()).getChildAt(1).performClick();
        assertNull(bul(kok, "Soru 3"));
        assertFalse(new Kasa(baglam).hizliSorular().contains("Soru 3"));
        assertEquals(9, new Kasa(baglam).hizliSorular().size());
    }

    @Test
    public void gorunumSecimiSaklanirSekmeKalir() throws Exception {
        oturumAc("ayse", "ayse1234");
        ActivityController<AnaActivity> c = profil();
        AnaActivity eski = c.get();
        tikla(bul(eski.findViewById(R.id.sayfalar), eski.getString(R.string.gida_gorunum_koyu)));
        // Idling runs the posted recreate before the controller is asked for the current instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TemaSecimi.KOYU, TemaSecimi.secili(baglam));
        AnaActivity yeni = c.get();
        assertNotSame(eski, yeni);
        assertEquals(4, yeni.secili());
        assertTrue(TemaSecimi.koyuMu(yeni));
    }

    @Test
    public void cikisOturumuKapatir() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        AnaActivity a = profil().get();
        tikla(bul(a.findViewById(R.id.sayfalar), a.getString(R.string.gida_guvenli_cikis)));
        bekle(a);
        assertNull(a.kasa().token());
        try {
            new Api(sunucu.adres(), token).hesap();
            throw new AssertionError("oturum sunucuda açık kaldı");
        } catch (Api.Hata e) {
            assertTrue(e.oturumBitti());
        }
        Intent giris = shadowOf(a).getNextStartedActivity();
        // Other activities may be started before the restart, so recorded starts are skipped until
        // AnaActivity's intent.
        while (!AnaActivity.class.getName().equals(giris.getComponent().getClassName())) {
            giris = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(4, giris.getIntExtra("sekme", 0));
        assertEquals(a.getString(R.string.cikis_yapildi), giris.getStringExtra("mesaj"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void oturumsuzSunucuAdresiVeKayit() {
        AnaActivity a = profil().get();
        View kok = a.findViewById(R.id.sayfalar);
        String eskiAdres = a.kasa().sunucu();
        // The summary is found by its exact formatted text, built from the resource and the
        // current address.
        TextView ozet = bul(kok, a.getString(R.string.gida_sunucu_ozet, eskiAdres));

        ozet.performClick();
        View pencere = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The dialog's edit text is prefilled with the current address, which is how it is
        // located.
        bul(pencere, eskiAdres).setText("ftp://ornek.com");
        onayla();
        assertEquals(a.getString(R.string.hata_adres), ShadowToast.getTextOfLatestToast());
        assertEquals(eskiAdres, a.kasa().sunucu());

        ozet.performClick();
        pencere = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        bul(pencere, eskiAdres).setText("https://ornek.com/");
        onayla();
        assertEquals("https://ornek.com/", a.kasa().sunucu());
        assertEquals(a.getString(R.string.gida_sunucu_ozet, "https://ornek.com/"), ozet.getText().toString());

        bul(kok, a.getString(R.string.gida_kayit_ol)).performClick();
        // The first tap only reveals the site sign-up option; clearing the recorded starts leaves
        // only the browser intent to read.
        shadowOf(a).clearNextStartedActivities();
        bul(kok, a.getString(R.string.gida_sitede_kayit)).performClick();
        Intent acilan = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, acilan.getAction());
        // The sign-up page path is appended to the saved address, which already ends with a slash.
        assertEquals("https://ornek.com/kayit", acilan.getDataString());
    }
}
