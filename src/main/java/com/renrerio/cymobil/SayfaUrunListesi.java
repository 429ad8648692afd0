/*
 * Common base for pages that list products fetched page by page from an API path that the subclass
 * supplies through yol, showing each product as a card. goster resets to the first page and calls
 * yukle, which runs the request on a.arka. The result is applied on the UI thread, where it
 * replaces or extends urunler, and ciz then rebuilds every card from gorunenler, adding a
 * load-more button while the server reports a next page. Subclasses provide the header (ustKisim),
 * the empty view (bos) and an optional per-card button (kartDugmesi), and may narrow what is shown
 * by overriding gorunenler. Without a token, a sign-in prompt replaces the list and no request is
 * sent.
 */
package com.renrerio.cymobil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Urun listesi gosteren alt sayfalarin ortak iskeleti.
 *
 * Liste her gosterimde API'den sayfa sayfa cekilir ve yalniz bellekte tutulur.
 * Kart gorunumu burada tek yerde kurulur; alt sayfa icerik yolunu, ust kismi,
 * bos durumu ve kart sagindaki istege bagli dugmeyi tanimlar.
 */
abstract class SayfaUrunListesi extends Sayfa {

    /** Bellekte tutulan urunler. */
    protected final List<JSONObject> urunler = new ArrayList<>();
    /** Kartlarin eklendigi liste. */
    protected LinearLayout liste;
    /**
     * Inner column of the scroll view. ustKisim adds its views here before liste, so the header
     * sits above the cards.
     */
    protected LinearLayout ic;
    /**
     * 1-based page number sent as ?sayfa=. It is reset to 1 on each goster and advanced by the
     * load-more button.
     */
    private int sayfa = 1;
    /**
     * Taken from meta.var_sonraki of the last response; it decides whether ciz adds the load-more
     * button.
     */
    private boolean sonrakiVar;
    /**
     * Prevents overlapping requests: a yukle call made while one is running is dropped, not
     * queued.
     */
    private boolean yukleniyor;

    SayfaUrunListesi(AnaActivity activity) {
        super(activity);
    }

    /** Ekranda gosterilecekler. Varsayilan: hepsi. */
    protected List<JSONObject> gorunenler() { return urunler; }

    @Override
    protected View olustur() {
        ScrollView sayfa = GidaParca.sayfa(a);
        // Relies on the first child of the scroll view from GidaParca.sayfa being a LinearLayout.
        ic = (LinearLayout) sayfa.getChildAt(0);
        ustKisim();
        liste = GidaParca.dikey(a);
        ic.addView(liste, GidaParca.yer(GidaParca.TAM, GidaParca.SAR));
        return sayfa;
    }

    @Override
    void goster() {
        // Oturum yokken API'ye istek atilmaz.
        if (a.kasa().token() == null) {
            // Removes cards left over from an earlier visit before the prompt is shown.
            liste.removeAllViews();
            liste.addView(girisGerekli());
            return;
        }
        // Every visit reloads from page one, and the first-page result replaces urunler instead of
        // adding to it.
        sayfa = 1;
        yukle();
    }

    /**
     * Only the cached data is cleared; the views stay until the next goster or ciz.
     */
    @Override
    void oturumDegisti() {
        // Onceki oturumun verisi silinir.
        urunler.clear();
    }

    /** Gecerli sayfayi arka planda yukler; ilk sayfada liste sifirlanir. */
    protected void yukle() {
        Api api = a.apiVarsa();
        // With no Api available nothing loads, and yukleniyor stays false.
        if (api == null || yukleniyor) return;
        yukleniyor = true;
        // Copies the page number so a later change to sayfa cannot alter which page this request
        // fetches or whether its result clears the list.
        int aranan = sayfa;
        a.arka.execute(() -> {
            try {
                JSONObject govde = api.gida("GET", yol() + "?sayfa=" + aranan, null);
                JSONArray data = govde.optJSONArray("data");
                JSONObject meta = govde.optJSONObject("meta");
                a.runOnUiThread(() -> {
                    yukleniyor = false;
                    // A goster during this request reset sayfa, and its own load was dropped; the
                    // late page is dropped instead and page one loads.
                    if (aranan > sayfa) {
                        yukle();
                        return;
                    }
                    // Only page one clears the list, so later pages are appended; for example, two
                    // pages of 20 give 40 cards.
                    if (aranan == 1) urunler.clear();
                    // A missing data array adds nothing and still redraws.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        urunler.add(data.optJSONObject(i));
                    }
                    // A missing meta object means there is no next page.
                    sonrakiVar = meta != null && meta.optBoolean("var_sonraki");
                    ciz();
                });
            } catch (Api.Hata hata) {
                a.runOnUiThread(() -> {
                    // The flag is reset on failure too, so another load can start. a.oturumBitti
                    // decides whether the error counts as a session end; if not, its message is
                    // shown. A failed later page steps sayfa back, so the next tap asks for it
                    // again.
                    yukleniyor = false;
                    if (aranan > 1) sayfa = aranan - 1;
                    if (!a.oturumBitti(hata)) a.mesaj(hata.getMessage());
                });
            }
        });
    }

    /** Listeyi yeniden cizer. */
    protected void ciz() {
        liste.removeAllViews();
        // The empty view appears only when nothing was loaded at all; otherwise the cards come
        // from gorunenler, which may hold fewer items.
        if (urunler.isEmpty()) {
            liste.addView(bos());
            return;
        }
        for (JSONObject urun : gorunenler()) {
            liste.addView(kart(urun));
        }
        if (sonrakiVar) {
            TextView daha = GidaParca.cerceveliDugme(a, a.getString(R.string.daha_fazla), 0,
                    a.getColor(R.color.birincil), a.getColor(R.color.yuzey));
            daha.setOnClickListener(v -> {
                // Moves to the next page; its items are appended and the whole list is redrawn
                // when they arrive. A tap while a page is loading is ignored.
                if (yukleniyor) return;
                sayfa++;
                yukle();
            });
            liste.addView(daha);
        }
    }

    /** Listenin ustune eklenecek kisim. */
    protected abstract void ustKisim();

    /** Yuklenme bittiginde liste bossa: baglama ozel bos durum. */
    protected abstract View bos();

    /** Kartin sagindaki istege bagli dugme; yoksa null. */
    protected abstract View kartDugmesi(JSONObject urun);

    /**
     * API path without a query string, because ?sayfa= is appended to it.
     */
    protected abstract String yol();

    /**
     * Ortak urun karti: gorsel, ad, marka ve rozetler.
     * Sagda yalniz alt sinifin verdigi kartDugmesi gorunur (varsa).
     */
    protected View kart(JSONObject urun) {
        LinearLayout kart = GidaParca.yatay(a);
        kart.setBackground(GidaParca.dalgali(a, GidaParca.zemin(a, a.getColor(R.color.yuzey),
                22, a.getColor(R.color.kenar), 1)));
        kart.setElevation(GidaParca.dp(a, 2));
        int pad = GidaParca.dp(a, 14);
        kart.setPadding(pad, pad, GidaParca.dp(a, 8), pad);
        LinearLayout.LayoutParams kartYer = GidaParca.yer(GidaParca.TAM, GidaParca.SAR, GidaParca.dp(a, 12));
        kartYer.leftMargin = kartYer.rightMargin = GidaParca.dp(a, 2);
        // The layout params are set on the card itself, so ciz can add it without passing any.
        kart.setLayoutParams(kartYer);

        FrameLayout kutu = GidaParca.simgeKutusu(a,
                R.drawable.g_catal, a.getColor(R.color.birincil),
                a.getColor(R.color.birincil_yumusak), 70, 34);
        String gorsel = urun.optString("gorsel");
        // Only https image URLs are loaded over the icon box; any other value leaves the
        // placeholder icon showing.
        if (gorsel.startsWith("https://")) {
            ImageView img = new ImageView(a);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setClipToOutline(true);
            img.setBackground(GidaParca.zemin(a, a.getColor(R.color.yuzey), 20, 0, 0));
            kutu.addView(img, new FrameLayout.LayoutParams(GidaParca.TAM, GidaParca.TAM));
            GidaArayuz.gorsel(a, a.arka, img, gorsel);
        }
        kart.addView(kutu);

        LinearLayout metin = GidaParca.dikey(a);
        metin.setPadding(GidaParca.dp(a, 16), 0, GidaParca.dp(a, 6), 0);
        TextView ad = GidaParca.yazi(a, bosIse(urun.optString("ad"), R.string.gida_bilinmeyen_urun),
                18, R.color.metin, true);
        ad.setMaxLines(2);
        ad.setEllipsize(TextUtils.TruncateAt.END);
        metin.addView(ad);
        TextView marka = GidaParca.yazi(a, bosIse(urun.optString("marka"), R.string.gida_bilinmeyen_marka),
                15, R.color.metin_soluk, false);
        marka.setSingleLine(true);
        marka.setEllipsize(TextUtils.TruncateAt.END);
        marka.setPadding(0, GidaParca.dp(a, 4), 0, GidaParca.dp(a, 8));
        metin.addView(marka);

        LinearLayout rozetler = GidaParca.yatay(a);
        // isNull is true for both a missing key and JSON null, so the badge gets null instead of
        // optInt's 0.
        rozetler.addView(GidaParca.puanRozeti(a, urun.isNull("saglik_puani")
                ? null : urun.optInt("saglik_puani")));
        String harf = urun.optString("nutri_harf");
        // The letter's index picks the colour: "C" gives 2, which gets dark text instead of white.
        // The isEmpty check is needed because indexOf of an empty string is 0, which would
        // otherwise show the "A" style.
        int harfSirasi = "ABCDE".indexOf(harf);
        if (!harf.isEmpty() && harfSirasi >= 0) {
            TextView n = GidaParca.yazi(a, "Nutri " + harf, 13, R.color.birincil_ustu, true);
            n.setTextColor(harfSirasi == 2 ? 0xFF3B2F00 : Color.WHITE);
            n.setPadding(GidaParca.dp(a, 10), GidaParca.dp(a, 6),
                    GidaParca.dp(a, 10), GidaParca.dp(a, 6));
            n.setBackground(GidaParca.zemin(a, GidaArayuz.HARF_RENK[harfSirasi], 12, 0, 0));
            LinearLayout.LayoutParams lp = GidaParca.yer(GidaParca.SAR, GidaParca.SAR);
            lp.leftMargin = GidaParca.dp(a, 8);
            rozetler.addView(n, lp);
        }
        metin.addView(rozetler);
        kart.addView(metin, new LinearLayout.LayoutParams(0, GidaParca.SAR, 1));

        View dugme = kartDugmesi(urun);
        if (dugme != null) {
            kart.addView(dugme, GidaParca.yer(GidaParca.dp(a, 48), GidaParca.dp(a, 48)));
        }
        // Tapping anywhere on the card passes the barcode; optString gives an empty string when
        // the key is missing.
        kart.setOnClickListener(v -> a.urunAc(urun.optString("barkod")));
        return kart;
    }

    /** Kart sonu simge dugmesi: simge + kenarsiz dokunma zemini. */
    protected ImageView simgeDugme(int ikon, int renk, int aciklama) {
        ImageView v = GidaParca.simgeGorunumu(a, ikon, renk);
        int p = GidaParca.dp(a, 11);
        v.setPadding(p, p, p, p);
        v.setContentDescription(a.getString(aciklama));
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple, so the touch feedback follows the icon without a
        // frame.
        a.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        v.setBackgroundResource(tv.resourceId);
        return v;
    }

    private String bosIse(String deger, int yedekKaynak) {
        // A value that is null, empty or only whitespace falls back to the given string resource.
        return deger == null || deger.trim().isEmpty() ? a.getString(yedekKaynak) : deger;
    }

    /** Oturum yokken gosterilen bos durum ve giris dugmesi. */
    protected View girisGerekli() {
        LinearLayout kutu = GidaParca.bosDurum(a, R.drawable.g_kisi,
                a.getString(R.string.gida_giris_gerekli),
                a.getString(R.string.gida_giris_gerekli_aciklama));
        TextView giris = GidaParca.anaDugme(a, a.getString(R.string.gida_giris_yap), 0);
        LinearLayout.LayoutParams lp = GidaParca.yer(GidaParca.TAM, GidaParca.dp(a, 56));
        lp.topMargin = GidaParca.dp(a, 24);
        giris.setLayoutParams(lp);
        giris.setOnClickListener(v -> a.sec(4));
        kutu.addView(giris);
        return kutu;
    }

    /** Kalin basliktan olusan yatay satir. */
    protected LinearLayout baslikSatiri(int metin) {
        LinearLayout satir = GidaParca.yatay(a);
        TextView baslik = GidaParca.buyukBaslik(a, a.getString(metin), false);
        // Weight 1 stretches the title, so any views a subclass appends to the row sit at its
        // right end.
        baslik.setLayoutParams(new LinearLayout.LayoutParams(0, GidaParca.SAR, 1));
        baslik.setTypeface(Typeface.DEFAULT_BOLD);
        satir.addView(baslik);
        satir.setGravity(Gravity.CENTER_VERTICAL);
        satir.setLayoutParams(GidaParca.yer(GidaParca.TAM, GidaParca.SAR, GidaParca.dp(a, 16)));
        return satir;
    }
}
