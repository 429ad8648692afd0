/*
 * Tests the account screen HesapActivity against the fake server. It covers saving profile fields,
 * changing the e-mail behind a password dialog and changing the password. It also covers closing
 * another session and checking the app version. Helpers find views by id (alan, bas) and the
 * password dialog's field by its hint text, and every press goes through bekle. The tests confirm
 * both the screen and the server state read back through Api.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Hesabım ekranı: bilgiler, e-posta parolası, parola, oturumlar, sürüm ve destek. */
public class HesapActivityTest extends SunucuTesti {

    private HesapActivity ac() {
        HesapActivity a = Robolectric.buildActivity(HesapActivity.class, new Intent()).setup().get();
        bekle(a);
        return a;
    }

    private static TextView alan(HesapActivity a, int kimlik) {
        // The generic findViewById result is cast to TextView at the call site, so an id that is
        // not a TextView fails with ClassCastException.
        return a.findViewById(kimlik);
    }

    private static void bas(HesapActivity a, int kimlik) {
        a.findViewById(kimlik).performClick();
        bekle(a);
    }

    /** E-posta değişikliğinde açılan parola penceresine yazıp kaydeder. */
    private static void epostaParolasi(HesapActivity a, String parola) {
        // Only useful after the e-mail field has been changed, since the current-password dialog
        // asserted here opens only in that case.
        bas(a, R.id.bilgi_kaydet);
        AlertDialog d = (AlertDialog) getLatestAlertDialog();
        assertTrue(d.isShowing());
        bul(d.getWindow().getDecorView(), a.getString(R.string.mevcut_parola)).setText(parola);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bekle(a);
    }

    @Test
    public void bilgilerKaydedilirEpostaParolaIster() throws Exception {
        Api api = new Api(sunucu.adres(), oturumAc("ayse", "ayse1234"));
        HesapActivity a = ac();
        assertEquals("Ayşe", alan(a, R.id.ad).getText().toString());
        alan(a, R.id.ad).setText("Ayşe Nur");
        alan(a, R.id.telefon).setText("0532 000 00 00");
        // Changing only the name and phone saves without a dialog; the stored full name joins the
        // new first name with the unchanged surname.
        bas(a, R.id.bilgi_kaydet);
        assertEquals("Hesap bilgileriniz kaydedildi.", getTextOfLatestToast());
        assertEquals("Ayşe Nur Yılmaz", new Kasa(baglam).adSoyad());
        assertEquals("Ayşe Nur Yılmaz", alan(a, R.id.ad_soyad).getText().toString());
        assertEquals("0532 000 00 00", api.hesap().getString("telefon"));

        alan(a, R.id.eposta).setText("ayse@yeni.com.tr");
        // A wrong password shows a toast and leaves the server e-mail unchanged; the correct one
        // saves the new address.
        epostaParolasi(a, "yanlis");
        assertEquals("Parola hatalı; e-posta değiştirilmedi.", getTextOfLatestToast());
        assertEquals("ayse@ornek.com.tr", api.hesap().getString("eposta"));
        epostaParolasi(a, "ayse1234");
        assertEquals("ayse@yeni.com.tr", api.hesap().getString("eposta"));

        // Silinen e-posta sunucudan null döner; e-postaya dokunmayan kayıt parola sormaz.
        alan(a, R.id.eposta).setText("");
        epostaParolasi(a, "ayse1234");
        assertTrue(api.hesap().isNull("eposta"));
        alan(a, R.id.telefon).setText("0532 999 99 99");
        bas(a, R.id.bilgi_kaydet);
        assertEquals("0532 999 99 99", api.hesap().getString("telefon"));
    }

    @Test
    public void parolaDegisirYeniTokenSaklanir() throws Exception {
        String eski = oturumAc("ayse", "ayse1234");
        HesapActivity a = ac();
        // One press reports errors on both the current and the new password fields, and the stored
        // token stays the old one.
        alan(a, R.id.mevcut_sifre).setText("yanlis");
        alan(a, R.id.yeni_sifre).setText("kisa");
        alan(a, R.id.yeni_sifre_tekrar).setText("kisa");
        bas(a, R.id.parola_kaydet);
        assertTrue(alan(a, R.id.mevcut_sifre_hata).isShown());
        assertEquals("Mevcut parola hatalı.", alan(a, R.id.mevcut_sifre_hata).getText().toString());
        assertTrue(alan(a, R.id.yeni_sifre_hata).isShown());
        assertEquals(eski, new Kasa(baglam).token());

        alan(a, R.id.mevcut_sifre).setText("ayse1234");
        alan(a, R.id.yeni_sifre).setText("yeniParola9");
        alan(a, R.id.yeni_sifre_tekrar).setText("yeniParola9");
        // A successful change clears the fields and stores a new token that the server accepts for
        // the same user. The screen stays open, and the session list shrinks to one row.
        bas(a, R.id.parola_kaydet);
        assertFalse(alan(a, R.id.mevcut_sifre_hata).isShown());
        assertEquals("", alan(a, R.id.yeni_sifre).getText().toString());
        String yeni = new Kasa(baglam).token();
        assertNotEquals(eski, yeni);
        assertEquals("ayse", new Api(sunucu.adres(), yeni).hesap().getString("kullanici_adi"));
        assertFalse(a.isFinishing());
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.oturumlar)).getChildCount());
    }

    @Test
    public void baskaOturumKapatilir() throws Exception {
        Api api = new Api(sunucu.adres(), oturumAc("ayse", "ayse1234"));
        HesapActivity a = ac();
        LinearLayout liste = a.findViewById(R.id.oturumlar);
        // The fixture account has three sessions, but only two rows carry a close button.
        assertEquals(3, liste.getChildCount());
        assertEquals(2, hepsi(liste, a.getString(R.string.kapat)).size());
        // Presses close only on the row whose text matches the browser name. The row must then be
        // gone from the screen and from the server's session data.
        for (int i = 0; i < liste.getChildCount(); i++) {
            View satir = liste.getChildAt(i);
            if (iceriyor(satir, "Chrome")) bul(satir, a.getString(R.string.kapat)).performClick();
        }
        bekle(a);
        assertEquals("Oturum kapatıldı.", getTextOfLatestToast());
        assertEquals(2, liste.getChildCount());
        assertFalse(iceriyor(liste, "Chrome"));
        assertFalse(api.oturumlar().getJSONArray("data").toString().contains("Chrome"));
    }

    @Test
    public void surumDenetlenirDestekGorunur() throws Exception {
        oturumAc("ayse", "ayse1234");
        // The support address is saved in Kasa before the activity opens, so the screen has it
        // when it is created.
        new Kasa(baglam).destekYaz("destek@cymobil.example");
        HesapActivity a = ac();
        assertTrue(alan(a, R.id.destek).isShown());
        assertEquals("Destek: destek@cymobil.example", alan(a, R.id.destek).getText().toString());
        assertEquals("Sürüm 1.0 (1)", alan(a, R.id.surum).getText().toString());

        // Checking for updates shows the newer version and a dialog; its positive button opens the
        // server's download path for that version as an ACTION_VIEW intent.
        bas(a, R.id.denetle);
        assertEquals("Yeni sürüm: 1.2.0", alan(a, R.id.surum_durumu).getText().toString());
        AlertDialog d = (AlertDialog) getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bekle(a);
        Intent indir = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, indir.getAction());
        assertEquals(sunucu.adres() + "indir/cymobil-1.2.0.apk", indir.getDataString());
    }
}
