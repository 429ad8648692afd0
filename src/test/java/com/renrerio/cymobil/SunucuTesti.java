package com.renrerio.cymobil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrerio.cymobil.sahte.SahteAnahtarDeposu;
import com.renrerio.cymobil.sahte.SahteSunucu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sahte sunucuya karşı çalışan testlerin ortak kurulumu ve görünüm yardımcıları. */
@RunWith(RobolectricTestRunner.class)
public abstract class SunucuTesti {

    protected SahteSunucu sunucu;
    protected Context baglam;

    @Before
    public void sunucuKur() throws Exception {
        SahteAnahtarDeposu.kaydet();
        sunucu = SahteSunucu.baslat(0);
        baglam = RuntimeEnvironment.getApplication();
        new Kasa(baglam).sunucuYaz(sunucu.adres());
    }

    @After
    public void sunucuKapat() {
        sunucu.durdur();
    }

    /** Sunucuda oturum açar ve kasaya yazar; token döner. */
    protected String oturumAc(String kullanici, String parola) throws Exception {
        JSONObject veri = new Api(sunucu.adres(), null).girisYap(kullanici, parola, "test", null);
        String token = veri.getString("token");
        new Kasa(baglam).oturumYaz(token, kullanici,
                veri.getJSONObject("kullanici").optString("ad_soyad"));
        return token;
    }

    /** 16 diğer ürün ve üç tanesi taranır: ayse'nin geçmişi 21 ürünle 20'lik ilk sayfayı aşar. */
    static void gecmisiDoldur(Api api) throws Exception {
        for (int i = 16; i >= 1; i--) api.gida("GET", String.format("api/v1/gida/barkod/86900001%05d", i), null);
        for (String b : new String[] {"8690000000011", "8690000000035", "8690000000059"}) {
            api.gida("GET", "api/v1/gida/barkod/" + b, null);
        }
    }

    /** Bu makinede kimsenin dinlemediği bir adres. */
    static String kapaliAdres() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    /** "Daha fazla"ya önce sunucu kapalıyken, sonra açıkken dokunur. */
    void dahaFazlaHataSonraTekrar(TemelActivity a, View kok) throws Exception {
        new Kasa(baglam).sunucuYaz(kapaliAdres());
        tikla(bul(kok, a.getString(R.string.daha_fazla)));
        bekle(a);
        new Kasa(baglam).sunucuYaz(sunucu.adres());
        tikla(bul(kok, a.getString(R.string.daha_fazla)));
        bekle(a);
    }

    /** Etkinliğin arka plan işleri bitene ve sonuçları ana iş parçacığına işlenene dek bekler. */
    static void bekle(TemelActivity a) {
        for (int i = 0; i < 6; i++) {
            try {
                a.arka.submit(() -> { }).get(20, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // kapanmış etkinlik: yalnız ana döngü işlenir
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Ağaçta metni (simgesi atılmış) ya da ipucu tam olarak bu olan görünümler. */
    static List<TextView> hepsi(View kok, String metin) {
        List<TextView> sonuc = new ArrayList<>();
        if (kok instanceof TextView) {
            TextView t = (TextView) kok;
            if (metin.equals(t.getText().toString().replace("\ufffc", "").trim())
                    || (t.getHint() != null && metin.contentEquals(t.getHint()))) {
                sonuc.add(t);
            }
        }
        if (kok instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) kok;
            for (int i = 0; i < g.getChildCount(); i++) sonuc.addAll(hepsi(g.getChildAt(i), metin));
        }
        return sonuc;
    }

    /** Metni ya da ipucu bu olan ilk görünüm; yoksa null. */
    static TextView bul(View kok, String metin) {
        List<TextView> l = hepsi(kok, metin);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Ağaçta metni bu parçayı içeren bir görünüm var mı. */
    static boolean iceriyor(View kok, String parca) {
        if (kok instanceof TextView && ((TextView) kok).getText().toString().contains(parca)) {
            return true;
        }
        if (kok instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) kok;
            for (int i = 0; i < g.getChildCount(); i++) if (iceriyor(g.getChildAt(i), parca)) return true;
        }
        return false;
    }

    /** Görünümü ya da tıklanabilir ilk atasını tıklar. */
    static void tikla(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
