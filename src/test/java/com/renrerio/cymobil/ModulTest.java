/*
 * Runs the module screens end to end against the per-test server from the base class. A list is
 * opened with the first menu entry's module definition, and the add form and the detail and edit
 * screens are reached from it. Each next screen is built from the intent the previous one recorded
 * in its Robolectric shadow. sonucVer hands a finished screen's result back to its opener by hand.
 * Form helpers find a field by its label text, then read the value or error view from the label's
 * parent row. listeAc must run first in each test, because it stores the session token that later
 * direct Api checks reuse.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Modül ekranları: sayfalı liste, ekleme yetkisi, form alanları, düzenleme, durum ve silme. */
public class ModulTest extends SunucuTesti {

    /**
     * Set by listeAc; tests reuse it to query the server directly with the same session the
     * screens use.
     */
    private String token;

    /** Menünün verdiği modül tanımıyla listeyi açar (MenuActivity'nin yaptığı gibi). */
    private ListeActivity listeAc(String kullanici, String parola) throws Exception {
        token = oturumAc(kullanici, parola);
        // The module definition is the first element of the menu's data array, passed as JSON text
        // in the "modul" extra.
        String modul = new Api(sunucu.adres(), token).menu().getJSONArray("data").getJSONObject(0).toString();
        ListeActivity a = Robolectric.buildActivity(ListeActivity.class,
                new Intent().putExtra("modul", modul)).setup().get();
        // Waits for the background page load, so the adapter already holds the rows before any
        // assertion.
        bekle(a);
        return a;
    }

    /** Listenin bu sırasındaki satırı (0 boş/hata başlığı) tıklar; satırın görünümünü döner. */
    private static View satir(ListeActivity a, int sira, boolean tikla) {
        ListView l = a.findViewById(R.id.liste);
        View v = l.getAdapter().getView(sira, null, l);
        // performItemClick goes through the list's item click listener with the adapter's id, as a
        // real tap would.
        if (tikla) l.performItemClick(v, sira, l.getAdapter().getItemId(sira));
        return v;
    }

    private static int kayitSayisi(ListeActivity a) {
        // The adapter holds one header row at position 0 and one "load more" footer, so 12 adapter
        // items mean 10 records, with the footer at position 11.
        return ((ListView) a.findViewById(R.id.liste)).getAdapter().getCount() - 2;
    }

    /** Araç çubuğu menüsünde başlığı bu olan öğenin kimliği; yoksa -1. */
    private static int menuOgesi(Activity a, String baslik) {
        Menu m = ((Toolbar) a.findViewById(R.id.arac_cubugu)).getMenu();
        // contentEquals is used because a menu item's title is a CharSequence, not a String.
        for (int i = 0; i < m.size(); i++) if (baslik.contentEquals(m.getItem(i).getTitle())) return m.getItem(i).getItemId();
        return -1;
    }

    /** Açılan sonraki etkinliği, başlatıldığı niyetle kurar. */
    private static <T extends Activity> T ac(Intent niyet, Class<T> tur) {
        // Checking the target class first makes a wrong navigation fail here rather than as an odd
        // view lookup later.
        assertEquals(tur.getName(), niyet.getComponent().getClassName());
        T a = Robolectric.buildActivity(tur, niyet).setup().get();
        // Only TemelActivity subclasses have the background executor that bekle waits on.
        if (a instanceof TemelActivity) bekle((TemelActivity) a);
        return a;
    }

    /** Biten etkinliğin sonucunu açana teslim eder. */
    private static void sonucVer(Activity acan, Intent niyet, Activity biten) {
        // The result is read only once the screen has finished; receiveResult then runs the
        // opener's result handling with that code and data.
        assertTrue(biten.isFinishing());
        shadowOf(acan).receiveResult(niyet, shadowOf(biten).getResultCode(), shadowOf(biten).getResultIntent());
    }

    /** Etiketi bu olan form alanının değer ya da hata görünümü. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T alan(Activity f, String etiket, int id) {
        // The label is matched by exact text under R.id.alanlar, and its parent row holds both the
        // value and the error view. An unknown label gives a null lookup and a
        // NullPointerException.
        return (T) ((View) bul(f.findViewById(R.id.alanlar), etiket).getParent()).findViewById(id);
    }

    private static void yaz(Activity f, String etiket, String metin) {
        ((EditText) alan(f, etiket, R.id.deger)).setText(metin);
    }

    private static void sec(Activity f, String etiket, String secenek) {
        Spinner s = alan(f, etiket, R.id.deger);
        // There is no early exit, so if several items equal the text, the last one ends up
        // selected; if none match, the selection stays as it was.
        for (int i = 0; i < s.getCount(); i++) if (secenek.equals(s.getItemAtPosition(i))) s.setSelection(i);
    }

    /** Son açılan seçicide değeri kurup onaylar. */
    private static void saatSec(int saat, int dakika) {
        // Takes the most recently shown dialog, so the caller must have just opened the time
        // picker, either by clicking the field or through a preceding date confirmation.
        TimePickerDialog t = sonDiyalog();
        t.updateTime(saat, dakika);
        onayla(t);
    }

    private static void tarihSec(Activity f, String etiket, int yil, int ay, int gun) {
        ((View) alan(f, etiket, R.id.deger)).performClick();
        DatePickerDialog d = sonDiyalog();
        d.updateDate(yil, ay, gun);
        onayla(d);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T sonDiyalog() {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        return (T) l.get(l.size() - 1);
    }

    private static void onayla(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the listener's posted work write the picked value into the
        // field before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hata(Activity f, String etiket) {
        TextView h = alan(f, etiket, R.id.hata);
        // A hidden error view is reported as null, which lets tests assert that a field has no
        // error.
        return h.getVisibility() == View.VISIBLE ? h.getText().toString() : null;
    }

    @Test
    public void listeSayfalariVeEklemeYetkisi() throws Exception {
        ListeActivity a = listeAc("ayse", "ayse1234");
        assertEquals(10, kayitSayisi(a));
        View ilk = satir(a, 1, false);
        assertEquals("Web sitesi metinleri", ((TextView) ilk.findViewById(R.id.baslik)).getText().toString());
        assertEquals("Yeni", ((TextView) ilk.findViewById(R.id.rozet)).getText().toString());
        assertTrue(menuOgesi(a, "Ekle") >= 0);
        // The footer view is kept before the click so the same view can be checked as hidden
        // afterwards.
        View daha = satir(a, 11, false).findViewById(R.id.daha_fazla);
        assertEquals(View.VISIBLE, daha.getVisibility());
        satir(a, 11, true);
        bekle(a);
        assertEquals(12, kayitSayisi(a));
        assertTrue(iceriyor(satir(a, 12, false), "Depo sayımı"));
        assertEquals(View.GONE, daha.getVisibility());

        // Sorgu taşıyan liste adresinde sayfa numarası "&" ile eklenir.
        JSONObject sorgulu = new Api(sunucu.adres(), token).menu().getJSONArray("data").getJSONObject(0);
        // Giving the list address a query string makes the page parameter's "&" join necessary;
        // reaching 12 records proves the second page loaded.
        sorgulu.put("liste", sorgulu.getString("liste") + "?sira=yeni");
        ListeActivity q = Robolectric.buildActivity(ListeActivity.class,
                new Intent().putExtra("modul", sorgulu.toString())).setup().get();
        bekle(q);
        satir(q, 11, true);
        bekle(q);
        assertEquals(12, kayitSayisi(q));

        ListeActivity m = listeAc("misafir", "misafir123");
        assertEquals(10, kayitSayisi(m));
        assertTrue(menuOgesi(m, "Yenile") >= 0);
        // The guest account still has refresh, but no add item, and its detail screen hides the
        // action area.
        assertEquals(-1, menuOgesi(m, "Ekle"));
        satir(m, 1, true);
        DetayActivity d = ac(shadowOf(m).getNextStartedActivity(), DetayActivity.class);
        assertEquals(View.GONE, d.findViewById(R.id.eylemler).getVisibility());
    }

    @Test
    public void formHerAlanTuruVeSunucuHatalari() throws Exception {
        ListeActivity a = listeAc("ayse", "ayse1234");
        ((Toolbar) a.findViewById(R.id.arac_cubugu)).getMenu().performIdentifierAction(menuOgesi(a, "Ekle"), 0);
        Intent niyet = shadowOf(a).getNextStartedActivity();
        FormActivity f = ac(niyet, FormActivity.class);
        // The first save leaves the required title empty and gives an invalid email. That should
        // yield two field errors, none on the optional count field, and the general form error.
        yaz(f, "İletişim e-postası", "bozuk");
        f.findViewById(R.id.kaydet).performClick();
        bekle(f);
        assertEquals("Başlık zorunludur.", hata(f, "Başlık *"));
        assertEquals("Geçerli bir e-posta adresi girin.", hata(f, "İletişim e-postası"));
        assertNull(hata(f, "Adet"));
        assertEquals(f.getString(R.string.hata_alanlar), ((TextView) f.findViewById(R.id.hata)).getText().toString());

        yaz(f, "Başlık *", "Kargo takibi");
        yaz(f, "Açıklama", "Haftalık kontrol");
        sec(f, "Öncelik *", "Yüksek");
        sec(f, "Sorumlu", "Mehmet Kaya");
        yaz(f, "Adet", "7");
        // The comma decimal is expected to be stored as a dot decimal, as in the expected JSON
        // below.
        yaz(f, "Tutar (TL)", "12,5");
        // DatePicker months are zero-based, so month 5 is stored as 06.
        tarihSec(f, "Son tarih", 2025, 5, 30);
        ((View) alan(f, "Başlangıç saati", R.id.deger)).performClick();
        // Picking 9 and 5 is stored zero-padded as 09:05.
        saatSec(9, 5);
        // The reminder field opens a date picker and then, after confirmation, a time picker, so
        // saatSec follows without another click. Month 6 is stored as 07, joined with the time by
        // a space.
        tarihSec(f, "Hatırlatma", 2025, 6, 1);
        saatSec(10, 15);
        yaz(f, "İletişim e-postası", "kargo@ornek.com.tr");
        yaz(f, "Telefon", "0212 555 00 02");
        ((Switch) alan(f, "Acil", R.id.deger)).setChecked(true);
        f.findViewById(R.id.kaydet).performClick();
        bekle(f);
        // The form finishes with a result that makes the list reload and show the added toast,
        // with the new record first.
        sonucVer(a, niyet, f);
        bekle(a);
        assertEquals("Kayıt eklendi.", ShadowToast.getTextOfLatestToast());
        assertTrue(iceriyor(satir(a, 1, false), "Kargo takibi"));

        // The first item on page one of the module's endpoint is the newest record, the one just
        // added.
        JSONObject k = new Api(sunucu.adres(), token).liste("api/v1/gorevler", 1)
                .getJSONArray("data").getJSONObject(0);
        // Spinner labels are expected as their option codes, not their display text.
        JSONObject beklenen = new JSONObject("{baslik:'Kargo takibi',aciklama:'Haftalık kontrol',oncelik:yuksek,"
                + "sorumlu:mehmet,adet:7,tutar:12.5,son_tarih:'2025-06-30',baslangic_saati:'09:05',"
                + "hatirlatma:'2025-07-01 10:15',eposta:'kargo@ornek.com.tr',telefon:'0212 555 00 02',acil:true}");
        for (Iterator<String> i = beklenen.keys(); i.hasNext(); ) {
            String ad = i.next();
            // Values are compared as strings, so numeric JSON types such as 7 versus 7.0 do not
            // matter; the key name is the failure message.
            assertEquals(ad, String.valueOf(beklenen.get(ad)), String.valueOf(k.get(ad)));
        }
    }

    @Test
    public void detayDurumDuzenlemeVeSilme() throws Exception {
        ListeActivity a = listeAc("ayse", "ayse1234");
        satir(a, 1, true);
        Intent detayNiyet = shadowOf(a).getNextStartedActivity();
        DetayActivity d = ac(detayNiyet, DetayActivity.class);
        View kok = d.findViewById(R.id.kok);
        assertTrue(iceriyor(kok, "Can Demir"));
        bul(kok, "Başlat").performClick();
        bekle(d);
        assertEquals("Başlat: durum güncellendi.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sürüyor", ((TextView) d.findViewById(R.id.rozet)).getText().toString());
        // After the status change, the button for the next transition is present.
        assertNotNull(bul(kok, "Yayınla"));

        d.findViewById(R.id.duzenle).performClick();
        Intent formNiyet = shadowOf(d).getNextStartedActivity();
        FormActivity f = ac(formNiyet, FormActivity.class);
        // The edit form shows a stored date-time in the same "date time" text form the form saves.
        assertEquals("2025-06-01 10:00", ((TextView) alan(f, "Hatırlatma", R.id.deger)).getText().toString());
        yaz(f, "Başlık *", "Web sitesi metinleri 2");
        f.findViewById(R.id.kaydet).performClick();
        bekle(f);
        sonucVer(d, formNiyet, f);
        // No bekle is needed here: the detail title is updated straight from the delivered result.
        assertEquals("Web sitesi metinleri 2", ((TextView) d.findViewById(R.id.baslik)).getText().toString());
        assertEquals("Kayıt güncellendi.", ShadowToast.getTextOfLatestToast());

        d.findViewById(R.id.sil).performClick();
        onayla(ShadowAlertDialog.getLatestAlertDialog());
        bekle(d);
        // Deleting finishes the detail, and its result goes back to the list using the intent the
        // list started it with.
        sonucVer(a, detayNiyet, d);
        bekle(a);
        assertEquals("Kayıt silindi.", ShadowToast.getTextOfLatestToast());
        // The server had more than 10 records, so page one is full again after the delete, with
        // the next record moved to the top.
        assertEquals(10, kayitSayisi(a));
        assertTrue(iceriyor(satir(a, 1, false), "İade süreci"));
    }
}
