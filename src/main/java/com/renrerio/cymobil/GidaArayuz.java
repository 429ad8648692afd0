/*
 * Static helpers that build product-screen views in code: pill badges whose tone comes from a
 * status label, a five-letter A–E score row, percentage bars, bordered cards, text views and
 * buttons, plus a background image loader. Every method takes the Activity as its context and
 * sizes things through dp, so callers only add the returned views to their own layouts. tur turns
 * a label into the tone key that rozet expects. gorsel needs an executor from the caller and posts
 * the decoded bitmap back with runOnUiThread.
 */
package com.renrerio.cymobil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * Ürün görünümlerinin ortak parçaları: harf kodlu renk rozetleri (A–E),
 * puan çubukları, yuvarlak kenarlı yüzey kartları. Tek başına duran bir
 * Activity değil, yardımcılar topluluğu.
 */
final class GidaArayuz {

    /**
     * Private constructor, so the class is never instantiated.
     */
    private GidaArayuz() {}

    /** Nutri-Score harf renkleri A→E. */
    static final int[] HARF_RENK = {
            0xFF038141, 0xFF85BB2F, 0xFFFECB02, 0xFFEE8100, 0xFFE63E11
    };

    /**
     * Converts dp to pixels with the screen density and rounds, so 16 at density 2.0 gives 32.
     */
    static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a color resource id to its color value for the given Activity's theme.
     */
    static int renk(Activity a, int r) {
        return a.getColor(r);
    }

    /** Standart yüzey kartı: yuvarlak köşeli çerçeveli kutu. */
    static LinearLayout kart(Activity a) {
        LinearLayout k = new LinearLayout(a);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackgroundResource(R.drawable.kart);
        int p = dp(a, 16);
        k.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces cards that are stacked in one column.
        lp.bottomMargin = dp(a, 12);
        k.setLayoutParams(lp);
        return k;
    }

    static TextView baslik(Activity a, String metin) {
        // A 16sp bold title with 8dp below it, built on metin.
        TextView t = metin(a, metin, 16, R.color.metin);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, dp(a, 8));
        return t;
    }

    static TextView metin(Activity a, String metin, float sp, int renkRes) {
        TextView t = new TextView(a);
        t.setText(metin);
        t.setTextSize(sp);
        t.setTextColor(renk(a, renkRes));
        // A 1.15 multiplier adds a little space between wrapped lines.
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(false);
        return t;
    }

    /**
     * Renk rozeti: {@code tur} (iyi/orta/kotu, diğerleri nötr) yumuşak zemin ve
     * metin rengini seçer; tür için bkz. {@link #tur}.
     */
    static TextView rozet(Activity a, String yazi, String tur) {
        TextView r = new TextView(a);
        r.setText(yazi);
        r.setTextSize(12);
        r.setTypeface(Typeface.DEFAULT_BOLD);
        // The badge background and text colors are both chosen by tone.
        int zeminRenk, yaziRenk;
        switch (tur) {
            case "iyi": zeminRenk = R.color.basari_yumusak; yaziRenk = R.color.basari; break;
            case "orta": zeminRenk = R.color.uyari_yumusak; yaziRenk = R.color.uyari; break;
            case "kotu": zeminRenk = R.color.hata_yumusak; yaziRenk = R.color.hata; break;
            default: zeminRenk = R.color.yuzey_yumusak; yaziRenk = R.color.metin_soluk;
        }
        GradientDrawable g = new GradientDrawable();
        // A radius far larger than the badge height gives fully rounded, pill-shaped ends.
        g.setCornerRadius(dp(a, 999));
        g.setColor(renk(a, zeminRenk));
        r.setBackground(g);
        r.setTextColor(renk(a, yaziRenk));
        r.setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(a, 6), dp(a, 6));
        r.setLayoutParams(lp);
        return r;
    }

    /** Durum etiketini rozet tonuna eşler. */
    static String tur(String etiket) {
        switch (etiket == null ? "" : etiket.toLowerCase(new Locale("tr", "TR"))) {
            case "yüksek": case "helal_degil": case "hayır": case "reddedildi":
            case "haram-olası":
                return "kotu";
            // Both the ASCII and the Turkish spelling of the same word map to the middle tone.
            case "orta": case "belirsiz": case "supheli": case "şüpheli":
            case "bekliyor":
                return "orta";
            case "düşük": case "evet": case "helal": case "onayli": case "sertifikali":
            case "muhtemel_helal":
                return "iyi";
            default:
                return "notr";
        }
    }

    /** Tam genişlikte yatay satır. */
    static LinearLayout sarmal(Activity a) {
        LinearLayout satir = new LinearLayout(a);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        satir.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return satir;
    }

    /**
     * Nutri-Score: seçili harf büyür ve opak kalır, diğerleri soluk durur.
     */
    static LinearLayout nutriScore(Activity a, String secili) {
        LinearLayout satir = new LinearLayout(a);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        satir.setGravity(Gravity.CENTER_VERTICAL);
        String[] harfler = {"A", "B", "C", "D", "E"};
        for (int i = 0; i < harfler.length; i++) {
            // Exact, case-sensitive match; a null or lowercase value highlights no letter.
            final boolean secim = harfler[i].equals(secili);
            TextView d = new TextView(a);
            d.setText(harfler[i]);
            d.setGravity(Gravity.CENTER);
            d.setTypeface(Typeface.DEFAULT_BOLD);
            d.setTextSize(secim ? 20 : 14);
            // The third tile (C) uses its own text color, and all other tiles share one.
            d.setTextColor(i == 2 ? 0xFF3B2F00 : Color.WHITE);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(dp(a, 6));
            gd.setColor(HARF_RENK[i]);
            // Alpha 90 of 255 fades the letters that are not selected.
            gd.setAlpha(secim ? 255 : 90);
            d.setBackground(gd);
            // The selected tile is 44dp square and the others 32dp, so the row height follows the
            // selected one.
            int s = dp(a, secim ? 44 : 32);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMargins(0, 0, dp(a, 3), 0);
            d.setLayoutParams(lp);
            satir.addView(d);
        }
        return satir;
    }

    /** Puan çubuğu: yumuşak iz + seviye renkli dolgu + değer. */
    static LinearLayout puanCubugu(Activity a, String etiket, Integer yuzde) {
        LinearLayout satir = new LinearLayout(a);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        satir.setGravity(Gravity.CENTER_VERTICAL);
        satir.setPadding(0, dp(a, 4), 0, dp(a, 4));
        TextView e = metin(a, etiket, 14, R.color.metin_soluk);
        e.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 72),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        satir.addView(e);
        LinearLayout iz = new LinearLayout(a);
        GradientDrawable ig = new GradientDrawable();
        ig.setCornerRadius(dp(a, 99));
        ig.setColor(renk(a, R.color.yuzey_yumusak));
        iz.setBackground(ig);
        // Weight 1 gives the track all the width left between the 72dp label and the 40dp value.
        iz.setLayoutParams(new LinearLayout.LayoutParams(0, dp(a, 10), 1));
        // Null or non-positive values leave an empty track with no fill.
        if (yuzde != null && yuzde > 0) {
            View dolu = new View(a);
            GradientDrawable dg = new GradientDrawable();
            dg.setCornerRadius(dp(a, 99));
            // Fill color by threshold: 70 and up, 40 to 69, below 40; so 55 takes the middle
            // color.
            dg.setColor(yuzde >= 70 ? 0xFF16A34A : yuzde >= 40 ? 0xFFF59E0B : 0xFFDC2626);
            dolu.setBackground(dg);
            dolu.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, yuzde));
            iz.addView(dolu);
            View kalan = new View(a);
            kalan.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 100 - Math.min(100, yuzde)));
            iz.addView(kalan);
        }
        satir.addView(iz);
        // A null value shows a dash instead of a number.
        TextView p = metin(a, yuzde == null ? "—" : String.valueOf(yuzde), 14, R.color.metin);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setGravity(Gravity.END);
        p.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        satir.addView(p);
        return satir;
    }

    /** Dugme: ana ya da ikincil stil temadan gelir. */
    static Button dugme(Activity a, String yazi, boolean ana) {
        // The four-argument constructor applies the chosen style resource directly, without a
        // theme attribute.
        Button b = new Button(a, null, 0, ana ? R.style.DugmeAna : R.style.DugmeIkincil);
        b.setText(yazi);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 48));
        lp.topMargin = dp(a, 8);
        b.setLayoutParams(lp);
        return b;
    }

    /** Iki dugmeyi esit genislikte yan yana koyar. */
    static LinearLayout ikili(Activity a, Button sol, Button sag) {
        LinearLayout satir = new LinearLayout(a);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        // Equal weights split the row into halves; the 4dp inner margins on each button leave an
        // 8dp gap between them.
        LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
        ls.setMargins(0, dp(a, 8), dp(a, 4), 0);
        LinearLayout.LayoutParams rs = new LinearLayout.LayoutParams(0, dp(a, 48), 1);
        rs.setMargins(dp(a, 4), dp(a, 8), 0, 0);
        sol.setLayoutParams(ls);
        sag.setLayoutParams(rs);
        satir.addView(sol);
        satir.addView(sag);
        return satir;
    }

    /**
     * https gorselini arka planda indirip goruntuye koyar. Indirme basarisiz
     * olursa goruntu oldugu gibi kalir.
     */
    static void gorsel(Activity a, ExecutorService arka, ImageView goruntu, String url) {
        // Only https URLs are fetched; anything else, or null, leaves the image untouched.
        if (url == null || !url.startsWith("https://")) return;
        arka.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "GidaBarkod-Android");
                // Any status other than 200 aborts, and so does a declared length over 2,000,000
                // bytes; an unknown length (-1) passes this check.
                if (c.getResponseCode() != 200 || c.getContentLength() > 2_000_000) return;
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Sample size 2 halves each dimension, so the decoded bitmap has a quarter of the
                // pixels.
                o.inSampleSize = 2;
                try (InputStream in = c.getInputStream()) {
                    Bitmap b = BitmapFactory.decodeStream(in, null, o);
                    // The view is updated on the UI thread, and only when decoding produced a
                    // bitmap.
                    if (b != null) a.runOnUiThread(() -> goruntu.setImageBitmap(b));
                }
            } catch (Exception ignored) {
                // hata sessizce gecilir
            } finally {
                // Runs on every path, including the early returns above, so the connection is
                // always released.
                if (c != null) c.disconnect();
            }
        });
    }
}
