/*
 * Drives AnaActivity under Robolectric, using the server and helpers it inherits from SunucuTesti.
 * It covers switching the five pages through the bottom menu and the scan button, and the tab and
 * message extras read at first launch. It also covers the manual barcode form on the scanner page,
 * inflation of every layout, and how pausing and resuming stop and restart the scanner and reload
 * a list page.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Ana ekranın sekmeleri, açılış ekstraları, elle barkod girişi, duraklatma ve sürdürme. */
@RunWith(RobolectricTestRunner.class)
public class AnaActivityTest extends SunucuTesti {

    @Test
    public void acilistaTarayiciSekmelerdeSayfalari() {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class).setup().get();
        assertEquals(0, a.secili());
        int[] sekmeler = {R.id.tara_dugmesi, R.id.sekme_gecmis, R.id.sekme_favoriler,
                R.id.sekme_kara, R.id.sekme_profil};
        FrameLayout kap = a.findViewById(R.id.sayfalar);
        View[] gorunumler = new View[5];
        // Clicks run from the profile tab back to the scan button, so every click changes the
        // page; the scan button is index 0 and has no selected state, hence the i > 0 check.
        for (int i = sekmeler.length - 1; i >= 0; i--) {
            a.findViewById(sekmeler[i]).performClick();
            assertEquals(i, a.secili());
            // sec removes all views before adding the chosen page, so the container holds exactly
            // one child after every switch.
            assertEquals(1, kap.getChildCount());
            if (i > 0) assertTrue(a.findViewById(sekmeler[i]).isSelected());
            gorunumler[i] = kap.getChildAt(0);
        }
        // Only neighbouring pages are compared, which is enough to show that each click put a
        // different view in the container.
        for (int i = 1; i < 5; i++) assertTrue(gorunumler[i] != gorunumler[i - 1]);
        // The loop ends on the scanner, whose view is a FrameLayout wrapping its WebView.
        assertTrue(kap.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void sekmeVeMesajEkstralari() {
        // Without saved state, onCreate selects the tab from the "sekme" extra and toasts the
        // "mesaj" extra.
        Intent i = new Intent().putExtra("sekme", 4).putExtra("mesaj", "Oturum bitti");
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class, i).setup().get();
        assertEquals(4, a.secili());
        assertTrue(a.findViewById(R.id.sekme_profil).isSelected());
        assertEquals("Oturum bitti", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elleBarkodUrunuAcar() {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities(); // kamera izni istegi
        View kok = a.findViewById(R.id.sayfalar);
        TextView elle = SunucuTesti.bul(kok, a.getString(R.string.gida_barkod_gir));
        TextView analiz = SunucuTesti.bul(kok, a.getString(R.string.gida_analiz_et));

        // A seven-digit entry is refused with a toast and opens nothing, while the thirteen-digit
        // one opens UrunActivity with the barcode as its extra.
        elle.setText("1234567");
        analiz.performClick();
        assertEquals(a.getString(R.string.gida_barkod_gecersiz), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        elle.setText("8690504012345");
        analiz.performClick();
        Intent acilan = shadowOf(a).getNextStartedActivity();
        assertEquals(UrunActivity.class.getName(), acilan.getComponent().getClassName());
        assertEquals("8690504012345", acilan.getStringExtra("barkod"));
    }

    @Test
    public void herDuzenSisirilir() throws Exception {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class).setup().get();
        // Every layout in R.layout is inflated by reflection, with a parent passed and
        // attachToRoot false so root layout parameters resolve; the field name labels any failure.
        for (Field f : R.layout.class.getFields()) {
            assertTrue(f.getName(), LayoutInflater.from(a).inflate(f.getInt(null),
                    new FrameLayout(a), false) != null);
        }
    }

    @Test
    public void duraklatmaSayfayiGizlerSurdurmeYenidenGosterir() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String token = oturumAc("ayse", "ayse1234");
        ActivityController<AnaActivity> c = Robolectric.buildActivity(AnaActivity.class).setup();
        AnaActivity a = c.get();
        FrameLayout kap = a.findViewById(R.id.sayfalar);
        // The scanner's FrameLayout holds the WebView first; its "Uygulama" bridge is fetched, and
        // setAccessible lets hazir be invoked even if the bridge class is not public.
        WebView web = (WebView) ((FrameLayout) kap.getChildAt(0)).getChildAt(0);
        Object kopru = shadowOf(web).getJavascriptInterface("Uygulama");
        Method hazir = kopru.getClass().getMethod("hazir");
        hazir.setAccessible(true);
        hazir.invoke(kopru); // sayfa yüklenince böyle çağırır
        // Pausing hides the shown page, which evaluates the stop script; resuming shows it again
        // and evaluates the start script.
        c.pause();
        assertEquals("window.durdur && window.durdur()", shadowOf(web).getLastEvaluatedJavascript());
        c.resume();
        assertEquals("window.baslat()", shadowOf(web).getLastEvaluatedJavascript());

        a.findViewById(R.id.sekme_favoriler).performClick();
        bekle(a);
        assertTrue(iceriyor(kap, "Süzme Yoğurt"));
        // While the screen is paused, the favourite for barcode 8690000000042 is toggled directly
        // through Api. After resume shows the page again, the list no longer contains Süzme
        // Yoğurt, so showing it again reloads from the server.
        c.pause();
        new Api(sunucu.adres(), token).gida("POST", "api/v1/gida/barkod/8690000000042/favori",
                new JSONObject());
        c.resume();
        bekle(a);
        assertFalse(iceriyor(kap, "Süzme Yoğurt"));
    }
}
