/*
 * Runs a barcode scanner as JavaScript inside a WebView, whose page and script come from raw
 * resources by intercepting requests to a fixed origin; a top bar holds the torch button and a
 * bottom panel takes typed barcodes and gallery photos. Control flows both ways: native code calls
 * window functions (baslat, durdur, fener, fotoOku) through evaluateJavascript, and the page
 * answers through the Kopru bridge registered as Uygulama. sayfaHazir, set only when the page
 * calls hazir, gates every call into the page, while gorunur and the camera permission decide when
 * scanning starts. Every barcode, typed or scanned, is reduced to digits and accepted only at 8 to
 * 14 digits before it is passed to a.urunAc.
 */
package com.renrerio.cymobil;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Barkod tarama sayfasi.
 *
 * Kamera ile okuma gomulu bir WebView icinde yurur; elle barkod girisi ve
 * galeriden fotograf secimi de bu sayfadadir. Uygulama koprusu okunan barkodu,
 * hata iletilerini ve fener sonucunu tasir.
 */
final class SayfaTara extends Sayfa {

    // Gercek bir sunucu degil: WebView istekleri araya girerek gomulu tarayiciyi sunar.
    private static final String KOK = "https://tarayici.uygulama/";

    private WebView web;
    private LinearLayout ust;
    private ImageView fenerDugmesi;

    /** Alttaki elle-barkod alani. */
    private EditText elle;

    private boolean gorunur;      // sayfa su an ekranda mi
    private boolean sayfaHazir;   // web sayfasi baslatma alabilecek durumda mi
    private boolean izinSoruldu;  // kamera izni yalniz bir kez istenir
    /**
     * Native copy of the torch state. Only the page's fenerSonuc reply sets it, and gizle resets
     * it, so the button always asks for the opposite of this value.
     */
    private boolean fenerAcik;

    SayfaTara(AnaActivity activity) {
        super(activity);
    }

    @Override
    protected View olustur() {
        FrameLayout kok = new FrameLayout(a);
        kok.setBackgroundColor(a.getColor(R.color.tara_zemin));

        web = new WebView(a);
        web.setBackgroundColor(a.getColor(R.color.tara_zemin));
        WebSettings ayar = web.getSettings();
        // JavaScript is needed both for the scanner script and for the Uygulama bridge. File and
        // content access are turned off, so the page gets only what shouldInterceptRequest
        // returns.
        ayar.setJavaScriptEnabled(true);
        // Lets the page start the camera stream without a tap, because scanning is started from
        // code through kameraAc.
        ayar.setMediaPlaybackRequiresUserGesture(false);
        ayar.setAllowFileAccess(false);
        ayar.setAllowContentAccess(false);
        web.addJavascriptInterface(new Kopru(), "Uygulama");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest istek) {
                String adres = istek.getUrl().toString();
                if (adres.equals(KOK) || adres.equals(KOK + "tarayici.html")) {
                    return kaynak(R.raw.tarayici, "text/html");
                }
                if (adres.equals(KOK + "barkod_oku.js")) {
                    return kaynak(R.raw.barkod_oku, "application/javascript");
                }
                return new WebResourceResponse("text/plain", "utf-8", 404, "Yok", null, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest istek) {
                return true; // tarayiciya gomulu sayfadan baska yere gidilmez
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest istek) {
                // Yalniz bizim sayfamiz, yalniz kamera, yalniz bizzat verilen iznin ardindan.
                if (istek.getOrigin().toString().startsWith(KOK) && kameraIzni()) {
                    // Only video capture is granted, whatever else the page asked for.
                    istek.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    istek.deny();
                }
            }
        });
        kok.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Loading starts at once, so hazir may arrive before the page is shown; kameraAc checks
        // gorunur for that case.
        web.loadUrl(KOK + "tarayici.html");

        // The bars are added after the WebView so they draw on top of the full-screen camera view.
        kok.addView(ustCubuk(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        kok.addView(altBolum(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return kok;
    }

    /**
     * Keeps the bar in ust so ustBoslukVer can later enlarge its top padding.
     */
    private View ustCubuk() {
        ust = GidaParca.yatay(a);
        int yanBosluk = GidaParca.dp(a, 20);
        ust.setPadding(yanBosluk, GidaParca.dp(a, 18), GidaParca.dp(a, 12), GidaParca.dp(a, 8));

        ust.addView(GidaParca.simgeGorunumu(a, R.drawable.g_tara, Color.WHITE),
                GidaParca.yer(GidaParca.dp(a, 30), GidaParca.dp(a, 30)));
        TextView baslik = GidaParca.yazi(a, a.getString(R.string.uygulama_adi),
                22, R.color.birincil_ustu, true);
        baslik.setTextColor(Color.WHITE);
        baslik.setPadding(GidaParca.dp(a, 12), 0, 0, 0);
        ust.addView(baslik, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        fenerDugmesi = GidaParca.simgeGorunumu(a, R.drawable.g_fener, Color.WHITE);
        fenerDugmesi.setContentDescription(a.getString(R.string.gida_fener));
        int p = GidaParca.dp(a, 10);
        fenerDugmesi.setPadding(p, p, p, p);
        fenerDugmesi.setBackgroundResource(android.R.drawable.list_selector_background);
        fenerDugmesi.setOnClickListener(v -> {
            // The tap only asks the page for !fenerAcik. The icon changes when fenerSonuc reports
            // back, and before the page is ready the tap does nothing.
            if (sayfaHazir) {
                web.evaluateJavascript("window.fener(" + (!fenerAcik) + ")", null);
            }
        });
        ust.addView(fenerDugmesi, GidaParca.yer(GidaParca.dp(a, 46), GidaParca.dp(a, 46)));
        return ust;
    }

    private View altBolum() {
        LinearLayout kok = GidaParca.dikey(a);
        int yanBosluk = GidaParca.dp(a, 20);
        kok.setPadding(yanBosluk, 0, yanBosluk, GidaParca.dp(a, 112));

        TextView baslik = GidaParca.yazi(a, a.getString(R.string.gida_tara_baslik),
                30, R.color.birincil_ustu, true);
        baslik.setTextColor(Color.WHITE);
        baslik.setGravity(Gravity.CENTER);
        kok.addView(baslik, GidaParca.yer(GidaParca.TAM, GidaParca.SAR, GidaParca.dp(a, 6)));

        TextView aciklama = GidaParca.yazi(a, a.getString(R.string.gida_tara_aciklama),
                16, R.color.birincil_ustu, false);
        aciklama.setTextColor(0xFFD1D5DB);
        aciklama.setGravity(Gravity.CENTER);
        kok.addView(aciklama, GidaParca.yer(GidaParca.TAM, GidaParca.SAR, GidaParca.dp(a, 44)));

        // Elle barkod kutusu
        LinearLayout kutu = GidaParca.yatay(a);
        kutu.setBackground(GidaParca.zemin(a, a.getColor(R.color.tara_alan), 999,
                a.getColor(R.color.tara_kenar), 1.5f));
        kutu.setPadding(GidaParca.dp(a, 22), 0, GidaParca.dp(a, 16), 0);
        kutu.addView(GidaParca.simgeGorunumu(a, R.drawable.g_tara, Color.WHITE),
                GidaParca.yer(GidaParca.dp(a, 24), GidaParca.dp(a, 24)));

        elle = new EditText(a);
        elle.setBackground(null);
        elle.setHint(R.string.gida_barkod_gir);
        elle.setHintTextColor(0xFF9CA3AF);
        elle.setTextColor(Color.WHITE);
        elle.setTextSize(18);
        elle.setSingleLine(true);
        elle.setInputType(InputType.TYPE_CLASS_NUMBER);
        elle.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Digits only and at most 14 characters, the same upper bound elleAc checks; the 8-digit
        // minimum is checked only on submit. Non-digits are dropped before the length cut, so
        // pasted spaces don't push digits out.
        elle.setFilters(new InputFilter[]{DigitsKeyListener.getInstance("0123456789"),
                new InputFilter.LengthFilter(14)});
        elle.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        elle.setPadding(GidaParca.dp(a, 18), 0, 0, 0);
        // Only the Go action submits. Returning false for other actions leaves them to the default
        // handling.
        elle.setOnEditorActionListener((v, islem, olay) -> {
            if (islem == EditorInfo.IME_ACTION_GO) {
                elleAc();
                return true;
            }
            return false;
        });
        kutu.addView(elle, new LinearLayout.LayoutParams(0, GidaParca.TAM, 1));
        kok.addView(kutu, GidaParca.yer(GidaParca.TAM, GidaParca.dp(a, 62), GidaParca.dp(a, 16)));

        LinearLayout dugmeler = GidaParca.yatay(a);
        TextView analiz = GidaParca.anaDugme(a, a.getString(R.string.gida_analiz_et),
                R.drawable.g_ara);
        analiz.setOnClickListener(v -> elleAc());
        LinearLayout.LayoutParams anaLp = new LinearLayout.LayoutParams(0, GidaParca.dp(a, 60), 1);
        anaLp.rightMargin = GidaParca.dp(a, 8);
        dugmeler.addView(analiz, anaLp);

        TextView galeri = GidaParca.cerceveliDugme(a, a.getString(R.string.gida_galeriden_sec),
                R.drawable.g_galeri, Color.WHITE, Color.TRANSPARENT);
        galeri.setBackground(GidaParca.dalgali(a, GidaParca.zemin(a,
                Color.TRANSPARENT, 18, 0xCCFFFFFF, 2)));
        galeri.setOnClickListener(v -> galeriAc());
        LinearLayout.LayoutParams galLp = new LinearLayout.LayoutParams(0, GidaParca.dp(a, 60), 1);
        galLp.leftMargin = GidaParca.dp(a, 8);
        dugmeler.addView(galeri, galLp);
        kok.addView(dugmeler, GidaParca.yer(GidaParca.TAM, GidaParca.SAR));

        return kok;
    }

    /** Ust cubuga verilen ek ust bosluk. */
    void ustBoslukVer(int ustBosluk) {
        // Calls made before olustur are ignored because ust is still null.
        if (ust != null) {
            // The base is always the 18dp from ustCubuk, so repeated calls replace the extra space
            // instead of adding to it; for example, ustBosluk 24 at 3x density gives 54 + 24 = 78px.
            ust.setPadding(ust.getPaddingLeft(), GidaParca.dp(a, 18) + ustBosluk,
                    ust.getPaddingRight(), ust.getPaddingBottom());
        }
    }

    @Override
    void goster() {
        // Visibility is recorded first so that a later izinSonucu or hazir can start the camera.
        gorunur = true;
        if (!kameraIzni()) {
            // The permission is requested at most once per page object. After that, visits without
            // permission just return, and the camera waits for izinSonucu or a later goster that
            // finds it granted.
            if (!izinSoruldu) {
                izinSoruldu = true;
                a.requestPermissions(new String[]{Manifest.permission.CAMERA}, 21);
            }
            return;
        }
        kameraAc();
    }

    @Override
    void gizle() {
        // The torch icon is reset locally without waiting for the page. The scanner is stopped
        // only if the page defines window.durdur.
        gorunur = false;
        fenerAcik = false;
        fenerBoya();
        if (sayfaHazir) web.evaluateJavascript("window.durdur && window.durdur()", null);
        klavyeKapat();
    }

    /** Izin diyaloguna verilen cevap. */
    void izinSonucu(boolean verildi) {
        if (verildi) {
            // Starts only if the page is still visible. If the page is not ready yet, kameraAc
            // does nothing and hazir starts the camera later.
            if (gorunur) kameraAc();
        } else {
            a.mesaj(a.getString(R.string.gida_kamera_izni_yok));
        }
    }

    private void kameraAc() {
        // Called from goster, izinSonucu and hazir, so whichever of these events comes last is the
        // one that actually starts scanning.
        if (sayfaHazir && gorunur) web.evaluateJavascript("window.baslat()", null);
    }

    private boolean kameraIzni() {
        return a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private WebResourceResponse kaynak(int rawId, String mime) {
        // The raw resource stream is handed unread to the response, and the WebView reads the body
        // from it.
        InputStream is = a.getResources().openRawResource(rawId);
        return new WebResourceResponse(mime, "utf-8", is);
    }

    private void elleAc() {
        // Every non-digit is stripped, so pasted text like "869 0504 012345" becomes 8690504012345
        // (13 digits) and is accepted. Fewer than 8 or more than 14 digits shows an error and
        // leaves the text in place.
        String barkod = elle.getText().toString().replaceAll("\\D+", "");
        if (barkod.length() < 8 || barkod.length() > 14) {
            a.mesaj(a.getString(R.string.gida_barkod_gecersiz));
            return;
        }
        // The keyboard is closed and the field cleared only on success, so invalid input stays for
        // correction.
        klavyeKapat();
        elle.setText("");
        a.urunAc(barkod);
    }

    private void klavyeKapat() {
        if (elle != null) {
            InputMethodManager im = a.getSystemService(InputMethodManager.class);
            // The hide call is skipped if the service is missing; clearFocus still runs.
            if (im != null) im.hideSoftInputFromWindow(elle.getWindowToken(), 0);
            elle.clearFocus();
        }
    }

    // ---------------------------------------------------------------- galeri

    private void galeriAc() {
        // Asks any app that can open an image for one. The chooser result goes to the activity
        // under request code 31.
        Intent galeri = new Intent(Intent.ACTION_GET_CONTENT);
        galeri.setType("image/*");
        galeri.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            a.startActivityForResult(
                    Intent.createChooser(galeri, a.getString(R.string.gida_galeriden_sec)),
                    31);
        } catch (ActivityNotFoundException hata) {
            // If no app can handle the request, a message is shown instead of the exception
            // escaping.
            a.mesaj(a.getString(R.string.gida_galeri_yok));
        }
    }

    /** Galeriden secilen fotografi kucultur ve okuma icin gomulu tarayiciya verir. */
    void galeridenGeldi(Uri uri) {
        a.mesaj(a.getString(R.string.gida_foto_okunuyor));
        // Decoding and encoding run on a new thread so a large photo does not block the UI.
        new Thread(() -> {
            String veri = null;
            try {
                BitmapFactory.Options sinir = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                sinir.inJustDecodeBounds = true;
                try (InputStream is = a.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(is, null, sinir);
                }
                int en = Math.max(sinir.outWidth, sinir.outHeight);
                int oran = 1;
                while (en / (oran * 2) >= 1600) oran *= 2;
                BitmapFactory.Options ayar = new BitmapFactory.Options();
                ayar.inSampleSize = oran;
                Bitmap bmp;
                // The stream is opened again because the first decode has consumed it.
                try (InputStream is = a.getContentResolver().openInputStream(uri)) {
                    bmp = BitmapFactory.decodeStream(is, null, ayar);
                }
                if (bmp != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Re-encoded as JPEG at quality 90. NO_WRAP keeps line breaks out of the data
                    // URL that goes into the JavaScript string literal.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    bmp.recycle();
                    veri = "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                }
            } catch (Exception ignore) {
                // okunamayan dosya: asagida okunamadi iletisi gosterilir.
            }
            // Copied into an effectively final local so the UI lambda can use it.
            String son = veri;
            a.runOnUiThread(() -> {
                // A failed decode and a page that is not ready both end in the same
                // unreadable-photo message.
                if (son != null && sayfaHazir) {
                    web.evaluateJavascript("window.fotoOku('" + son + "')", null);
                } else {
                    a.mesaj(a.getString(R.string.gida_foto_okunamadi));
                }
            });
        }).start();
    }

    private void fenerBoya() {
        if (fenerDugmesi != null) {
            // The filled icon and its tint are used while the torch is on; otherwise the outline
            // icon in white.
            fenerDugmesi.setImageResource(fenerAcik ? R.drawable.g_fener_dolu : R.drawable.g_fener);
            fenerDugmesi.setImageTintList(ColorStateList.valueOf(
                    fenerAcik ? 0xFFFACC15 : Color.WHITE));
        }
    }

    void kapat() {
        // After this, web is null and sayfaHazir is false, so the calls guarded by sayfaHazir stop
        // reaching the page. Repeated calls do nothing.
        if (web != null) {
            web.destroy();
            web = null;
            sayfaHazir = false;
        }
    }

    @Override
    boolean koyuZemin() {
        return true;
    }

    /** Gomulu sayfadan gelen olaylar. */
    private final class Kopru {
        @JavascriptInterface
        public void hazir() {
            a.runOnUiThread(() -> {
                // From here on, native calls into the page are allowed; the camera starts at once
                // only if the page is visible and permitted.
                sayfaHazir = true;
                if (gorunur && kameraIzni()) kameraAc();
            });
        }

        @JavascriptInterface
        public void bulundu(String ham) {
            // Same 8 to 14 digit rule as elleAc. Null or out-of-range input is dropped silently,
            // and the check runs on the bridge thread before anything is posted.
            String barkod = ham == null ? "" : ham.replaceAll("\\D+", "");
            if (barkod.length() < 8 || barkod.length() > 14) return;
            a.runOnUiThread(() -> a.urunAc(barkod));
        }

        @JavascriptInterface
        public void hata(String ileti) {
            a.runOnUiThread(() -> {
                // Page errors are shown only while this page is visible.
                if (gorunur) a.mesaj(ileti);
            });
        }

        @JavascriptInterface
        public void fenerSonuc(boolean desteklendi, boolean acikMi) {
            a.runOnUiThread(() -> {
                // When supported, fenerAcik follows the state the page reports in acikMi, not the
                // state that was requested. Otherwise the state is left unchanged and a message is
                // shown.
                if (desteklendi) {
                    fenerAcik = acikMi;
                    fenerBoya();
                } else {
                    a.mesaj(a.getString(R.string.gida_fener_yok));
                }
            });
        }

        @JavascriptInterface
        public void fotoOkunamadi() {
            // Reached when the page itself cannot read the photo it was given through fotoOku.
            a.runOnUiThread(() -> a.mesaj(a.getString(R.string.gida_foto_okunamadi)));
        }
    }
}
