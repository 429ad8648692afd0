/*
 * Drives the account screen: onCreate wires the buttons and calls yukle, which fetches the account
 * and its session list through api() on arka and posts the results to ana. On ana, goster fills
 * the profile form and oturumlariGoster rebuilds the session rows. The last loaded account is kept
 * in hesap and its parola_var flag in parolaVar, and bilgiKaydet depends on both, so saving the
 * profile does nothing until a load has succeeded. Saving the profile or password, closing a
 * session and checking the version all follow one pattern: show bekle, disable the button, call
 * the Api through arka, then post back to ana to restore the controls and show either the reply's
 * meta message or per-field errors keyed by the names in BILGI_ALANLARI and PAROLA_ALANLARI.
 */
package com.renrerio.cymobil;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hesabım ekranı: hesap bilgileri, parola ve oturumlar.
 */
public final class HesapActivity extends TemelActivity {

    /**
     * Keys shared by the outgoing request JSON, the account JSON and the view lookups in
     * alanKimligi and hataKimligi.
     */
    private static final String[] BILGI_ALANLARI = {"ad", "soyad", "eposta", "telefon", "hakkinda"};
    /**
     * Password form keys, used only for clearing errors, writing error labels and emptying the
     * boxes; parolaKaydet reads the three boxes by id.
     */
    private static final String[] PAROLA_ALANLARI = {"mevcut_sifre", "yeni_sifre", "yeni_sifre_tekrar"};

    private ProgressBar bekle;
    /**
     * Last account object shown by goster. It is null until the first load succeeds, and
     * bilgiKaydet uses it as the baseline for detecting an e-mail change.
     */
    private JSONObject hesap;
    /**
     * Starts true, so an account without a parola_var key is treated as having a password; every
     * goster call overwrites it.
     */
    private boolean parolaVar = true;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.hesap);
        Ekran.hazirla(this, getString(R.string.hesabim), true);
        bekle = findViewById(R.id.bekle);

        ((TextView) findViewById(R.id.surum)).setText(
                getString(R.string.uygulama_surumu, Surum.ad(this), Surum.kod(this)));

        // A null argument means no password has been asked for yet, so bilgiKaydet may still stop
        // and open parolaSor.
        findViewById(R.id.bilgi_kaydet).setOnClickListener(v -> bilgiKaydet(null));
        findViewById(R.id.parola_kaydet).setOnClickListener(v -> parolaKaydet());
        findViewById(R.id.denetle).setOnClickListener(v -> surumDenetle());

        TextView destek = findViewById(R.id.destek);
        // The support label keeps its layout visibility unless kasa holds a non-empty value.
        if (!kasa.destek().isEmpty()) {
            destek.setText(getString(R.string.destek) + ": " + kasa.destek());
            destek.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.cikis).setOnClickListener(v -> {
            bekle.setVisibility(View.VISIBLE);
            // bekle is shown before cikisYap and is not hidden again here.
            cikisYap();
        });

        // First fetch of the screen; parolaKaydet triggers the same fetch again after a successful
        // change.
        yukle();
    }

    private void yukle() {
        Api api = api();
        // Without an Api instance nothing is loaded and bekle stays hidden.
        if (api == null) return;
        bekle.setVisibility(View.VISIBLE);

        arka.execute(() -> {
            try {
                JSONObject hesap = api.hesap();
                // The two requests run one after the other, and if either throws Api.Hata neither
                // result is shown. A missing data array gives null, which oturumlariGoster treats
                // as an empty list.
                JSONArray oturumlar = api.oturumlar().optJSONArray("data");

                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    goster(hesap);
                    oturumlariGoster(oturumlar);
                });
            } catch (Api.Hata hata) {
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    // oturumBittiyse handles the ended-session case; every other error goes to
                    // bilgi.
                    if (!oturumBittiyse(hata)) bilgi(hata.getMessage());
                });
            }
        });
    }

    private void goster(JSONObject hesap) {
        // A null account leaves both the form and the stored hesap untouched.
        if (hesap == null) return;
        this.hesap = hesap;

        String adSoyad = hesap.optString("ad_soyad");
        ((TextView) findViewById(R.id.bas_harf)).setText(Bicim.basHarfler(adSoyad));
        ((TextView) findViewById(R.id.ad_soyad)).setText(adSoyad);
        ((TextView) findViewById(R.id.rol)).setText(
                hesap.optString("rol_adi") + " · " + hesap.optString("kullanici_adi"));

        // An empty result, whether from a null son_giris or from Bicim.gecenZaman, hides the label
        // instead of showing an empty line.
        String son = hesap.isNull("son_giris") ? "" : Bicim.gecenZaman(hesap.optString("son_giris"));
        TextView sonGiris = findViewById(R.id.son_giris);
        sonGiris.setText(son.isEmpty() ? "" : getString(R.string.son_giris, son));
        sonGiris.setVisibility(son.isEmpty() ? View.GONE : View.VISIBLE);

        // isNull is true for both missing keys and JSON null, so those boxes are emptied rather
        // than keeping earlier text.
        for (String alan : BILGI_ALANLARI) {
            ((EditText) findViewById(alanKimligi(alan))).setText(
                    hesap.isNull(alan) ? "" : hesap.optString(alan));
        }

        // Düzenlenemeyen hesapta kilit etiketi görünür, kaydetme düğmesi ve
        // parola kartı gizlenir, alanlar kapatılır.
        boolean duzenlenebilir = hesap.optBoolean("duzenlenebilir", true);
        findViewById(R.id.kilit).setVisibility(duzenlenebilir ? View.GONE : View.VISIBLE);
        findViewById(R.id.bilgi_kaydet).setVisibility(duzenlenebilir ? View.VISIBLE : View.GONE);
        findViewById(R.id.parola_karti).setVisibility(duzenlenebilir ? View.VISIBLE : View.GONE);
        // The boxes are disabled as well, so the form cannot be edited while bilgi_kaydet is
        // hidden.
        for (String alan : BILGI_ALANLARI) {
            findViewById(alanKimligi(alan)).setEnabled(duzenlenebilir);
        }

        // Parola yoksa mevcut parola alanı gizlenir; başlık ve düğme
        // "parola belirle" olur.
        parolaVar = hesap.optBoolean("parola_var", true);
        // The same parolaVar value decides in bilgiKaydet whether an e-mail change asks for the
        // current password.
        findViewById(R.id.mevcut_alani).setVisibility(parolaVar ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.parola_baslik)).setText(
                parolaVar ? R.string.parola_degistir : R.string.parola_belirle);
        ((Button) findViewById(R.id.parola_kaydet)).setText(
                parolaVar ? R.string.parola_degistir : R.string.parola_belirle);
    }

    private void oturumlariGoster(JSONArray oturumlar) {
        LinearLayout liste = findViewById(R.id.oturumlar);
        // Rows are rebuilt from scratch on every call, so a refresh after closing a session leaves
        // no stale rows.
        liste.removeAllViews();
        // Converts dp to pixels; at density 2.0 the 12 dp row padding becomes 24 px.
        float d = getResources().getDisplayMetrics().density;

        // A null array yields no rows and leaves the list empty.
        for (int i = 0; oturumlar != null && i < oturumlar.length(); i++) {
            JSONObject oturum = oturumlar.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (oturum == null) continue;

            LinearLayout satir = new LinearLayout(this);
            satir.setOrientation(LinearLayout.HORIZONTAL);
            satir.setGravity(Gravity.CENTER_VERTICAL);
            int pay = (int) (12 * d);
            satir.setPadding(0, pay, 0, pay);

            LinearLayout bilgiKolonu = new LinearLayout(this);
            bilgiKolonu.setOrientation(LinearLayout.VERTICAL);

            TextView cihaz = new TextView(this);
            boolean buCihaz = oturum.optBoolean("bu_cihaz");
            cihaz.setText(oturum.optString("cihaz") + (buCihaz ? " · " + getString(R.string.bu_cihaz) : ""));
            cihaz.setTextColor(getColor(R.color.metin));
            cihaz.setTextSize(15);

            // Son kullanım yoksa açılış zamanı gösterilir.
            TextView zaman = new TextView(this);
            // Chooses which key to read, not which label to use: the text stays the son_kullanim
            // string in both cases.
            String son = oturum.isNull("son_kullanim") ? "acildi" : "son_kullanim";
            zaman.setText(getString(R.string.son_kullanim, Bicim.gecenZaman(oturum.optString(son))));
            zaman.setTextColor(getColor(R.color.metin_silik));
            zaman.setTextSize(12);

            bilgiKolonu.addView(cihaz);
            bilgiKolonu.addView(zaman);
            // Width 0 with weight 1 gives the info column all the space left over after the close
            // button.
            satir.addView(bilgiKolonu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Bu cihazın oturumu için kapatma düğmesi gösterilmez.
            if (!buCihaz) {
                TextView kapat = new TextView(this);
                kapat.setText(R.string.kapat);
                kapat.setTextColor(getColor(R.color.hata));
                kapat.setTextSize(14);
                kapat.setPadding(pay, (int) (8 * d), 0, (int) (8 * d));
                // Captured per row so that each button closes its own session; a missing id reads
                // as 0.
                final long id = oturum.optLong("id");
                kapat.setOnClickListener(v -> oturumKapat(id));
                satir.addView(kapat);
            }

            liste.addView(satir);
        }
    }

    private void oturumKapat(long id) {
        Api api = api();
        if (api == null) return;
        arka.execute(() -> {
            try {
                api.oturumKapat(id);
                // After closing, the list is fetched again instead of removing the row locally, so
                // the display matches the server.
                JSONArray oturumlar = api.oturumlar().optJSONArray("data");
                ana.post(() -> {
                    oturumlariGoster(oturumlar);
                    bilgi(getString(R.string.oturum_kapatildi));
                });
            } catch (Api.Hata hata) {
                // Closing a session never shows or hides bekle.
                ana.post(() -> {
                    if (!oturumBittiyse(hata)) bilgi(hata.getMessage());
                });
            }
        });
    }

    /**
     * Hesap bilgilerini kaydeder. E-posta değişmişse ve hesabın parolası
     * varsa önce mevcut parola sorulur ve "eposta_sifre" olarak gönderilir.
     */
    private void bilgiKaydet(String eskiParolaEposta) {
        Api api = api();
        // Also returns when hesap is null, so a save before the first successful load does
        // nothing.
        if (api == null || hesap == null) return;

        JSONObject gonderilen = new JSONObject();
        try {
            for (String alan : BILGI_ALANLARI) {
                EditText alanKutusu = findViewById(alanKimligi(alan));
                // Values are trimmed both before sending and before the e-mail comparison below.
                gonderilen.put(alan, alanKutusu.getText().toString().trim());
            }
            if (eskiParolaEposta != null) {
                gonderilen.put("eposta_sifre", eskiParolaEposta);
            }
        } catch (JSONException e) {
            // Only put can throw here; the save is then dropped without any message.
            return;
        }

        String eskiEposta = hesap.isNull("eposta") ? "" : hesap.optString("eposta");
        String yeniEposta = gonderilen.optString("eposta");
        if (eskiParolaEposta == null && parolaVar && !yeniEposta.equalsIgnoreCase(eskiEposta)) {
            parolaSor();
            return;
        }

        // Old error labels are hidden before sending, so only this response's errors stay visible.
        temizle(BILGI_ALANLARI);
        bekle.setVisibility(View.VISIBLE);
        // Prevents a second save while one is running; both result paths enable the button again.
        findViewById(R.id.bilgi_kaydet).setEnabled(false);

        arka.execute(() -> {
            try {
                JSONObject yanit = api.hesapGuncelle(gonderilen);
                JSONObject meta = yanit.optJSONObject("meta");
                JSONObject guncel = yanit.optJSONObject("data");
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    findViewById(R.id.bilgi_kaydet).setEnabled(true);
                    if (guncel != null) {
                        // Saklanan ad soyad da güncellenir.
                        kasa.adSoyadYaz(guncel.optString("ad_soyad"));
                        goster(guncel);
                    }
                    // A reply without meta passes null to bilgi.
                    bilgi(meta != null ? meta.optString("mesaj") : null);
                });
            } catch (Api.Hata hata) {
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    findViewById(R.id.bilgi_kaydet).setEnabled(true);
                    if (!oturumBittiyse(hata)) {
                        // eposta_sifre is not in BILGI_ALANLARI, so it gets no field label and is
                        // handled by the lines below.
                        hatalariYaz(hata, BILGI_ALANLARI);
                        // "eposta_sifre" hatası varsa genel mesajın yerine gösterilir.
                        String parolaHatasi = hata.alanlar.optString("eposta_sifre", "");
                        bilgi(parolaHatasi.isEmpty() ? hata.getMessage() : parolaHatasi);
                    }
                });
            }
        });
    }

    private void parolaSor() {
        final EditText alan = new EditText(this);
        // Masked input; its text is passed to bilgiKaydet untrimmed.
        alan.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alan.setHint(R.string.mevcut_parola);

        float d = getResources().getDisplayMetrics().density;
        LinearLayout govde = new LinearLayout(this);
        int pay = (int) (20 * d);
        govde.setPadding(pay, (int) (8 * d), pay, 0);
        // The box spans the dialog width.
        govde.addView(alan, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Cancelling leaves the edited fields in the form, unsaved.
        new AlertDialog.Builder(this)
                .setTitle(R.string.eposta_parola_baslik)
                .setMessage(R.string.eposta_parola_metin)
                .setView(govde)
                .setNegativeButton(R.string.vazgec, null)
                .setPositiveButton(R.string.kaydet, (dialog, which) -> bilgiKaydet(alan.getText().toString()))
                .show();
    }

    private void parolaKaydet() {
        Api api = api();
        if (api == null) return;

        // Values are read before the request starts. Whether yeni and tekrar match is left to the
        // server, whose field errors appear under the boxes.
        String mevcut = metin(R.id.mevcut_sifre);
        String yeni = metin(R.id.yeni_sifre);
        String tekrar = metin(R.id.yeni_sifre_tekrar);
        temizle(PAROLA_ALANLARI);
        bekle.setVisibility(View.VISIBLE);
        findViewById(R.id.parola_kaydet).setEnabled(false);

        arka.execute(() -> {
            try {
                JSONObject yanit = api.parolaDegistir(mevcut, yeni, tekrar);
                JSONObject data = yanit.optJSONObject("data");
                JSONObject meta = yanit.optJSONObject("meta");
                // A missing data object or token gives an empty string, which leaves the stored
                // token unchanged.
                String yeniToken = data != null ? data.optString("token", "") : "";

                ana.post(() -> {
                    // Sunucu yeni token döndürdüyse saklanır.
                    if (!yeniToken.isEmpty()) kasa.tokenYaz(yeniToken);
                    bekle.setVisibility(View.INVISIBLE);
                    findViewById(R.id.parola_kaydet).setEnabled(true);
                    // The boxes are emptied only on success; after a failure the typed values stay
                    // for correction.
                    for (String alan : PAROLA_ALANLARI) {
                        ((EditText) findViewById(alanKimligi(alan))).setText("");
                    }
                    bilgi(meta != null ? meta.optString("mesaj") : null);
                    // Reloading refreshes parola_var, so a newly set password switches the card to
                    // change mode.
                    yukle();
                });
            } catch (Api.Hata hata) {
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    findViewById(R.id.parola_kaydet).setEnabled(true);
                    if (!oturumBittiyse(hata)) {
                        hatalariYaz(hata, PAROLA_ALANLARI);
                        // The general message is shown only when the error carries no field
                        // messages.
                        if (hata.alanlar.length() == 0) bilgi(hata.getMessage());
                    }
                });
            }
        });
    }

    private void surumDenetle() {
        Api api = api();
        if (api == null) return;
        TextView sonuc = findViewById(R.id.surum_durumu);
        bekle.setVisibility(View.VISIBLE);

        arka.execute(() -> {
            try {
                // Sends this build's version code. A null reply counts as no update.
                JSONObject yanit = api.surum(Surum.kod(this));
                JSONObject son = yanit != null ? yanit.optJSONObject("son") : null;
                boolean guncellemeVar = yanit != null && yanit.optBoolean("guncelleme_var");

                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    sonuc.setVisibility(View.VISIBLE);
                    // An update is announced only when guncelleme_var is true and son is present;
                    // otherwise the label reads up to date.
                    if (guncellemeVar && son != null) {
                        sonuc.setText(getString(R.string.guncelleme_var, son.optString("surum")));
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.guncelleme_var, son.optString("surum")))
                                .setMessage(son.optString("notlar"))
                                .setNegativeButton(R.string.sonra, null)
                                .setPositiveButton(R.string.indir, (d, w) -> Surum.ac(this, son.optString("indir")))
                                .show();
                    } else {
                        sonuc.setText(R.string.guncel);
                    }
                });
            } catch (Api.Hata hata) {
                // Errors never open a dialog; they are written into the status label.
                ana.post(() -> {
                    bekle.setVisibility(View.INVISIBLE);
                    sonuc.setVisibility(View.VISIBLE);
                    // 404 yanıtında sürüm bilgisinin bulunmadığı yazılır.
                    sonuc.setText(hata.durum == 404 ? getString(R.string.surum_bilinmiyor) : hata.getMessage());
                });
            }
        });
    }

    /** Sunucudan gelen alan hatalarını her alanın altındaki etikete yazar. */
    private void hatalariYaz(Api.Hata hata, String[] alanlar) {
        // This only shows labels and never hides them; callers run temizle before the request so
        // stale messages are gone.
        for (String alan : alanlar) {
            String mesaj = hata.alanlar.optString(alan, "");
            TextView etiket = findViewById(hataKimligi(alan));
            // Guards against a missing label view; an empty message leaves the label unchanged.
            if (etiket != null && !mesaj.isEmpty()) {
                etiket.setText(mesaj);
                etiket.setVisibility(View.VISIBLE);
            }
        }
    }

    private void temizle(String[] alanlar) {
        for (String alan : alanlar) {
            TextView etiket = findViewById(hataKimligi(alan));
            if (etiket != null) etiket.setVisibility(View.GONE);
        }
    }

    /**
     * Any unlisted name falls through to default, yeni_sifre_tekrar, so a key added to the arrays
     * also needs a case here.
     */
    private static int alanKimligi(String alan) {
        switch (alan) {
            case "ad": return R.id.ad;
            case "soyad": return R.id.soyad;
            case "eposta": return R.id.eposta;
            case "telefon": return R.id.telefon;
            case "hakkinda": return R.id.hakkinda;
            case "mevcut_sifre": return R.id.mevcut_sifre;
            case "yeni_sifre": return R.id.yeni_sifre;
            default: return R.id.yeni_sifre_tekrar;
        }
    }

    /**
     * Mirrors alanKimligi, and unlisted names likewise land on yeni_sifre_tekrar_hata.
     */
    private static int hataKimligi(String alan) {
        switch (alan) {
            case "ad": return R.id.ad_hata;
            case "soyad": return R.id.soyad_hata;
            case "eposta": return R.id.eposta_hata;
            case "telefon": return R.id.telefon_hata;
            case "hakkinda": return R.id.hakkinda_hata;
            case "mevcut_sifre": return R.id.mevcut_sifre_hata;
            case "yeni_sifre": return R.id.yeni_sifre_hata;
            default: return R.id.yeni_sifre_tekrar_hata;
        }
    }

    private String metin(int kimlik) {
        // Not trimmed, unlike the profile fields, so password spaces are sent exactly as typed.
        return ((EditText) findViewById(kimlik)).getText().toString();
    }
}
