/*
 * Builds the shared Android views of the food screens in code: pages, cards, text styles, icon
 * boxes, input rows, buttons, chips, list rows, empty states and score badges. Each builder takes
 * the Activity for resources and turns dp sizes into pixels through dp. Backgrounds come from
 * zemin as rounded GradientDrawables, often wrapped in a ripple by dalgali. Two kinds of view keep
 * state in their tag. An input row from alan stores its EditText there for alanKutusu. A text view
 * given an icon by simgeliYaz stores the tinted drawable there, so etkin and cipSecili can recolor
 * it later.
 */
package com.renrerio.cymobil;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Gıda ekranlarında ortak kullanılan görünüm parçaları.
 */
final class GidaParca {

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private GidaParca() {
    }

    // ── Boyutlandırma ─────────────────────────────────────────────

    static final int SAR = LinearLayout.LayoutParams.WRAP_CONTENT;
    static final int TAM = LinearLayout.LayoutParams.MATCH_PARENT;

    static int dp(Activity ctx, float dp) {
        // Converts dp to whole pixels by rounding: 18dp at density 2.75 gives 49.5, which
        // Math.round turns into 50.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    static int renk(Activity ctx, int id) {
        // Resolves a color resource id to an ARGB value; many builders below take such resolved
        // values rather than ids.
        return ctx.getColor(id);
    }

    // ── Zeminler ──────────────────────────────────────────────────

    static GradientDrawable zemin(Activity ctx, int dolgu, float koseDp, int kenar, float kenarDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(dolgu);
        g.setCornerRadius(dp(ctx, koseDp));
        // The stroke is added only for a positive width and is never thinner than one pixel: 0.6dp
        // at density 0.75 rounds to 0, which Math.max lifts to 1.
        if (kenarDp > 0) g.setStroke(Math.max(1, dp(ctx, kenarDp)), kenar);
        return g;
    }

    static RippleDrawable dalgali(Activity ctx, Drawable icerik) {
        // With no mask the ripple is bounded by the content drawable, so it follows the rounded
        // corners of the zemin shape.
        return new RippleDrawable(
                ColorStateList.valueOf(renk(ctx, R.color.basili)), icerik, null);
    }

    static LinearLayout.LayoutParams yer(int genislik, int yukseklik) {
        return new LinearLayout.LayoutParams(genislik, yukseklik);
    }

    static LinearLayout.LayoutParams yer(int genislik, int yukseklik, int altBosluk) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(genislik, yukseklik);
        // The bottom margin is in pixels and gives the vertical gap between stacked views.
        p.bottomMargin = altBosluk;
        return p;
    }

    // ── Kapsayıcılar ──────────────────────────────────────────────

    static LinearLayout dikey(Activity ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout yatay(Activity ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centered vertically, so icons and text in a row line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static ScrollView sayfa(Activity ctx) {
        ScrollView s = new ScrollView(ctx);
        // fillViewport stretches the body to at least the visible height when its content is
        // shorter.
        s.setFillViewport(true);
        s.setBackgroundColor(renk(ctx, R.color.arka));
        LinearLayout govde = dikey(ctx);
        int yanBosluk = dp(ctx, 18);
        govde.setPadding(yanBosluk, dp(ctx, 20), yanBosluk, dp(ctx, 130));
        // A ScrollView accepts only one child, so page content belongs in this vertical body, not
        // in the returned ScrollView.
        s.addView(govde, new FrameLayout.LayoutParams(TAM, SAR));
        return s;
    }

    // ── Yazılar ───────────────────────────────────────────────────

    static TextView buyukBaslik(Activity ctx, CharSequence metin, boolean ortali) {
        TextView t = yazi(ctx, metin, 30, R.color.metin, true);
        t.setGravity(ortali ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        t.setLayoutParams(yer(TAM, SAR, dp(ctx, 12)));
        return t;
    }

    static TextView aciklama(Activity ctx, CharSequence metin, boolean ortali) {
        TextView t = yazi(ctx, metin, 16, R.color.metin_silik, false);
        // The extra 4dp is added between lines with a multiplier of 1, so spacing does not scale
        // with text size.
        t.setLineSpacing(dp(ctx, 4), 1f);
        t.setGravity(ortali ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        t.setLayoutParams(yer(TAM, SAR, dp(ctx, 22)));
        return t;
    }

    static TextView yazi(Activity ctx, CharSequence metin, float sp, int renkId, boolean kalin) {
        TextView t = new TextView(ctx);
        t.setText(metin);
        // The single-argument setTextSize reads the value as sp.
        t.setTextSize(sp);
        t.setTextColor(renk(ctx, renkId));
        if (kalin) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static TextView bolumBasligi(Activity ctx, CharSequence metin) {
        TextView t = yazi(ctx, metin, 20, R.color.birincil, true);
        t.setLayoutParams(yer(TAM, SAR, dp(ctx, 14)));
        return t;
    }

    // ── Kartlar ───────────────────────────────────────────────────

    static LinearLayout kart(Activity ctx) {
        LinearLayout k = dikey(ctx);
        k.setBackground(zemin(ctx, renk(ctx, R.color.yuzey), 24,
                renk(ctx, R.color.kenar), 0.6f));
        int ic = dp(ctx, 18);
        k.setPadding(ic, ic, ic, ic);
        k.setLayoutParams(yer(TAM, SAR, dp(ctx, 16)));
        return k;
    }

    static FrameLayout simgeKutusu(Activity ctx, int cizimId, int cizimRenk,
                                   int zeminRenk, int kutuDp, int cizimDp) {
        FrameLayout kutu = new FrameLayout(ctx);
        // Corner radius grows with box size: a 50dp box gets 15.625dp corners and a 112dp box gets
        // 35dp; a zero border width skips the stroke.
        kutu.setBackground(zemin(ctx, zeminRenk, kutuDp / 3.2f, 0, 0));
        kutu.addView(simgeGorunumu(ctx, cizimId, cizimRenk),
                new FrameLayout.LayoutParams(dp(ctx, cizimDp), dp(ctx, cizimDp), Gravity.CENTER));
        // These are LinearLayout params sized in pixels, so the box expects a LinearLayout parent,
        // and bosDurum relies on this when it casts them.
        kutu.setLayoutParams(yer(dp(ctx, kutuDp), dp(ctx, kutuDp)));
        return kutu;
    }

    static ImageView simgeGorunumu(Activity ctx, int cizimId, int renk) {
        ImageView g = new ImageView(ctx);
        g.setImageResource(cizimId);
        // The third argument is used directly as a color through ColorStateList.valueOf, so
        // callers pass the result of renk, not a resource id.
        g.setImageTintList(ColorStateList.valueOf(renk));
        g.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return g;
    }

    // ── Giriş alanları ────────────────────────────────────────────

    static LinearLayout alan(Activity ctx, int cizimId, CharSequence ipucu, int girdi) {
        LinearLayout kutu = yatay(ctx);
        kutu.setBackground(zemin(ctx, renk(ctx, R.color.yuzey), 18,
                renk(ctx, R.color.kenar), 1.2f));
        kutu.setPadding(dp(ctx, 16), 0, dp(ctx, 12), 0);
        kutu.setLayoutParams(yer(TAM, dp(ctx, 62), dp(ctx, 14)));

        kutu.addView(simgeGorunumu(ctx, cizimId, renk(ctx, R.color.birincil)),
                yer(dp(ctx, 24), dp(ctx, 24)));

        EditText giris = new EditText(ctx);
        // Removing the EditText's own background leaves the row's rounded outline as the only
        // frame.
        giris.setBackground(null);
        giris.setHint(ipucu);
        giris.setTextSize(17);
        giris.setTextColor(renk(ctx, R.color.metin));
        giris.setHintTextColor(renk(ctx, R.color.metin_silik));
        giris.setSingleLine(true);
        giris.setInputType(girdi);
        // Kutu Otomatik Doldurma'ya katılmaz.
        giris.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        giris.setPadding(dp(ctx, 16), 0, dp(ctx, 8), 0);
        // Width 0 with weight 1 lets the EditText take all the width left after the 24dp icon and
        // the padding.
        kutu.addView(giris, new LinearLayout.LayoutParams(0, TAM, 1));

        // The tag carries the EditText so callers can reach it later through alanKutusu.
        kutu.setTag(giris);
        return kutu;
    }

    static EditText alanKutusu(LinearLayout alan) {
        // A row with a tag of another type makes this cast throw ClassCastException, and a null
        // tag returns null.
        return (EditText) alan.getTag();
    }

    // ── Düğmeler ──────────────────────────────────────────────────

    static TextView anaDugme(Activity ctx, CharSequence metin, int simgeId) {
        TextView d = dugme(ctx, metin, simgeId, renk(ctx, R.color.birincil_ustu));
        d.setBackground(dalgali(ctx, zemin(ctx, renk(ctx, R.color.birincil), 18, 0, 0)));
        return d;
    }

    static TextView cerceveliDugme(Activity ctx, CharSequence metin, int simgeId,
                                   int renk, int dolguRenk) {
        TextView d = dugme(ctx, metin, simgeId, renk);
        d.setBackground(dalgali(ctx, zemin(ctx, dolguRenk, 18,
                (renk & 0x00FFFFFF) | 0x80000000, 1.5f)));
        return d;
    }

    /**
     * Serves both button builders with bold, centered, single-line, clickable and focusable text,
     * a 24dp icon, a 58dp height and 12dp below; the callers set the background afterwards.
     */
    private static TextView dugme(Activity ctx, CharSequence metin, int simgeId, int renk) {
        TextView d = new TextView(ctx);
        d.setTextSize(17);
        d.setTypeface(Typeface.DEFAULT_BOLD);
        d.setTextColor(renk);
        d.setGravity(Gravity.CENTER);
        d.setSingleLine(true);
        d.setClickable(true);
        d.setFocusable(true);
        d.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0);
        simgeliYaz(ctx, d, simgeId, metin, 24, renk);
        d.setLayoutParams(yer(TAM, dp(ctx, 58), dp(ctx, 12)));
        return d;
    }

    static void simgeliYaz(Activity ctx, TextView t, int simgeId, CharSequence metin,
                           int dp, int renk) {
        // With no icon the text is set plainly and the tag stays as it was, so etkin and cipSecili
        // find no drawable to retint.
        if (simgeId == 0) {
            t.setText(metin);
            return;
        }
        Drawable s =
                ctx.getDrawable(simgeId).mutate();
        s.setTint(renk);
        s.setBounds(0, 0, dp(ctx, dp), dp(ctx, dp));
        SpannableStringBuilder b =
                new SpannableStringBuilder("\ufffc");
        // ImageSpan.ALIGN_CENTER exists only from API 29; older versions use baseline alignment.
        int hiza = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ImageSpan.ALIGN_CENTER
                : ImageSpan.ALIGN_BASELINE;
        b.setSpan(new ImageSpan(s, hiza),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Three spaces separate the icon from the text; null or empty text leaves the icon alone.
        if (metin != null && metin.length() > 0) b.append("   ").append(metin);
        t.setText(b);
        // Storing the drawable replaces any earlier tag on this view.
        t.setTag(s);
    }

    static void etkin(Activity ctx, TextView dugme, boolean etkin) {
        // Each call rebuilds the background as a filled ripple shape in the active or passive
        // color, replacing the previous background.
        dugme.setEnabled(etkin);
        int yazi = renk(ctx, etkin ? R.color.birincil_ustu : R.color.pasif_metin);
        dugme.setTextColor(yazi);
        dugme.setBackground(dalgali(ctx,
                zemin(ctx, renk(ctx, etkin ? R.color.birincil : R.color.pasif), 18, 0, 0)));
        // The icon inside the text is retinted to the new text color; invalidate makes the change
        // show.
        if (dugme.getTag() instanceof Drawable) {
            ((Drawable) dugme.getTag()).setTint(yazi);
            dugme.invalidate();
        }
    }

    // ── Öbek seçiciler ────────────────────────────────────────────

    static TextView cip(Activity ctx, CharSequence metin, int simgeId) {
        // Only size, padding and icon are set here; the chip's background and text color come from
        // cipSecili.
        TextView c = new TextView(ctx);
        c.setTextSize(15);
        c.setGravity(Gravity.CENTER);
        c.setSingleLine(true);
        c.setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0);
        simgeliYaz(ctx, c, simgeId, metin, 20, renk(ctx, R.color.birincil));
        return c;
    }

    static void cipSecili(Activity ctx, TextView cip, boolean secili) {
        // When selected, fill and border share one color, so no separate outline shows; unselected
        // chips get the surface fill with a distinct border.
        cip.setBackground(dalgali(ctx, zemin(ctx,
                renk(ctx, secili ? R.color.birincil_yumusak : R.color.yuzey),
                14, renk(ctx, secili ? R.color.birincil_yumusak : R.color.kenar),
                1.2f)));
        cip.setTextColor(renk(ctx, secili ? R.color.birincil_yumusak_metin : R.color.metin_soluk));
        // Simge her durumda birincil renge boyanır.
        if (cip.getTag() instanceof Drawable) {
            ((Drawable) cip.getTag())
                    .setTint(renk(ctx, R.color.birincil));
            cip.invalidate();
        }
    }

    // ── Liste satırı ──────────────────────────────────────────────

    static LinearLayout menuSatiri(Activity ctx, int simgeId, int renk, int zemin,
                                   CharSequence baslik, CharSequence aciklama) {
        LinearLayout satir = yatay(ctx);
        satir.setPadding(0, dp(ctx, 10), 0, dp(ctx, 10));
        TypedValue r = new TypedValue();
        // Resolves the theme's selectableItemBackground attribute to a drawable resource id,
        // giving the row the platform's standard pressed feedback.
        ctx.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, r, true);
        satir.setBackgroundResource(r.resourceId);
        satir.setClickable(true);

        satir.addView(simgeKutusu(ctx, simgeId, renk, zemin, 50, 24));
        LinearLayout metinler = dikey(ctx);
        metinler.setPadding(dp(ctx, 16), 0, dp(ctx, 8), 0);
        metinler.addView(yazi(ctx, baslik, 18, R.color.metin, false));
        // The description is added only when it is non-null and non-empty.
        if (aciklama != null && aciklama.length() > 0) {
            TextView a = yazi(ctx, aciklama, 14, R.color.metin_silik, false);
            a.setLineSpacing(dp(ctx, 3), 1f);
            a.setPadding(0, dp(ctx, 3), 0, 0);
            metinler.addView(a);
        }
        // Weight 1 lets the text column fill the middle, which pushes the chevron icon to the
        // right end.
        satir.addView(metinler, new LinearLayout.LayoutParams(0, SAR, 1));

        // The parameters renk and zemin are color values; renk(ctx, ...) here still reaches the
        // static method because Java keeps method and variable names apart.
        satir.addView(simgeGorunumu(ctx, R.drawable.g_ok, renk(ctx, R.color.metin_silik)),
                yer(dp(ctx, 22), dp(ctx, 22)));
        return satir;
    }

    // ── Boş durum ─────────────────────────────────────────────────

    static LinearLayout bosDurum(Activity ctx, int simgeId, CharSequence baslik,
                                 CharSequence aciklama) {
        LinearLayout p = dikey(ctx);
        p.setGravity(Gravity.CENTER_HORIZONTAL);
        p.setPadding(dp(ctx, 12), dp(ctx, 48), dp(ctx, 12), dp(ctx, 24));
        FrameLayout kutu = simgeKutusu(ctx, simgeId,
                renk(ctx, R.color.birincil), renk(ctx, R.color.birincil_yumusak), 112, 52);
        ((LinearLayout.LayoutParams) kutu.getLayoutParams()).bottomMargin = dp(ctx, 22);
        p.addView(kutu);
        TextView b = yazi(ctx, baslik, 19, R.color.metin, true);
        b.setGravity(Gravity.CENTER);
        p.addView(b);
        // Unlike menuSatiri, any non-null description is added, even an empty one.
        if (aciklama != null) {
            TextView a = yazi(ctx, aciklama, 16, R.color.metin_silik, false);
            a.setGravity(Gravity.CENTER);
            a.setLineSpacing(dp(ctx, 3), 1f);
            a.setPadding(0, dp(ctx, 6), 0, 0);
            p.addView(a);
        }
        p.setLayoutParams(yer(TAM, SAR));
        return p;
    }

    // ── Puan rozeti ───────────────────────────────────────────────

    static TextView puanRozeti(Activity ctx, Integer skor) {
        TextView r = new TextView(ctx);
        // Color bands: 70 and above, 40 to 69, and below 40, with a separate color for null; a
        // score of 55 falls into the middle band.
        int renk = skor == null ? 0xFF94A3B8
                : skor >= 70 ? 0xFF16A34A
                : skor >= 40 ? 0xFFF59E0B
                : 0xFFDC2626;
        SpannableStringBuilder metin = new SpannableStringBuilder(
                skor == null ? "?" : String.valueOf(skor));
        metin.setSpan(new StyleSpan(Typeface.BOLD), 0, metin.length(), 0);
        // With the dip flag the span sizes are in dp, so they do not follow the user's font scale
        // the way sp sizes do.
        metin.setSpan(new AbsoluteSizeSpan(17, true), 0, metin.length(), 0);
        int son = metin.length();
        metin.append("/100");
        // son marks where the score ends, so the smaller size covers only "/100": for "55/100",
        // range 0 to 2 is 17dp and 2 to 6 is 12dp.
        metin.setSpan(new AbsoluteSizeSpan(12, true), son, metin.length(), 0);
        r.setText(metin);
        r.setTextColor(Color.WHITE);
        r.setGravity(Gravity.CENTER);
        r.setPadding(dp(ctx, 12), dp(ctx, 5), dp(ctx, 12), dp(ctx, 5));
        r.setBackground(zemin(ctx, renk, 12, 0, 0));
        return r;
    }

    // ── Parola girdisi ────────────────────────────────────────────

    static int parolaTuru(boolean gorunur) {
        // Returns a complete input type, the text class combined with the visible or hidden
        // password variation, ready for setInputType or for the girdi argument of alan.
        return (gorunur ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT;
    }

}
