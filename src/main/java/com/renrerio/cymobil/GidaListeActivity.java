/*
 * Shows one of four server lists (favorites, scan history, blacklist or the E-code dictionary),
 * chosen by the "tur" intent extra, and lets the user page through, search, add to or remove from
 * them. onCreate fixes the list type and title. Every onResume goes back to page 1 and calls
 * yukle, which builds the request path, fetches it on the arka executor and posts the result
 * through ana to ciz. ciz either rebuilds the list or appends to it, based on the shared sayfa
 * field. Every write goes through istek, which reloads the list from page 1 once the server
 * accepts it.
 */
package com.renrerio.cymobil;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gıda uygulamasının liste ekranı: favoriler, geçmiş, kara liste ya da E kodu
 * sözlüğü (hangisi olduğu bir "tur" parametresinden gelir).
 * <p>
 * Favoriler ve geçmiş barkod içerdiği için satıra dokununca o ürünün ayrıntısına
 * gider; kara liste yalnızca metin (içerik/E kodu/marka) tuttuğundan satırı salt
 * okunur, bakımı için kendi çıkarma düğmesi vardır.
 */
public final class GidaListeActivity extends TemelActivity {

    /**
     * Menu item ids; they only need to differ from each other so onOptionsItemSelected can tell
     * the two actions apart.
     */
    private static final int MENU_EKLE = 1;
    private static final int MENU_TEMIZLE = 2;

    /**
     * After onCreate this is always one of "favoriler", "gecmis", "kara-liste" or "ekodlar". It
     * decides the title, the menu items, the request path and which row builder ciz uses.
     */
    private String tur;
    private LinearLayout icerik;
    private ProgressBar bekle;
    /**
     * 1-based page number, sent to the server only for favorites and history. ciz reads it to
     * decide whether to clear the list (1) or append to it (above 1).
     */
    private int sayfa = 1;
    /**
     * Set in onDestroy so a list fetch that finishes after the screen is gone does not touch its
     * views.
     */
    private boolean kapandi;

    /** Sözlük araması — sunucunun `ara` parametresine gider; boş ise bütün liste. */
    private String arama = "";

    @Override protected void onCreate(Bundle kayit) {
        super.onCreate(kayit);
        setContentView(R.layout.gida_sayfa);

        tur = getIntent().getStringExtra("tur");
        // A missing extra becomes "", which the switch below then turns into the favorites list.
        if (tur == null) tur = "";
        int baslik;
        switch (tur) {
            case "kara-liste": baslik = R.string.gida_kara_liste; break;
            case "gecmis":     baslik = R.string.gida_gecmis;     break;
            case "ekodlar":    baslik = R.string.gida_sozluk;     break;
            // The default case rewrites tur as well as picking the title, so any unknown value
            // behaves exactly like "favoriler". For example, "" later produces the path
            // api/v1/gida/favoriler?sayfa=1.
            default:           tur = "favoriler"; baslik = R.string.gida_favoriler; break;
        }
        Ekran.hazirla(this, getString(baslik), true);

        icerik = findViewById(R.id.icerik);
        bekle = findViewById(R.id.bekle);
    }

    @Override protected void onResume() {
        super.onResume();
        // Each return to the screen throws away any extra pages already loaded and refetches, so
        // the list reflects changes made while another screen was in front.
        sayfa = 1;
        yukle();
    }

    @Override protected void onDestroy() {
        kapandi = true;
        super.onDestroy();
    }

    // ---- Üst çubuk düğmeleri ----

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Only the blacklist can be added to from here, and only history can be cleared. Favorites
        // and the dictionary get no menu items.
        if ("kara-liste".equals(tur)) {
            menu.add(0, MENU_EKLE, 0, R.string.gida_ekle)
                    .setIcon(R.drawable.i_ekle)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if ("gecmis".equals(tur)) {
            menu.add(0, MENU_TEMIZLE, 0, R.string.gida_gecmisi_temizle)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem oge) {
        if (oge.getItemId() == MENU_EKLE) {
            karaListeEkle();
            return true;
        }
        if (oge.getItemId() == MENU_TEMIZLE) {
            // Asks for confirmation first. On confirm, one DELETE clears the whole history, and
            // istek then reloads page 1, which draws the empty-history text.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.gida_gecmis_sorusu)
                    .setPositiveButton(R.string.temizle,
                            (d, w) -> istek("DELETE", "api/v1/gida/gecmis", null))
                    .setNegativeButton(R.string.vazgec, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(oge);
    }

    // ---- Listeyi getir ----

    private void yukle() {
        Api api = api();
        // Without an Api object nothing is requested and the spinner is never shown.
        if (api == null) return;
        bekle.setVisibility(View.VISIBLE);
        String yol;
        switch (tur) {
            case "kara-liste": yol = "api/v1/gida/kara-liste"; break;
            case "ekodlar":
                // The dictionary takes the search term instead of a page number, and only when the
                // term is not empty. Uri.encode escapes it, so "E 951" becomes "?ara=E%20951".
                yol = "api/v1/gida/ekodlar"
                        + (arama.isEmpty() ? "" : "?ara=" + Uri.encode(arama));
                break;
            // Favorites and history share one pattern. The tur value itself is the last path
            // segment.
            default:           yol = "api/v1/gida/" + tur + "?sayfa=" + sayfa; break;
        }
        // yol is assigned inside the switch, so it is not effectively final. This copy is what the
        // background lambda captures.
        String istekYolu = yol;
        // The page this request is for; a reload to a lower page makes its response stale.
        int istenen = sayfa;
        arka.execute(() -> {
            try {
                // Blocking call, which is why it runs on arka and not in the UI callbacks.
                JSONObject sonuc = api.gida("GET", istekYolu, null);
                ana.post(() -> {
                    // The screen may have been destroyed, or reloaded from a lower page, while the
                    // request was running. In that case the result is dropped.
                    if (kapandi || istenen > sayfa) return;
                    bekle.setVisibility(View.INVISIBLE);
                    // optJSONArray and optJSONObject return null when "data" or "meta" is missing
                    // or has another type, and ciz treats a null array as an empty list.
                    ciz(sonuc.optJSONArray("data"), sonuc.optJSONObject("meta"));
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    // A failed later page steps sayfa back, so the next "more" tap asks for it again.
                    if (istenen > 1) sayfa = Math.min(sayfa, istenen - 1);
                    // The message appears only when oturumBittiyse(e) returns false.
                    if (!oturumBittiyse(e)) bilgi(e.getMessage());
                });
            }
        });
    }

    private void ciz(JSONArray dizi, JSONObject meta) {
        if (sayfa == 1) {
            // Page 1 starts from an empty container, so the search box (dictionary only) is always
            // the first child.
            icerik.removeAllViews();
            // Sözlükte en üste arama kutusu konur.
            if ("ekodlar".equals(tur)) aramaKutusu();
        } else if (icerik.getChildCount() > 0) {
            // "daha fazla" düğmesini at; sonra yeni sayfayı uca ekleyeceğiz.
            icerik.removeViewAt(icerik.getChildCount() - 1);
        }

        // An empty later page just returns. The "more" button is already gone, so paging stops. An
        // empty first page shows a type-specific placeholder instead.
        if (dizi == null || dizi.length() == 0) {
            if (sayfa == 1) {
                TextView bos = GidaArayuz.metin(this, getString(
                        "kara-liste".equals(tur) ? R.string.gida_kara_liste_bos
                        : "gecmis".equals(tur) ? R.string.gida_gecmis_bos
                        : "ekodlar".equals(tur) ? R.string.gida_bilgi_yok : R.string.gida_favori_bos),
                        15, R.color.metin_soluk);
                bos.setGravity(Gravity.CENTER);
                bos.setPadding(GidaArayuz.dp(this, 16), GidaArayuz.dp(this, 48), GidaArayuz.dp(this, 16), 0);
                icerik.addView(bos);
            }
            return;
        }
        for (int i = 0; i < dizi.length(); i++) {
            JSONObject oge = dizi.optJSONObject(i);
            switch (tur) {
                case "kara-liste": icerik.addView(karaSatir(oge)); break;
                case "ekodlar":    icerik.addView(ekodSatir(oge)); break;
                default:           icerik.addView(urunSatir(oge)); break;
            }
        }

        // The "more" button is added only when the server's meta says var_sonraki is true. Its
        // click moves to the next page, and the next ciz replaces it with that page's rows.
        if (meta != null && meta.optBoolean("var_sonraki")) {
            Button daha = GidaArayuz.dugme(this, getString(R.string.daha_fazla), false);
            daha.setOnClickListener(v -> { sayfa++; yukle(); });
            icerik.addView(daha);
        }
    }

    /** Sözlüğün üstüne konan arama kutusu (sunucuyla, yazınca değil Enter'le). */
    private void aramaKutusu() {
        // Rebuilt on every page-1 draw, so setText(arama) puts the current term back after the
        // list is cleared.
        EditText kutu = new EditText(this, null, 0, R.style.AlanKutusu);
        kutu.setHint(R.string.gida_ekod_ara);
        kutu.setText(arama);
        kutu.setSingleLine(true);
        kutu.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not only the search key, trims the text, stores it in arama and
        // reloads from page 1. Returning true consumes the action. An empty term brings back the
        // full dictionary.
        kutu.setOnEditorActionListener((tv, aksiyon, ev) -> {
            arama = kutu.getText().toString().trim();
            sayfa = 1;
            yukle();
            return true;
        });
        icerik.addView(kutu);
    }

    // ---- Satırlar ----

    /** Favori/geçmiş satırı: görsel + ad + marka + Nutri harfi rozeti. */
    private LinearLayout urunSatir(JSONObject oge) {
        LinearLayout satir = satirKabi();

        ImageView resim = new ImageView(this);
        // A placeholder is set first, and GidaArayuz.gorsel is then given the "gorsel" URL, the
        // arka executor and this view.
        resim.setImageResource(R.drawable.i_bos);
        resim.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int kenar = GidaArayuz.dp(this, 48);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(kenar, kenar);
        rp.rightMargin = GidaArayuz.dp(this, 12);
        resim.setLayoutParams(rp);
        GidaArayuz.gorsel(this, arka, resim, oge.optString("gorsel"));
        satir.addView(resim);

        LinearLayout orta = new LinearLayout(this);
        orta.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all the space between the 48dp image
        // and the 32dp badge.
        orta.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView ad = GidaArayuz.metin(this, oge.optString("ad"), 15, R.color.metin);
        ad.setTypeface(Typeface.DEFAULT_BOLD);
        orta.addView(ad);

        String marka = oge.optString("marka");
        String altBilgi = marka;
        String tarih = oge.optString("tarama_tarihi");
        // With no scan date the subtitle is just the brand. With one, it becomes "brand · relative
        // time", or only the relative time when the brand is empty.
        if (!tarih.isEmpty()) {
            altBilgi = (marka.isEmpty() ? "" : marka + " · ") + Bicim.gecenZaman(tarih);
        }
        orta.addView(GidaArayuz.metin(this, altBilgi, 12, R.color.metin_silik));
        satir.addView(orta);

        String harf = oge.optString("nutri_harf");
        TextView rozet = GidaArayuz.metin(this, harf.isEmpty() ? "?" : harf, 15, R.color.birincil_ustu);
        rozet.setTypeface(Typeface.DEFAULT_BOLD);
        rozet.setGravity(Gravity.CENTER);
        GradientDrawable kutu = new GradientDrawable();
        kutu.setCornerRadius(GidaArayuz.dp(this, 6));
        // indexOf maps "A" to 0 through "E" to 4 for the HARF_RENK lookup. "".indexOf would also
        // return 0, which is why an empty letter is checked separately and gets gray, like
        // lowercase or unknown letters (-1).
        int indis = "ABCDE".indexOf(harf);
        // Harf bilinmiyorsa gri zemin.
        kutu.setColor(!harf.isEmpty() && indis >= 0 ? GidaArayuz.HARF_RENK[indis] : 0xFF94A3B8);
        rozet.setBackground(kutu);
        rozet.setLayoutParams(new LinearLayout.LayoutParams(GidaArayuz.dp(this, 32), GidaArayuz.dp(this, 32)));
        satir.addView(rozet);

        // Both favorites and history rows open the product screen, passing the row's barcode as
        // the "barkod" extra.
        satir.setOnClickListener(v -> {
            Intent gidis = new Intent(this, UrunActivity.class);
            gidis.putExtra("barkod", oge.optString("barkod"));
            startActivity(gidis);
        });
        return satir;
    }

    /** Sözlük satırı: E kodu + ad, altında sınıfı; sağda risk rozeti. */
    private LinearLayout ekodSatir(JSONObject oge) {
        LinearLayout satir = satirKabi();
        LinearLayout orta = new LinearLayout(this);
        orta.setOrientation(LinearLayout.VERTICAL);
        orta.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The title line is the code and the name separated by two spaces.
        TextView adi = GidaArayuz.metin(this, oge.optString("kod") + "  " + oge.optString("ad"), 15, R.color.metin);
        adi.setTypeface(Typeface.DEFAULT_BOLD);
        orta.addView(adi);
        orta.addView(GidaArayuz.metin(this, oge.optString("sinif"), 12, R.color.metin_silik));
        satir.addView(orta);

        String risk = oge.optString("risk");
        // A risk badge is added only when the entry has a risk value. Its style comes from
        // GidaArayuz.tur for that value.
        if (!risk.isEmpty()) {
            satir.addView(GidaArayuz.rozet(this, risk,
                    GidaArayuz.tur(risk)));
        }
        satir.setOnClickListener(v -> ekodAyrinti(oge.optString("kod")));
        return satir;
    }

    /** Satıra dokununca E kodunun ayrıntısı bir pencerede çıkar. */
    private void ekodAyrinti(String kod) {
        Api api = api();
        if (api == null) return;
        arka.execute(() -> {
            try {
                // The code is appended to the path without escaping.
                JSONObject ekod = api.gida("GET", "api/v1/gida/ekodlar/" + kod, null)
                        .optJSONObject("data");
                // Gösterilecek alanlar ve başlıkları, sırasıyla.
                String[][] alanlar = {
                        {"sinif", "Sınıf"}, {"ad_en", "İngilizce"},
                        {"nedir", "Nedir?"}, {"islevi", "İşlevi"},
                        {"kaynagi", "Kaynağı"}, {"koken", "Köken"},
                        {"kullanim_alanlari", "Kullanım"}, {"risk", "Risk"},
                        {"saglik_notu", "Sağlık notu"},
                        {"kacinmasi_gerekenler", "Kimler kaçınmalı"},
                        {"helal_durumu", "Helal"},
                        {"helal_notu", "Helal notu"}, {"vegan_uygun", "Vegan"},
                        {"gunluk_alim", "Günlük alım (ADI)"},
                        {"yasak_notu", "Kısıtlama"}
                };
                StringBuilder metin = new StringBuilder();
                // Only non-empty fields are listed, in the order of alanlar, each as "Label:
                // value" followed by a blank line. The final trim removes the trailing newlines.
                // If "data" is missing, the message is empty and the title falls back to the
                // tapped code.
                for (String[] alan : alanlar) {
                    String deger = ekod == null ? "" : ekod.optString(alan[0]);
                    if (deger.isEmpty()) continue;
                    metin.append(alan[1]).append(": ").append(deger).append("\n\n");
                }
                String baslik = ekod == null ? kod
                        : ekod.optString("kod") + " · " + ekod.optString("ad");
                // No dialog opens on a screen closed while the request was running.
                ana.post(() -> {
                    if (kapandi) return;
                    new AlertDialog.Builder(this)
                            .setTitle(baslik)
                            .setMessage(metin.toString().trim())
                            .setPositiveButton(R.string.tamam, null)
                            .show();
                });
            } catch (Api.Hata e) {
                // A failed detail fetch only shows the error message. No dialog opens.
                ana.post(() -> bilgi(e.getMessage()));
            }
        });
    }

    /** Kara liste satırı: değer + tür adı + neden, sağda çıkarma düğmesi. */
    private LinearLayout karaSatir(JSONObject oge) {
        LinearLayout satir = satirKabi();
        LinearLayout orta = new LinearLayout(this);
        orta.setOrientation(LinearLayout.VERTICAL);
        orta.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView deger = GidaArayuz.metin(this, oge.optString("deger"), 15, R.color.metin);
        deger.setTypeface(Typeface.DEFAULT_BOLD);
        orta.addView(deger);
        // The second line is the type name, with " · reason" added only when a reason was given.
        String neden = oge.optString("tur_adi") + (oge.optString("neden").isEmpty() ? "" : " · " + oge.optString("neden"));
        orta.addView(GidaArayuz.metin(this, neden, 12, R.color.metin_silik));
        satir.addView(orta);

        TextView sil = GidaArayuz.metin(this, getString(R.string.sil), 14, R.color.hata);
        sil.setPadding(GidaArayuz.dp(this, 12), GidaArayuz.dp(this, 8),
                GidaArayuz.dp(this, 4), GidaArayuz.dp(this, 8));
        // Deletes by the entry's "id". optLong returns 0 when it is missing. On success istek
        // reloads the list, so the row disappears.
        sil.setOnClickListener(v -> istek("DELETE", "api/v1/gida/kara-liste/" + oge.optLong("id"), null));
        satir.addView(sil);
        return satir;
    }

    // ---- Kara liste: ekleme ----

    /** Tür seçip değeri ve varsa nedeni alan küçük bir form. */
    private void karaListeEkle() {
        // Parallel arrays: the index picked from adlari selects both the hint text and the type
        // code sent to the server, so their orders must match.
        String[] turler  = {"icerik", "ekod", "marka", "kategori", "boykot"};
        String[] adlari  = {"İçerik (ör. palm yağı)", "Katkı maddesi (ör. E951)", "Marka",
                "Kategori", "Boykot (marka / firma)"};

        new AlertDialog.Builder(this)
                .setTitle(R.string.gida_kara_liste)
                .setItems(adlari, (d, secilen) -> {
                    LinearLayout kap = new LinearLayout(this);
                    kap.setOrientation(LinearLayout.VERTICAL);
                    int dolgu = GidaArayuz.dp(this, 20);

                    EditText deger = new EditText(this);
                    deger.setHint(adlari[secilen]);
                    deger.setInputType(InputType.TYPE_CLASS_TEXT);
                    deger.setPadding(dolgu, dolgu / 2, dolgu, dolgu / 2);
                    EditText neden = new EditText(this);
                    neden.setHint(R.string.gida_kara_neden);
                    neden.setInputType(InputType.TYPE_CLASS_TEXT);
                    neden.setPadding(dolgu, dolgu / 2, dolgu, dolgu / 2);
                    kap.addView(deger);
                    kap.addView(neden);

                    // A second dialog holds the value and reason fields. Nothing is sent until
                    // Save is pressed.
                    new AlertDialog.Builder(this)
                            .setTitle(adlari[secilen])
                            .setView(kap)
                            .setPositiveButton(R.string.kaydet, (k, w) -> {
                                JSONObject govde = new JSONObject();
                                try {
                                    // The body is the raw value, the type code and the reason,
                                    // which may be empty. No trimming or empty check is done here.
                                    govde.put("deger", deger.getText().toString())
                                            .put("tur", turler[secilen])
                                            .put("neden", neden.getText().toString());
                                } catch (JSONException ignored) { }
                                istek("POST", "api/v1/gida/kara-liste", govde);
                            })
                            .setNegativeButton(R.string.vazgec, null)
                            .show();
                })
                .show();
    }

    /** Yazma/silme isteklerini tek yerden atıp ekranı yeniler. */
    private void istek(String method, String yol, JSONObject veri) {
        // Every write shares this path. Success resets to page 1 and reloads, so additions,
        // deletions and a cleared history all show at once. Errors go through the same
        // oturumBittiyse check as list loading.
        Api api = api();
        if (api == null) return;
        arka.execute(() -> {
            try {
                api.gida(method, yol, veri);
                ana.post(() -> { sayfa = 1; yukle(); });
            } catch (Api.Hata e) {
                ana.post(() -> { if (!oturumBittiyse(e)) bilgi(e.getMessage()); });
            }
        });
    }

    /** Tıklanabilir satır kabının ortak düzeni. */
    private LinearLayout satirKabi() {
        // Every row uses this container: horizontal with vertically centered children, 12dp
        // padding on all sides and an 8dp gap below. Row builders add their children and click
        // handlers to it.
        LinearLayout satir = new LinearLayout(this);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        satir.setGravity(Gravity.CENTER_VERTICAL);
        satir.setBackgroundResource(R.drawable.kart_tikla);
        int dolgu = GidaArayuz.dp(this, 12);
        satir.setPadding(dolgu, dolgu, dolgu, dolgu);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = GidaArayuz.dp(this, 8);
        satir.setLayoutParams(p);
        return satir;
    }
}
