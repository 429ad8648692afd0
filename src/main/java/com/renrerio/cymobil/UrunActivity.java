/*
 * Shows one food product, chosen by the "barkod" intent extra. Without a session it returns to the
 * login at once. Otherwise onCreate calls yukle, which fetches the product on the arka executor and
 * posts it through ana to ciz. ciz rebuilds icerik from cards made with GidaArayuz: the blacklist
 * warning on top, then the product with its favourite button, scores, assessments, E-codes,
 * nutrients, ingredients, allergens and the question card. A 404 shows the not-found text; other
 * errors show their message with a retry button. The favourite toggle and the questions are
 * separate requests that change only their own views.
 */
package com.renrerio.cymobil;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
 * Barkodu okutulan ürünün ekranı: kara liste uyarısı, besin ve katkı bilgileri,
 * favori düğmesi ve ürün hakkında yapay zekâya soru.
 */
public final class UrunActivity extends TemelActivity {

    /** api/v1/gida/barkod/{barkod}; the favourite and question calls append to it. */
    private String yol;
    private LinearLayout icerik;
    private ProgressBar bekle;
    /** Last favourite state the server reported. */
    private boolean favori;

    @Override protected void onCreate(Bundle kayit) {
        super.onCreate(kayit);
        if (kasa.token() == null) {
            giriseDon(getString(R.string.gida_giris_urun_icin));
            return;
        }
        setContentView(R.layout.gida_sayfa);

        String barkod = getIntent().getStringExtra("barkod");
        if (barkod == null) barkod = "";
        Ekran.hazirla(this, barkod, true);
        // Encoded so that an odd extra cannot change the path.
        yol = "api/v1/gida/barkod/" + Uri.encode(barkod);

        icerik = findViewById(R.id.icerik);
        bekle = findViewById(R.id.bekle);
        // Loaded once: every GET also adds the barcode to the user's history.
        yukle();
    }

    private void yukle() {
        Api api = api();
        if (api == null) return;
        icerik.removeAllViews();
        bekle.setVisibility(View.VISIBLE);
        arka.execute(() -> {
            try {
                JSONObject urun = api.gida("GET", yol, null).optJSONObject("data");
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    bekle.setVisibility(View.INVISIBLE);
                    ciz(urun != null ? urun : new JSONObject());
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    bekle.setVisibility(View.INVISIBLE);
                    if (e.durum == 404) {
                        icerik.addView(durumMetni(getString(R.string.gida_bulunamadi)));
                        return;
                    }
                    if (oturumBittiyse(e)) return;
                    icerik.addView(durumMetni(e.getMessage()));
                    Button tekrar = GidaArayuz.dugme(this, getString(R.string.gida_tekrar_dene), true);
                    tekrar.setOnClickListener(v -> yukle());
                    icerik.addView(tekrar);
                });
            }
        });
    }

    private void ciz(JSONObject urun) {
        // Kara listedeki eşleşmeler en üstte uyarı olarak gösterilir.
        JSONArray uyarilar = dizi(urun, "uyarilar");
        if (uyarilar.length() > 0) {
            LinearLayout kart = GidaArayuz.kart(this);
            TextView baslik = GidaArayuz.baslik(this, getString(R.string.gida_uyari));
            baslik.setTextColor(GidaArayuz.renk(this, R.color.hata));
            kart.addView(baslik);
            for (int i = 0; i < uyarilar.length(); i++) {
                JSONObject u = uyarilar.optJSONObject(i);
                if (u == null) continue;
                // "value · type name", with " · reason" only when a reason was given.
                String neden = u.optString("neden");
                kart.addView(GidaArayuz.metin(this, u.optString("deger") + " · "
                        + u.optString("tur_adi") + (neden.isEmpty() ? "" : " · " + neden),
                        14, R.color.hata));
            }
            icerik.addView(kart);
        }

        LinearLayout ust = GidaArayuz.kart(this);
        ImageView resim = new ImageView(this);
        resim.setImageResource(R.drawable.i_bos);
        resim.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int kenar = GidaArayuz.dp(this, 140);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(kenar, kenar);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        rp.bottomMargin = GidaArayuz.dp(this, 12);
        resim.setLayoutParams(rp);
        GidaArayuz.gorsel(this, arka, resim, urun.optString("gorsel"));
        ust.addView(resim);
        String ad = urun.optString("ad");
        TextView adi = GidaArayuz.baslik(this, ad.isEmpty() ? getString(R.string.gida_bilinmeyen_urun) : ad);
        adi.setTextSize(20);
        adi.setPadding(0, 0, 0, 0);
        ust.addView(adi);
        String marka = urun.optString("marka");
        TextView markasi = GidaArayuz.metin(this,
                marka.isEmpty() ? getString(R.string.gida_bilinmeyen_marka) : marka, 14, R.color.metin_soluk);
        markasi.setPadding(0, 0, 0, GidaArayuz.dp(this, 12));
        ust.addView(markasi);
        String harf = urun.optString("nutri_harf");
        ust.addView(harf.isEmpty()
                ? GidaArayuz.metin(this, getString(R.string.gida_nutri_yok), 14, R.color.metin_soluk)
                : GidaArayuz.nutriScore(this, harf));
        favori = urun.optBoolean("favori");
        Button fav = GidaArayuz.dugme(this, "", false);
        favoriYaz(fav);
        fav.setOnClickListener(v -> favoriDegistir(fav));
        ust.addView(fav);
        icerik.addView(ust);

        JSONArray puanlar = dizi(urun, "puanlar");
        if (puanlar.length() > 0) {
            LinearLayout kart = kart(R.string.gida_puanlar);
            for (int i = 0; i < puanlar.length(); i++) {
                JSONObject p = puanlar.optJSONObject(i);
                if (p == null) continue;
                kart.addView(GidaArayuz.puanCubugu(this, p.optString("etiket"),
                        p.isNull("yuzde") ? null : p.optInt("yuzde")));
            }
            icerik.addView(kart);
        }

        JSONArray degerlendirme = dizi(urun, "degerlendirme");
        if (degerlendirme.length() > 0) {
            LinearLayout kart = kart(R.string.gida_degerlendirme);
            for (int i = 0; i < degerlendirme.length(); i++) {
                JSONObject d = degerlendirme.optJSONObject(i);
                if (d != null) kart.addView(satir(d.optString("etiket"), d.optString("deger")));
            }
            icerik.addView(kart);
        }

        // The E-code card is always shown, since "no additives" is worth telling too.
        JSONArray ekodlar = dizi(urun, "ekodlar");
        LinearLayout ekodKarti = kart(R.string.gida_ekodlar);
        for (int i = 0; i < ekodlar.length(); i++) {
            JSONObject e = ekodlar.optJSONObject(i);
            if (e != null) ekodKarti.addView(satir(e.optString("kod") + "  " + e.optString("ad"), e.optString("risk")));
        }
        if (ekodlar.length() == 0) {
            ekodKarti.addView(GidaArayuz.metin(this, getString(R.string.gida_ekod_yok), 14, R.color.metin_soluk));
        }
        icerik.addView(ekodKarti);

        JSONArray besin = dizi(urun, "besin");
        if (besin.length() > 0) {
            LinearLayout kart = kart(R.string.gida_besin);
            for (int i = 0; i < besin.length(); i++) {
                JSONObject b = besin.optJSONObject(i);
                if (b != null) kart.addView(satir(b.optString("ad") + "  " + b.optString("deger"), b.optString("seviye")));
            }
            icerik.addView(kart);
        }

        String icindekiler = urun.optString("icindekiler");
        if (!icindekiler.isEmpty()) {
            LinearLayout kart = kart(R.string.gida_icindekiler);
            kart.addView(GidaArayuz.metin(this, icindekiler, 14, R.color.metin));
            icerik.addView(kart);
        }

        JSONArray alerjenler = dizi(urun, "alerjenler");
        LinearLayout alerjenKarti = kart(R.string.gida_alerjen_diyet);
        StringBuilder liste = new StringBuilder();
        for (int i = 0; i < alerjenler.length(); i++) {
            if (liste.length() > 0) liste.append(", ");
            liste.append(alerjenler.optString(i));
        }
        alerjenKarti.addView(liste.length() == 0
                ? GidaArayuz.metin(this, getString(R.string.gida_alerjen_yok), 14, R.color.metin_soluk)
                : GidaArayuz.metin(this, liste.toString(), 14, R.color.metin));
        icerik.addView(alerjenKarti);

        icerik.addView(soruKarti());
    }

    /** Hazır sorular (profilde düzenlenen) ve serbest soru alanı. */
    private LinearLayout soruKarti() {
        LinearLayout kart = kart(R.string.gida_yz_sor);
        TextView yanit = GidaArayuz.metin(this, "", 14, R.color.metin);
        yanit.setVisibility(View.GONE);
        // Each quick question is a pill badge that asks it when tapped; they stack one per line.
        for (String soru : kasa.hizliSorular()) {
            TextView cip = GidaArayuz.rozet(this, soru, "notr");
            cip.setClickable(true);
            cip.setOnClickListener(v -> sor(soru, yanit));
            kart.addView(cip);
        }
        TextView kendi = GidaArayuz.metin(this, getString(R.string.gida_kendi_sorum), 14, R.color.metin_soluk);
        kendi.setPadding(0, GidaArayuz.dp(this, 8), 0, 0);
        kart.addView(kendi);
        EditText kutu = new EditText(this, null, 0, R.style.AlanKutusu);
        kutu.setHint(R.string.gida_soru_ipucu);
        kart.addView(kutu);
        Button sorDugmesi = GidaArayuz.dugme(this, getString(R.string.gida_sor), true);
        sorDugmesi.setOnClickListener(v -> {
            String soru = kutu.getText().toString().trim();
            if (!soru.isEmpty()) sor(soru, yanit);
        });
        kart.addView(sorDugmesi);
        yanit.setPadding(0, GidaArayuz.dp(this, 12), 0, 0);
        kart.addView(yanit);
        return kart;
    }

    private void sor(String soru, TextView yanit) {
        Api api = api();
        if (api == null) return;
        yanit.setText(R.string.gida_yz_dusunuyor);
        yanit.setVisibility(View.VISIBLE);
        JSONObject govde = new JSONObject();
        try {
            govde.put("soru", soru);
        } catch (JSONException ignored) { }
        arka.execute(() -> {
            try {
                JSONObject veri = api.gida("POST", yol + "/sor", govde).optJSONObject("data");
                String metin = veri == null ? "" : veri.optString("yanit").trim();
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    yanit.setText(metin.isEmpty() ? getString(R.string.gida_yz_yanit_yok) : metin);
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // The error replaces the "thinking" text, so it never stays on screen.
                    if (!oturumBittiyse(e)) yanit.setText(e.getMessage());
                });
            }
        });
    }

    /** Favori durumunu sunucuda tersine çevirir; düğme sunucunun yanıtını izler. */
    private void favoriDegistir(Button fav) {
        Api api = api();
        if (api == null) return;
        // Disabled until the answer comes, so a double tap cannot toggle twice.
        fav.setEnabled(false);
        arka.execute(() -> {
            try {
                JSONObject veri = api.gida("POST", yol + "/favori", new JSONObject()).optJSONObject("data");
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (veri != null) favori = veri.optBoolean("favori");
                    fav.setEnabled(true);
                    favoriYaz(fav);
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    fav.setEnabled(true);
                    if (!oturumBittiyse(e)) bilgi(e.getMessage());
                });
            }
        });
    }

    private void favoriYaz(Button fav) {
        fav.setText(favori ? R.string.gida_favoriden_cikar : R.string.gida_favoriye_ekle);
    }

    /** Başlıklı boş kart. */
    private LinearLayout kart(int baslik) {
        LinearLayout kart = GidaArayuz.kart(this);
        kart.addView(GidaArayuz.baslik(this, getString(baslik)));
        return kart;
    }

    /** Solda metin, sağda değerin tonunda rozet (değer boşsa rozetsiz). */
    private LinearLayout satir(String yazi, String deger) {
        LinearLayout satir = GidaArayuz.sarmal(this);
        satir.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = GidaArayuz.metin(this, yazi, 14, R.color.metin);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        satir.addView(t);
        if (!deger.isEmpty()) satir.addView(GidaArayuz.rozet(this, deger, GidaArayuz.tur(deger)));
        return satir;
    }

    /** Ortalanmış durum metni (bulunamadı ya da hata). */
    private TextView durumMetni(String mesaj) {
        TextView t = GidaArayuz.metin(this, mesaj, 15, R.color.metin_soluk);
        t.setGravity(Gravity.CENTER);
        t.setPadding(GidaArayuz.dp(this, 16), GidaArayuz.dp(this, 48), GidaArayuz.dp(this, 16), 0);
        return t;
    }

    /** Missing or mistyped arrays read as empty. */
    private static JSONArray dizi(JSONObject o, String ad) {
        JSONArray d = o.optJSONArray(ad);
        return d != null ? d : new JSONArray();
    }
}
