/*
 * Wraps one private SharedPreferences file that holds the app's settings and session. The token is
 * the only encrypted value: sifrele and coz use an AES-GCM key kept in the Android Keystore under
 * ANAHTAR_ADI, which anahtar creates on first use. The stored form is the Base64 IV, a colon, then
 * the Base64 ciphertext. oturumYaz, tokenYaz and token all go through this pair, and a token that
 * no longer decrypts clears the session. Every write uses apply, so it is queued rather than
 * committed before the call returns.
 */
package com.renrerio.cymobil;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Kullanıcı tercihleri. Token'ı şifreli, diğer her şeyi sıradan
 * SharedPreferences'ta tutar.
 *
 * Şifreleme: AES-256-GCM, anahtar Android Keystore'da.
 */
public final class Kasa {

    private static final String DOSYA = "cy_mobil";

    private final SharedPreferences tercihler;
    /**
     * Read once from resources and returned whenever no sunucu key has been written.
     */
    private final String varsayilanSunucu;

    public Kasa(Context baglam) {
        this.tercihler = baglam.getSharedPreferences(DOSYA, Context.MODE_PRIVATE);
        this.varsayilanSunucu = baglam.getString(R.string.varsayilan_sunucu);
    }

    public String uygulamaAdi(Context baglam) { return baglam.getString(R.string.uygulama_adi); }

    public String sunucu() {
        return tercihler.getString("sunucu", varsayilanSunucu);
    }

    public void sunucuYaz(String adres) {
        tercihler.edit().putString("sunucu", adres.trim()).apply();
    }

    public String kullaniciAdi() { return tercihler.getString("kullanici_adi", ""); }
    public String adSoyad()       { return tercihler.getString("ad_soyad", ""); }

    /**
     * sifrele runs before apply, so if it throws IllegalStateException no part of the session is
     * written.
     */
    public void oturumYaz(String token, String kullaniciAdi, String adSoyad) {
        tercihler.edit()
                .putString("token", sifrele(token))
                .putString("kullanici_adi", kullaniciAdi)
                .putString("ad_soyad", adSoyad)
                .apply();
    }

    public void adSoyadYaz(String yeni) {
        tercihler.edit().putString("ad_soyad", yeni).apply();
    }

    /** Yeni token'ı şifreleyip eskisinin yerine yazar. */
    public void tokenYaz(String token) {
        tercihler.edit().putString("token", sifrele(token)).apply();
    }

    public long sonBildirimId() {
        return tercihler.getLong("son_bildirim_id", -1);
    }

    public void sonBildirimIdYaz(long id) {
        // Only moves forward: with 40 stored, 35 is ignored and 41 is saved. The -1 default lets
        // any id of 0 or more through.
        if (id > sonBildirimId()) {
            tercihler.edit().putLong("son_bildirim_id", id).apply();
        }
    }

    /** Cihaza özel kimlik; ilk istendiğinde üretilip saklanır. */
    public String cihazKimligi() {
        String mevcut = tercihler.getString("cihaz", null);
        if (mevcut == null) {
            // Generated once and reused; oturumSil does not remove it, so it survives sign-out.
            mevcut = UUID.randomUUID().toString();
            tercihler.edit().putString("cihaz", mevcut).apply();
        }
        return mevcut;
    }

    /**
     * Bildirim denetim aralığı (dakika), en az 15.
     */
    public int bildirimAraligi() {
        // Clamped on read as well, so a stored 5 still returns 15.
        return Math.max(15, tercihler.getInt("bildirim_araligi", 15));
    }

    public boolean bildirimAraligiYaz(int dakika) {
        // Example: 10 becomes 15, and if 15 is already in effect nothing is written.
        int anlamli = Math.max(15, dakika);
        // Değer değişmediyse hiçbir şey yazılmaz ve false döner.
        if (anlamli == bildirimAraligi()) return false;
        tercihler.edit().putInt("bildirim_araligi", anlamli).apply();
        return true;
    }

    /** Destek iletişim bilgisi; yoksa boş metin. */
    public String destek() { return tercihler.getString("destek", ""); }

    public void destekYaz(String deger) {
        tercihler.edit().putString("destek", deger == null ? "" : deger).apply();
    }

    /** @return çözülmüş token; oturum yoksa ya da çözülemezse null. */
    public String token() {
        String sifreli = tercihler.getString("token", null);
        // With no stored token there is no session, and coz is not attempted.
        if (sifreli == null) return null;

        String duz = coz(sifreli);
        // Çözülemeyen token işe yaramaz; oturum temizlenir.
        if (duz == null) oturumSil();
        return duz;
    }

    public void oturumSil() {
        // After this, sonBildirimId returns -1 again. Server, device id, interval, support text
        // and quick questions are kept.
        SharedPreferences.Editor d = tercihler.edit().remove("token").remove("ad_soyad")
                .remove("son_bildirim_id");
        // "Beni hatırla" kapalıysa kullanıcı adı da silinir.
        if (!hatirla()) d.remove("kullanici_adi");
        d.apply();
    }

    public boolean hatirla() { return tercihler.getBoolean("hatirla", false); }

    public void hatirlaYaz(boolean acik) {
        tercihler.edit().putBoolean("hatirla", acik).apply();
    }

    /** Hızlı soruların yerel listesi. */
    public List<String> hizliSorular() {
        List<String> sorular = new ArrayList<>();
        try {
            // A missing key parses as an empty array; malformed JSON is caught and returns an
            // empty list.
            JSONArray ham = new JSONArray(tercihler.getString("hizli_sorular", "[]"));
            for (int i = 0; i < ham.length(); i++) sorular.add(ham.optString(i));
        } catch (JSONException ignored) {
        }
        return sorular;
    }

    public void hizliSorularYaz(List<String> sorular) {
        // Stored as a JSON array string so hizliSorular can parse it back.
        tercihler.edit().putString("hizli_sorular", new JSONArray(sorular).toString()).apply();
    }

    // ---- Anahtar üretimi --------------------------------------------------

    private static SecretKey anahtar() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the AndroidKeyStore can be queried.
        ks.load(null);

        // Reuses the existing key so tokens encrypted earlier still decrypt; a new key would make
        // coz fail on them.
        if (ks.containsAlias(ANAHTAR_ADI)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ANAHTAR_ADI, null)).getSecretKey();
        }

        KeyGenerator uretici = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // GCM with no padding matches the AES/GCM/NoPadding transformation used in sifrele and
        // coz.
        uretici.init(new KeyGenParameterSpec.Builder(ANAHTAR_ADI,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return uretici.generateKey();
    }

    private static String sifrele(String duz) {
        try {
            Cipher sifre = Cipher.getInstance("AES/GCM/NoPadding");
            sifre.init(Cipher.ENCRYPT_MODE, anahtar());
            // The cipher picks a fresh IV for each encryption, and it is saved next to the
            // ciphertext because decryption needs it.
            byte[] iv = sifre.getIV();
            byte[] cikti = sifre.doFinal(duz.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps both parts free of line breaks, and Base64 never contains a colon, so
            // the separator is unambiguous.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cikti, Base64.NO_WRAP);
        } catch (Exception hata) {
            throw new IllegalStateException("Token şifrelenemedi", hata);
        }
    }

    private static String coz(String sifreli) {
        try {
            // Limit 2 splits at the first colon. A value with no colon makes parcalar[1] throw,
            // which is caught and returns null.
            String[] parcalar = sifreli.split(":", 2);
            Cipher sifre = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits. An altered value or a different key fails the tag
            // check in doFinal and ends in null.
            sifre.init(Cipher.DECRYPT_MODE, anahtar(),
                    new GCMParameterSpec(128, Base64.decode(parcalar[0], Base64.NO_WRAP)));
            byte[] duz = sifre.doFinal(Base64.decode(parcalar[1], Base64.NO_WRAP));
            return new String(duz, StandardCharsets.UTF_8);
        } catch (Exception hata) {
            return null;
        }
    }

    /**
     * Keystore alias used both for lookup and for generation in anahtar.
     */
    private static final String ANAHTAR_ADI = "cy_mobil_token";
}
