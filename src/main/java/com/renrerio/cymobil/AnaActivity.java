/*
 * The app's start screen. It holds the five pages of the bottom menu (scanner, history,
 * favourites, blacklist, profile) in one container and shows one at a time through sec, which
 * hides the shown page, shows the chosen one, marks its tab and colours the system bars. Pages
 * reach the session, messages and navigation through the members below. What only the activity
 * receives (permission and gallery results, the top inset, destruction) is handed on to the
 * scanner page. Pausing hides the shown page and resuming shows it again. The unread count is
 * fetched when the screen comes to the front with a session.
 */
package com.renrerio.cymobil;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Ana ekran: alt menü ve beş sayfası (tara, geçmiş, favoriler, kara liste, profil).
 */
public class AnaActivity extends TemelActivity {

    /** Sekme dizileri sayfa sırasını izler; 0 (tara) orta düğmedir, sekmesi yoktur. */
    private static final int[] SEKMELER = {0, R.id.sekme_gecmis, R.id.sekme_favoriler,
            R.id.sekme_kara, R.id.sekme_profil};
    private static final int[] SIMGELER = {0, R.id.sekme_gecmis_simge, R.id.sekme_favoriler_simge,
            R.id.sekme_kara_simge, R.id.sekme_profil_simge};
    private static final int[] YAZILAR = {0, R.id.sekme_gecmis_yazi, R.id.sekme_favoriler_yazi,
            R.id.sekme_kara_yazi, R.id.sekme_profil_yazi};

    private SayfaTara tara;
    private SayfaProfil profil;
    private Sayfa[] sayfalar;
    private FrameLayout kap;
    private int secili = -1;
    /** onPause gizledi; onResume sayfayı yeniden gösterir (ilk açılışta sec göstermiştir). */
    private boolean duraklatildi;

    /** Sunucu bildirim sayacını destekliyor mu; 404 kapatır. */
    boolean bildirimVar;
    int okunmamis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ana);
        kap = findViewById(R.id.sayfalar);
        tara = new SayfaTara(this);
        profil = new SayfaProfil(this);
        sayfalar = new Sayfa[]{tara, new SayfaGecmis(this), new SayfaFavoriler(this),
                new SayfaKaraListe(this), profil};
        for (int i = 1; i < SEKMELER.length; i++) {
            int sekme = i;
            findViewById(SEKMELER[i]).setOnClickListener(v -> sec(sekme));
        }
        findViewById(R.id.tara_dugmesi).setOnClickListener(v -> sec(0));
        findViewById(R.id.kok).setOnApplyWindowInsetsListener((v, insets) -> {
            tara.ustBoslukVer(insets.getSystemWindowInsetTop());
            return insets;
        });
        // A recreated activity (gorunumDegisti) returns to its tab and does not repeat the message.
        if (savedInstanceState != null) {
            sec(savedInstanceState.getInt("sekme"));
            return;
        }
        sec(getIntent().getIntExtra("sekme", 0));
        String ileti = getIntent().getStringExtra("mesaj");
        if (ileti != null) mesaj(ileti);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (duraklatildi) {
            duraklatildi = false;
            sayfalar[secili].goster();
        }
        if (kasa.token() != null) zilYenile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        duraklatildi = true;
        sayfalar[secili].gizle();
    }

    @Override
    protected void onSaveInstanceState(Bundle durum) {
        super.onSaveInstanceState(durum);
        durum.putInt("sekme", secili);
    }

    Kasa kasa() {
        return kasa;
    }

    /** Oturum varsa API istemcisi, yoksa null; giriş ekranına gitmez. */
    Api apiVarsa() {
        String token = kasa.token();
        return token == null ? null : new Api(kasa.sunucu(), token);
    }

    boolean oturumBitti(Api.Hata e) {
        return oturumBittiyse(e);
    }

    void mesaj(String ileti) {
        Toast.makeText(this, ileti, Toast.LENGTH_SHORT).show();
    }

    int secili() {
        return secili;
    }

    void sec(int i) {
        if (secili >= 0) sayfalar[secili].gizle();
        secili = i;
        kap.removeAllViews();
        kap.addView(sayfalar[i].gorunum());
        sayfalar[i].goster();
        for (int j = 1; j < SEKMELER.length; j++) {
            int renk = getColor(j == i ? R.color.birincil : R.color.metin_soluk);
            findViewById(SEKMELER[j]).setSelected(j == i);
            ((ImageView) findViewById(SIMGELER[j])).setImageTintList(ColorStateList.valueOf(renk));
            ((TextView) findViewById(YAZILAR[j])).setTextColor(renk);
        }
        // The scanner's dark page gets dark bars with light icons; the others follow the theme.
        boolean koyu = sayfalar[i].koyuZemin();
        int zemin = getColor(koyu ? R.color.tara_zemin : R.color.arka);
        getWindow().setStatusBarColor(zemin);
        getWindow().setNavigationBarColor(zemin);
        getWindow().getDecorView().setSystemUiVisibility(koyu || TemaSecimi.koyuMu(this) ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    void urunAc(String barkod) {
        startActivity(new Intent(this, UrunActivity.class).putExtra("barkod", barkod));
    }

    /** Okunmamış bildirim sayısını çeker; ilk başarıda bildirim işini kurar. */
    void zilYenile() {
        Api api = apiVarsa();
        if (api == null) return;
        arka.execute(() -> {
            try {
                JSONObject yanit = api.bildirimSayac();
                int sayi = yanit != null ? yanit.optInt("okunmamis") : 0;
                ana.post(() -> {
                    boolean eskiVar = bildirimVar;
                    bildirimVar = true;
                    okunmamis = sayi;
                    if (!eskiVar) MenuActivity.bildirimleriHazirla(this);
                    profil.bildirimSayisi();
                });
            } catch (Api.Hata hata) {
                // Only a 404 says the server has no notifications; other errors change nothing.
                if (hata.durum == 404) {
                    ana.post(() -> {
                        bildirimVar = false;
                        profil.bildirimSayisi();
                    });
                }
            }
        });
    }

    void girisYapildi() {
        for (Sayfa s : sayfalar) s.oturumDegisti();
        zilYenile();
        sec(4);
    }

    void cikis() {
        cikisYap();
    }

    /** Tema seçimi değişti: etkinlik aynı sekmede yeniden kurulur. */
    void gorunumDegisti() {
        recreate();
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] izinler, int[] sonuclar) {
        super.onRequestPermissionsResult(kod, izinler, sonuclar);
        if (kod == 21) {
            tara.izinSonucu(sonuclar.length > 0 && sonuclar[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onActivityResult(int kod, int sonuc, Intent veri) {
        super.onActivityResult(kod, sonuc, veri);
        if (kod == 31 && sonuc == RESULT_OK && veri != null) tara.galeridenGeldi(veri.getData());
    }

    @Override
    protected void onDestroy() {
        tara.kapat();
        super.onDestroy();
    }
}
