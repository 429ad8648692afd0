/*
 * Lists previously viewed products from the history endpoint and narrows and orders them on the
 * device without asking the server again. Typing in the search box or tapping a sort chip stores
 * the query or sort index in a field and calls ciz(). gorunenler() then applies both to urunler on
 * every call. Deleting one item or the whole history calls the server on the background executor
 * and changes urunler only after the request succeeds, so a failed call leaves the list as it was.
 */
package com.renrerio.cymobil;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Geçmiş ürün listesi; arama kutusu ve istemci tarafında sıralama içerir.
 */
final class SayfaGecmis extends SayfaUrunListesi {

    /**
     * Used for both the stored query and the product text, so case folding matches on both sides,
     * e.g. "I" lowers to "ı" in each.
     */
    private static final Locale TR = new Locale("tr", "TR");

    /**
     * Sort index in chip order: 0 keeps the order the list arrived in, 1 sorts by health score, 2
     * sorts by name.
     */
    private int siralama;
    private String arama = "";
    private final TextView[] cipler = new TextView[3];

    SayfaGecmis(AnaActivity anaActivity) {
        super(anaActivity);
    }

    @Override
    protected String yol() {
        return "api/v1/gida/gecmis";
    }

    @Override
    protected void ustKisim() {
        LinearLayout baslik = baslikSatiri(R.string.gida_gecmis_baslik);

        ImageView cop = simgeDugme(R.drawable.g_cop, a.getColor(R.color.hata),
                R.string.gida_gecmisi_temizle);
        cop.setOnClickListener(v -> hepsiniSil());
        baslik.addView(cop, GidaParca.yer(GidaParca.dp(a, 50f), GidaParca.dp(a, 50f)));
        ic.addView(baslik);

        LinearLayout aramaAlani = GidaParca.alan(a, R.drawable.g_ara,
                a.getString(R.string.gida_gecmis_ara), InputType.TYPE_CLASS_TEXT);
        ((ImageView) aramaAlani.getChildAt(0)).setImageTintList(
                ColorStateList.valueOf(a.getColor(R.color.metin_soluk)));
        aramaAlani.setBackground(GidaParca.zemin(a, a.getColor(R.color.arka),
                20f, a.getColor(R.color.kenar), 1.2f));
        GidaParca.alanKutusu(aramaAlani).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                arama = s.toString().trim().toLowerCase(TR);
                ciz();
            }
        });
        ic.addView(aramaAlani);

        LinearLayout siralamaSatiri = GidaParca.yatay(a);
        int[] siralamaAdlari = {R.string.gida_sira_yeni, R.string.gida_sira_saglik, R.string.gida_sira_az};
        for (int i = 0; i < siralamaAdlari.length; i++) {
            // i changes each pass, so the lambda cannot capture it; idx gives each chip its own
            // fixed index.
            final int idx = i;
            TextView cip = GidaParca.cip(a, a.getString(siralamaAdlari[i]), 0);
            cip.setOnClickListener(v -> {
                siralama = idx;
                cipleriBoya();
                ciz();
            });
            LinearLayout.LayoutParams lp = GidaParca.yer(ViewGroup.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 44));
            lp.rightMargin = GidaParca.dp(a, 10);
            siralamaSatiri.addView(cip, lp);
            cipler[i] = cip;
        }
        // Called only after the loop has filled every slot of cipler, since cipleriBoya touches
        // all three chips; it highlights chip 0 because siralama starts at 0.
        cipleriBoya();
        siralamaSatiri.setLayoutParams(GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 18)));
        ic.addView(siralamaSatiri);
    }

    private void cipleriBoya() {
        for (int i = 0; i < cipler.length; i++) {
            GidaParca.cipSecili(a, cipler[i], i == siralama);
            cipler[i].setPadding(GidaParca.dp(a, 20), 0, GidaParca.dp(a, 20), 0);
        }
    }

    @Override
    protected List<JSONObject> gorunenler() {
        List<JSONObject> liste = new ArrayList<>();
        for (JSONObject u : urunler) {
            // Name and brand are joined with a space, so a query can match either one or span
            // both, e.g. ad "Süt" and marka "Pınar" give "süt pınar", which "t pın" also matches;
            // an empty query keeps every product.
            String hedef = (u.optString("ad") + " " + u.optString("marka")).toLowerCase(TR);
            if (!arama.isEmpty() && !hedef.contains(arama)) continue;
            liste.add(u);
        }
        if (siralama == 1) {
            // Highest score first; a product without saglik_puani counts as -1 and falls to the
            // end. ArrayList sorting is stable, so equal scores keep their incoming order.
            liste.sort((ilk, ikinci) -> Integer.compare(ikinci.optInt("saglik_puani", -1), ilk.optInt("saglik_puani", -1)));
        } else if (siralama == 2) {
            // A Turkish Collator follows Turkish alphabet order, placing "ç" after "c" and "ş"
            // after "s".
            Collator siralayici = Collator.getInstance(TR);
            liste.sort((ilk, ikinci) -> siralayici.compare(ilk.optString("ad"), ikinci.optString("ad")));
        }
        return liste;
    }

    @Override
    protected View bos() {
        return GidaParca.bosDurum(a, R.drawable.g_gecmis,
                a.getString(R.string.gida_gecmis_bos_baslik),
                a.getString(R.string.gida_gecmis_bos));
    }

    @Override
    protected View kartDugmesi(JSONObject urun) {
        ImageView sil = simgeDugme(R.drawable.g_cop, a.getColor(R.color.hata), R.string.sil);
        sil.setOnClickListener(v -> sil(urun));
        return sil;
    }

    private void sil(JSONObject urun) {
        Api api = a.apiVarsa();
        if (api == null) return;
        String barkod = urun.optString("barkod");
        a.arka.execute(() -> {
            try {
                // Removes one entry by its barcode, URI-encoded into the query string; the card
                // leaves urunler only when the call returns without Api.Hata.
                api.gida("DELETE", "api/v1/gida/gecmis?barkod=" + Uri.encode(barkod), null);
                a.runOnUiThread(() -> {
                    urunler.remove(urun);
                    ciz();
                });
            } catch (Api.Hata h) {
                a.runOnUiThread(() -> {
                    if (!a.oturumBitti(h)) a.mesaj(h.getMessage());
                });
            }
        });
    }

    private void hepsiniSil() {
        Api api = a.apiVarsa();
        if (api == null || urunler.isEmpty()) return;
        new AlertDialog.Builder(a)
                .setMessage(R.string.gida_gecmis_sorusu)
                .setPositiveButton(R.string.temizle, (d, w) -> a.arka.execute(() -> {
                    try {
                        // Same endpoint as a single delete but without a barcode; urunler is
                        // cleared only after the server accepts it.
                        api.gida("DELETE", "api/v1/gida/gecmis", null);
                        a.runOnUiThread(() -> {
                            urunler.clear();
                            ciz();
                        });
                    } catch (Api.Hata h) {
                        a.runOnUiThread(() -> {
                            if (!a.oturumBitti(h)) a.mesaj(h.getMessage());
                        });
                    }
                }))
                .setNegativeButton(R.string.vazgec, null)
                .show();
    }
}
