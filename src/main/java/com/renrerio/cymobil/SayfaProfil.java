/*
 * Builds the profile tab into one scrolling column. With no stored token it shows a login or
 * sign-up form; with a token it shows an account summary, live counters, menu rows, an appearance
 * picker and a quick-questions editor. Every call to goster clears the column and builds it again
 * from the current fields and stored values. Network work runs on a.arka, and its results are
 * posted back with a.runOnUiThread before any view is touched. The count fields hold -1 until a
 * load finishes, and sayilariYaz turns -1 into a dash.
 */
package com.renrerio.cymobil;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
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
 * PROFİL sekmesi: oturum yoksa giriş/kayıt formu, varsa hesap özeti, istatistikler,
 * menü satırları ve görünüm seçimi.
 */
final class SayfaProfil extends Sayfa {

  /**
   * The only container this page fills; it is the first child of the ScrollView built in olustur,
   * and goster empties it on every rebuild.
   */
  private LinearLayout ic;
  /**
   * The next views are set only while the profile view is built, so they stay null, or point at
   * the last built profile, while the login form is shown.
   */
  private TextView taramaSayisi;
  private TextView favoriSayisi;
  private TextView engelSayisi;
  private TextView seviye;
  private TextView eposta;
  private TextView bildirimSatiri;
  private LinearLayout digerModuller;
  /**
   * Chooses which card the logged-out view shows; it is a field, so the chosen tab survives each
   * rebuild.
   */
  private boolean kayitSekmesi;
  /**
   * Tracks whether the password is shown in plain text; each tap on the eye icon flips it.
   */
  private boolean parolaAcik;

  /** Özet sayılar; -1 = henüz yüklenmedi. */
  private int tarama = -1;
  private int favori = -1;
  private int engel = -1;

  SayfaProfil(AnaActivity anaActivity) {
    super(anaActivity);
  }

  @Override
  protected View olustur() {
    ScrollView sayfa = GidaParca.sayfa(a);
    // The cast relies on GidaParca.sayfa putting a LinearLayout as the ScrollView's first child.
    ic = (LinearLayout) sayfa.getChildAt(0);
    return sayfa;
  }

  @Override
  void goster() {
    // Clearing first keeps repeated calls from stacking a second copy of the page under the first.
    ic.removeAllViews();
    if (a.kasa().token() == null) {
      girisGorunumu();
      return;
    }
    profilGorunumu();
    // Counts are loaded only after profilGorunumu has assigned the counter views, so sayilariYaz
    // has somewhere to write.
    sayilariYukle();
  }

  @Override
  void oturumDegisti() {
    // Resetting to -1 makes the next render show dashes, not the numbers cached for the previous
    // account.
    tarama = favori = engel = -1;
  }

  // ===== Giriş / kayıt =====

  private void girisGorunumu() {
    ic.addView(GidaParca.buyukBaslik(a, a.getString(R.string.gida_profil_yonetimi), true));
    TextView aciklama =
        GidaParca.aciklama(a, a.getString(R.string.gida_profil_aciklama), true);
    ic.addView(aciklama);

    LinearLayout sekmeler = GidaParca.yatay(a);
    TextView girisSekme = sekmeDugmesi(R.string.gida_giris_yap, !kayitSekmesi);
    TextView kayitSekme = sekmeDugmesi(R.string.gida_kayit_ol, kayitSekmesi);
    // Each tab sets the flag and rebuilds the whole page, so the form underneath is created again
    // from scratch.
    girisSekme.setOnClickListener(v -> { kayitSekmesi = false; goster(); });
    kayitSekme.setOnClickListener(v -> { kayitSekmesi = true; goster(); });
    // Each tab gets weight 1 and 6dp of inner margin, which leaves a 12dp gap between two equal
    // halves.
    LinearLayout.LayoutParams sekmeYer = new LinearLayout.LayoutParams(
        0, GidaParca.dp(a, 56), 1f);
    sekmeYer.rightMargin = GidaParca.dp(a, 6);
    LinearLayout.LayoutParams kayitYer = new LinearLayout.LayoutParams(
        0, GidaParca.dp(a, 56), 1f);
    kayitYer.leftMargin = GidaParca.dp(a, 6);
    sekmeler.addView(girisSekme, sekmeYer);
    sekmeler.addView(kayitSekme, kayitYer);
    sekmeler.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 22)));
    ic.addView(sekmeler);

    if (kayitSekmesi) kayitKarti(); else girisKarti();
    gorunumKarti();
    surumYazisi();
  }

  /**
   * Builds one pill-shaped tab. The selected tab gets the primary colour as its background and
   * white text; the other gets a transparent background and faded text, all wrapped by
   * GidaParca.dalgali.
   */
  private TextView sekmeDugmesi(int yaziRes, boolean secili) {
    TextView yazi =
        GidaParca.yazi(a, a.getString(yaziRes), 18, secili ? R.color.birincil_ustu : R.color.metin_silik, true);
    // This white overrides the colour resource passed to GidaParca.yazi just above, but only for
    // the selected tab.
    if (secili) yazi.setTextColor(Color.WHITE);
    yazi.setGravity(Gravity.CENTER);
    Drawable arka =
        GidaParca.zemin(a, secili ? a.getColor(R.color.birincil) : Color.TRANSPARENT, 999, 0, 0);
    yazi.setBackground(GidaParca.dalgali(a, arka));
    yazi.setClickable(true);
    return yazi;
  }

  private void girisKarti() {
    LinearLayout kart = GidaParca.kart(a);
    kart.setPadding(GidaParca.dp(a, 22), GidaParca.dp(a, 24),
        GidaParca.dp(a, 22), GidaParca.dp(a, 22));

    TextView baslik = GidaParca.yazi(a, a.getString(R.string.gida_hos_geldiniz), 24, R.color.birincil, true);
    baslik.setPadding(0, 0, 0, GidaParca.dp(a, 18));
    kart.addView(baslik);

    LinearLayout kullaniciAlan =
        GidaParca.alan(a, R.drawable.g_posta, a.getString(R.string.gida_eposta_ipucu), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText kullaniciKutusu = GidaParca.alanKutusu(kullaniciAlan);
    kullaniciKutusu.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // The autofill button appears only when a previous username is stored; an empty value means
    // none.
    String oncekiKullanici = a.kasa().kullaniciAdi();
    if (!oncekiKullanici.isEmpty()) {
      TextView oncekiDugme = GidaParca.cerceveliDugme(a,
          a.getString(R.string.gida_otomatik_doldur, oncekiKullanici),
          R.drawable.g_simsek, a.getColor(R.color.birincil), a.getColor(R.color.yuzey));
      oncekiDugme.setTextSize(15);
      // Middle ellipsizing keeps both the start and the end of a long address readable on the
      // button.
      oncekiDugme.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      oncekiDugme.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
          GidaParca.dp(a, 50), GidaParca.dp(a, 18)));
      kart.addView(oncekiDugme);
      oncekiDugme.setOnClickListener(v -> {
        // The cursor goes to the end of the filled text so typing continues after it.
        kullaniciKutusu.setText(oncekiKullanici);
        kullaniciKutusu.setSelection(oncekiKullanici.length());
      });
    }
    kart.addView(kullaniciAlan);

    LinearLayout parolaAlan =
        GidaParca.alan(a, R.drawable.g_kilit, a.getString(R.string.gida_sifre), GidaParca.parolaTuru(false));
    EditText parolaKutusu = GidaParca.alanKutusu(parolaAlan);
    // A password input type switches an EditText to a monospace font, so the default typeface is
    // set back after each change of type.
    parolaKutusu.setTypeface(Typeface.DEFAULT);
    parolaKutusu.setImeOptions(EditorInfo.IME_ACTION_DONE);
    ImageView goz =
        GidaParca.simgeGorunumu(a, R.drawable.g_goz_kapali, a.getColor(R.color.metin_soluk));
    goz.setContentDescription(a.getString(R.string.goster));
    int boslukGoz = GidaParca.dp(a, 6);
    goz.setPadding(boslukGoz, boslukGoz, boslukGoz, boslukGoz);
    goz.setOnClickListener(v -> {
      parolaAcik = !parolaAcik;
      // Changing the input type resets the cursor, so the old selection end is saved and restored.
      // Math.max guards the -1 that getSelectionEnd returns when there is no selection.
      int secim = parolaKutusu.getSelectionEnd();
      parolaKutusu.setInputType(GidaParca.parolaTuru(parolaAcik));
      parolaKutusu.setTypeface(Typeface.DEFAULT);
      parolaKutusu.setSelection(Math.max(0, secim));
      goz.setImageResource(parolaAcik ? R.drawable.g_goz : R.drawable.g_goz_kapali);
      goz.setContentDescription(a.getString(parolaAcik ? R.string.gizle : R.string.goster));
    });
    parolaAlan.addView(goz, GidaParca.yer(GidaParca.dp(a, 38), GidaParca.dp(a, 38)));
    kart.addView(parolaAlan);

    LinearLayout kodAlan =
        GidaParca.alan(a, R.drawable.g_kalkan, a.getString(R.string.kod), InputType.TYPE_CLASS_NUMBER);
    EditText kodKutusu = GidaParca.alanKutusu(kodAlan);
    kodKutusu.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The one-time code field stays hidden until the server answers a login with the two-step
    // error code in girisYap.
    kodAlan.setVisibility(View.GONE);
    kart.addView(kodAlan);

    TextView hata = GidaParca.yazi(a, "", 16, R.color.hata, true);
    hata.setPadding(0, 0, 0, GidaParca.dp(a, 10));
    hata.setVisibility(View.GONE);
    kart.addView(hata);

    LinearLayout hatirlaSatiri = GidaParca.yatay(a);
    CheckBox hatirlaKutusu = new CheckBox(a);
    hatirlaKutusu.setText(R.string.gida_beni_hatirla);
    hatirlaKutusu.setTextSize(17);
    hatirlaKutusu.setTextColor(a.getColor(R.color.metin));
    hatirlaKutusu.setButtonTintList(ColorStateList.valueOf(a.getColor(R.color.birincil)));
    // The checkbox starts from the stored remember preference. The hint text beside it follows the
    // checkbox both at start and on every change.
    hatirlaKutusu.setChecked(a.kasa().hatirla());
    hatirlaSatiri.addView(hatirlaKutusu, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    TextView hatirlaAciklama = GidaParca.yazi(a, a.getString(R.string.gida_cikista_unutulur), 14, R.color.metin_silik, false);
    hatirlaKutusu.setOnCheckedChangeListener((b, secili) ->
        hatirlaAciklama.setText(secili ? R.string.gida_cihazda_saklanir : R.string.gida_cikista_unutulur));
    hatirlaAciklama.setText(hatirlaKutusu.isChecked() ? R.string.gida_cihazda_saklanir : R.string.gida_cikista_unutulur);
    hatirlaSatiri.addView(hatirlaAciklama);
    hatirlaSatiri.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 14)));
    kart.addView(hatirlaSatiri);

    TextView girisDugmesi = GidaParca.anaDugme(a, a.getString(R.string.gida_guvenli_giris), 0);
    kart.addView(girisDugmesi);

    // One Runnable serves the button and the Done key of both the password and code fields, so all
    // three take the same path.
    Runnable girisYap = () ->
        girisYap(kullaniciKutusu, parolaKutusu, kodKutusu, kodAlan, hatirlaKutusu, hata, girisDugmesi);
    girisDugmesi.setOnClickListener(v -> girisYap.run());
    TextView.OnEditorActionListener enter = (v, i, e) -> {
      // Only the Done action submits; returning false for other actions leaves them to the default
      // handling.
      if (i == EditorInfo.IME_ACTION_DONE) { girisYap.run(); return true; }
      return false;
    };
    parolaKutusu.setOnEditorActionListener(enter);
    kodKutusu.setOnEditorActionListener(enter);

    TextView sunucu = GidaParca.yazi(a,
        a.getString(R.string.gida_sunucu_ozet, a.kasa().sunucu()), 13, R.color.metin_silik, false);
    sunucu.setGravity(Gravity.CENTER);
    sunucu.setPadding(0, GidaParca.dp(a, 10), 0, 0);
    // Tapping the server summary opens a dialog that edits the stored address and updates this
    // label in place.
    sunucu.setOnClickListener(v -> sunucuDegistir(sunucu));
    kart.addView(sunucu);

    ic.addView(kart);
  }

  /**
   * Validates the form, disables the button, and logs in on a.arka. On success it stores the
   * remember flag and the session, then tells the activity. On failure it puts the button back and
   * shows a message. All view values are read here on the UI thread, before the background task
   * starts.
   */
  private void girisYap(EditText kullaniciKutusu, EditText parolaKutusu, EditText kodKutusu, View kodAlan,
                        CheckBox hatirlaKutusu, TextView hata, TextView girisDugmesi) {
    String kullanici = kullaniciKutusu.getText().toString().trim();
    String parola = parolaKutusu.getText().toString();
    String kod = kodKutusu.getText().toString().trim();
    // Username is trimmed but the password is not, so spaces around a password are kept. Either
    // field empty stops here with no request.
    if (kullanici.isEmpty() || parola.isEmpty()) {
      hata.setText(R.string.gida_bos_birakilamaz);
      hata.setVisibility(View.VISIBLE);
      return;
    }
    hata.setVisibility(View.GONE);
    GidaParca.etkin(a, girisDugmesi, false);
    girisDugmesi.setText(R.string.giris_yapiliyor);
    String sunucu = a.kasa().sunucu();
    // Manufacturer and model joined by a space become the device label sent with the login; trim
    // drops the stray space when one of them is empty.
    String cihaz = (Build.MANUFACTURER + " " + Build.MODEL).trim();
    boolean hatirla = hatirlaKutusu.isChecked();

    a.arka.execute(() -> {
      try {
        // A new Api is built on the server address read before the task started, with no token.
        // The code is sent even when empty, so a second attempt after the two-step prompt carries
        // what the user typed.
        JSONObject oturum = new Api(sunucu, null).girisYap(kullanici, parola, cihaz, kod);
        String token = oturum.getString("token");
        JSONObject kullanicinin = oturum.optJSONObject("kullanici");
        // The shown name falls back to the typed username when the response has no kullanici
        // object or that object has no ad_soyad.
        String adi = kullanicinin != null ? kullanicinin.optString("ad_soyad", kullanici) : kullanici;
        a.runOnUiThread(() -> {
          // The remember flag is stored before the session, and both are written on the UI thread
          // before a.girisYapildi runs.
          a.kasa().hatirlaYaz(hatirla);
          a.kasa().oturumYaz(token, kullanici, adi);
          a.girisYapildi();
        });
      } catch (Api.Hata e) {
        a.runOnUiThread(() -> {
          GidaParca.etkin(a, girisDugmesi, true);
          girisDugmesi.setText(R.string.gida_guvenli_giris);
          // Only the error code iki_adim_gerekli reveals the code field. The server message is
          // still shown below it, so the user sees why the field appeared.
          if ("iki_adim_gerekli".equals(e.kod)) {
            // İki adımlı doğrulama gerekiyorsa kod alanı gösterilir.
            kodAlan.setVisibility(View.VISIBLE);
            kodKutusu.requestFocus();
          }
          hata.setText(e.getMessage());
          hata.setVisibility(View.VISIBLE);
        });
      } catch (Exception e) {
        a.runOnUiThread(() -> {
          GidaParca.etkin(a, girisDugmesi, true);
          girisDugmesi.setText(R.string.gida_guvenli_giris);
          hata.setText(R.string.hata_beklenmedik);
          hata.setVisibility(View.VISIBLE);
        });
      }
    });
  }

  private void sunucuDegistir(TextView sunucu) {
    EditText kutu = new EditText(a);
    kutu.setText(a.kasa().sunucu());
    kutu.setSingleLine(true);
    kutu.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    int bosluk = GidaParca.dp(a, 20);
    FrameLayout konteyner = new FrameLayout(a);
    konteyner.setPadding(bosluk, GidaParca.dp(a, 8), bosluk, 0);
    konteyner.addView(kutu);
    new AlertDialog.Builder(a)
        .setTitle(R.string.sunucu)
        .setView(konteyner)
        .setPositiveButton(R.string.kaydet, (d, i) -> {
          String yeni = kutu.getText().toString().trim();
          if (!yeni.startsWith("http://") && !yeni.startsWith("https://")) {
            a.mesaj(a.getString(R.string.hata_adres));
            return;
          }
          a.kasa().sunucuYaz(yeni);
          sunucu.setText(a.getString(R.string.gida_sunucu_ozet, yeni));
        })
        .setNegativeButton(R.string.vazgec, null)
        .show();
  }

  /**
   * Builds the sign-up card. No account is created in the app: the button opens the sign-up page
   * on the configured server.
   */
  private void kayitKarti() {
    LinearLayout kart = GidaParca.kart(a);
    kart.setPadding(GidaParca.dp(a, 22), GidaParca.dp(a, 24),
        GidaParca.dp(a, 22), GidaParca.dp(a, 22));
    TextView baslik = GidaParca.yazi(a, a.getString(R.string.gida_yeni_hesap), 24, R.color.birincil, true);
    baslik.setPadding(0, 0, 0, GidaParca.dp(a, 14));
    kart.addView(baslik);
    TextView aciklama = GidaParca.yazi(a, a.getString(R.string.gida_kayit_aciklama), 16, R.color.metin_soluk, false);
    aciklama.setLineSpacing(GidaParca.dp(a, 4), 1f);
    aciklama.setPadding(0, 0, 0, GidaParca.dp(a, 20));
    kart.addView(aciklama);
    String[] maddeler = {
        a.getString(R.string.gida_kayit_madde1),
        a.getString(R.string.gida_kayit_madde2),
        a.getString(R.string.gida_kayit_madde3)};
    // Icons pair by index with the three bullet strings above, so both arrays must keep the same
    // length and order.
    int[] simgeler = {R.drawable.g_gecmis, R.drawable.g_kalp, R.drawable.g_engel};
    for (int i = 0; i < maddeler.length; i++) {
      LinearLayout madde = GidaParca.yatay(a);
      madde.addView(GidaParca.simgeKutusu(a, simgeler[i],
          a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak), 40, 20));
      TextView yazi = GidaParca.yazi(a, maddeler[i], 16, R.color.metin, false);
      yazi.setPadding(GidaParca.dp(a, 14), 0, 0, 0);
      madde.addView(yazi, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
      madde.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 12)));
      kart.addView(madde);
    }
    TextView siteDugmesi = GidaParca.anaDugme(a, a.getString(R.string.gida_sitede_kayit), 0);
    LinearLayout.LayoutParams dugmeYer = GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        GidaParca.dp(a, 58), GidaParca.dp(a, 12));
    dugmeYer.topMargin = GidaParca.dp(a, 12);
    siteDugmesi.setLayoutParams(dugmeYer);
    siteDugmesi.setOnClickListener(v -> {
      String kok = a.kasa().sunucu();
      while (kok.endsWith("/")) kok = kok.substring(0, kok.length() - 1);
      Surum.ac(a, kok + "/kayit");
    });
    kart.addView(siteDugmesi);
    TextView not = GidaParca.yazi(a, a.getString(R.string.gida_kayit_sonra), 14, R.color.metin_silik, false);
    not.setGravity(Gravity.CENTER);
    kart.addView(not);
    ic.addView(kart);
  }

  // ===== Profil =====

  private void profilGorunumu() {
    Kasa kasa = a.kasa();
    // The full name is shown when stored; otherwise the username stands in, both for the greeting
    // and for the initials circle.
    String gorunenAd = kasa.adSoyad().isEmpty() ? kasa.kullaniciAdi() : kasa.adSoyad();

    // Bicim.basHarfler turns the display name into the text inside the 116dp circle. Tapping the
    // circle opens the account screen, as the pencil icon and the edit row do.
    TextView basHarf = GidaParca.yazi(a, Bicim.basHarfler(gorunenAd), 44, R.color.birincil, true);
    basHarf.setGravity(Gravity.CENTER);
    GradientDrawable daire = new GradientDrawable();
    daire.setShape(GradientDrawable.OVAL);
    daire.setColor(a.getColor(R.color.birincil_yumusak));
    daire.setStroke(GidaParca.dp(a, 3), a.getColor(R.color.birincil));
    basHarf.setBackground(daire);
    LinearLayout.LayoutParams daireYer = GidaParca.yer(GidaParca.dp(a, 116),
        GidaParca.dp(a, 116), GidaParca.dp(a, 18));
    daireYer.gravity = Gravity.CENTER_HORIZONTAL;
    basHarf.setLayoutParams(daireYer);
    basHarf.setOnClickListener(v -> hesabim());
    ic.addView(basHarf);

    LinearLayout ustSatir = GidaParca.yatay(a);
    ustSatir.setGravity(Gravity.CENTER);
    TextView selamlama = GidaParca.yazi(a, a.getString(R.string.gida_merhaba, gorunenAd), 25, R.color.birincil, true);
    selamlama.setGravity(Gravity.CENTER);
    ustSatir.addView(selamlama, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    ImageView kalem = GidaParca.simgeGorunumu(a, R.drawable.g_kalem, a.getColor(R.color.birincil));
    int kalemBosluk = GidaParca.dp(a, 8);
    kalem.setPadding(kalemBosluk, kalemBosluk, kalemBosluk, kalemBosluk);
    kalem.setContentDescription(a.getString(R.string.gida_profili_duzenle));
    kalem.setOnClickListener(v -> hesabim());
    ustSatir.addView(kalem, GidaParca.yer(GidaParca.dp(a, 40), GidaParca.dp(a, 40)));
    ic.addView(ustSatir);

    // The line starts with the stored username; sayilariYukle later swaps in the e-mail from the
    // account response when one is returned.
    eposta = GidaParca.yazi(a, kasa.kullaniciAdi(), 16, R.color.metin_silik, false);
    eposta.setGravity(Gravity.CENTER);
    eposta.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 24)));
    ic.addView(eposta);

    LinearLayout sayacSatiri = GidaParca.yatay(a);
    // The last two arguments are the tab index passed to a.sec on tap and the position in the row,
    // 0 to 2, which decides the outer margins.
    taramaSayisi = sayac(sayacSatiri, R.drawable.g_tara, R.color.birincil, R.string.gida_taramalarim, 1, 0);
    favoriSayisi = sayac(sayacSatiri, R.drawable.g_kalp_dolu, R.color.birincil, R.string.gida_favorilerim, 2, 1);
    engelSayisi = sayac(sayacSatiri, R.drawable.g_engel, R.color.hata, R.string.gida_engellerim, 3, 2);
    sayacSatiri.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 16)));
    ic.addView(sayacSatiri);

    LinearLayout seviyeKart = GidaParca.yatay(a);
    seviyeKart.setBackground(GidaParca.zemin(a, a.getColor(R.color.birincil_yumusak), 24,
        (a.getColor(R.color.birincil) & 0x00FFFFFF) | 0x66000000, 1.5f));
    int seviyeBosluk = GidaParca.dp(a, 18);
    seviyeKart.setPadding(seviyeBosluk, seviyeBosluk, seviyeBosluk, seviyeBosluk);
    FrameLayout kalkanKutusu = new FrameLayout(a);
    GradientDrawable dolgu = new GradientDrawable();
    dolgu.setShape(GradientDrawable.OVAL);
    dolgu.setColor(a.getColor(R.color.marka));
    kalkanKutusu.setBackground(dolgu);
    ImageView kalkan = GidaParca.simgeGorunumu(a, R.drawable.g_kalkan, Color.WHITE);
    kalkanKutusu.addView(kalkan, new FrameLayout.LayoutParams(GidaParca.dp(a, 30),
        GidaParca.dp(a, 30), Gravity.CENTER));
    seviyeKart.addView(kalkanKutusu, GidaParca.yer(GidaParca.dp(a, 58), GidaParca.dp(a, 58)));
    LinearLayout seviyeMetni = GidaParca.dikey(a);
    seviyeMetni.setPadding(GidaParca.dp(a, 16), 0, 0, 0);
    seviyeMetni.addView(GidaParca.yazi(a, a.getString(R.string.gida_seviye_baslik), 18, R.color.birincil_yumusak_metin, true));
    // An ellipsis holds the level line until counts arrive; sayilariYaz writes it back whenever
    // tarama is below zero.
    seviye = GidaParca.yazi(a, "…", 16, R.color.birincil_yumusak_metin, false);
    seviye.setPadding(0, GidaParca.dp(a, 4), 0, 0);
    seviyeMetni.addView(seviye);
    seviyeKart.addView(seviyeMetni, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    seviyeKart.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 16)));
    ic.addView(seviyeKart);

    LinearLayout hesap = GidaParca.kart(a);
    hesap.addView(GidaParca.bolumBasligi(a, a.getString(R.string.gida_hesap_guvenlik)));
    LinearLayout duzenle = GidaParca.menuSatiri(a, R.drawable.g_kalem,
        a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak),
        a.getString(R.string.gida_profili_duzenle), a.getString(R.string.gida_profili_duzenle_alt));
    duzenle.setOnClickListener(v -> hesabim());
    hesap.addView(duzenle);
    LinearLayout sifre = GidaParca.menuSatiri(a, R.drawable.g_kilit,
        a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak),
        a.getString(R.string.gida_sifre_degistir), a.getString(R.string.gida_sifre_degistir_alt));
    sifre.setOnClickListener(v -> hesabim());
    hesap.addView(sifre);
    LinearLayout yenile = GidaParca.menuSatiri(a, R.drawable.g_yenile,
        a.getColor(R.color.uyari), a.getColor(R.color.uyari_yumusak),
        a.getString(R.string.gida_verileri_yenile), a.getString(R.string.gida_verileri_yenile_alt));
    // Refresh shows a toast, reloads the counters and account data, and asks the activity to
    // refresh its bell through a.zilYenile.
    yenile.setOnClickListener(v -> {
      a.mesaj(a.getString(R.string.gida_yenileniyor));
      sayilariYukle();
      a.zilYenile();
    });
    hesap.addView(yenile);
    bildirimSatiri = null;
    LinearLayout bildirim = GidaParca.menuSatiri(a, R.drawable.g_zil,
        a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak),
        a.getString(R.string.bildirimler), "");
    bildirim.setOnClickListener(v ->
        a.startActivity(new Intent(a, BildirimActivity.class)));
    // This reaches into GidaParca.menuSatiri's layout: child 1 of the row is a LinearLayout whose
    // child 0 is the title. bildirimSayisi walks two parents back up from that title to hide or
    // show the whole row, so both depend on this structure.
    bildirimSatiri =
        (TextView) ((LinearLayout) bildirim.getChildAt(1)).getChildAt(0);
    // The row is visible only while a.bildirimVar is set; bildirimSayisi applies the same rule
    // again later.
    bildirim.setVisibility(a.bildirimVar ? View.VISIBLE : View.GONE);
    bildirim.setTag("bildirim");
    hesap.addView(bildirim);
    // Diğer modüller satırı; içeriği API'deki menüden yüklenir.
    digerModuller = GidaParca.dikey(a);
    hesap.addView(digerModuller);
    ic.addView(hesap);
    // Runs after the notification row exists, so the title can show the unread count right away.
    bildirimSayisi();
    modulleriYukle();

    LinearLayout bilgi = GidaParca.kart(a);
    bilgi.addView(GidaParca.bolumBasligi(a, a.getString(R.string.gida_bilgi_araclar)));
    LinearLayout sozluk = GidaParca.menuSatiri(a, R.drawable.g_sozluk,
        a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak),
        a.getString(R.string.gida_ekod_sozlugu), a.getString(R.string.gida_ekod_sozlugu_alt));
    sozluk.setOnClickListener(v -> {
      Intent niyet = new Intent(a, GidaListeActivity.class);
      // The extra "tur" tells GidaListeActivity which list to open; here it is "ekodlar".
      niyet.putExtra("tur", "ekodlar");
      a.startActivity(niyet);
    });
    bilgi.addView(sozluk);
    ic.addView(bilgi);

    // The same appearance card is also shown on the login view, so the theme can be changed
    // without signing in.
    gorunumKarti();
    hizliSorularKarti();

    TextView cikis = GidaParca.cerceveliDugme(a, a.getString(R.string.gida_guvenli_cikis),
        R.drawable.g_cikis, a.getColor(R.color.birincil), a.getColor(R.color.yuzey));
    cikis.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        GidaParca.dp(a, 60), GidaParca.dp(a, 14)));
    cikis.setOnClickListener(v -> {
      // The button is disabled first so a second tap cannot call a.cikis again while logout is
      // under way.
      GidaParca.etkin(a, cikis, false);
      a.cikis();
    });
    ic.addView(cikis);

    TextView sifirla = GidaParca.cerceveliDugme(a, a.getString(R.string.gida_sifirla),
        R.drawable.g_cop, a.getColor(R.color.hata), a.getColor(R.color.hata_yumusak));
    sifirla.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        GidaParca.dp(a, 60), GidaParca.dp(a, 14)));
    sifirla.setOnClickListener(v -> sifirla());
    ic.addView(sifirla);

    surumYazisi();
  }

  /**
   * Builds one tappable counter tile in the given row and returns its number view, which starts as
   * a dash until sayilariYaz writes into it.
   */
  private TextView sayac(LinearLayout satir, int simge, int renk, int baslik, int sekme, int konum) {
    LinearLayout kutu = GidaParca.dikey(a);
    kutu.setGravity(Gravity.CENTER_HORIZONTAL);
    Drawable dolgu =
        GidaParca.zemin(a, a.getColor(R.color.yuzey), 24, a.getColor(R.color.kenar), 0.6f);
    kutu.setBackground(GidaParca.dalgali(a, dolgu));
    kutu.setPadding(0, GidaParca.dp(a, 16), 0, GidaParca.dp(a, 16));
    kutu.setClickable(true);
    kutu.setOnClickListener(v -> a.sec(sekme));
    kutu.addView(GidaParca.simgeGorunumu(a, simge, a.getColor(renk)),
        GidaParca.yer(GidaParca.dp(a, 30), GidaParca.dp(a, 30)));
    TextView sayi = GidaParca.yazi(a, "–", 28, renk, true);
    sayi.setPadding(0, GidaParca.dp(a, 6), 0, GidaParca.dp(a, 2));
    sayi.setGravity(Gravity.CENTER);
    kutu.addView(sayi);
    TextView yazi = GidaParca.yazi(a, a.getString(baslik), 14, R.color.metin_soluk, false);
    yazi.setSingleLine(true);
    yazi.setGravity(Gravity.CENTER);
    kutu.addView(yazi);
    LinearLayout.LayoutParams yer = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    // Only the inner edges get 6dp, so the outer tiles sit flush with the row and neighbouring
    // tiles are 12dp apart.
    yer.leftMargin = konum == 0 ? 0 : GidaParca.dp(a, 6);
    yer.rightMargin = konum == 2 ? 0 : GidaParca.dp(a, 6);
    satir.addView(kutu, yer);
    return sayi;
  }

  // ===== İstatistik ve işlemler =====

  private void hesabim() {
    a.startActivity(new Intent(a, HesapActivity.class));
  }

  /**
   * Writes whatever counts are cached, then fetches fresh ones in the background: history and
   * favourite totals from the first page's meta.toplam, and the blacklist size from the data
   * array's length. With no Api, for example with no session, only the cached values or dashes are
   * shown.
   */
  private void sayilariYukle() {
    sayilariYaz();
    Api api = a.apiVarsa();
    if (api == null) return;
    a.arka.execute(() -> {
      try {
        // Only page 1 is requested, because the total comes from meta and not from counting items.
        // A missing meta object counts as 0.
        JSONObject gecmisMeta = api.gida("GET", "api/v1/gida/gecmis?sayfa=1", null).optJSONObject("meta");
        JSONObject favoriMeta = api.gida("GET", "api/v1/gida/favoriler?sayfa=1", null).optJSONObject("meta");
        JSONArray kara = api.gida("GET", "api/v1/gida/kara-liste", null).optJSONArray("data");
        int yeniTarama = gecmisMeta != null ? gecmisMeta.optInt("toplam") : 0;
        int yeniFavori = favoriMeta != null ? favoriMeta.optInt("toplam") : 0;
        int yeniEngel = kara != null ? kara.length() : 0;
        // The three counts are published together on the UI thread before the account request, so
        // a slow or failing account call does not hold up the counters.
        a.runOnUiThread(() -> {
          tarama = yeniTarama;
          favori = yeniFavori;
          engel = yeniEngel;
          sayilariYaz();
        });
        // Hesap bilgisi okunur; e-posta satırı ve kayıtlı ad soyad güncellenir.
        JSONObject hesap = api.hesap();
        if (hesap != null) {
          a.runOnUiThread(() -> {
            String yeniEposta = hesap.isNull("eposta") ? "" : hesap.optString("eposta");
            // The e-mail replaces the username line only when the field is non-empty; eposta is
            // null until a profile view has been built.
            if (eposta != null && !yeniEposta.isEmpty()) eposta.setText(yeniEposta);
            String ad = hesap.optString("ad_soyad");
            // The name is stored only when it differs from the saved one; the greeting shows it
            // only after the next rebuild.
            if (!ad.isEmpty() && !ad.equals(a.kasa().adSoyad())) {
              a.kasa().adSoyadYaz(ad);
            }
          });
        }
      } catch (Api.Hata e) {
        a.runOnUiThread(() -> {
          // Errors are shown only when a.oturumBitti(e) returns false and a.secili() is 4;
          // otherwise the error is not shown here.
          if (!a.oturumBitti(e) && a.secili() == 4) {
            a.mesaj(e.getMessage());
          }
        });
      }
    });
  }

  /**
   * Null means no profile view was ever built, so there is nothing to update.
   */
  private void sayilariYaz() {
    if (taramaSayisi == null) return;
    taramaSayisi.setText(tarama < 0 ? "–" : String.valueOf(tarama));
    favoriSayisi.setText(favori < 0 ? "–" : String.valueOf(favori));
    engelSayisi.setText(engel < 0 ? "–" : String.valueOf(engel));
    if (tarama < 0) {
      seviye.setText("…");
      return;
    }
    // Seviye tarama ve engel sayılarından belirlenir.
    int kademe = R.string.gida_seviye_3;
    if (tarama == 0) kademe = R.string.gida_seviye_1;
    else if (tarama < 10 && engel == 0) kademe = R.string.gida_seviye_2;
    else if (tarama >= 10 && engel != 0) kademe = R.string.gida_seviye_4;
    seviye.setText(kademe);
  }

  void bildirimSayisi() {
    // Null while no profile view exists, since the row and its title are created only in
    // profilGorunumu.
    if (bildirimSatiri == null) return;
    // Menü satırının tamamı gösterilir/gizlenir; başlıkta okunmamış sayısı yazılır.
    ((View) bildirimSatiri.getParent().getParent())
        .setVisibility(a.bildirimVar ? View.VISIBLE : View.GONE);
    // With, say, 3 unread items the title uses the count string; at 0 or below it falls back to
    // the plain notifications title.
    bildirimSatiri.setText(a.okunmamis > 0
        ? a.getString(R.string.gida_bildirim_sayisi, a.okunmamis)
        : a.getString(R.string.bildirimler));
  }

  /** API menüsünde öğe varsa "diğer modüller" satırını ekler; öğe sayısı alt başlıkta gösterilir. */
  private void modulleriYukle() {
    Api api = a.apiVarsa();
    if (api == null) return;
    a.arka.execute(() -> {
      try {
        JSONArray liste = api.menu().optJSONArray("data");
        int sayi = liste == null ? 0 : liste.length();
        // With no menu items nothing is posted, so the container stays empty and no row appears.
        if (sayi == 0) return;
        a.runOnUiThread(() -> {
          // digerModuller points at the most recently built container. Clearing it first keeps a
          // late result from a load started by an earlier rebuild from adding a second row.
          if (digerModuller == null) return;
          digerModuller.removeAllViews();
          LinearLayout satir = GidaParca.menuSatiri(a, R.drawable.g_kategori,
              a.getColor(R.color.birincil), a.getColor(R.color.birincil_yumusak),
              a.getString(R.string.gida_diger_moduller),
              a.getString(R.string.gida_diger_moduller_alt, sayi));
          satir.setOnClickListener(v ->
              a.startActivity(new Intent(a, MenuActivity.class)));
          digerModuller.addView(satir);
        });
      } catch (Api.Hata ignored) {
        // Hata durumunda satır eklenmez.
      }
    });
  }

  /** Açık / Koyu / Sistem görünüm seçimi. */
  private void gorunumKarti() {
    LinearLayout kart = GidaParca.kart(a);
    kart.addView(GidaParca.bolumBasligi(a, a.getString(R.string.gida_gorunum)));
    LinearLayout secenekler = GidaParca.yatay(a);
    // The stored code is compared with "acik", "koyu" and "sistem" to mark one option. The three
    // arrays pair by index, so they must stay the same length and order.
    String secili = TemaSecimi.secili(a);
    String[] kodlar = {"acik", "koyu", "sistem"};
    int[] yazilar = {R.string.gida_gorunum_acik, R.string.gida_gorunum_koyu, R.string.gida_gorunum_sistem};
    int[] simgeler = {R.drawable.g_gunes, R.drawable.g_ay, R.drawable.g_ekran};
    for (int i = 0; i < kodlar.length; i++) {
      boolean etkin = kodlar[i].equals(secili);
      LinearLayout dugme = GidaParca.dikey(a);
      dugme.setGravity(Gravity.CENTER);
      dugme.setPadding(0, GidaParca.dp(a, 16), 0, GidaParca.dp(a, 14));
      Drawable dolgu = GidaParca.zemin(a,
          a.getColor(etkin ? R.color.birincil_yumusak : R.color.yuzey), 18,
          a.getColor(etkin ? R.color.birincil : R.color.kenar), etkin ? 3f : 1f);
      dugme.setBackground(GidaParca.dalgali(a, dolgu));
      dugme.setClickable(true);
      dugme.addView(GidaParca.simgeGorunumu(a, simgeler[i],
          a.getColor(etkin ? R.color.birincil : R.color.metin_soluk)),
          GidaParca.yer(GidaParca.dp(a, 30), GidaParca.dp(a, 30)));
      TextView yazi = GidaParca.yazi(a, a.getString(yazilar[i]), 17,
          etkin ? R.color.birincil : R.color.metin_soluk, etkin);
      yazi.setPadding(0, GidaParca.dp(a, 8), 0, 0);
      yazi.setGravity(Gravity.CENTER);
      dugme.addView(yazi);
      String kod = kodlar[i];
      dugme.setOnClickListener(v -> {
        // Tapping the option that is already stored does nothing; otherwise the code is saved
        // before a.gorunumDegisti runs.
        if (!kod.equals(TemaSecimi.secili(a))) {
          // Seçim önce kaydedilir, ardından arayüz güncellenir.
          TemaSecimi.yaz(a, kod);
          a.gorunumDegisti();
        }
      });
      LinearLayout.LayoutParams yer = new LinearLayout.LayoutParams(0,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
      // Same edge rule as the counter tiles: 5dp on inner sides only, giving 10dp between options.
      yer.leftMargin = i == 0 ? 0 : GidaParca.dp(a, 5);
      yer.rightMargin = i == 2 ? 0 : GidaParca.dp(a, 5);
      secenekler.addView(dugme, yer);
    }
    kart.addView(secenekler);
    ic.addView(kart);
  }

  /** Kayıtlı hızlı soruların listesi ve yeni soru ekleme alanı. */
  private void hizliSorularKarti() {
    LinearLayout kart = GidaParca.kart(a);
    kart.addView(GidaParca.bolumBasligi(a, a.getString(R.string.gida_hizli_sorular)));
    TextView aciklama = GidaParca.yazi(a,
        a.getString(R.string.gida_hizli_sorular_aciklama), 16, R.color.metin_soluk, false);
    aciklama.setLineSpacing(GidaParca.dp(a, 4), 1f);
    aciklama.setPadding(0, 0, 0, GidaParca.dp(a, 16));
    kart.addView(aciklama);

    LinearLayout liste = GidaParca.dikey(a);
    kart.addView(liste);

    LinearLayout giris = GidaParca.yatay(a);
    EditText kutu = new EditText(a);
    kutu.setHint(R.string.gida_hizli_soru_ipucu);
    kutu.setTextSize(16);
    kutu.setTextColor(a.getColor(R.color.metin));
    kutu.setHintTextColor(a.getColor(R.color.metin_silik));
    kutu.setSingleLine(true);
    kutu.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    kutu.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Input is capped at 255 characters; yaziEkle separately requires at least 3 after trimming.
    kutu.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
    kutu.setBackground(GidaParca.zemin(a, a.getColor(R.color.yuzey), 18,
        a.getColor(R.color.kenar), 1.2f));
    kutu.setPadding(GidaParca.dp(a, 18), 0, GidaParca.dp(a, 12), 0);
    giris.addView(kutu, new LinearLayout.LayoutParams(0, GidaParca.dp(a, 62), 1f));
    TextView ekle = GidaParca.anaDugme(a, "", R.drawable.g_arti);
    ekle.setContentDescription(a.getString(R.string.gida_ekle));
    LinearLayout.LayoutParams ekleYer =
        GidaParca.yer(GidaParca.dp(a, 66), GidaParca.dp(a, 54));
    ekleYer.leftMargin = GidaParca.dp(a, 12);
    giris.addView(ekle, ekleYer);
    kart.addView(giris);

    // Rebuilds the visible list from storage. Each row's delete icon removes that text from a
    // fresh copy read from storage, saves it, and calls goster, which rebuilds the whole page.
    Runnable yenile = () -> {
      liste.removeAllViews();
      List<String> sorular = a.kasa().hizliSorular();
      for (String soru : sorular) {
        LinearLayout satir = GidaParca.yatay(a);
        satir.setBackground(GidaParca.zemin(a, a.getColor(R.color.birincil_yumusak), 14, 0, 0));
        satir.setPadding(GidaParca.dp(a, 14), GidaParca.dp(a, 4),
            GidaParca.dp(a, 4), GidaParca.dp(a, 4));
        TextView metin =
            GidaParca.yazi(a, soru, 15, R.color.birincil_yumusak_metin, false);
        // Weight 1 lets the text take the width the 40dp delete icon leaves.
        satir.addView(metin, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ImageView sil = GidaParca.simgeGorunumu(a, R.drawable.g_carpi,
            a.getColor(R.color.birincil_yumusak_metin));
        int bosluk = GidaParca.dp(a, 10);
        sil.setPadding(bosluk, bosluk, bosluk, bosluk);
        sil.setContentDescription(a.getString(R.string.sil));
        sil.setOnClickListener(v -> {
          List<String> kalan = a.kasa().hizliSorular();
          kalan.remove(soru);
          a.kasa().hizliSorularYaz(kalan);
          goster();
        });
        satir.addView(sil, GidaParca.yer(GidaParca.dp(a, 40), GidaParca.dp(a, 40)));
        satir.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, GidaParca.dp(a, 8)));
        liste.addView(satir);
      }
      // The cast works because liste is given LinearLayout params just before the first run; the
      // 8dp gap below the list is added only when there are questions.
      if (!sorular.isEmpty()) {
        ((LinearLayout.LayoutParams) liste.getLayoutParams()).bottomMargin =
            GidaParca.dp(a, 8);
      }
    };
    liste.setLayoutParams(GidaParca.yer(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    yenile.run();

    Runnable yaziEkle = () -> {
      String sorgu = kutu.getText().toString().trim();
      // Text shorter than 3 characters after trimming is ignored silently, matching the threshold
      // that enables the add button.
      if (sorgu.length() < 3) return;
      List<String> sorular = a.kasa().hizliSorular();
      // Listede zaten olan soru yeniden eklenmez.
      if (!sorular.contains(sorgu)) {
        // At most 10 questions are kept. With 10 stored, an eleventh shows a message and leaves
        // the input text in place.
        if (sorular.size() >= 10) {
          a.mesaj(a.getString(R.string.gida_hizli_soru_dolu));
          return;
        }
        sorular.add(sorgu);
        a.kasa().hizliSorularYaz(sorular);
      }
      // The input is cleared even when the text was a duplicate and nothing was saved.
      kutu.setText("");
      yenile.run();
    };
    // The add button starts disabled; the watcher below enables it once the trimmed text reaches 3
    // characters.
    GidaParca.etkin(a, ekle, false);
    ekle.setOnClickListener(v -> yaziEkle.run());
    // Any editor action adds the question and is consumed, not only Done.
    kutu.setOnEditorActionListener((v, i, e) -> { yaziEkle.run(); return true; });
    kutu.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence c, int s, int n, int a) {}
      @Override public void onTextChanged(CharSequence c, int s, int b, int n) {}
      @Override public void afterTextChanged(Editable e) {
        GidaParca.etkin(a, ekle, e.toString().trim().length() >= 3);
      }
    });
    ic.addView(kart);
  }

  /**
   * Onay alındıktan sonra hızlı soruları temizler ve sunucudaki tarama geçmişini siler.
   */
  private void sifirla() {
    new AlertDialog.Builder(a)
        .setTitle(R.string.gida_sifirla)
        .setMessage(R.string.gida_sifirla_sorusu)
        .setPositiveButton(R.string.gida_sifirla_evet, (d, i) -> {
          a.kasa().hizliSorularYaz(new ArrayList<>());
          Api api = a.apiVarsa();
          if (api == null) return;
          a.arka.execute(() -> {
            try {
              api.gida("DELETE", "api/v1/gida/gecmis", null);
              a.runOnUiThread(() -> {
                a.mesaj(a.getString(R.string.gida_sifirlandi));
                // Rebuilding after a successful delete reloads the counters, so the scan count
                // shows the server's new total.
                goster();
              });
            } catch (Api.Hata e) {
              a.runOnUiThread(() -> {
                if (!a.oturumBitti(e)) a.mesaj(e.getMessage());
              });
            }
          });
        })
        .setNegativeButton(R.string.vazgec, null)
        .show();
  }

  /** Uygulamanın sürüm adını ve kodunu gösterir. */
  private void surumYazisi() {
    // Surum.ad and Surum.kod fill the version string; this line is added last in both the login
    // and the profile views.
    TextView surum = GidaParca.yazi(a,
        a.getString(R.string.uygulama_surumu,
            Surum.ad(a), Surum.kod(a)), 12, R.color.metin_silik, false);
    surum.setGravity(Gravity.CENTER);
    surum.setPadding(0, GidaParca.dp(a, 6), 0, 0);
    surum.setTypeface(Typeface.DEFAULT);
    ic.addView(surum);
  }
}
