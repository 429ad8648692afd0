package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Ana ekranın sekmeleri, açılış ekstraları ve elle barkod girişi. */
@RunWith(RobolectricTestRunner.class)
public class AnaActivityTest {

    @Test
    public void acilistaTarayiciSekmelerdeSayfalari() {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class).setup().get();
        assertEquals(0, a.secili());
        int[] sekmeler = {R.id.tara_dugmesi, R.id.sekme_gecmis, R.id.sekme_favoriler,
                R.id.sekme_kara, R.id.sekme_profil};
        FrameLayout kap = a.findViewById(R.id.sayfalar);
        View[] gorunumler = new View[5];
        for (int i = sekmeler.length - 1; i >= 0; i--) {
            a.findViewById(sekmeler[i]).performClick();
            assertEquals(i, a.secili());
            assertEquals(1, kap.getChildCount());
            if (i > 0) assertTrue(a.findViewById(sekmeler[i]).isSelected());
            gorunumler[i] = kap.getChildAt(0);
        }
        for (int i = 1; i < 5; i++) assertTrue(gorunumler[i] != gorunumler[i - 1]);
        assertTrue(kap.getChildAt(0) instanceof FrameLayout);
    }

    @Test
    public void sekmeVeMesajEkstralari() {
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
        for (Field f : R.layout.class.getFields()) {
            assertTrue(f.getName(), LayoutInflater.from(a).inflate(f.getInt(null),
                    new FrameLayout(a), false) != null);
        }
    }
}
