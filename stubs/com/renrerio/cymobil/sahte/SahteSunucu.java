/*
 * Stand-in for the app's backend, the server's api/v1, which can't be had here. It answers the
 * calls in shared/api.md, as the app's Api.java makes them, over HTTP on 127.0.0.1, from state
 * kept in memory and loaded at start from stubs/veri.json: users, sessions, notifications, the
 * modules and their records, and (SahteGida) the food data. Every answer is worked out from that
 * state. Requests are handled one at a time (synchronized on the server) on the JDK's
 * com.sun.net.httpserver, with org.json for bodies and answers.
 */
package com.renrerio.cymobil.sahte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Uygulamanın api/v1 arayüzünü bellekteki veriden yanıtlayan sahte sunucu. */
public final class SahteSunucu {

    static final Locale TR = new Locale("tr", "TR");
    private static final Pattern EPOSTA = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final DateTimeFormatter BICIM = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final SecureRandom RASTGELE = new SecureRandom();
    /** Module records and notifications come in pages of this size. */
    private static final int SAYFA = 10;

    /** An answer other than success: HTTP status, error code, Turkish message, field errors. */
    static final class Hata extends Exception {
        final int durum;
        final String kod;
        final JSONObject alanlar;

        Hata(int durum, String kod, String mesaj) { this(durum, kod, mesaj, null); }

        Hata(int durum, String kod, String mesaj, JSONObject alanlar) {
            super(mesaj);
            this.durum = durum;
            this.kod = kod;
            this.alanlar = alanlar;
        }
    }

    /** One request as the routes see it; oturum and kullanici are set once the token is checked. */
    static final class Istek {
        String yontem, token;
        String[] parca;
        final Map<String, String> sorgu = new HashMap<>();
        JSONObject govde = new JSONObject();
        Oturum oturum;
        JSONObject kullanici;

        String sorgu(String ad) { return sorgu.getOrDefault(ad, ""); }

        String kullaniciAdi() { return kullanici.optString("kullanici_adi"); }
    }

    /** The work of one route, run after the session check. */
    interface Is { JSONObject yap() throws Exception; }

    private static final class Oturum {
        long id, acildi, sonKullanim; // sonKullanim 0: not used since the login
        String kullanici, token, cihaz;
    }

    private static final class Modul {
        JSONObject tanim;
        String[] yol;                                         // liste without "api/v1/", split
        final List<JSONObject> kayitlar = new ArrayList<>();  // newest (highest id) first
        long sayac;
    }

    private final HttpServer sunucu;
    private final ExecutorService havuz;
    private final JSONObject veri;
    private final Map<String, JSONObject> kullanicilar = new LinkedHashMap<>();
    private final List<Oturum> oturumlar = new ArrayList<>();
    private long oturumSayaci;
    private final List<JSONObject> bildirimler = new ArrayList<>(); // newest first
    private final Map<String, Set<Long>> okunanlar = new HashMap<>();
    private final Map<String, JSONObject> cihazlar = new LinkedHashMap<>();
    private final List<Modul> moduller = new ArrayList<>();
    private final SahteGida gida;

    private SahteSunucu(int port) throws IOException, JSONException {
        veri = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "veri.json")), StandardCharsets.UTF_8));
        long simdi = System.currentTimeMillis();
        for (JSONObject u : ogeler(veri.optJSONArray("kullanicilar"))) {
            koy(u, "_son_giris", once(simdi, u.optLong("son_giris_dakika_once")));
            kullanicilar.put(u.optString("kullanici_adi"), u);
        }
        for (JSONObject t : ogeler(veri.optJSONArray("oturumlar"))) {
            Oturum o = oturumAc(t.optString("kullanici"), t.optString("cihaz"), once(simdi, t.optLong("dakika_once")));
            if (t.has("son_kullanim_dakika_once")) o.sonKullanim = once(simdi, t.optLong("son_kullanim_dakika_once"));
        }
        for (JSONObject b : ogeler(veri.optJSONArray("bildirimler"))) {
            bildirimler.add(koy(b, "_zaman", once(simdi, b.optLong("dakika_once"))));
        }
        bildirimler.sort((x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
        for (JSONObject t : ogeler(veri.optJSONArray("moduller"))) {
            Modul md = new Modul();
            md.tanim = t;
            md.yol = t.optString("liste").substring("api/v1/".length()).split("/");
            for (JSONObject k : ogeler(t.optJSONArray("kayitlar"))) {
                md.kayitlar.add(k);
                md.sayac = Math.max(md.sayac, k.optLong("id"));
            }
            md.kayitlar.sort((x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
            moduller.add(md);
        }
        gida = new SahteGida(veri.optJSONObject("gida"), simdi);

        sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        havuz = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sahte-sunucu");
            t.setDaemon(true);
            return t;
        });
        sunucu.setExecutor(havuz);
        sunucu.createContext("/", this::karsila);
        // Started from a daemon thread, so that the dispatcher thread is one too and a forgotten
        // durdur does not keep the JVM alive.
        Thread baslatici = new Thread(sunucu::start);
        baslatici.setDaemon(true);
        baslatici.start();
        try {
            baslatici.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads stubs/veri.json (relative to the working directory) and starts; port 0 takes a free one. */
    public static SahteSunucu baslat(int port) {
        try {
            return new SahteSunucu(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Sahte sunucu başlatılamadı: " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String adres() { return "http://127.0.0.1:" + sunucu.getAddress().getPort() + "/"; }

    /** The loaded settings (veri.json's ayarlar), live: a test may change them, e.g. bakim.acik. */
    public JSONObject ayarlar() { return veri.optJSONObject("ayarlar"); }

    public void durdur() {
        sunucu.stop(0);
        havuz.shutdownNow();
    }

    // ---- HTTP ----

    private void karsila(HttpExchange x) throws IOException {
        int durum = 200;
        JSONObject cevap;
        try {
            Istek i = ayristir(x);
            synchronized (this) {
                cevap = isle(i);
            }
        } catch (Hata h) {
            durum = h.durum;
            JSONObject hata = nesne("code", h.kod, "message", h.getMessage());
            if (h.alanlar != null) koy(hata, "fields", h.alanlar);
            cevap = nesne("success", false, "error", hata);
        } catch (Exception e) {
            durum = 500;
            cevap = nesne("success", false, "error", nesne("code", "sunucu_hatasi", "message", "Sunucu hatası: " + e));
        }
        byte[] bayt = cevap.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(durum, bayt.length);
        try (OutputStream cikis = x.getResponseBody()) {
            cikis.write(bayt);
        }
    }

    private static Istek ayristir(HttpExchange x) throws IOException, Hata {
        Istek i = new Istek();
        i.yontem = x.getRequestMethod().toUpperCase(Locale.ROOT);
        String yol = x.getRequestURI().getRawPath();
        if (yol == null || !yol.startsWith("/api/v1/")) throw new Hata(404, "bulunamadi", "İstenen adres bulunamadı.");
        i.parca = yol.substring("/api/v1/".length()).split("/");
        // '+' is literal in a path; only %xx escapes are decoded there.
        for (int k = 0; k < i.parca.length; k++) i.parca[k] = coz(i.parca[k].replace("+", "%2B"));
        String sorgu = x.getRequestURI().getRawQuery();
        for (String cift : sorgu == null ? new String[0] : sorgu.split("&")) {
            int esit = cift.indexOf('=');
            i.sorgu.put(coz(esit < 0 ? cift : cift.substring(0, esit)), esit < 0 ? "" : coz(cift.substring(esit + 1)));
        }
        String yetki = x.getRequestHeaders().getFirst("Authorization");
        if (yetki != null && yetki.startsWith("Bearer ")) i.token = yetki.substring(7).trim();
        String metin;
        try (InputStream giris = x.getRequestBody()) {
            metin = new String(giris.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        try {
            if (!metin.isEmpty()) i.govde = new JSONObject(metin);
        } catch (JSONException e) {
            throw new Hata(400, "gecersiz_istek", "İstek gövdesi geçerli bir JSON nesnesi değil.");
        }
        return i;
    }

    private static String coz(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private JSONObject isle(Istek i) throws Exception {
        if (i.parca.length == 1 && "oturum".equals(i.parca[0]) && "POST".equals(i.yontem)) return girisYap(i);
        Is is = rota(i);
        if (is == null) throw new Hata(404, "bulunamadi", "İstenen adres bulunamadı.");
        for (Oturum o : oturumlar) {
            if (o.token.equals(i.token)) {
                i.oturum = o;
                i.kullanici = kullanicilar.get(o.kullanici);
                o.sonKullanim = System.currentTimeMillis();
                return is.yap();
            }
        }
        throw new Hata(401, "oturum_yok", "Oturumunuz sona ermiş. Lütfen yeniden giriş yapın.");
    }

    private Is rota(Istek i) {
        String[] p = i.parca;
        int n = p.length;
        String m = i.yontem;
        switch (m + " " + String.join("/", p)) {
            case "DELETE oturum": return () -> { oturumlar.remove(i.oturum); return zarf(null); };
            case "GET hesap": return () -> zarf(hesap(i.kullanici));
            case "PUT hesap": return () -> hesapGuncelle(i);
            case "POST hesap/parola": return () -> parolaDegistir(i);
            case "GET oturumlar": return () -> oturumListesi(i);
            case "GET mobil": return () -> zarf(modulListesi());
            case "GET mobil/surum": return () -> zarf(surum(tamsayi(i.sorgu("kod"))));
            case "POST mobil/acilis": return () -> acilis(i);
            case "GET bildirimler": return () -> bildirimListesi(i);
            case "GET bildirimler/sayac": return () -> sayac(i);
            case "POST bildirimler/okundu": return () -> okundu(i, null);
            default:
        }
        if (n == 2 && "oturumlar".equals(p[0]) && "DELETE".equals(m)) return () -> oturumKapat(i, p[1]);
        if (n == 3 && "bildirimler".equals(p[0]) && "okundu".equals(p[2]) && "POST".equals(m)) return () -> okundu(i, p[1]);
        if ("gida".equals(p[0])) return gida.rota(i);
        for (Modul md : moduller) {
            int k = md.yol.length;
            if (n < k || !Arrays.equals(Arrays.copyOf(p, k), md.yol)) continue;
            if (n == k && "GET".equals(m)) return () -> kayitListesi(i, md);
            if (n == k && "POST".equals(m)) return () -> kayitKaydet(i, md, null);
            if (n == k + 1 && "PUT".equals(m)) return () -> kayitKaydet(i, md, p[k]);
            if (n == k + 1 && "DELETE".equals(m)) return () -> kayitSil(i, md, p[k]);
            if (n == k + 2 && "POST".equals(m) && "durum".equals(p[k + 1])) return () -> durumDegistir(i, md, p[k]);
        }
        return null;
    }

    // ---- Oturum ve hesap ----

    private Oturum oturumAc(String kullanici, String cihaz, long zaman) {
        Oturum o = new Oturum();
        o.id = ++oturumSayaci;
        o.kullanici = kullanici;
        o.token = yeniToken();
        o.cihaz = cihaz.isEmpty() ? "Bilinmeyen cihaz" : cihaz;
        o.acildi = zaman;
        oturumlar.add(o);
        return o;
    }

    private static String yeniToken() {
        byte[] b = new byte[24];
        RASTGELE.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private JSONObject girisYap(Istek i) throws Hata {
        String parola = i.govde.optString("parola");
        String kod = i.govde.optString("kod").trim();
        JSONObject u = kullanicilar.get(i.govde.optString("kullanici").trim().toLowerCase(TR));
        if (u == null || parola.isEmpty() || !parola.equals(u.optString("parola"))) {
            throw new Hata(401, "giris_hatali", "Kullanıcı adı veya parola hatalı.");
        }
        String beklenen = u.optString("kod");
        if (!beklenen.isEmpty() && kod.isEmpty()) {
            throw new Hata(401, "iki_adim_gerekli", "İki adımlı doğrulama açık: doğrulama kodunu girin.");
        }
        if (!beklenen.equals(kod) && !beklenen.isEmpty()) throw new Hata(401, "kod_hatali", "Doğrulama kodu hatalı.");
        long simdi = System.currentTimeMillis();
        Oturum o = oturumAc(u.optString("kullanici_adi"), i.govde.optString("cihaz").trim(), simdi);
        koy(u, "_son_giris", simdi);
        return zarf(nesne("token", o.token, "kullanici",
                nesne("kullanici_adi", u.optString("kullanici_adi"), "ad_soyad", adSoyad(u))));
    }

    private static String adSoyad(JSONObject u) { return (u.optString("ad") + " " + u.optString("soyad")).trim(); }

    private static boolean parolaVar(JSONObject u) { return !u.optString("parola").isEmpty(); }

    private static JSONObject hesap(JSONObject u) {
        JSONObject h = nesne("ad_soyad", adSoyad(u), "son_giris", tarih(u.optLong("_son_giris")),
                "duzenlenebilir", u.optBoolean("duzenlenebilir", true), "parola_var", parolaVar(u));
        // An empty field is sent as JSON null, as a nullable column would be.
        for (String ad : new String[] {"kullanici_adi", "ad", "soyad", "eposta", "telefon", "hakkinda", "rol_adi"}) {
            koy(h, ad, u.optString(ad).isEmpty() ? null : u.optString(ad));
        }
        return h;
    }

    private static void duzenlenebilir(JSONObject u) throws Hata {
        if (!u.optBoolean("duzenlenebilir", true)) throw new Hata(403, "yetki_yok", "Bu hesabın bilgileri değiştirilemez.");
    }

    private JSONObject hesapGuncelle(Istek i) throws Hata {
        JSONObject u = i.kullanici;
        JSONObject g = i.govde;
        duzenlenebilir(u);
        Map<String, String> yeni = new LinkedHashMap<>();
        for (String ad : new String[] {"ad", "soyad", "eposta", "telefon", "hakkinda"}) {
            yeni.put(ad, g.has(ad) && !g.isNull(ad) ? g.optString(ad).trim() : u.optString(ad));
        }
        JSONObject f = new JSONObject();
        if (yeni.get("ad").isEmpty()) koy(f, "ad", "Ad boş bırakılamaz.");
        if (yeni.get("soyad").isEmpty()) koy(f, "soyad", "Soyad boş bırakılamaz.");
        String eposta = yeni.get("eposta");
        if (!eposta.isEmpty() && !EPOSTA.matcher(eposta).matches()) koy(f, "eposta", "Geçerli bir e-posta adresi girin.");
        // As in the app, a change of letter case only is no change of address.
        if (!eposta.equalsIgnoreCase(u.optString("eposta")) && parolaVar(u)) {
            String sifre = g.isNull("eposta_sifre") ? "" : g.optString("eposta_sifre");
            if (sifre.isEmpty()) koy(f, "eposta_sifre", "E-posta adresini değiştirmek için mevcut parolanızı girin.");
            else if (!sifre.equals(u.optString("parola"))) koy(f, "eposta_sifre", "Parola hatalı; e-posta değiştirilmedi.");
        }
        dogrula(f);
        for (Map.Entry<String, String> e : yeni.entrySet()) koy(u, e.getKey(), e.getValue());
        return zarf(hesap(u), nesne("mesaj", "Hesap bilgileriniz kaydedildi."));
    }

    private JSONObject parolaDegistir(Istek i) throws Hata {
        JSONObject u = i.kullanici;
        JSONObject g = i.govde;
        duzenlenebilir(u);
        String mevcut = g.optString("mevcut_sifre");
        String yeni = g.optString("yeni_sifre");
        JSONObject f = new JSONObject();
        if (parolaVar(u) && !mevcut.equals(u.optString("parola"))) {
            koy(f, "mevcut_sifre", mevcut.isEmpty() ? "Mevcut parolanızı girin." : "Mevcut parola hatalı.");
        }
        if (yeni.length() < 8) koy(f, "yeni_sifre", "Yeni parola en az 8 karakter olmalı.");
        if (!yeni.equals(g.optString("yeni_sifre_tekrar"))) koy(f, "yeni_sifre_tekrar", "Parolalar eşleşmiyor.");
        dogrula(f);
        koy(u, "parola", yeni);
        // The user's other sessions end; this one goes on under a new token.
        oturumlar.removeIf(o -> o.kullanici.equals(i.oturum.kullanici) && o != i.oturum);
        i.oturum.token = yeniToken();
        return zarf(nesne("token", i.oturum.token), nesne("mesaj", "Parolanız değiştirildi; diğer oturumlar kapatıldı."));
    }

    private JSONObject oturumListesi(Istek i) {
        List<Oturum> liste = new ArrayList<>();
        for (Oturum o : oturumlar) if (o.kullanici.equals(i.oturum.kullanici)) liste.add(o);
        liste.sort((x, y) -> Long.compare(y.acildi, x.acildi));
        JSONArray d = new JSONArray();
        for (Oturum o : liste) {
            d.put(nesne("id", o.id, "cihaz", o.cihaz, "acildi", tarih(o.acildi),
                    "son_kullanim", o.sonKullanim == 0 ? null : tarih(o.sonKullanim), "bu_cihaz", o == i.oturum));
        }
        return zarf(d);
    }

    private JSONObject oturumKapat(Istek i, String kimlik) throws Hata {
        for (Oturum o : oturumlar) {
            if (String.valueOf(o.id).equals(kimlik) && o.kullanici.equals(i.oturum.kullanici)) {
                oturumlar.remove(o);
                return zarf(null, nesne("mesaj", "Oturum kapatıldı."));
            }
        }
        throw new Hata(404, "bulunamadi", "Oturum bulunamadı.");
    }

    // ---- Mobil çerçeve ----

    private JSONArray modulListesi() {
        JSONArray d = new JSONArray();
        for (Modul md : moduller) {
            JSONObject t = md.tanim;
            d.put(nesne("modul", t.optString("modul"), "baslik", t.optString("baslik"), "liste", t.optString("liste"),
                    "baslik_alani", t.optString("baslik_alani"), "alanlar", alanlar(t, "alanlar"), "form", alanlar(t, "form")));
        }
        return d;
    }

    /** Field definitions as the app gets them: options filled from their source, no internal keys. */
    private JSONArray alanlar(JSONObject tanim, String liste) {
        JSONArray d = new JSONArray();
        for (JSONObject a : ogeler(tanim.optJSONArray(liste))) {
            a = kopya(a);
            if (a.has("kaynak")) koy(a, "secenekler", secenekler(a));
            a.remove("kaynak");
            d.put(a);
        }
        return d;
    }

    /** A choice field's options: its own, or the users' names for kaynak "kullanicilar". */
    private JSONObject secenekler(JSONObject alan) {
        if (!"kullanicilar".equals(alan.optString("kaynak"))) {
            return alan.optJSONObject("secenekler") != null ? alan.optJSONObject("secenekler") : new JSONObject();
        }
        JSONObject s = new JSONObject();
        for (JSONObject u : kullanicilar.values()) koy(s, u.optString("kullanici_adi"), adSoyad(u));
        return s;
    }

    /** A link from the data: relative ones are made absolute on this server. */
    private String adresle(String yol) {
        return yol.isEmpty() || yol.startsWith("http://") || yol.startsWith("https://") ? yol : adres() + yol;
    }

    private JSONObject surum(int kod) {
        JSONObject s = veri.optJSONObject("surum");
        int son = s.optInt("kod");
        return nesne("guncelleme_var", son > kod, "zorunlu", kod < s.optInt("en_dusuk_kod"),
                "son", nesne("surum", s.optString("surum"), "kod", son, "notlar", s.optString("notlar"),
                        "indir", adresle(s.optString("indir"))), "sayfa", adresle(s.optString("sayfa")));
    }

    private JSONObject acilis(Istek i) {
        JSONObject g = koy(koy(kopya(i.govde), "kullanici", i.kullaniciAdi()), "zaman", tarih(System.currentTimeMillis()));
        cihazlar.put(g.optString("cihaz", "?"), g);
        JSONObject a = veri.optJSONObject("ayarlar");
        JSONObject ayar = nesne("destek", a.optString("destek"), "bildirim_araligi", a.optInt("bildirim_araligi", 15));
        JSONObject duyuru = a.optJSONObject("duyuru");
        if (duyuru != null && !duyuru.optString("metin").isEmpty()) {
            koy(ayar, "duyuru", nesne("metin", duyuru.optString("metin"), "tur", duyuru.optString("tur", "bilgi")));
        }
        JSONObject bakim = a.optJSONObject("bakim");
        if (bakim != null && bakim.optBoolean("acik")) {
            if ("yonetici".equals(i.kullanici.optString("rol"))) koy(ayar, "bakim_acik", true);
            else koy(ayar, "bakim", nesne("mesaj", bakim.optString("mesaj")));
        }
        return zarf(koy(surum(g.optInt("kod")), "ayarlar", ayar));
    }

    // ---- Bildirimler ----

    private Set<Long> okunanlar(Istek i) {
        return okunanlar.computeIfAbsent(i.kullaniciAdi(), k -> {
            Set<Long> s = new HashSet<>();
            for (JSONObject b : bildirimler) if (b.optBoolean("okundu")) s.add(b.optLong("id"));
            return s;
        });
    }

    private JSONObject bildirimListesi(Istek i) {
        Set<Long> okunan = okunanlar(i);
        int s = sayfa(i);
        JSONArray d = new JSONArray();
        for (JSONObject b : sayfala(bildirimler, s, SAYFA)) {
            d.put(nesne("id", b.optLong("id"), "baslik", b.optString("baslik"), "metin", b.optString("metin"),
                    "tarih", tarih(b.optLong("_zaman")), "okundu", okunan.contains(b.optLong("id")),
                    "adres", adresle(b.optString("adres"))));
        }
        return zarf(d, nesne("var_sonraki", s * SAYFA < bildirimler.size()));
    }

    private JSONObject sayac(Istek i) {
        int sayi = 0;
        for (JSONObject b : bildirimler) if (!okunanlar(i).contains(b.optLong("id"))) sayi++;
        return zarf(nesne("okunmamis", sayi, "son_id", bildirimler.isEmpty() ? 0 : bildirimler.get(0).optLong("id")));
    }

    /** A new unread notification with the next id, as the server adds one on an event; returns its id. */
    public synchronized long bildirimEkle(String baslik, String metin) {
        long id = bildirimler.isEmpty() ? 1 : bildirimler.get(0).optLong("id") + 1;
        bildirimler.add(0, nesne("id", id, "baslik", baslik, "metin", metin, "adres", "", "_zaman", System.currentTimeMillis()));
        return id;
    }

    /** Marks one notification (kimlik) or, with null, all of them read for this user. */
    private JSONObject okundu(Istek i, String kimlik) throws Hata {
        boolean bulundu = false;
        for (JSONObject b : bildirimler) {
            if (kimlik == null || String.valueOf(b.optLong("id")).equals(kimlik)) {
                okunanlar(i).add(b.optLong("id"));
                bulundu = true;
            }
        }
        if (kimlik != null && !bulundu) throw new Hata(404, "bulunamadi", "Bildirim bulunamadı.");
        return zarf(null);
    }

    // ---- Modül kayıtları ----

    private static boolean yazabilir(Modul md, JSONObject u) {
        JSONArray roller = md.tanim.optJSONObject("izin").optJSONArray("yazan_roller");
        for (int i = 0; roller != null && i < roller.length(); i++) if (roller.optString(i).equals(u.optString("rol"))) return true;
        return false;
    }

    /** izin {duzenle, sil} of one record: the user's role, then the module's table for its durum. */
    private static JSONObject izin(Modul md, JSONObject u, JSONObject kayit) {
        boolean yazar = yazabilir(md, u);
        JSONObject durumlar = md.tanim.optJSONObject("izin").optJSONObject("durumlar");
        JSONObject d = durumlar == null ? null : durumlar.optJSONObject(kayit.optString("durum"));
        return nesne("duzenle", yazar && (d == null || d.optBoolean("duzenle", true)),
                "sil", yazar && (d == null || d.optBoolean("sil", true)));
    }

    /** The transitions open from the record's durum, from the module's table. */
    private static JSONArray gecisler(Modul md, JSONObject u, JSONObject kayit) {
        JSONArray g = md.tanim.optJSONObject("gecisler").optJSONArray(kayit.optString("durum"));
        return yazabilir(md, u) && g != null ? g : new JSONArray();
    }

    /** A record as the app gets it: every field (null when empty), id, izin and gecisler. */
    private static JSONObject kayitCikti(Modul md, JSONObject u, JSONObject kayit) {
        JSONObject c = kopya(kayit);
        for (String liste : new String[] {"alanlar", "form"}) {
            for (JSONObject a : ogeler(md.tanim.optJSONArray(liste))) if (!c.has(a.optString("ad"))) koy(c, a.optString("ad"), null);
        }
        return koy(koy(c, "izin", izin(md, u, kayit)), "gecisler", gecisler(md, u, kayit));
    }

    private JSONObject kayitListesi(Istek i, Modul md) {
        int s = sayfa(i);
        JSONArray d = new JSONArray();
        for (JSONObject k : sayfala(md.kayitlar, s, SAYFA)) d.put(kayitCikti(md, i.kullanici, k));
        JSONObject secenek = new JSONObject();
        for (JSONObject a : ogeler(md.tanim.optJSONArray("form"))) {
            if ("secim".equals(a.optString("tur"))) koy(secenek, a.optString("ad"), secenekler(a));
        }
        return zarf(d, nesne("var_sonraki", s * SAYFA < md.kayitlar.size(),
                "izin", nesne("ekle", yazabilir(md, i.kullanici)), "secenekler", secenek));
    }

    private static JSONObject kayitBul(Modul md, String kimlik) throws Hata {
        for (JSONObject k : md.kayitlar) if (String.valueOf(k.optLong("id")).equals(kimlik)) return k;
        throw new Hata(404, "bulunamadi", "Kayıt bulunamadı.");
    }

    /** POST (kimlik null) or PUT: checks the form's fields and stores the record. */
    private JSONObject kayitKaydet(Istek i, Modul md, String kimlik) throws Hata {
        JSONObject eski = kimlik == null ? null : kayitBul(md, kimlik);
        if (eski == null && !yazabilir(md, i.kullanici)) throw new Hata(403, "yetki_yok", "Bu modüle kayıt ekleme yetkiniz yok.");
        if (eski != null && !izin(md, i.kullanici, eski).optBoolean("duzenle")) {
            throw new Hata(403, "yetki_yok", "Bu kaydı düzenleme yetkiniz yok.");
        }
        JSONObject yeni = eski == null ? new JSONObject() : kopya(eski);
        JSONObject f = new JSONObject();
        for (JSONObject a : ogeler(md.tanim.optJSONArray("form"))) {
            String ad = a.optString("ad");
            try {
                // PUT keeps the fields the body leaves out.
                if (i.govde.has(ad) || eski == null) koy(yeni, ad, deger(a, i.govde.opt(ad)));
                if (a.optBoolean("zorunlu") && yeni.isNull(ad)) koy(f, ad, a.optString("etiket", ad) + " zorunludur.");
            } catch (IllegalArgumentException e) {
                koy(f, ad, e.getMessage());
            }
        }
        dogrula(f);
        if (eski == null) {
            md.kayitlar.add(0, koy(koy(yeni, "id", ++md.sayac), "durum", md.tanim.optString("ilk_durum")));
        } else {
            md.kayitlar.set(md.kayitlar.indexOf(eski), yeni);
        }
        return zarf(kayitCikti(md, i.kullanici, yeni), nesne("mesaj", eski == null ? "Kayıt eklendi." : "Kayıt güncellendi."));
    }

    /** One field's value as stored, null when empty; an IllegalArgumentException carries the error. */
    private Object deger(JSONObject a, Object ham) {
        String tur = a.optString("tur", "metin");
        String s = ham == null || ham == JSONObject.NULL ? "" : ham.toString().trim();
        if ("evet".equals(tur)) {
            if (s.isEmpty() || "0".equals(s) || "false".equals(s)) return false;
            if ("1".equals(s) || "true".equals(s)) return true;
            throw new IllegalArgumentException("Evet ya da hayır olmalı.");
        }
        if (s.isEmpty()) return null;
        int enCok = a.optInt("en_cok", 0);
        if (enCok > 0 && s.length() > enCok) throw new IllegalArgumentException("En çok " + enCok + " karakter olabilir.");
        switch (tur) {
            case "sayi":
                if (!s.matches("-?\\d{1,18}")) throw new IllegalArgumentException("Geçerli bir tam sayı girin.");
                return Long.parseLong(s);
            case "ondalik":
                if (!s.matches("-?\\d+(\\.\\d+)?")) throw new IllegalArgumentException("Geçerli bir sayı girin (ör. 12.50).");
                return new BigDecimal(s);
            case "tarih":
            case "saat":
            case "tarihsaat": {
                // Kept as the app sends them; a tarihsaat may also have a T and seconds (dropped).
                Matcher m = Pattern.compile("tarih".equals(tur) ? "(\\d{4}-\\d{2}-\\d{2})()" : "saat".equals(tur)
                        ? "()(\\d{2}:\\d{2})" : "(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}:\\d{2})(?::\\d{2})?").matcher(s);
                try {
                    if (!m.matches()) throw new DateTimeParseException("", s, 0);
                    if (!m.group(1).isEmpty()) LocalDate.parse(m.group(1));
                    if (!m.group(2).isEmpty()) LocalTime.parse(m.group(2));
                } catch (DateTimeParseException e) {
                    throw new IllegalArgumentException("tarih".equals(tur) ? "Tarih YYYY-AA-GG biçiminde olmalı."
                            : "saat".equals(tur) ? "Saat SS:DD biçiminde olmalı." : "Tarih ve saat YYYY-AA-GG SS:DD biçiminde olmalı.");
                }
                return (m.group(1) + " " + m.group(2)).trim();
            }
            case "eposta":
                if (!EPOSTA.matcher(s).matches()) throw new IllegalArgumentException("Geçerli bir e-posta adresi girin.");
                return s;
            case "secim":
                if (!secenekler(a).has(s)) throw new IllegalArgumentException("Geçersiz seçim.");
                return s;
            default:
                return s;
        }
    }

    private JSONObject kayitSil(Istek i, Modul md, String kimlik) throws Hata {
        JSONObject k = kayitBul(md, kimlik);
        if (!izin(md, i.kullanici, k).optBoolean("sil")) throw new Hata(403, "yetki_yok", "Bu kaydı silme yetkiniz yok.");
        md.kayitlar.remove(k);
        return zarf(null, nesne("mesaj", "Kayıt silindi."));
    }

    /** Moves the record to a durum listed in its gecisler; any other gives 422. */
    private JSONObject durumDegistir(Istek i, Modul md, String kimlik) throws Hata {
        JSONObject k = kayitBul(md, kimlik);
        String durum = i.govde.optString("durum");
        for (JSONObject g : ogeler(gecisler(md, i.kullanici, k))) {
            if (g.optString("durum").equals(durum)) {
                koy(k, "durum", durum);
                return zarf(kayitCikti(md, i.kullanici, k), nesne("mesaj", g.optString("etiket") + ": durum güncellendi."));
            }
        }
        throw new Hata(422, "dogrulama", "Kayıt bu duruma geçirilemez.", nesne("durum", "Kayıt bu duruma geçirilemez."));
    }

    // ---- Yardımcılar (SahteGida da kullanır) ----

    static JSONObject zarf(Object veri) { return nesne("success", true, "data", veri); }

    static JSONObject zarf(Object veri, JSONObject meta) { return koy(zarf(veri), "meta", meta); }

    /** A JSON object from name/value pairs; a null value is written as JSON null. */
    static JSONObject nesne(Object... ciftler) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < ciftler.length; i += 2) koy(o, (String) ciftler[i], ciftler[i + 1]);
        return o;
    }

    static JSONObject koy(JSONObject o, String ad, Object deger) {
        try {
            return o.put(ad, deger == null ? JSONObject.NULL : deger);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject kopya(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The objects of a JSON array (none for null). */
    static List<JSONObject> ogeler(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    /** 422 with the collected field errors, if there are any. */
    static void dogrula(JSONObject alanlar) throws Hata {
        if (alanlar.length() > 0) throw new Hata(422, "dogrulama", "Lütfen işaretli alanları düzeltin.", alanlar);
    }

    static String tarih(long ms) { return Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofHours(3)).format(BICIM); }

    static long once(long simdi, long dakika) { return simdi - dakika * 60_000L; }

    static int tamsayi(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The sayfa query parameter; anything below 1 or unreadable is page 1. */
    static int sayfa(Istek i) { return Math.max(1, tamsayi(i.sorgu("sayfa"))); }

    static <T> List<T> sayfala(List<T> liste, int sayfa, int boy) {
        int bas = (sayfa - 1) * boy;
        return bas >= liste.size() ? Collections.emptyList() : liste.subList(bas, Math.min(liste.size(), bas + boy));
    }
}
