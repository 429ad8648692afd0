/*
 * Tests GidaListeActivity, whose tur extra picks the content: the E-code dictionary, favourites,
 * history or the blacklist. Each test logs in through ac and calls bekle after its actions. It
 * then searches the content view for texts through bul, so the assertions check what is on screen.
 * Server effects come from the fake server in SunucuTesti. Dialog checks use Robolectric's latest
 * AlertDialog, so the order in which dialogs open matters.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Liste ekranı: E kodu sözlüğü, favoriler, geçmiş ve kara liste, sahte sunucuya karşı. */
public class GidaListeActivityTest extends SunucuTesti {

    private GidaListeActivity ac(String tur) throws Exception {
        // Logs in before the activity is created, so its first load already runs with a session.
        oturumAc("ayse", "ayse1234");
        GidaListeActivity a = Robolectric.buildActivity(GidaListeActivity.class,
                new Intent().putExtra("tur", tur)).setup().get();
        bekle(a);
        return a;
    }

    /** Araç çubuğu menüsünden başlığı bu olan öğeyi seçer. */
    private static void menudenSec(GidaListeActivity a, int baslik) {
        // Looks items up by their displayed title rather than by id; contentEquals is used because
        // getTitle returns a CharSequence. A missing title fails the test and names that title in
        // the message.
        Menu menu = ((Toolbar) a.findViewById(R.id.arac_cubugu)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (a.getString(baslik).contentEquals(menu.getItem(i).getTitle())) {
                a.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("menüde yok: " + a.getString(baslik));
    }

    @Test
    public void ekodSozluguAramaVeAyrinti() throws Exception {
        GidaListeActivity a = ac("ekodlar");
        View kok = a.findViewById(R.id.icerik);
        // Dictionary rows show the code and the name separated by two spaces.
        assertNotNull(bul(kok, "E951  Aspartam"));
        assertNotNull(bul(kok, "E211  Sodyum benzoat"));

        // The search box is found by its hint text, and the IME search action runs the query after
        // the text is set.
        TextView ara = bul(kok, a.getString(R.string.gida_ekod_ara));
        ara.setText("benzoat");
        ara.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        bekle(a);
        assertNull(bul(kok, "E951  Aspartam"));
        // After filtering, the other entry is gone and the box keeps the query text.
        assertEquals("benzoat", bul(kok, a.getString(R.string.gida_ekod_ara)).getText().toString());

        // Tapping a row opens a detail dialog titled with the code and name joined by a middle
        // dot; its message starts with the class line, and the halal note label must not appear
        // for this entry.
        tikla(bul(kok, "E211  Sodyum benzoat"));
        bekle(a);
        AlertDialog ayrinti = getLatestAlertDialog();
        assertEquals("E211 · Sodyum benzoat", shadowOf(ayrinti).getTitle().toString());
        String metin = shadowOf(ayrinti).getMessage().toString();
        assertTrue(metin.startsWith("Sınıf: Koruyucu"));
        assertTrue(metin.contains("Nedir?: Benzoik asidin sodyum tuzu."));
        assertFalse(metin.contains("Helal notu"));

        // Ayrıntı gelmeden kapanan ekranda pencere açılmaz.
        ActivityController<GidaListeActivity> c = Robolectric.buildActivity(GidaListeActivity.class,
                new Intent().putExtra("tur", "ekodlar")).setup();
        bekle(c.get());
        tikla(bul(c.get().findViewById(R.id.icerik), "E951  Aspartam"));
        // Waits on an empty task submitted to the arka executor, then destroys the activity and
        // drains the main looper; the latest dialog must still be the earlier one.
        c.get().arka.submit(() -> { }).get();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ayrinti, getLatestAlertDialog());
    }

    @Test
    public void favoriUrunAcarGecmisTemizlenir() throws Exception {
        GidaListeActivity f = ac("favoriler");
        // The favourites list holds one product; tapping it starts UrunActivity with that
        // product's barcode in the barkod extra.
        tikla(bul(f.findViewById(R.id.icerik), "Süzme Yoğurt"));
        Intent urun = shadowOf(f).getNextStartedActivity();
        assertEquals(UrunActivity.class.getName(), urun.getComponent().getClassName());
        assertEquals("8690000000042", urun.getStringExtra("barkod"));

        // History is filled through the API with the token stored in Kasa, so the history screen
        // opened next loads those entries.
        gecmisiDoldur(new Api(sunucu.adres(), new Kasa(baglam).token()));
        GidaListeActivity a = ac("gecmis");
        View kok = a.findViewById(R.id.icerik);
        assertNotNull(bul(kok, "Kola 1 L"));
        // The first page does not yet include Süzme Yoğurt; it appears only after the second page
        // arrives.
        assertNull(bul(kok, "Süzme Yoğurt"));
        // Başarısız ikinci sayfa, "daha fazla"ya yeniden dokununca yine istenir.
        dahaFazlaHataSonraTekrar(a, kok);
        assertNotNull(bul(kok, "Süzme Yoğurt"));
        // Clearing history asks for confirmation; pressing the positive button empties the list
        // and shows the empty-history text.
        menudenSec(a, R.string.gida_gecmisi_temizle);
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(a);
        assertNull(bul(kok, "Kola 1 L"));
        assertNotNull(bul(kok, a.getString(R.string.gida_gecmis_bos)));
    }

    @Test
    public void karaListeyeDiyalogdanEklemeVeSilme() throws Exception {
        GidaListeActivity a = ac("kara-liste");
        View kok = a.findViewById(R.id.icerik);
        assertNotNull(bul(kok, "palm yağı"));

        menudenSec(a, R.string.gida_ekle);
        // The add menu opens a type picker, and item 2 opens the form for the brand type. That
        // form's value field is the first child of the reason field's parent, so it is reached
        // through that parent.
        shadowOf(getLatestAlertDialog()).clickOnItem(2);
        AlertDialog form = getLatestAlertDialog();
        TextView neden = bul(form.getWindow().getDecorView(), a.getString(R.string.gida_kara_neden));
        ((TextView) ((ViewGroup) neden.getParent()).getChildAt(0)).setText("Kolaköy");
        neden.setText("Şeker");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bekle(a);
        // The new row shows the value and a subtitle joining the type and the reason with a middle
        // dot.
        assertNotNull(bul(kok, "Kolaköy"));
        assertNotNull(bul(kok, "Marka · Şeker"));

        // The delete control is the second child of the value text's grandparent; tapping it
        // removes only the added entry and leaves the existing one.
        tikla(((ViewGroup) bul(kok, "Kolaköy").getParent().getParent()).getChildAt(1));
        bekle(a);
        assertNull(bul(kok, "Kolaköy"));
        assertNotNull(bul(kok, "palm yağı"));
    }
}
