/*
 * Wraps the server's api/v1 endpoints as blocking methods. Each one builds a path and an optional
 * JSON body and passes them to istek, the one place that opens the HttpURLConnection, adds the
 * bearer token, writes the body and parses the reply. A reply counts as success only when it is
 * JSON with a true success flag, or a 2xx with an empty body. Everything else, network failures
 * included, is thrown as an Api.Hata carrying the status, a short code and a user-facing message.
 * The base address and token are final, so a different token needs a new Api instance.
 */
package com.renrerio.cymobil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sunucunun /api/v1 arayuzune ince HTTP katmani. Tum istekler SENKRON calisir;
 * cagiran tarafin bunlari arka plan is parcacigindan cagirmasi gerekir. Hata
 * istisna olarak firlatilir.
 */
public final class Api {

    /** api/v1 zarfindaki ya da baglantidaki hata. */
    public static final class Hata extends Exception {
        /**
         * 0 means the error arose without an HTTP reply (bad client input, unreachable host,
         * timeout, other I/O failure); any other value is the status the server returned.
         */
        public final int durum;        // HTTP kodu; istemci ve baglanti hatasinda 0
        public final String kod;       // ornegin "baglanti" veya "zaman_asimi"
        /**
         * Field-level details from error.fields; never null, because a missing object is replaced
         * by an empty one, so callers can look fields up without a null check.
         */
        public final JSONObject alanlar;

        Hata(int durum, String kod, String mesaj) { this(durum, kod, mesaj, null); }

        Hata(int durum, String kod, String mesaj, JSONObject alanlar) {
            super(mesaj);
            this.durum = durum;
            this.kod = kod;
            this.alanlar = alanlar != null ? alanlar : new JSONObject();
        }

        /** HTTP 401: oturum yok veya gecersiz. */
        public boolean oturumBitti() { return durum == 401; }
    }

    private final String kok;   // sondaki "/"lar kirpilip tek "/" eklenmis adres
    private final String token; // null veya bos olabilir

    /**
     * Example: " base// " is trimmed to "base//", both trailing slashes are dropped, and kok
     * becomes "base/"; every path below is relative and appended directly to kok.
     */
    public Api(String adres, String token) {
        // Bosluklari ve sondaki "/"lari kirp, tek "/" ekle.
        String a = adres.trim();
        while (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        this.kok = a + "/";
        this.token = token;
    }

    public JSONObject girisYap(String kullanici, String parola, String cihaz, String kod) throws Hata {
        JSONObject govde = new JSONObject();
        try {
            govde.put("kullanici", kullanici);
            govde.put("parola", parola);
            govde.put("cihaz", cihaz);
            // kod is sent only when non-empty, so a plain login body has three keys.
            if (kod != null && !kod.isEmpty()) govde.put("kod", kod);
        } catch (JSONException e) {
            throw new Hata(0, "istemci", "İstek hazırlanamadı.");
        }
        // Returns the envelope's data object, or null when there is none, including for an empty
        // 2xx body.
        return istek("POST", "api/v1/oturum", govde).optJSONObject("data");
    }

    public void cikisYap() throws Hata { istek("DELETE", "api/v1/oturum", null); }

    public JSONObject menu() throws Hata { return istek("GET", "api/v1/mobil", null); }

    /** {@code yol} "api/v1/" ile baslamiyorsa veya ".." iceriyorsa reddedilir. */
    public JSONObject liste(String yol, int sayfa) throws Hata {
        // Unlike guvenliYol, this check lets a query string through in yol.
        if (!yol.startsWith("api/v1/") || yol.contains("..")) {
            throw new Hata(0, "istemci", "Geçersiz liste adresi.");
        }
        // Page 1 or below sends no parameter; page 3 appends "?sayfa=3", or "&sayfa=3" after a
        // query string.
        return istek("GET", yol + (sayfa > 1 ? (yol.contains("?") ? "&" : "?") + "sayfa=" + sayfa : ""), null);
    }

    public JSONObject ekle(String yol, JSONObject govde) throws Hata {
        return istek("POST", guvenliYol(yol), govde);
    }

    public JSONObject guncelle(String yol, long id, JSONObject govde) throws Hata {
        return istek("PUT", guvenliYol(yol) + "/" + id, govde);
    }

    public void sil(String yol, long id) throws Hata {
        istek("DELETE", guvenliYol(yol) + "/" + id, null);
    }

    /** {@code {durum}} govdeyle kaydin durumunu degistirir. */
    public JSONObject durumDegistir(String yol, long id, String durum) throws Hata {
        return istek("POST", guvenliYol(yol) + "/" + id + "/durum", nesne("durum", durum));
    }

    public JSONObject hesap() throws Hata {
        return istek("GET", "api/v1/hesap", null).optJSONObject("data");
    }

    public JSONObject hesapGuncelle(JSONObject govde) throws Hata {
        return istek("PUT", "api/v1/hesap", govde);
    }

    public JSONObject parolaDegistir(String mevcut, String yeni, String yeniTekrar) throws Hata {
        JSONObject govde = nesne("mevcut_sifre", mevcut);
        try {
            govde.put("yeni_sifre", yeni);
            govde.put("yeni_sifre_tekrar", yeniTekrar);
        } catch (JSONException e) {
            throw new Hata(0, "istemci", "İstek hazırlanamadı.");
        }
        return istek("POST", "api/v1/hesap/parola", govde);
    }

    public JSONObject oturumlar() throws Hata { return istek("GET", "api/v1/oturumlar", null); }

    public void oturumKapat(long id) throws Hata { istek("DELETE", "api/v1/oturumlar/" + id, null); }

    public JSONObject bildirimler(int sayfa) throws Hata {
        return istek("GET", "api/v1/bildirimler" + (sayfa > 1 ? "?sayfa=" + sayfa : ""), null);
    }

    public JSONObject bildirimSayac() throws Hata {
        return istek("GET", "api/v1/bildirimler/sayac", null).optJSONObject("data");
    }

    /** id 0 veya daha kucukse hepsi okundu sayilir. */
    public void okunduSay(long id) throws Hata {
        // A positive id marks that one notification; zero or negative uses the collective
        // endpoint. The empty object is serialized as "{}", so the POST always carries a JSON
        // body.
        istek("POST", id > 0 ? "api/v1/bildirimler/" + id + "/okundu" : "api/v1/bildirimler/okundu",
                new JSONObject());
    }

    /** Android icin surum bilgisi; {@code kod} uygulamanin surum kodudur. */
    public JSONObject surum(int kod) throws Hata {
        return istek("GET", "api/v1/mobil/surum?platform=android&kod=" + kod, null).optJSONObject("data");
    }

    public JSONObject acilis(JSONObject govde) throws Hata {
        return istek("POST", "api/v1/mobil/acilis", govde).optJSONObject("data");
    }

    /** {@code method} ile JSON {@code govde} gonderir. Yol yalnizca api/v1/gida/ altinda olmali. */
    public JSONObject gida(String method, String yol, JSONObject govde) throws Hata {
        // The HTTP method is left to the caller, and a query string in yol passes this guard.
        if (!yol.startsWith("api/v1/gida/") || yol.contains("..")) {
            throw new Hata(0, "istemci", "Geçersiz adres.");
        }
        return istek(method, yol, govde);
    }

    /**
     * Callers append "/id" or "/id/durum" to the result; rejecting "?" keeps those suffixes in the
     * path rather than inside a query string, and rejecting ".." keeps the path under api/v1.
     */
    private static String guvenliYol(String yol) throws Hata {
        if (!yol.startsWith("api/v1/") || yol.contains("..") || yol.contains("?")) {
            throw new Hata(0, "istemci", "Geçersiz adres.");
        }
        return yol;
    }

    /**
     * Turns a JSONException into Hata, so callers only declare Hata.
     */
    private static JSONObject nesne(String anahtar, String deger) throws Hata {
        try {
            return new JSONObject().put(anahtar, deger);
        } catch (JSONException e) {
            throw new Hata(0, "istemci", "İstek hazırlanamadı.");
        }
    }

    /** Token varsa istek {@code Authorization: Bearer <token>} basligini tasir. */
    private JSONObject istek(String method, String yol, JSONObject govde) throws Hata {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(kok + yol).openConnection();
            c.setRequestMethod(method);
            // Exceeding the 10 s connect or 20 s read limit throws SocketTimeoutException, mapped
            // to zaman_asimi below.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (govde != null) {
                // The body is encoded once and written whole; try-with-resources closes the output
                // stream before the response code is read. No fixed-length streaming: in that mode
                // the JDK's connection drops the body of a 401, and the login's error codes with it.
                byte[] bytes = govde.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            }

            int kod = c.getResponseCode();
            // 4xx/5xx yanitlarinin govdesi errorStream'dedir.
            InputStream akis = kod >= 400 ? c.getErrorStream() : c.getInputStream();
            // getErrorStream can return null when there is no error body; that case is treated as
            // an empty body.
            String ham = akis != null ? oku(akis) : "";

            JSONObject yanit;
            // Only 2xx replies may be empty; an empty 4xx/5xx body fails JSON parsing and becomes
            // gecersiz_yanit.
            if (kod >= 200 && kod < 300 && ham.trim().isEmpty()) {
                return new JSONObject(); // bos govdeli basarili yanit
            }
            try {
                yanit = new JSONObject(ham);
            } catch (JSONException e) {
                throw new Hata(kod, "gecersiz_yanit", "Sunucu beklenen yanıtı vermedi (HTTP "
                        + kod + "). Sunucu adresini denetleyin.");
            }
            // A 2xx reply whose success flag is false or missing also throws. Example: HTTP 422
            // with error.code "x" and fields gives Hata(422, "x", message, fields); with no error
            // object the code is "hata" and the message names the status.
            if (!yanit.optBoolean("success", false)) {
                JSONObject hata = yanit.optJSONObject("error");
                String hataKod = hata != null ? hata.optString("code", "hata") : "hata";
                String mesaj = hata != null ? hata.optString("message", "") : "";
                if (mesaj.isEmpty()) mesaj = "İstek başarısız (HTTP " + kod + ").";
                throw new Hata(kod, hataKod, mesaj, hata != null ? hata.optJSONObject("fields") : null);
            }
            return yanit;
        } catch (UnknownHostException | ConnectException e) {
            throw new Hata(0, "baglanti", "Sunucuya ulaşılamadı. Adresi ve ağ bağlantısını denetleyin.");
        } catch (SocketTimeoutException e) {
            throw new Hata(0, "zaman_asimi", "Sunucu zamanında yanıt vermedi.");
        } catch (IOException e) {
            throw new Hata(0, "baglanti", "Bağlantı hatası: " + e.getMessage());
        } finally {
            // Runs after every return or throw, releasing the connection.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Closes the given stream. Bytes are gathered in 8 KB reads and decoded as UTF-8 once at the
     * end, so a multi-byte character split across reads still decodes correctly.
     */
    private static String oku(InputStream in) throws IOException {
        try (InputStream akis = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] tampon = new byte[8192];
            for (int n; (n = akis.read(tampon)) != -1; ) out.write(tampon, 0, n);
            return out.toString("UTF-8");
        }
    }
}
