/*
 * Builds the personal blacklist screen once in olustur(): a form for a new entry (value, reason
 * and one of five types), a login prompt area and the list of saved entries. Each time the page is
 * shown, goster() checks for a session token. Without one, it hides the form and offers a login
 * button; with one, it loads the list. Adding and deleting both go through istek(), which runs the
 * call on the background executor and then reloads the list via yukle() and ciz(). The
 * gonderiliyor flag and the value length together decide whether the add button is enabled.
 */
package com.renrerio.cymobil;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kişisel kara liste: yeni girdi formu ve kayıtlı girdilerin listesi.
 */
final class SayfaKaraListe extends Sayfa {

    /**
     * TURLER, TUR_ADLARI, TUR_SIMGELERI and TUR_IPUCLARI are read by the same index, so they must
     * keep the same length and order; TURLER holds the values sent to and read from the server as
     * "tur".
     */
    private static final String[] TURLER = {"icerik", "ekod", "marka", "kategori", "boykot"};
    private static final int[] TUR_ADLARI = {R.string.gida_tur_icerik, R.string.gida_tur_ekod,
            R.string.gida_tur_marka, R.string.gida_tur_kategori, R.string.gida_tur_boykot};
    private static final int[] TUR_SIMGELERI = {R.drawable.g_yaprak, R.drawable.g_sozluk, R.drawable.g_magaza,
            R.drawable.g_kategori, R.drawable.g_engel};
    private static final int[] TUR_IPUCLARI = {R.string.gida_deger_icerik, R.string.gida_deger_ekod,
            R.string.gida_deger_marka, R.string.gida_deger_kategori, R.string.gida_deger_boykot};

    private LinearLayout form;
    private LinearLayout giris;
    private LinearLayout liste;
    private EditText deger;
    private EditText neden;
    private TextView listeBasligi;
    private TextView ekle;
    private final TextView[] cipler = new TextView[TURLER.length];
    private int tur;
    /**
     * True from the moment an add request starts until istek's callback runs on the UI thread;
     * while true, ekleDurumu marks the add button as not enabled.
     */
    private boolean gonderiliyor;

    SayfaKaraListe(AnaActivity anaActivity) {
        super(anaActivity);
    }

    @Override
    protected View olustur() {
        ScrollView sayfa = GidaParca.sayfa(a);
        LinearLayout ic = (LinearLayout) sayfa.getChildAt(0);

        ic.addView(GidaParca.buyukBaslik(a, a.getString(R.string.gida_kara_baslik), true));
        ic.addView(GidaParca.aciklama(a, a.getString(R.string.gida_kara_aciklama), true));

        form = GidaParca.kart(a);

        LinearLayout yeniBaslik = GidaParca.yatay(a);
        yeniBaslik.addView(GidaParca.simgeKutusu(a, R.drawable.g_engel,
                a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak), 52, 26));
        LinearLayout yeniYazi = GidaParca.dikey(a);
        yeniYazi.setPadding(GidaParca.dp(a, 16), 0, 0, 0);
        yeniYazi.addView(GidaParca.yazi(a, a.getString(R.string.gida_kara_yeni),
                20, R.color.metin, true));
        TextView yeniEtiket = GidaParca.yazi(a, a.getString(R.string.gida_kara_yeni_aciklama),
                15, R.color.metin_soluk, false);
        yeniEtiket.setLineSpacing(GidaParca.dp(a, 3), 1f);
        yeniEtiket.setPadding(0, GidaParca.dp(a, 3), 0, 0);
        yeniYazi.addView(yeniEtiket);
        yeniBaslik.addView(yeniYazi, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        yeniBaslik.setLayoutParams(GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 20)));
        form.addView(yeniBaslik);

        LinearLayout degerKutusu = GidaParca.alan(a, R.drawable.g_ara,
                a.getString(R.string.gida_deger), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        deger = GidaParca.alanKutusu(degerKutusu);
        deger.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Re-evaluates the add button on every edit, including when istek clears the field
                // after a successful add.
                ekleDurumu();
            }
        });
        form.addView(degerKutusu);

        LinearLayout nedenKutusu = GidaParca.alan(a, R.drawable.g_notlar,
                a.getString(R.string.gida_gerekce), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        neden = GidaParca.alanKutusu(nedenKutusu);
        form.addView(nedenKutusu);

        TextView turBaslik = GidaParca.yazi(a, a.getString(R.string.gida_tur),
                14, R.color.metin_soluk, true);
        turBaslik.setLetterSpacing(0.06f);
        turBaslik.setPadding(0, GidaParca.dp(a, 6), 0, GidaParca.dp(a, 12));
        form.addView(turBaslik);

        LinearLayout satir = null;
        for (int i = 0; i < TURLER.length; i++) {
            // Every third type starts a new horizontal row, so the five types are laid out as rows
            // of 3 and 2.
            if (i % 3 == 0) {
                satir = GidaParca.yatay(a);
                form.addView(satir, GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 10)));
            }
            final int indeks = i;
            TextView cip = GidaParca.cip(a, a.getString(TUR_ADLARI[i]), TUR_SIMGELERI[i]);
            cip.setTextSize(14);
            cip.setPadding(GidaParca.dp(a, 6), 0, GidaParca.dp(a, 6), 0);
            cip.setOnClickListener(v -> turSec(indeks));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, GidaParca.dp(a, 48), 1f);
            // Only the third column drops its right margin, so gaps sit between chips and not at
            // the row's end.
            lp.rightMargin = i % 3 == 2 ? 0 : GidaParca.dp(a, 8);
            satir.addView(cip, lp);
            cipler[i] = cip;
        }
        /* Son satırı boş görünümlerle üç sütuna tamamlar, böylece cipler eşit genişlikte kalır. */
        for (int bosluk = TURLER.length % 3; bosluk != 0 && bosluk < 3; bosluk++) {
            View doldurucu = new View(a);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1f);
            // With five types the loop starts at 5 % 3 = 2 and adds one filler with bosluk 2, so
            // it gets no right margin, like the third chip above it; a length divisible by 3 gives
            // 0 and adds none.
            lp.rightMargin = bosluk == 2 ? 0 : GidaParca.dp(a, 8);
            satir.addView(doldurucu, lp);
        }

        ekle = GidaParca.anaDugme(a, a.getString(R.string.gida_listeye_ekle), R.drawable.g_arti);
        LinearLayout.LayoutParams ekleYer = GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                GidaParca.dp(a, 58));
        ekleYer.topMargin = GidaParca.dp(a, 12);
        ekle.setLayoutParams(ekleYer);
        ekle.setOnClickListener(v -> ekle());
        form.addView(ekle);
        ic.addView(form);

        giris = GidaParca.dikey(a);
        ic.addView(giris);

        listeBasligi = GidaParca.yazi(a, "", 22, R.color.birincil, true);
        listeBasligi.setPadding(GidaParca.dp(a, 4), GidaParca.dp(a, 18),
                0, GidaParca.dp(a, 14));
        ic.addView(listeBasligi);

        liste = GidaParca.dikey(a);
        ic.addView(liste);

        // These calls must come last: turSec needs deger and every chip, and ekleDurumu needs
        // deger and ekle, all created above; the result is the first type selected and the button
        // off for an empty value.
        turSec(0);
        ekleDurumu();
        return sayfa;
    }

    @Override
    void goster() {
        // A non-null token is the only login test, and it is rechecked every time the page is
        // shown.
        boolean girisli = a.kasa().token() != null;
        form.setVisibility(girisli ? View.VISIBLE : View.GONE);
        listeBasligi.setVisibility(girisli ? View.VISIBLE : View.GONE);
        // giris is cleared on every call so repeated visits never stack a second login prompt, and
        // it stays empty when logged in.
        giris.removeAllViews();
        if (!girisli) {
            liste.removeAllViews();
            LinearLayout bos = GidaParca.bosDurum(a, R.drawable.g_engel,
                    a.getString(R.string.gida_giris_gerekli),
                    a.getString(R.string.gida_giris_gerekli_aciklama));
            TextView git = GidaParca.anaDugme(a, a.getString(R.string.gida_giris_yap), 0);
            LinearLayout.LayoutParams gitYer = GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                    GidaParca.dp(a, 56));
            gitYer.topMargin = GidaParca.dp(a, 24);
            git.setLayoutParams(gitYer);
            git.setOnClickListener(v -> a.sec(4));
            bos.addView(git);
            giris.addView(bos);
            // Returns before yukle(), so no request is made without a session.
            return;
        }
        yukle();
    }

    private void turSec(int idx) {
        tur = idx;
        for (int i = 0; i < cipler.length; i++) {
            GidaParca.cipSecili(a, cipler[i], i == idx);
            cipler[i].setTypeface(null, i == idx ? Typeface.BOLD : Typeface.NORMAL);
        }
        deger.setHint(TUR_IPUCLARI[idx]);
    }

    private void ekleDurumu() {
        // Requires at least two characters after trimming, e.g. " a " becomes "a" and keeps the
        // button off; ekle() repeats the same check.
        boolean gecerli = deger.getText().toString().trim().length() >= 2;
        GidaParca.etkin(a, ekle, !gonderiliyor && gecerli);
    }

    private void yukle() {
        Api api = a.apiVarsa();
        if (api == null) return;
        a.arka.execute(() -> {
            try {
                // This local liste is the JSON array from the response and hides the layout field
                // of the same name inside the lambda; it is null when the response has no "data"
                // array, which ciz treats as zero entries.
                JSONArray liste = api.gida("GET", "api/v1/gida/kara-liste", null).optJSONArray("data");
                a.runOnUiThread(() -> ciz(liste));
            } catch (Api.Hata h) {
                a.runOnUiThread(() -> {
                    if (!a.oturumBitti(h)) a.mesaj(h.getMessage());
                });
            }
        });
    }

    private void ciz(JSONArray dizi) {
        int n = dizi == null ? 0 : dizi.length();
        listeBasligi.setText(a.getString(R.string.gida_kara_aktif, n));
        // Old rows are removed first so every reload replaces the list instead of appending to it.
        liste.removeAllViews();
        if (n == 0) {
            View bos = GidaParca.bosDurum(a, R.drawable.g_engel,
                    a.getString(R.string.gida_kara_bos_baslik),
                    a.getString(R.string.gida_kara_liste_bos));
            bos.setPadding(bos.getPaddingLeft(), GidaParca.dp(a, 12),
                    bos.getPaddingRight(), bos.getPaddingBottom());
            liste.addView(bos);
            return;
        }
        for (int i = 0; i < n; i++) {
            liste.addView(satir(dizi.optJSONObject(i)));
        }
    }

    private View satir(JSONObject o) {
        LinearLayout kart = GidaParca.yatay(a);
        kart.setBackground(GidaParca.zemin(a, a.getColor(R.color.yuzey),
                20f, a.getColor(R.color.kenar), 1f));
        int p = GidaParca.dp(a, 14);
        kart.setPadding(p, p, GidaParca.dp(a, 6), p);
        kart.setLayoutParams(GidaParca.yer(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 10)));

        // A tur not found in TURLER gives -1 and falls back to the g_engel icon.
        int indeks = Arrays.asList(TURLER).indexOf(o.optString("tur"));
        int simge = indeks >= 0 ? TUR_SIMGELERI[indeks] : R.drawable.g_engel;
        // Boycott entries use the error colours, all other types the primary colours.
        boolean boykot = "boykot".equals(o.optString("tur"));
        kart.addView(GidaParca.simgeKutusu(a, simge,
                a.getColor(boykot ? R.color.hata : R.color.birincil),
                a.getColor(boykot ? R.color.hata_yumusak : R.color.birincil_yumusak), 46, 22));

        LinearLayout metin = GidaParca.dikey(a);
        metin.setPadding(GidaParca.dp(a, 14), 0, GidaParca.dp(a, 6), 0);
        metin.addView(GidaParca.yazi(a, o.optString("deger"), 17, R.color.metin, true));
        // The reason follows " · " only when present, e.g. tur_adi "Marka" with neden "şeker"
        // gives "Marka · şeker", and with no neden just "Marka".
        String altYazi = o.optString("tur_adi") + (o.optString("neden").isEmpty() ? "" : " · " + o.optString("neden"));
        TextView alt = GidaParca.yazi(a, altYazi, 14, R.color.metin_silik, false);
        alt.setPadding(0, GidaParca.dp(a, 2), 0, 0);
        metin.addView(alt);
        kart.addView(metin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView sil = GidaParca.simgeGorunumu(a, R.drawable.g_cop, a.getColor(R.color.hata));
        int b = GidaParca.dp(a, 11);
        sil.setPadding(b, b, b, b);
        sil.setContentDescription(a.getString(R.string.sil));
        TypedValue typedValue = new TypedValue();
        // The theme attribute is resolved to its resource id so the delete icon gets the theme's
        // borderless ripple as background.
        a.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        sil.setBackgroundResource(typedValue.resourceId);
        // Deletion sends no body, so istek leaves the form fields untouched; optLong gives 0 when
        // the entry has no id.
        sil.setOnClickListener(v -> istek("DELETE", "api/v1/gida/kara-liste/" + o.optLong("id"), null));
        kart.addView(sil, GidaParca.yer(GidaParca.dp(a, 46), GidaParca.dp(a, 46)));
        kart.setGravity(Gravity.CENTER_VERTICAL);
        return kart;
    }

    private void ekle() {
        String d = deger.getText().toString().trim();
        if (d.length() < 2) return;
        JSONObject govde = new JSONObject();
        try {
            govde.put("deger", d).put("tur", TURLER[tur]).put("neden", neden.getText().toString().trim());
        } catch (JSONException e) {
            return;
        }
        // The flag is raised and the button refreshed before the request starts, so ekleDurumu
        // passes false to etkin until istek's callback runs.
        gonderiliyor = true;
        ekleDurumu();
        istek("POST", "api/v1/gida/kara-liste", govde);
    }

    private void istek(String yontem, String yol, JSONObject govde) {
        Api api = a.apiVarsa();
        // Without a session nothing is sent, and an add's raised flag is lowered again.
        if (api == null) {
            gonderiliyor = false;
            ekleDurumu();
            return;
        }
        a.arka.execute(() -> {
            try {
                api.gida(yontem, yol, govde);
                a.runOnUiThread(() -> {
                    // A non-null body marks the add case; only then are the inputs emptied, which
                    // also triggers ekleDurumu through the value field's watcher.
                    if (govde != null) {
                        deger.setText("");
                        neden.setText("");
                    }
                    gonderiliyor = false;
                    ekleDurumu();
                    // The list is fetched again from the server instead of being patched locally,
                    // for both add and delete.
                    yukle();
                });
            } catch (Api.Hata h) {
                a.runOnUiThread(() -> {
                    // The flag is reset on the error path too, so the button can be enabled again
                    // after a failed add.
                    gonderiliyor = false;
                    ekleDurumu();
                    if (a.oturumBitti(h)) return;
                    /* "deger" alanına ait hata varsa genel mesaj yerine o gösterilir. */
                    String alan = h.alanlar.optString("deger", "");
                    a.mesaj(alan.isEmpty() ? h.getMessage() : alan);
                });
            }
        });
    }
}
