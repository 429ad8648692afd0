/*
 * Shows one record described by a module and lets the user edit it, delete it or move it through
 * status transitions. Both JSON objects arrive as intent extras. ciz redraws everything from the
 * current kayit and runs again after every change, with eylemleriCiz choosing the visible actions
 * from the module's form and the record's izin and gecisler. Server calls run through arka and
 * report back via ana.post, guarded by the islemde flag. Any change sets RESULT_OK so the opener
 * sees it.
 */
package com.renrerio.cymobil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tek kaydı gösterir. Form tanımı varsa ve kayıt izin veriyorsa düzenleme, silme
 * ve durum geçişleri buradan yapılır.
 */
public final class DetayActivity extends TemelActivity {
    /**
     * Request code that identifies the edit form's result in onActivityResult.
     */
    private static final int FORM = 1;

    private JSONObject modul;
    private JSONObject kayit;
    private String secenekler;
    /**
     * True while a server call is in flight; it blocks a second status change or delete until the
     * first one finishes.
     */
    private boolean islemde;

    @Override
    protected void onCreate(Bundle kayitliDurum) {
        super.onCreate(kayitliDurum);
        try {
            modul = new JSONObject(getIntent().getStringExtra("modul"));
            kayit = new JSONObject(getIntent().getStringExtra("kayit"));
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        secenekler = getIntent().getStringExtra("secenekler");
        setContentView(R.layout.detay);
        Ekran.hazirla(this, modul.optString("baslik"), true);
        findViewById(R.id.duzenle).setOnClickListener(v -> {
            Intent niyet = new Intent(this, FormActivity.class);
            niyet.putExtra("modul", modul.toString());
            niyet.putExtra("kayit", kayit.toString());
            // Options are forwarded to the form only when the opener supplied them.
            if (secenekler != null) {
                niyet.putExtra("secenekler", secenekler);
            }
            startActivityForResult(niyet, FORM);
        });
        findViewById(R.id.sil).setOnClickListener(v -> silSor());
        ciz();
    }

    // ---------- GÖRÜNÜM ----------

    private void ciz() {
        ((TextView) findViewById(R.id.baslik)).setText(Bicim.baslik(modul, kayit));
        JSONObject rozet = Bicim.rozetAlani(modul);
        TextView rozetYazi = findViewById(R.id.rozet);
        String rozetDeger = rozet != null ? Bicim.deger(rozet, kayit) : "—";
        rozetYazi.setText(rozetDeger);
        // A dash is treated as no value, so the badge is hidden instead of showing a placeholder.
        rozetYazi.setVisibility("—".equals(rozetDeger) ? View.GONE : View.VISIBLE);

        LinearLayout alanlar = findViewById(R.id.alanlar);
        alanlar.removeAllViews();
        LayoutInflater acici = LayoutInflater.from(this);
        List<JSONObject> liste = Bicim.digerAlanlar(modul);
        if (rozet != null && !"—".equals(rozetDeger)) {
            // Rozette gösterilen alan satırlarda bir daha listelenmez.
            liste.remove(rozet);
        }
        alanlar.setVisibility(liste.isEmpty() ? View.GONE : View.VISIBLE);
        for (JSONObject alan : liste) {
            View satir = acici.inflate(R.layout.detay_satiri, alanlar, false);
            ((TextView) satir.findViewById(R.id.etiket)).setText(alan.optString("etiket"));
            ((TextView) satir.findViewById(R.id.deger)).setText(Bicim.deger(alan, kayit));
            alanlar.addView(satir);
        }
        eylemleriCiz();
    }

    private void eylemleriCiz() {
        JSONObject izin = kayit.optJSONObject("izin");
        JSONArray form = modul.optJSONArray("form");
        boolean formVar = form != null && form.length() > 0;
        // Editing and deleting need both a non-empty form and the matching flag in the record's
        // izin; without a form, transitions are skipped as well.
        boolean duzenlenebilir = formVar && izin != null && izin.optBoolean("duzenle");
        boolean silinebilir = formVar && izin != null && izin.optBoolean("sil");

        LinearLayout gecisler = findViewById(R.id.gecisler);
        gecisler.removeAllViews();
        JSONArray gecisDizisi = formVar ? kayit.optJSONArray("gecisler") : null;
        float yogunluk = getResources().getDisplayMetrics().density;
        for (int i = 0; gecisDizisi != null && i < gecisDizisi.length(); i++) {
            JSONObject gecis = gecisDizisi.optJSONObject(i);
            if (gecis == null) {
                continue;
            }
            String durum = gecis.optString("durum");
            Button dugme = new Button(this, null, 0,
                    "yayinda".equals(durum) ? R.style.DugmeAna : R.style.DugmeIkincil);
            dugme.setText(gecis.optString("etiket", durum));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * yogunluk));
            lp.topMargin = i == 0 ? 0 : (int) (10 * yogunluk);
            dugme.setLayoutParams(lp);
            dugme.setOnClickListener(v -> durumDegistir(durum));
            gecisler.addView(dugme);
        }
        findViewById(R.id.duzenle).setVisibility(duzenlenebilir ? View.VISIBLE : View.GONE);
        findViewById(R.id.sil).setVisibility(silinebilir ? View.VISIBLE : View.GONE);
        // The whole action area is hidden when no button in it would be visible.
        findViewById(R.id.eylemler).setVisibility(duzenlenebilir || silinebilir
                || gecisler.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams duzenleYer = (LinearLayout.LayoutParams) findViewById(R.id.duzenle).getLayoutParams();
        // The edit button gets a gap only when transition buttons sit above it.
        duzenleYer.topMargin = gecisler.getChildCount() > 0 ? (int) (10 * yogunluk) : 0;
    }

    // ---------- İŞLEMLER ----------

    private void durumDegistir(String durum) {
        Api api = api();
        if (api == null || islemde) {
            return;
        }
        islemde = true;
        // Values are read on the main thread before the background task starts, and that task then
        // works only with these locals.
        String liste = modul.optString("liste");
        long kayitId = kayit.optLong("id");
        arka.execute(() -> {
            try {
                JSONObject sonuc = api.durumDegistir(liste, kayitId, durum);
                JSONObject meta = sonuc.optJSONObject("meta");
                JSONObject yeni = sonuc.optJSONObject("data");
                ana.post(() -> {
                    islemde = false;
                    // If the response carries no data, the old record is kept, but the screen is
                    // still redrawn and marked as changed.
                    if (yeni != null) {
                        kayit = yeni;
                    }
                    setResult(RESULT_OK);
                    ciz();
                    bilgi(meta != null ? meta.optString("mesaj") : null);
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    islemde = false;
                    // The error text is shown only when oturumBittiyse did not handle the error.
                    if (!oturumBittiyse(e)) {
                        bilgi(e.getMessage());
                    }
                });
            }
        });
    }

    private void silSor() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.sil_soru_baslik)
                .setMessage(getString(R.string.sil_soru, Bicim.baslik(modul, kayit)))
                .setNegativeButton(R.string.vazgec, null)
                .setPositiveButton(R.string.sil, (d, i) -> sil())
                .show();
    }

    private void sil() {
        Api api = api();
        if (api == null || islemde) {
            return;
        }
        islemde = true;
        String liste = modul.optString("liste");
        long kayitId = kayit.optLong("id");
        arka.execute(() -> {
            try {
                api.sil(liste, kayitId);
                // islemde is left true on success because the screen finishes; the message is
                // handed back to the opener in the result.
                ana.post(() -> {
                    Intent sonuc = new Intent();
                    sonuc.putExtra("mesaj", getString(R.string.silindi));
                    setResult(RESULT_OK, sonuc);
                    finish();
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    islemde = false;
                    if (!oturumBittiyse(e)) {
                        bilgi(e.getMessage());
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int talepKodu, int kod, Intent sonuc) {
        super.onActivityResult(talepKodu, kod, sonuc);
        if (talepKodu == FORM && kod == RESULT_OK && sonuc != null) {
            try {
                String yeni = sonuc.getStringExtra("kayit");
                if (yeni != null) {
                    // A malformed record is ignored and the old one stays, yet the result is still
                    // marked as changed and the screen redrawn.
                    kayit = new JSONObject(yeni);
                }
            } catch (JSONException ignored) {
            }
            setResult(RESULT_OK);
            ciz();
            bilgi(sonuc.getStringExtra("mesaj"));
        }
    }
}
