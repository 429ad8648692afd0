/*
 * Builds the home screen listing the modules the server exposes, with four header rows above them
 * for an announcement card, an update card, a greeting and an empty/error message. yukle fetches
 * the module list and acilis fetches update info and server settings. These two run independently,
 * so goster keeps the last list in sonModuller and ayarlariUygula re-renders it when the
 * maintenance state changes. zilYenile polls the unread count and decides whether the bell item
 * exists at all. The first successful poll also prepares the notification channel, the background
 * job and the permission. All view updates happen inside ana.post callbacks.
 */
package com.renrerio.cymobil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sunucunun mobile açtığı modüllerin menüsü; duyuru, güncelleme ve bildirim
 * zili de burada.
 */
public final class MenuActivity extends TemelActivity {

  /** Bildirim merkezine giden zil. */
  private static final int MENU_ZIL = 1;
  private static final int MENU_HESAP = 2;
  private static final int MENU_YENILE = 3;
  private static final int MENU_CIKIS = 4;
  /**
   * Request code passed with the notification permission request.
   */
  private static final int IZIN_ISTEGI = 10;

  /**
   * Modules actually shown; it stays empty during maintenance even when the server returned some.
   */
  private final List<JSONObject> moduller = new ArrayList<>();

  private ProgressBar bekle;
  private TextView bilgiYazi;
  private TextView merhaba;
  private TextView basHarf;
  private TextView bolum;

  private View duyuru;
  private View guncelleme;

  private Adaptor adaptor;

  /** Zorunlu güncelleme penceresi; açıkken yeniden açılmasın diye tutulur. */
  private AlertDialog zorunluPencere;

  /** Sunucu bakımdayken modüller listelenmez. */
  private boolean bakimda;

  /** Son gelen liste — bakım durumu değişince yeniden göstermek için. */
  private List<JSONObject> sonModuller;

  /** Sunucu bildirim destekliyorsa zil gösterilir; okunmamış sayı rozettedir. */
  private boolean bildirimVar;
  /**
   * Unread count drawn on the bell; counts above 99 show as "99+".
   */
  private int okunmamis;

  @Override
  protected void onCreate(Bundle kaydedilen) {
    super.onCreate(kaydedilen);
    setContentView(R.layout.liste);
    Ekran.hazirla(this, getString(R.string.gida_diger_moduller), true);

    bekle = findViewById(R.id.bekle);

    ListView liste = findViewById(R.id.liste);
    LayoutInflater yerlestir = LayoutInflater.from(this);

    View duyuruView = yerlestir.inflate(R.layout.duyuru, liste, false);
    duyuru = duyuruView.findViewById(R.id.duyuru);
    // Header order is announcement, update, greeting and message, so four header rows precede the
    // first module.
    liste.addHeaderView(duyuruView, null, false);

    // Yalnız güncelleme varken görünür.
    View guncellemeView = yerlestir.inflate(R.layout.guncelleme, liste, false);
    guncelleme = guncellemeView.findViewById(R.id.guncelleme);
    liste.addHeaderView(guncellemeView, null, false);

    View karsilamaView = yerlestir.inflate(R.layout.karsilama, liste, false);
    basHarf = karsilamaView.findViewById(R.id.bas_harf);
    merhaba = karsilamaView.findViewById(R.id.merhaba);
    ((TextView) karsilamaView.findViewById(R.id.sunucu)).setText(kasa.sunucu());
    bolum = karsilamaView.findViewById(R.id.bolum);

    // The greeting header is not selectable, so it needs its own click listener to open the
    // account screen.
    karsilamaView.setOnClickListener(v ->
        startActivity(new Intent(this, HesapActivity.class)));

    liste.addHeaderView(karsilamaView, null, false);

    View bosView = yerlestir.inflate(R.layout.bos, liste, false);
    bilgiYazi = bosView.findViewById(R.id.bilgi);
    liste.addHeaderView(bosView, null, false);

    adaptor = new Adaptor();
    liste.setAdapter(adaptor);

    liste.setOnItemClickListener((nerede, tiklanan, sira, kimlik) -> {
      // With four headers, position 4 maps to module 0.
      int indeks = sira - liste.getHeaderViewsCount();

      if (indeks < 0 || indeks >= moduller.size()) {
        return;
      }

      Intent istek = new Intent(this, ListeActivity.class);
      istek.putExtra("modul", moduller.get(indeks).toString());
      startActivity(istek);
    });

    yukle();
    // The two requests may finish in either order; ayarlariUygula re-runs goster if maintenance is
    // switched after the list has arrived.
    acilis();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Hesap ekranından dönünce ad değişmiş olabilir.
    basHarf.setText(Bicim.basHarfler(kasa.adSoyad()));
    merhaba.setText(getString(R.string.merhaba, kasa.adSoyad()));

    // Bildirimlerden dönünce okunmamış sayı değişmiş olabilir.
    zilYenile();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Zil yalnız sunucu bildirim destekliyorsa.
    if (bildirimVar) {
      // The bell uses a custom action view, so its taps go to the view's listener and never reach
      // onOptionsItemSelected.
      MenuItem zil = menu.add(0, MENU_ZIL, 0, R.string.bildirimler)
          .setActionView(R.layout.zil);
      zil.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      View zilView = zil.getActionView();
      zilView.setOnClickListener(v ->
          startActivity(new Intent(this, BildirimActivity.class)));

      TextView sayi = zilView.findViewById(R.id.sayi);
      sayi.setText(okunmamis > 99 ? "99+" : String.valueOf(okunmamis));
      sayi.setVisibility(okunmamis > 0 ? View.VISIBLE : View.GONE);
    }

    menu.add(0, MENU_HESAP, 1, R.string.hesabim)
        .setIcon(R.drawable.i_kisi)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    menu.add(0, MENU_YENILE, 2, R.string.yenile)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    menu.add(0, MENU_CIKIS, 3, R.string.cikis)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_HESAP:
        startActivity(new Intent(this, HesapActivity.class));
        return true;

      case MENU_CIKIS:
        // The spinner is shown before cikisYap starts so the logout is visibly in progress.
        bekle.setVisibility(View.VISIBLE);
        cikisYap();
        return true;

      case MENU_YENILE:
        yukle();

        // Zil ve açılış bilgileri de yenilenir.
        zilYenile();
        // A refresh repeats all three requests; an open mandatory-update dialog is not stacked
        // again because of the check in zorunluUyariGoster.
        acilis();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void yukle() {
    Api api = api();

    if (api == null) {
      return;
    }

    bekle.setVisibility(View.VISIBLE);
    bilgiYazi.setVisibility(View.GONE);

    arka.execute(() -> {
      try {
        JSONObject yanit = api.menu();
        JSONArray dizi = yanit.optJSONArray("data");

        List<JSONObject> gelen = new ArrayList<>();

        for (int i = 0; dizi != null && i < dizi.length(); i++) {
          gelen.add(dizi.getJSONObject(i));
        }

        ana.post(() -> goster(gelen));
      } catch (Api.Hata hata) {
        ana.post(() -> {
          bekle.setVisibility(View.INVISIBLE);

          if (!oturumBittiyse(hata)) {
            // 404 means the server has no mobile menu and gets its own message; other errors show
            // the server text unless oturumBittiyse handles them.
            bilgiGoster(hata.durum == 404 ? getString(R.string.hata_menu_yok) : hata.getMessage());
          }
        });
      } catch (Exception e) {
        ana.post(() -> {
          bekle.setVisibility(View.INVISIBLE);
          bilgiGoster(getString(R.string.hata_beklenmedik));
        });
      }
    });
  }

  /**
   * Okunmamış sayıyı çek, zili buna göre kur ya da kaldır.
   *
   * <p>404 sunucuda bildirim olmadığını gösterir; zil sessizce kaldırılır.
   */
  private void zilYenile() {
    Api api = api();

    if (api == null) {
      return;
    }

    arka.execute(() -> {
      try {
        JSONObject yanit = api.bildirimSayac();
        // A null response counts as zero unread.
        int sayi = yanit != null ? yanit.optInt("okunmamis") : 0;

        ana.post(() -> {
          boolean eskiVar = bildirimVar;
          // Any successful count turns the bell on; eskiVar tells whether this is the first time
          // it appeared.
          bildirimVar = true;
          okunmamis = sayi;

          invalidateOptionsMenu();

          // İlk gelişte kanal, arka plan işi ve izin hazırlanır.
          if (!eskiVar) {
            // Runs again only if a 404 had turned the bell off in between.
            bildirimleriHazirla(this);
          }
        });
      } catch (Api.Hata hata) {
        ana.post(() -> {
          // Only a 404 removes the bell, and only if it is shown; other errors leave the current
          // bell untouched.
          if (hata.durum == 404 && bildirimVar) {
            bildirimVar = false;
            invalidateOptionsMenu();
          }
        });
      }
    });
  }

  /**
   * Kanalı kur, arka plan işini kur, gerekirse bildirim izni iste.
   */
  static void bildirimleriHazirla(Activity a) {
    BildirimIsi.kanalKur(a);
    BildirimIsi.kur(a);

    // Bildirim izni Android 13'ten itibaren sorulur.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {

      a.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, IZIN_ISTEGI);
    }
  }

  /**
   * Açılış: güncelleme denetimi ve sunucu ayarları bir çağrıda döner.
   *
   * <p>Uç yoksa (404) yalnız sürüm ucu sorgulanır.
   */
  private void acilis() {
    Api api = api();

    if (api == null) {
      return;
    }

    // The installed version code is sent in the opening payload and reused for the fallback
    // version query.
    int kod = Surum.kod(this);

    JSONObject veri = new JSONObject();

    try {
      NotificationManager nm = getSystemService(NotificationManager.class);

      // Describes the device to the server, including whether notifications are enabled; if
      // building the payload fails, no request is sent.
      veri.put("cihaz", kasa.cihazKimligi())
          .put("platform", "android")
          .put("surum", Surum.ad(this))
          .put("kod", kod)
          .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
          .put("isletim", "Android " + Build.VERSION.RELEASE)
          .put("bildirim", nm != null && nm.areNotificationsEnabled());
    } catch (JSONException ignored) {
      return;
    }

    arka.execute(() -> {
      try {
        JSONObject yanit = api.acilis(veri);

        ana.post(() -> {
          guncellemeGoster(yanit);
          ayarlariUygula(yanit != null ? yanit.optJSONObject("ayarlar") : null);
        });

        // Returning here skips the version-endpoint fallback below.
        return;
      } catch (Api.Hata hata) {
        // Açılış ucu yoksa sürüm ucuna düşülür; başka hatalarda vazgeçilir.
        if (hata.durum != 404) {
          return;
        }
      }

      try {
        // The fallback only brings update info, so settings such as the announcement and
        // maintenance state are left as they were.
        JSONObject yanit = api.surum(kod);
        ana.post(() -> guncellemeGoster(yanit));
      } catch (Api.Hata yok) {
        // Sürüm sorgusu da olmazsa güncelleme gösterilmez.
      }
    });
  }

  /**
   * Sunucunun gönderdiği ayarları uygula: destek bilgisi, bildirim aralığı,
   * bakım ve duyuru kartı.
   */
  private void ayarlariUygula(JSONObject ayar) {
    if (ayar == null) {
      return;
    }

    kasa.destekYaz(ayar.optString("destek", ""));

    // Aralık değiştiyse bildirim işi yeniden kurulur.
    if (kasa.bildirimAraligiYaz(ayar.optInt("bildirim_araligi", 15)) && bildirimVar) {
      BildirimIsi.kur(this);
    }

    JSONObject bakimNesne = ayar.optJSONObject("bakim");
    JSONObject duyuruNesne = ayar.optJSONObject("duyuru");
    boolean eskiBakimda = bakimda;
    // Precedence is a "bakim" object, then an announcement with non-empty text, then the
    // "bakim_acik" flag, and otherwise no card.
    bakimda = bakimNesne != null;

    if (bakimda) {
      kartGoster(getString(R.string.bakim_baslik), bakimNesne.optString("mesaj"),
          R.color.hata, R.color.hata_yumusak);
    } else if (duyuruNesne != null && !duyuruNesne.optString("metin").isEmpty()) {
      // Duyuru kartı türüne göre renklenir.
      String tur = duyuruNesne.optString("tur", "bilgi");

      if ("uyari".equals(tur)) {
        kartGoster(getString(R.string.duyuru_uyari), duyuruNesne.optString("metin"),
            R.color.uyari, R.color.uyari_yumusak);
      } else if ("basari".equals(tur)) {
        kartGoster(getString(R.string.duyuru_basari), duyuruNesne.optString("metin"),
            R.color.basari, R.color.basari_yumusak);
      } else {
        kartGoster(getString(R.string.duyuru_bilgi), duyuruNesne.optString("metin"),
            R.color.birincil, R.color.birincil_yumusak);
      }
    } else if (ayar.optBoolean("bakim_acik")) {
      // Bakım açık ama liste gizlenmiyor; yalnız uyarı kartı gösterilir.
      kartGoster(getString(R.string.bakim_yonetici), "", R.color.uyari, R.color.uyari_yumusak);
    } else {
      duyuru.setVisibility(View.GONE);
    }

    // Bakım durumu değiştiyse son liste yeniden gösterilir.
    if (eskiBakimda != bakimda && sonModuller != null) {
      goster(sonModuller);
    }
  }

  private void kartGoster(String baslik, String metin, int renk, int dolgu) {
    // Yumuşak zemin, ana renkte kontur ve başlık.
    GradientDrawable yuvarlak = new GradientDrawable();

    float yogunluk = getResources().getDisplayMetrics().density;

    // The radius is 16dp; the stroke is at least one pixel, so a density of 0.75 still gives 1 and
    // 2.625 gives 2.
    yuvarlak.setCornerRadius(16 * yogunluk);
    yuvarlak.setColor(getColor(dolgu));
    yuvarlak.setStroke(Math.max(1, (int) yogunluk), getColor(renk));

    duyuru.setBackground(yuvarlak);

    TextView baslikYazi = duyuru.findViewById(R.id.duyuru_baslik);
    baslikYazi.setText(baslik);
    baslikYazi.setTextColor(getColor(renk));

    TextView metinYazi = duyuru.findViewById(R.id.duyuru_metin);
    metinYazi.setText(metin);
    // An empty body hides the text line, as with the admin maintenance card.
    metinYazi.setVisibility(metin.isEmpty() ? View.GONE : View.VISIBLE);

    duyuru.setVisibility(View.VISIBLE);
  }

  private void guncellemeGoster(JSONObject yanit) {
    JSONObject son = yanit != null ? yanit.optJSONObject("son") : null;

    // The card appears only when both the "son" object and the "guncelleme_var" flag are present.
    if (son == null || !yanit.optBoolean("guncelleme_var")) {
      guncelleme.setVisibility(View.GONE);
      return;
    }

    // The download link falls back to the top-level "sayfa" value when "son" has no "indir".
    String indir = son.optString("indir", yanit.optString("sayfa"));
    String baslik = getString(R.string.guncelleme_var, son.optString("surum"));

    ((TextView) guncelleme.findViewById(R.id.guncelleme_baslik)).setText(baslik);

    TextView not = guncelleme.findViewById(R.id.guncelleme_not);
    String notlar = son.optString("notlar", "");
    not.setText(notlar);
    not.setVisibility(notlar.isEmpty() ? View.GONE : View.VISIBLE);

    guncelleme.findViewById(R.id.guncelleme_indir).setOnClickListener(v -> {
      Surum.ac(this, indir);
    });

    guncelleme.setVisibility(View.VISIBLE);

    if (yanit.optBoolean("zorunlu")) {
      zorunluUyariGoster(baslik, notlar, indir);
    }
  }

  /**
   * Zorunlu güncellemede kapatılamayan pencere; indir tuşu bağlantıyı açıp
   * ekranı kapatır.
   */
  private void zorunluUyariGoster(String baslik, String notlar, String indir) {
    // acilis can run again on refresh, so an already open dialog is not replaced with a second
    // one.
    if (zorunluPencere != null && zorunluPencere.isShowing()) {
      return;
    }

    String govde = getString(R.string.guncelleme_zorunlu)
        + (notlar.isEmpty() ? "" : "\n\n" + notlar);

    // The dialog cannot be cancelled, so the only way out is the download button, which also
    // closes this screen.
    zorunluPencere = new AlertDialog.Builder(this)
        .setTitle(baslik)
        .setMessage(govde)
        .setCancelable(false)
        .setPositiveButton(R.string.indir, (pencere, tus) -> {
          Surum.ac(this, indir);
          finish();
        })
        .show();
  }

  /**
   * The full server list is saved even in maintenance, so it can be shown once maintenance ends.
   */
  private void goster(List<JSONObject> gelen) {
    bekle.setVisibility(View.INVISIBLE);

    // Bakım durumu değişince yeniden göstermek için saklanır.
    sonModuller = gelen;

    moduller.clear();

    // Bakımdayken modüller listelenmez.
    if (!bakimda) {
      moduller.addAll(gelen);
    }

    adaptor.notifyDataSetChanged();

    // The section heading is hidden whenever no module rows are visible, including during
    // maintenance.
    bolum.setVisibility(moduller.isEmpty() ? View.GONE : View.VISIBLE);

    if (bakimda) {
      // During maintenance the card explains the state, so the empty-list message stays hidden.
      bilgiYazi.setVisibility(View.GONE);
      return;
    }

    // The empty message depends on the server list, not on the visible list.
    if (gelen.isEmpty()) {
      bilgiGoster(getString(R.string.menu_bos));
    } else {
      bilgiYazi.setVisibility(View.GONE);
    }
  }

  private void bilgiGoster(String metin) {
    bilgiYazi.setText(metin);
    bilgiYazi.setVisibility(View.VISIBLE);
  }

  private final class Adaptor extends BaseAdapter {

    @Override
    public int getCount() {
      return moduller.size();
    }

    @Override
    public Object getItem(int sira) {
      return moduller.get(sira);
    }

    @Override
    public long getItemId(int sira) {
      // Position is the id, since module entries carry no id used here.
      return sira;
    }

    @Override
    public View getView(int sira, View donusum, ViewGroup ebeveyn) {
      if (donusum == null) {
        donusum = LayoutInflater.from(MenuActivity.this)
            .inflate(R.layout.menu_satiri, ebeveyn, false);
      }

      JSONObject modul = moduller.get(sira);
      String baslik = modul.optString("baslik");

      TextView harf = donusum.findViewById(R.id.harf);
      harf.setText(Bicim.basHarfler(baslik));

      // Her modül adına göre sabit bir renk alır.
      GradientDrawable zemin = new GradientDrawable();
      zemin.setShape(GradientDrawable.RECTANGLE);
      zemin.setCornerRadius(12 * getResources().getDisplayMetrics().density);
      // The color key is the "modul" value, or the title when that is missing, so a module keeps
      // its color between loads.
      zemin.setColor(Bicim.renk(modul.optString("modul", baslik)));
      harf.setBackground(zemin);

      ((TextView) donusum.findViewById(R.id.baslik)).setText(baslik);

      StringBuilder ozeti = new StringBuilder();
      JSONArray alanlar = modul.optJSONArray("alanlar");

      // At most four field labels are joined; for example, labels "Ad", "Tarih" and "Tutar" become
      // "Ad · Tarih · Tutar".
      for (int i = 0; alanlar != null && i < alanlar.length() && i < 4; i++) {
        JSONObject alan = alanlar.optJSONObject(i);

        if (alan != null) {
          ozeti.append(ozeti.length() > 0 ? " · " : "").append(alan.optString("etiket"));
        }
      }

      TextView ozet = donusum.findViewById(R.id.ozet);
      ozet.setText(ozeti);
      ozet.setVisibility(ozeti.length() == 0 ? View.GONE : View.VISIBLE);

      return donusum;
    }
  }
}
