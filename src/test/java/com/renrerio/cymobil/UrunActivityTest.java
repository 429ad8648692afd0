/*
 * Opens UrunActivity for a barcode against the test server and checks its content, the favourite
 * toggle and the quick-question answers. It also checks the unknown-barcode screen and the
 * signed-out redirect. ac builds the activity and waits for its background load before returning.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Ürün ekranı: kara liste uyarısı, favori, hızlı soru, bilinmeyen barkod, oturumsuz açılış. */
public class UrunActivityTest extends SunucuTesti {

    private UrunActivity ac(String barkod) {
        UrunActivity a = Robolectric.buildActivity(UrunActivity.class,
                new Intent().putExtra("barkod", barkod)).setup().get();
        bekle(a);
        return a;
    }

    @Test
    public void urunUyariFavoriVeSoru() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        new Kasa(baglam).hizliSorularYaz(Arrays.asList("Hangi alerjenler var?"));
        // In the fixture, this barcode's product triggers the warning section and lists palm oil
        // among its ingredients.
        UrunActivity a = ac("8690000000011");
        View kok = a.findViewById(R.id.icerik);
        assertNotNull(bul(kok, a.getString(R.string.gida_uyari)));
        assertTrue(iceriyor(kok, "palm yağı"));
        assertNotNull(bul(kok, "Kakaolu Gofret"));

        // Adding a favourite flips the button label and is stored on the server, so the favourites
        // list then contains the barcode.
        bul(kok, a.getString(R.string.gida_favoriye_ekle)).performClick();
        bekle(a);
        assertNotNull(bul(kok, a.getString(R.string.gida_favoriden_cikar)));
        JSONArray favoriler = new Api(sunucu.adres(), token)
                .gida("GET", "api/v1/gida/favoriler", null).getJSONArray("data");
        assertTrue(favoriler.toString().contains("8690000000011"));

        // A quick-question chip shows the thinking text at once, and the answer replaces it after
        // the background request finishes.
        tikla(bul(kok, "Hangi alerjenler var?"));
        assertNotNull(bul(kok, a.getString(R.string.gida_yz_dusunuyor)));
        bekle(a);
        assertTrue(iceriyor(kok, "Alerjenler: gluten, süt, soya."));
    }

    @Test
    public void bilinmeyenBarkodVeOturumsuzAcilis() throws Exception {
        // With no session, the product screen starts AnaActivity with a sign-in message instead of
        // loading.
        UrunActivity oturumsuz = ac("8690000000011");
        Intent giris = shadowOf(oturumsuz).getNextStartedActivity();
        assertEquals(AnaActivity.class.getName(), giris.getComponent().getClassName());
        assertEquals(oturumsuz.getString(R.string.gida_giris_urun_icin), giris.getStringExtra("mesaj"));

        oturumAc("ayse", "ayse1234");
        UrunActivity a = ac("1111111111111");
        View kok = a.findViewById(R.id.icerik);
        assertNotNull(bul(kok, a.getString(R.string.gida_bulunamadi)));
        // A barcode the server does not know shows the not-found text without a retry button.
        assertNull(bul(kok, a.getString(R.string.gida_tekrar_dene)));
    }
}
