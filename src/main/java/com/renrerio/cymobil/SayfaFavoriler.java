/*
 * Shows the user's favourite products through the shared product-list base, giving it the
 * favourites endpoint, a header row, an empty state and a filled heart button on each card.
 * Pressing the heart sends a POST to that product's favourite endpoint on the background executor.
 * Back on the UI thread, the product is dropped from urunler and the list redrawn, unless the
 * response still marks it as a favourite.
 */
package com.renrerio.cymobil;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Kalbe basılınca ürünü sessizce favoriden çıkarır ve listeden kaldırır; kart kendiliğinden yok olur.
 */
final class SayfaFavoriler extends SayfaUrunListesi {

    SayfaFavoriler(AnaActivity anaActivity) {
        super(anaActivity);
    }

    @Override
    protected String yol() {
        return "api/v1/gida/favoriler";
    }

    @Override
    protected void ustKisim() {
        ic.addView(baslikSatiri(R.string.gida_favori_baslik));
    }

    @Override
    protected View bos() {
        View bos = GidaParca.bosDurum(a, R.drawable.g_kalp,
                a.getString(R.string.gida_favori_bos_baslik),
                a.getString(R.string.gida_favori_bos_aciklama));
        // Only the top padding is replaced, pushing the empty state 140 dp down while its other
        // paddings stay as bosDurum set them.
        bos.setPadding(bos.getPaddingLeft(), GidaParca.dp(a, 140f),
                bos.getPaddingRight(), bos.getPaddingBottom());
        return bos;
    }

    @Override
    protected View kartDugmesi(JSONObject urun) {
        ImageView kalp = simgeDugme(R.drawable.g_kalp_dolu, a.getColor(R.color.birincil),
                R.string.gida_favoriden_cikar);
        kalp.setOnClickListener(v -> cikar(urun));
        return kalp;
    }

    private void cikar(JSONObject urun) {
        Api api = a.apiVarsa();
        // Without an Api instance nothing is sent and the card stays.
        if (api == null) return;
        String barkod = urun.optString("barkod");
        a.arka.execute(() -> {
            try {
                JSONObject cevap =
                        api.gida("POST", "api/v1/gida/barkod/" + Uri.encode(barkod) + "/favori", new JSONObject())
                                .optJSONObject("data");
                a.runOnUiThread(() -> {
                    if (cevap != null && cevap.optBoolean("favori")) return; // sunucu hâlâ favori diyorsa listede kalır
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
}
