/*
 * Shows one module's records as a paged list and opens the detail or form screens from it. The
 * module JSON comes in through the intent, and yukle fetches pages in the background. Results are
 * merged into kayitlar only inside ana.post, and the adapter reads that list directly. A page-1
 * load replaces the list, while later pages are appended through the footer. The same response
 * also sets the add permission and the options passed on to the other screens. Both the detail and
 * form screens report back through onActivityResult, which reloads from page 1.
 */
package com.renrerio.cymobil;

import android.content.Intent;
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
 * Modülün kayıt listesi.
 * Sayfalı gelir; listenin sonuna gelince "Daha fazla" ile sıradaki sayfa eklenir.
 * İlk alan başlık, rozet alanı rozet, ardından görünür alanlar açıklama satırıdır.
 */
public final class ListeActivity extends TemelActivity {

  /**
   * Menu item ids and request codes; onActivityResult does not branch on FORM versus DETAY, since
   * any RESULT_OK reloads the list.
   */
  private static final int MENU_YENILE = 1;
  private static final int MENU_EKLE = 2;
  private static final int FORM = 1;
  private static final int DETAY = 2;


  /**
   * Records from every page loaded so far, in server order; the adapter and the click handler both
   * index into it.
   */
  private final List<JSONObject> kayitlar = new ArrayList<>();

  private JSONObject modul;
  private JSONObject rozetAlani;

  private ProgressBar bekle;
  private TextView bilgi;
  private View dahaFazla;

  private Adaptor adaptor;

  /** Yüklenen son sayfa; "daha fazla" buna bir ekler. */
  private int sayfa = 1;
  /** Aynı anda tek yükleme. */
  private boolean yukleniyor;

  /** Modülde ekleme var mı — sunucu "meta.izin.ekle" ile söyler. */
  private boolean ekleyebilir;
  /** Sunucunun verdiği form seçenekleri; detay ve form ekranlarına aktarılır. */
  private JSONObject secenekler;

  @Override
  protected void onCreate(Bundle kaydedilen) {
    super.onCreate(kaydedilen);

    try {
      // A missing or malformed extra raises one of the caught exceptions and the screen closes
      // before any view is set.
      modul = new JSONObject(getIntent().getStringExtra("modul"));
    } catch (JSONException | NullPointerException e) {
      // Modül bilgisiz ekran açılmasın.
      finish();
      return;
    }

    setContentView(R.layout.liste);
    Ekran.hazirla(this, modul.optString("baslik"), true);
    rozetAlani = Bicim.rozetAlani(modul);

    bekle = findViewById(R.id.bekle);

    ListView liste = findViewById(R.id.liste);
    LayoutInflater yerlestir = LayoutInflater.from(this);

    // Boş liste ve hata mesajı için başlık satırı.
    View bosView = yerlestir.inflate(R.layout.bos, liste, false);
    bilgi = bosView.findViewById(R.id.bilgi);
    // Passing false for selectable means the header never reaches the item-click listener.
    liste.addHeaderView(bosView, null, false);

    // "Daha fazla" dokunuşu da tıklama olarak iletilir; yönlendirmesi tıklamada.
    View dahaView = yerlestir.inflate(R.layout.daha_fazla, liste, false);
    dahaFazla = dahaView.findViewById(R.id.daha_fazla);
    // The footer is added as selectable so its taps arrive in the item-click listener below.
    liste.addFooterView(dahaView, null, true);

    // Sınır çizgisi yalnız satırlar arasında olsun, başlık/altlığa taşmasın.
    liste.setFooterDividersEnabled(false);
    liste.setHeaderDividersEnabled(false);

    adaptor = new Adaptor();
    liste.setAdapter(adaptor);
    liste.setOnItemClickListener((nerede, tiklanan, sira, kimlik) -> {
      if (tiklanan == dahaView) {
        // The footer row stays in the list even when its button is hidden, so a tap only loads
        // more while the button is visible.
        if (dahaFazla.getVisibility() == View.VISIBLE) {
          yukle(sayfa + 1);
        }
        return;
      }

      // sira counts the single header row, so position 1 maps to record 0.
      int indeks = sira - liste.getHeaderViewsCount();

      if (indeks < 0 || indeks >= kayitlar.size()) {
        return;
      }

      Intent istek = new Intent(this, DetayActivity.class);
      istek.putExtra("modul", modul.toString());
      istek.putExtra("kayit", kayitlar.get(indeks).toString());

      // Seçenekler de detay ekranına gider.
      if (secenekler != null) {
        istek.putExtra("secenekler", secenekler.toString());
      }

      startActivityForResult(istek, DETAY);
    });

    yukle(1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Ekle yalnız izin varsa ve modülün formu varsa görünür.
    JSONArray formAlanlari = modul.optJSONArray("form");

    // ekleyebilir is false until the first load answers, so the add item appears only after
    // invalidateOptionsMenu rebuilds the menu.
    if (ekleyebilir && formAlanlari != null && formAlanlari.length() > 0) {
      menu.add(0, MENU_EKLE, 0, R.string.ekle)
          .setIcon(R.drawable.i_ekle)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    menu.add(0, MENU_YENILE, 1, R.string.yenile)
        .setIcon(R.drawable.i_yenile)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == MENU_YENILE) {
      yukle(1);
      return true;
    }

    if (item.getItemId() == MENU_EKLE) {
      Intent istek = new Intent(this, FormActivity.class);
      istek.putExtra("modul", modul.toString());

      if (secenekler != null) {
        istek.putExtra("secenekler", secenekler.toString());
      }

      startActivityForResult(istek, FORM);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int istek, int sonuc, Intent veri) {
    super.onActivityResult(istek, sonuc, veri);

    // Form veya detay başarıyla dönünce liste baştan yüklenir.
    if (sonuc == RESULT_OK) {
      // If a load is already running, yukle's guard skips this reload.
      yukle(1);

      if (veri != null) {
        bilgi(veri.getStringExtra("mesaj"));
      }
    }
  }

  /**
   * Loads one page; sayfa changes only on success, so a failed "more" tap retries the same page
   * number next time.
   */
  private void yukle(int istenenSayfa) {
    Api api = api();

    // The yukleniyor flag keeps a second tap or refresh from starting an overlapping request until
    // the running one clears it.
    if (api == null || yukleniyor) {
      return;
    }

    yukleniyor = true;
    bekle.setVisibility(View.VISIBLE);
    bilgi.setVisibility(View.GONE);

    String uc = modul.optString("liste");

    // The response is parsed into a local list off the UI, so kayitlar is never touched outside
    // ana.post.
    arka.execute(() -> {
      try {
        JSONObject yanit = api.liste(uc, istenenSayfa);
        JSONArray kayitDizisi = yanit.optJSONArray("data");
        JSONObject sayfalama = yanit.optJSONObject("meta");

        List<JSONObject> eklenecek = new ArrayList<>();

        // A missing "data" array yields an empty page rather than an error.
        for (int i = 0; kayitDizisi != null && i < kayitDizisi.length(); i++) {
          eklenecek.add(kayitDizisi.getJSONObject(i));
        }

        // Without a "meta" object there is no next page, no add permission, and the earlier
        // options are kept.
        boolean devamVar = sayfalama != null && sayfalama.optBoolean("var_sonraki", false);

        JSONObject izin = sayfalama != null ? sayfalama.optJSONObject("izin") : null;
        JSONObject gelenSecenekler = sayfalama != null ? sayfalama.optJSONObject("secenekler") : null;

        ana.post(() -> {
          yukleniyor = false;
          bekle.setVisibility(View.INVISIBLE);

          // Only a page-1 load clears the list; for example, page 2 appends after page 1's rows.
          if (istenenSayfa == 1) {
            kayitlar.clear();
          }

          kayitlar.addAll(eklenecek);
          sayfa = istenenSayfa;

          if (gelenSecenekler != null) {
            secenekler = gelenSecenekler;
          }

          boolean yeniEkleyebilir = izin != null && izin.optBoolean("ekle", false);

          // The menu is rebuilt only when the add permission actually flips, not on every page.
          if (yeniEkleyebilir != ekleyebilir) {
            ekleyebilir = yeniEkleyebilir;
            invalidateOptionsMenu();
          }

          adaptor.notifyDataSetChanged();
          dahaFazla.setVisibility(devamVar ? View.VISIBLE : View.GONE);

          if (kayitlar.isEmpty()) {
            bilgiGoster(getString(R.string.liste_bos));
          }
        });
      } catch (Api.Hata hata) {
        ana.post(() -> {
          yukleniyor = false;
          bekle.setVisibility(View.INVISIBLE);

          if (!oturumBittiyse(hata)) {
            // A 404 is shown as the module-closed message; other server errors show their own text
            // unless oturumBittiyse handles them.
            bilgiGoster(hata.durum == 404 ? getString(R.string.hata_modul_kapali) : hata.getMessage());
          }
        });
      } catch (Exception e) {
        ana.post(() -> {
          yukleniyor = false;
          bekle.setVisibility(View.INVISIBLE);
          bilgiGoster(getString(R.string.hata_beklenmedik));
        });
      }
    });
  }

  private void bilgiGoster(String metin) {
    bilgi.setText(metin);
    bilgi.setVisibility(View.VISIBLE);
  }

  private final class Adaptor extends BaseAdapter {

    @Override
    public int getCount() {
      return kayitlar.size();
    }

    @Override
    public Object getItem(int sira) {
      return kayitlar.get(sira);
    }

    @Override
    public long getItemId(int sira) {
      // Row ids come from the record's "id" and are 0 when it is absent.
      return kayitlar.get(sira).optLong("id");
    }

    @Override
    public View getView(int sira, View donusum, ViewGroup ebeveyn) {
      if (donusum == null) {
        donusum = LayoutInflater.from(ListeActivity.this)
            .inflate(R.layout.satir, ebeveyn, false);
      }

      JSONObject kayit = kayitlar.get(sira);

      // The visible field list is rebuilt on every row bind, and the badge field is dropped so it
      // never repeats in the description lines.
      List<JSONObject> gorunurAlanlar = Bicim.digerAlanlar(modul);
      gorunurAlanlar.remove(rozetAlani);

      ((TextView) donusum.findViewById(R.id.baslik)).setText(Bicim.baslik(modul, kayit));

      TextView rozet = donusum.findViewById(R.id.rozet);
      String rozetYazi = rozetAlani == null ? "—" : Bicim.deger(rozetAlani, kayit);
      rozet.setText(rozetYazi);
      // "—" marks an empty value; such a badge is hidden instead of drawn.
      rozet.setVisibility("—".equals(rozetYazi) ? View.GONE : View.VISIBLE);

      // İlk görünür alan açıklama, sonraki iki alan alt satırdır.
      TextView aciklama = donusum.findViewById(R.id.aciklama);
      String aciklamaYazi = gorunurAlanlar.isEmpty()
          ? "—"
          : Bicim.kisa(gorunurAlanlar.get(0), kayit);
      aciklama.setText(aciklamaYazi);
      aciklama.setVisibility("—".equals(aciklamaYazi) ? View.GONE : View.VISIBLE);

      StringBuilder altNot = new StringBuilder();

      // With visible fields [A, B, C, D], A is the description, B and C are joined as "b · c", and
      // D is not shown; "—" values are skipped without leaving a separator.
      for (int i = 1; i < gorunurAlanlar.size() && i <= 2; i++) {
        String deger = Bicim.kisa(gorunurAlanlar.get(i), kayit);

        if (!"—".equals(deger)) {
          altNot.append(altNot.length() > 0 ? " · " : "").append(deger);
        }
      }

      TextView alt = donusum.findViewById(R.id.alt);
      alt.setText(altNot);
      alt.setVisibility(altNot.length() == 0 ? View.GONE : View.VISIBLE);

      return donusum;
    }
  }
}
