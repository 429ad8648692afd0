/*
 * Exercises the history, favourites and blacklist tabs of AnaActivity, chosen by the sekme extra,
 * against the fake server. The helpers walk the view tree. adlar collects visible texts that match
 * known product names in tree order, so its result shows both which products are listed and their
 * order. aciklamali finds controls by content description, and kart climbs from a text up to its
 * card. After each change the tests check both the screen and the server data read back through
 * Api.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Geçmiş, favoriler ve kara liste sekmeleri, sahte sunucuya karşı. */
public class GidaSekmeleriTest extends SunucuTesti {

    /**
     * Only these product names are collected by adlar, which keeps labels, headers and other texts
     * out of the compared lists.
     */
    private static final List<String> ADLAR = Arrays.asList("Kakaolu Gofret", "Kola 1 L",
            "Şekersiz Gazoz", "Süzme Yoğurt", "Dana Sucuk");

    /**
     * The sekme extra picks the starting tab; these tests use 1 for history, 2 for favourites and
     * 3 for the blacklist.
     */
    private AnaActivity sekme(int sekme) {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class,
                new Intent().putExtra("sekme", sekme)).setup().get();
        bekle(a);
        return a;
    }

    /** Ağaçta görünen ürün adları, sırasıyla. */
    private static List<String> adlar(View kok) {
        List<String> l = new ArrayList<>();
        // Non-text views count as the empty string, which is never in ADLAR; isShown also drops
        // views under a hidden ancestor, so filtered-out cards are not collected. The recursion
        // visits a parent before its children, in child order.
        String metin = kok instanceof TextView ? ((TextView) kok).getText().toString() : "";
        if (kok.isShown() && ADLAR.contains(metin)) l.add(metin);
        if (kok instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) kok;
            for (int i = 0; i < g.getChildCount(); i++) l.addAll(adlar(g.getChildAt(i)));
        }
        return l;
    }

    /** Kökte açıklaması bu olan ilk görünüm. */
    private static View aciklamali(View kok, String aciklama) {
        ArrayList<View> l = new ArrayList<>();
        kok.findViewsWithText(l, aciklama, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view carries the description, which fails the
        // test at once.
        return l.get(0);
    }

    /** Metni bu olan yazının kartı (satırı). */
    private static View kart(View kok, String metin) {
        // Assumes the text sits two levels below its card; a text that bul cannot find ends in a
        // NullPointerException here.
        return (View) bul(kok, metin).getParent().getParent();
    }

    @Test
    public void gecmisAramaSiralamaSilmeVeTemizleme() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        Api api = new Api(sunucu.adres(), token);
        gecmisiDoldur(api);
        AnaActivity a = sekme(1);
        View kok = a.findViewById(R.id.sayfalar);
        // The first page holds four of the five entries.
        List<String> ilkSayfa = Arrays.asList("Dana Sucuk", "Şekersiz Gazoz", "Kakaolu Gofret", "Kola 1 L");
        assertEquals(ilkSayfa, adlar(kok));
        // İkinci sayfa gelmeden sekmeye dönülünce geç gelen sayfa atılır, ilk sayfa yeniden yüklenir.
        tikla(bul(kok, a.getString(R.string.daha_fazla)));
        a.sec(2);
        a.sec(1);
        bekle(a);
        assertEquals(ilkSayfa, adlar(kok));
        // Başarısız sayfa isteği sayfa sayacını ilerletmez: sonraki dokunuş aynı sayfayı ister.
        dahaFazlaHataSonraTekrar(a, kok);
        assertEquals(Arrays.asList("Dana Sucuk", "Şekersiz Gazoz", "Kakaolu Gofret", "Kola 1 L",
                "Süzme Yoğurt"), adlar(kok));
        // With all five entries loaded, the load-more control is gone.
        assertNull(bul(kok, a.getString(R.string.daha_fazla)));

        // No bekle follows the sort taps or the search edits, so the expected order must appear
        // right after the click or text change.
        tikla(bul(kok, a.getString(R.string.gida_sira_saglik)));
        assertEquals(Arrays.asList("Süzme Yoğurt", "Şekersiz Gazoz", "Kakaolu Gofret", "Kola 1 L",
                "Dana Sucuk"), adlar(kok));
        tikla(bul(kok, a.getString(R.string.gida_sira_az)));
        assertEquals(Arrays.asList("Dana Sucuk", "Kakaolu Gofret", "Kola 1 L", "Süzme Yoğurt",
                "Şekersiz Gazoz"), adlar(kok));
        TextView ara = bul(kok, a.getString(R.string.gida_gecmis_ara));
        // The search ignores case and matches more than the visible name: Şekersiz Gazoz does not
        // contain the query text but is kept.
        ara.setText("KOLAKÖY");
        assertEquals(Arrays.asList("Kola 1 L", "Şekersiz Gazoz"), adlar(kok));
        ara.setText("");
        tikla(bul(kok, a.getString(R.string.gida_sira_yeni)));
        assertEquals("Dana Sucuk", adlar(kok).get(0));

        // Deletes one history entry through its card's delete control, then checks that the
        // server's history no longer mentions it.
        aciklamali(kart(kok, "Kola 1 L"), a.getString(R.string.sil)).performClick();
        bekle(a);
        assertFalse(adlar(kok).contains("Kola 1 L"));
        assertFalse(api.gida("GET", "api/v1/gida/gecmis", null).toString().contains("Kola 1 L"));

        // Clear-all asks for confirmation first; afterwards the empty-state title replaces the
        // list and the server's data array is empty.
        aciklamali(kok, a.getString(R.string.gida_gecmisi_temizle)).performClick();
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(a);
        assertTrue(adlar(kok).isEmpty());
        assertNotNull(bul(kok, a.getString(R.string.gida_gecmis_bos_baslik)));
        assertEquals(0, api.gida("GET", "api/v1/gida/gecmis", null).getJSONArray("data").length());
    }

    @Test
    public void favoriListesiVeCikarma() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        AnaActivity a = sekme(2);
        View kok = a.findViewById(R.id.sayfalar);
        // The favourites fixture holds one product; removing it shows the empty-state title and
        // leaves the server list empty.
        assertEquals(Arrays.asList("Süzme Yoğurt"), adlar(kok));

        aciklamali(kok, a.getString(R.string.gida_favoriden_cikar)).performClick();
        bekle(a);
        assertTrue(adlar(kok).isEmpty());
        assertNotNull(bul(kok, a.getString(R.string.gida_favori_bos_baslik)));
        assertEquals(0, new Api(sunucu.adres(), token).gida("GET", "api/v1/gida/favoriler", null)
                .getJSONArray("data").length());
    }

    @Test
    public void karaListeOturumsuzEklemeTekrarVeSilme() throws Exception {
        AnaActivity a = sekme(3);
        View kok = a.findViewById(R.id.sayfalar);
        // Without a session the blacklist tab shows a login prompt and hides the add button, and
        // its login button switches to tab 4.
        assertTrue(bul(kok, a.getString(R.string.gida_giris_gerekli)).isShown());
        assertFalse(bul(kok, a.getString(R.string.gida_listeye_ekle)).isShown());
        tikla(bul(kok, a.getString(R.string.gida_giris_yap)));
        assertEquals(4, a.secili());

        String token = oturumAc("ayse", "ayse1234");
        // After logging in, tapping the tab again reloads it with the session, and the header
        // counts one active entry.
        a.findViewById(R.id.sekme_kara).performClick();
        bekle(a);
        assertNull(bul(kok, a.getString(R.string.gida_giris_gerekli)));
        assertNotNull(bul(kok, a.getString(R.string.gida_kara_aktif, 1)));
        assertNotNull(bul(kok, "palm yağı"));

        TextView ekle = bul(kok, a.getString(R.string.gida_listeye_ekle));
        // Choosing the brand type brings up its value field; the add button is enabled once value
        // and reason are filled. A successful add clears the value field and raises the count to
        // 2.
        tikla(bul(kok, a.getString(R.string.gida_tur_marka)));
        bul(kok, a.getString(R.string.gida_deger_marka)).setText("Kolaköy");
        bul(kok, a.getString(R.string.gida_gerekce)).setText("Şeker");
        assertTrue(ekle.isEnabled());
        ekle.performClick();
        bekle(a);
        assertNotNull(bul(kok, a.getString(R.string.gida_kara_aktif, 2)));
        assertNotNull(bul(kok, "Marka · Şeker"));
        assertEquals("", bul(kok, a.getString(R.string.gida_deger_marka)).getText().toString());

        // Adding the same value again in a different case is rejected with a toast, and the count
        // stays at 2.
        bul(kok, a.getString(R.string.gida_deger_marka)).setText("kolaköy");
        ekle.performClick();
        bekle(a);
        assertEquals("Bu değer kara listenizde zaten var.", ShadowToast.getTextOfLatestToast());
        assertNotNull(bul(kok, a.getString(R.string.gida_kara_aktif, 2)));

        // Deleting the new entry brings the count back to 1 on screen and removes it from the
        // server.
        aciklamali(kart(kok, "Kolaköy"), a.getString(R.string.sil)).performClick();
        bekle(a);
        assertNotNull(bul(kok, a.getString(R.string.gida_kara_aktif, 1)));
        assertNull(bul(kok, "Kolaköy"));
        assertFalse(new Api(sunucu.adres(), token).gida("GET", "api/v1/gida/kara-liste", null)
                .toString().contains("Kolaköy"));
    }
}
