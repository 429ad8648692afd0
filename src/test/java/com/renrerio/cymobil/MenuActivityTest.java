/*
 * Tests the module menu MenuActivity, reached from the profile tab, against the fake server's
 * settings. It covers the announcement or maintenance card, the update card or forced-update
 * dialog, the sayi badge and the module list. Each menu is opened through ac, which waits and then
 * lets the main looper run for 100 ms. Modules start after the list's header views, so a list
 * holding only headers shows no modules.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Modül menüsü: modüller, duyuru ve bakım kartı, güncelleme, zil. */
public class MenuActivityTest extends SunucuTesti {

    private static MenuActivity ac(Intent niyet) {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class, niyet).setup().get();
        bekle(m);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // araç çubuğu menüsü
        return m;
    }

    private static String yazi(MenuActivity m, int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    @Test
    public void modullerDuyuruGuncellemeVeZil() throws Exception {
        oturumAc("ayse", "ayse1234");
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class,
                new Intent().putExtra("sekme", 4)).setup().get();
        bekle(a);
        // The other-modules link on the profile tab starts MenuActivity, and the captured intent
        // is reused to build it.
        tikla(bul(a.findViewById(R.id.sayfalar), a.getString(R.string.gida_diger_moduller)));
        Intent niyet = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), niyet.getComponent().getClassName());
        MenuActivity m = ac(niyet);

        assertEquals(a.getString(R.string.duyuru_bilgi), yazi(m, R.id.duyuru_baslik));
        assertEquals("Gıda tarayıcısına yeni ürünler eklendi.", yazi(m, R.id.duyuru_metin));
        assertEquals(View.VISIBLE, m.findViewById(R.id.duyuru).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.guncelleme).getVisibility());
        assertEquals(m.getString(R.string.guncelleme_var, "1.2.0"), yazi(m, R.id.guncelleme_baslik));
        // A current version gets the update card but no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing earlier started activities makes the next captured intent the one fired by the
        // download button.
        shadowOf(m).clearNextStartedActivities();
        m.findViewById(R.id.guncelleme_indir).performClick();
        assertEquals(sunucu.adres() + "indir/cymobil-1.2.0.apk",
                shadowOf(m).getNextStartedActivity().getDataString());
        assertEquals("5", yazi(m, R.id.sayi));

        ListView liste = m.findViewById(R.id.liste);
        // Modules sit after the header views, so position sira is the first and only module.
        int sira = liste.getHeaderViewsCount();
        assertEquals(sira + 1, liste.getCount());
        View satir = liste.getAdapter().getView(sira, null, liste);
        assertEquals("Görevler", ((TextView) satir.findViewById(R.id.baslik)).getText().toString());
        shadowOf(m).clearNextStartedActivities();
        // Tapping it starts ListeActivity with the module passed as JSON in the modul extra; its
        // liste field holds the module's list endpoint.
        liste.performItemClick(satir, sira, sira);
        Intent acilan = shadowOf(m).getNextStartedActivity();
        assertEquals(ListeActivity.class.getName(), acilan.getComponent().getClassName());
        assertEquals("api/v1/gorevler", new JSONObject(acilan.getStringExtra("modul")).getString("liste"));
    }

    @Test
    public void bakimdaModullerGizlenir() throws Exception {
        // With maintenance switched on in the server settings, a regular account sees the
        // maintenance title and message and no modules.
        sunucu.ayarlar().getJSONObject("bakim").put("acik", true);
        oturumAc("ayse", "ayse1234");
        MenuActivity m = ac(new Intent());
        assertEquals(m.getString(R.string.bakim_baslik), yazi(m, R.id.duyuru_baslik));
        assertEquals("Sunucu bakımda. Lütfen biraz sonra yeniden deneyin.", yazi(m, R.id.duyuru_metin));
        ListView liste = m.findViewById(R.id.liste);
        assertEquals(liste.getHeaderViewsCount(), liste.getCount());

        sunucu.ayarlar().remove("duyuru"); // duyuru, yönetici bakım kartından önce gelir
        // A second account gets the bakim_yonetici title with the message hidden, and one module
        // is still listed.
        oturumAc("mehmet", "mehmet1234");
        m = ac(new Intent());
        assertEquals(m.getString(R.string.bakim_yonetici), yazi(m, R.id.duyuru_baslik));
        assertEquals(View.GONE, m.findViewById(R.id.duyuru_metin).getVisibility());
        liste = m.findViewById(R.id.liste);
        assertEquals(liste.getHeaderViewsCount() + 1, liste.getCount());
    }

    @Test
    public void eskiSurumdeZorunluGuncelleme() throws Exception {
        PackageInfo bilgi = shadowOf(baglam.getPackageManager())
                .getInternalMutablePackageInfo(baglam.getPackageName());
        // Setting the installed version code to 0 makes it older than what the server advertises.
        // Opening the menu then shows a dialog that cannot be cancelled, and its button opens the
        // download and finishes the activity.
        bilgi.setLongVersionCode(0);
        oturumAc("ayse", "ayse1234");
        MenuActivity m = ac(new Intent());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        shadowOf(m).clearNextStartedActivities();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sunucu.adres() + "indir/cymobil-1.2.0.apk",
                shadowOf(m).getNextStartedActivity().getDataString());
        assertTrue(m.isFinishing());
    }
}
