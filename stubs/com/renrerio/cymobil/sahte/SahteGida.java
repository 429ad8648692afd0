/*
 * Stand-in for the food part of the app's backend (api/v1/gida/...), used by SahteSunucu: the
 * products, the E-code dictionary and, per user, favourites, scan history and blacklist, loaded
 * from the "gida" part of stubs/veri.json and kept in memory. The answer to a product question is
 * a plain stand-in for the real server's answer engine: it is put together from the product's own
 * fields that the question's words name.
 */
package com.renrerio.cymobil.sahte;

import static com.renrerio.cymobil.sahte.SahteSunucu.TR;
import static com.renrerio.cymobil.sahte.SahteSunucu.dogrula;
import static com.renrerio.cymobil.sahte.SahteSunucu.kopya;
import static com.renrerio.cymobil.sahte.SahteSunucu.koy;
import static com.renrerio.cymobil.sahte.SahteSunucu.nesne;
import static com.renrerio.cymobil.sahte.SahteSunucu.ogeler;
import static com.renrerio.cymobil.sahte.SahteSunucu.sayfa;
import static com.renrerio.cymobil.sahte.SahteSunucu.sayfala;
import static com.renrerio.cymobil.sahte.SahteSunucu.zarf;

import com.renrerio.cymobil.sahte.SahteSunucu.Hata;
import com.renrerio.cymobil.sahte.SahteSunucu.Is;
import com.renrerio.cymobil.sahte.SahteSunucu.Istek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gıda uçları: ürünler, E kodu sözlüğü, kullanıcı başına favori, geçmiş ve kara liste. */
final class SahteGida {

    private static final Pattern EKOD = Pattern.compile("\\be\\s?-?(\\d{3}[a-z]?)\\b");

    private final int boy;
    private final JSONObject turAdlari;
    private final Map<String, JSONObject> urunler = new LinkedHashMap<>();      // by barkod
    private final Map<String, JSONObject> ekodlar = new LinkedHashMap<>();      // by KOD
    /** Per user, newest first: {barkod} for favourites, {barkod, zaman} for history. */
    private final Map<String, List<JSONObject>> favoriler = new HashMap<>();
    private final Map<String, List<JSONObject>> gecmis = new HashMap<>();
    private final List<JSONObject> karaListe = new ArrayList<>();               // {id, kullanici, ...}
    private long karaSayac;

    SahteGida(JSONObject g, long simdi) {
        boy = g.optInt("sayfa_boyu", 20);
        turAdlari = g.optJSONObject("tur_adlari");
        for (JSONObject u : ogeler(g.optJSONArray("urunler"))) urunler.put(u.optString("barkod"), u);
        for (JSONObject e : ogeler(g.optJSONArray("ekodlar"))) ekodlar.put(buyuk(e.optString("kod")), e);
        for (JSONObject k : ogeler(g.optJSONArray("kara_liste"))) karaListe.add(koy(kopya(k), "id", ++karaSayac));
        JSONObject f = g.optJSONObject("favoriler");
        JSONObject h = g.optJSONObject("gecmis");
        for (String ad : adlar(f)) {
            for (String b : metinler(f.optJSONArray(ad), null, null)) liste(favoriler, ad).add(nesne("barkod", b));
        }
        for (String ad : adlar(h)) {
            for (JSONObject e : ogeler(h.optJSONArray(ad))) {
                long zaman = SahteSunucu.once(simdi, e.optLong("dakika_once"));
                liste(gecmis, ad).add(nesne("barkod", e.optString("barkod"), "zaman", zaman));
            }
            liste(gecmis, ad).sort((x, y) -> Long.compare(y.optLong("zaman"), x.optLong("zaman")));
        }
    }

    Is rota(Istek i) {
        String[] p = i.parca;
        int n = p.length;
        String m = i.yontem;
        if (n == 3 && "GET".equals(m) && "barkod".equals(p[1])) return () -> urun(i, p[2]);
        if (n == 4 && "POST".equals(m) && "barkod".equals(p[1]) && "favori".equals(p[3])) return () -> favori(i, p[2]);
        if (n == 4 && "POST".equals(m) && "barkod".equals(p[1]) && "sor".equals(p[3])) return () -> sor(i, p[2]);
        if (n == 3 && "DELETE".equals(m) && "kara-liste".equals(p[1])) return () -> karaSil(i, p[2]);
        if (n == 3 && "GET".equals(m) && "ekodlar".equals(p[1])) {
            return () -> {
                JSONObject e = ekodlar.get(buyuk(p[2]));
                if (e == null) throw new Hata(404, "bulunamadi", "Bu kodla kayıtlı katkı maddesi yok.");
                return zarf(kopya(e));
            };
        }
        switch (m + " " + String.join("/", p)) {
            case "GET gida/favoriler": return () -> urunListesi(i, liste(favoriler, i.kullaniciAdi()), false);
            case "GET gida/gecmis": return () -> urunListesi(i, liste(gecmis, i.kullaniciAdi()), true);
            case "DELETE gida/gecmis":
                return () -> {
                    String barkod = i.sorgu("barkod").trim();
                    liste(gecmis, i.kullaniciAdi()).removeIf(o -> barkod.isEmpty() || barkod.equals(o.optString("barkod")));
                    return zarf(null);
                };
            case "GET gida/kara-liste":
                return () -> {
                    JSONArray d = new JSONArray();
                    for (JSONObject o : karaListe(i)) d.put(karaCikti(o));
                    return zarf(d);
                };
            case "POST gida/kara-liste": return () -> karaEkle(i);
            case "GET gida/ekodlar": return () -> ekodAra(kucuk(i.sorgu("ara").trim()));
            default: return null;
        }
    }

    // ---- Ürün ----

    private JSONObject urunBul(String barkod) throws Hata {
        JSONObject u = urunler.get(barkod);
        if (u == null) throw new Hata(404, "bulunamadi", "Bu barkoda ait ürün bulunamadı.");
        return u;
    }

    private static JSONObject ozet(JSONObject u) {
        return nesne("barkod", u.optString("barkod"), "ad", u.optString("ad"), "marka", u.optString("marka"),
                "gorsel", u.optString("gorsel"), "nutri_harf", u.optString("nutri_harf"),
                "saglik_puani", u.isNull("saglik_puani") ? null : u.optInt("saglik_puani"));
    }

    /** The product; the fetch puts it on top of the user's history. */
    private JSONObject urun(Istek i, String barkod) throws Hata {
        JSONObject u = urunBul(barkod);
        List<JSONObject> g = liste(gecmis, i.kullaniciAdi());
        g.removeIf(o -> barkod.equals(o.optString("barkod")));
        g.add(0, nesne("barkod", barkod, "zaman", System.currentTimeMillis()));
        JSONObject d = koy(koy(ozet(u), "kategori", u.optString("kategori")), "icindekiler", u.optString("icindekiler"));
        JSONArray e = new JSONArray();
        for (String kod : kodlar(u)) {
            JSONObject s = ekodlar.get(buyuk(kod));
            e.put(nesne("kod", kod, "ad", s == null ? "" : s.optString("ad"), "risk", s == null ? "" : s.optString("risk")));
        }
        koy(d, "ekodlar", e);
        for (String ad : new String[] {"alerjenler", "besin", "puanlar", "degerlendirme"}) {
            koy(d, ad, u.optJSONArray(ad) == null ? new JSONArray() : u.optJSONArray(ad));
        }
        JSONArray uyarilar = new JSONArray();
        for (JSONObject k : karaListe(i)) if (eslesir(k, u)) uyarilar.put(karaCikti(k));
        koy(d, "uyarilar", uyarilar);
        return zarf(koy(d, "favori", bul(liste(favoriler, i.kullaniciAdi()), barkod) != null));
    }

    private JSONObject favori(Istek i, String barkod) throws Hata {
        urunBul(barkod);
        List<JSONObject> f = liste(favoriler, i.kullaniciAdi());
        JSONObject var = bul(f, barkod);
        if (var != null) f.remove(var);
        else f.add(0, nesne("barkod", barkod));
        return zarf(nesne("favori", var == null));
    }

    /** A page of summaries (history ones with tarama_tarihi), meta {var_sonraki, toplam}. */
    private JSONObject urunListesi(Istek i, List<JSONObject> kayitlar, boolean tarihli) {
        int s = sayfa(i);
        JSONArray d = new JSONArray();
        for (JSONObject o : sayfala(kayitlar, s, boy)) {
            JSONObject ozet = ozet(urunler.get(o.optString("barkod")));
            d.put(tarihli ? koy(ozet, "tarama_tarihi", SahteSunucu.tarih(o.optLong("zaman"))) : ozet);
        }
        return zarf(d, nesne("var_sonraki", s * boy < kayitlar.size(), "toplam", kayitlar.size()));
    }

    // ---- Kara liste ----

    private JSONObject karaCikti(JSONObject o) {
        return nesne("id", o.optLong("id"), "deger", o.optString("deger"), "tur", o.optString("tur"),
                "tur_adi", turAdlari.optString(o.optString("tur")), "neden", o.optString("neden"));
    }

    /** Whether the entry's deger appears (Turkish case folding) in the product field its tur names. */
    private boolean eslesir(JSONObject k, JSONObject u) {
        String d = kucuk(k.optString("deger"));
        switch (k.optString("tur")) {
            case "icerik": return kucuk(u.optString("icindekiler")).contains(d);
            case "marka":
            case "boykot": return kucuk(u.optString("marka")).contains(d);
            case "kategori": return kucuk(u.optString("kategori")).contains(d);
            case "ekod":
                for (String kod : kodlar(u)) {
                    JSONObject s = ekodlar.get(buyuk(kod));
                    if (buyuk(kod).equals(buyuk(d)) || (s != null && kucuk(s.optString("ad")).contains(d))) return true;
                }
                return false;
            default: return false;
        }
    }

    private JSONObject karaEkle(Istek i) throws Hata {
        String deger = i.govde.optString("deger").trim();
        String tur = i.govde.optString("tur");
        JSONObject f = new JSONObject();
        if (!turAdlari.has(tur)) koy(f, "tur", "Geçersiz tür.");
        if (deger.length() < 2) koy(f, "deger", "En az 2 karakter girin.");
        for (JSONObject o : karaListe(i)) {
            if (o.optString("tur").equals(tur) && kucuk(o.optString("deger")).equals(kucuk(deger))) {
                koy(f, "deger", "Bu değer kara listenizde zaten var.");
            }
        }
        dogrula(f);
        JSONObject o = nesne("id", ++karaSayac, "kullanici", i.kullaniciAdi(), "deger", deger, "tur", tur,
                "neden", i.govde.optString("neden").trim());
        karaListe.add(o);
        return zarf(karaCikti(o), nesne("mesaj", "Kara listeye eklendi."));
    }

    private JSONObject karaSil(Istek i, String id) throws Hata {
        for (JSONObject o : karaListe(i)) {
            if (String.valueOf(o.optLong("id")).equals(id)) {
                karaListe.remove(o);
                return zarf(null);
            }
        }
        throw new Hata(404, "bulunamadi", "Kara liste kaydı bulunamadı.");
    }

    private List<JSONObject> karaListe(Istek i) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : karaListe) if (o.optString("kullanici").equals(i.kullaniciAdi())) l.add(o);
        return l;
    }

    /** Dictionary entries whose kod or ad holds the search text (all when it is empty). */
    private JSONObject ekodAra(String ara) {
        JSONArray d = new JSONArray();
        for (JSONObject e : ekodlar.values()) {
            if (buyuk(e.optString("kod")).contains(buyuk(ara)) || kucuk(e.optString("ad")).contains(ara)) {
                d.put(nesne("kod", e.optString("kod"), "ad", e.optString("ad"), "sinif", e.optString("sinif"),
                        "risk", e.optString("risk")));
            }
        }
        return zarf(d);
    }

    // ---- Soru ----

    private JSONObject sor(Istek i, String barkod) throws Hata {
        JSONObject u = urunBul(barkod);
        String soru = i.govde.optString("soru").trim();
        if (soru.isEmpty()) dogrula(nesne("soru", "Bir soru yazın."));
        return zarf(nesne("yanit", yanit(u, kucuk(soru))));
    }

    /** The stand-in answer: the product's fields that the question names, else a plain "no data". */
    private String yanit(JSONObject u, String q) {
        Set<String> p = new LinkedHashSet<>();
        List<String> kodlar = kodlar(u);
        for (Matcher m = EKOD.matcher(q); m.find(); ) {
            JSONObject e = ekodlar.get(buyuk("E" + m.group(1)));
            String kod = e == null ? "E" + m.group(1) : e.optString("kod");
            p.add((e == null ? kod + " sözlükte yok." : kod + " (" + e.optString("ad") + "): " + e.optString("nedir"))
                    + (kodlar.contains(kod) ? " Bu üründe var." : " Bu üründe yok."));
        }
        String icindekiler = u.optString("icindekiler");
        for (String parca : icindekiler.split("[,.;]")) {
            String ad = kucuk(parca.replaceAll("\\(.*?\\)", "").trim());
            if (ad.length() >= 3 && q.contains(ad)) p.add("Evet, içindekilerde \"" + ad + "\" var.");
        }
        if (iceren(q, "içindekiler", "icindekiler", "içerik", "icerik", "ingredient", "nelerden")) p.add("İçindekiler: " + icindekiler);
        if (iceren(q, "katkı", "katki", "e-kod", "e kod", "ekod", "additive", "koruyucu")) {
            List<String> l = new ArrayList<>();
            for (String kod : kodlar) {
                JSONObject e = ekodlar.get(buyuk(kod));
                l.add(e == null ? kod : kod + " " + e.optString("ad") + " (risk: " + e.optString("risk") + ")");
            }
            p.add(l.isEmpty() ? "Bu üründe katkı maddesi (E kodu) yok." : "Katkı maddeleri: " + String.join(", ", l) + ".");
        }
        if (iceren(q, "alerjen", "allergen", "gluten", "laktoz")) {
            List<String> l = metinler(u.optJSONArray("alerjenler"), null, null);
            p.add(l.isEmpty() ? "Bilinen bir alerjen içermiyor." : "Alerjenler: " + String.join(", ", l) + ".");
        }
        if (iceren(q, "besin", "kalori", "enerji", "şeker", "yağ", "tuz", "protein", "nutrition")) {
            p.add("Besin değerleri (100 g): " + String.join(", ", metinler(u.optJSONArray("besin"), "ad", "deger")) + ".");
        }
        if (iceren(q, "değerlendirme", "degerlendirme", "sağlık", "saglik", "puan", "evaluation", "nutri")) {
            p.add("Değerlendirme: " + String.join("; ", metinler(u.optJSONArray("degerlendirme"), "etiket", "deger"))
                    + ". Sağlık puanı: " + (u.isNull("saglik_puani") ? "yok" : u.optInt("saglik_puani") + "/100") + ".");
        }
        return p.isEmpty() ? "Bu ürün için bu konuda bir bilgim yok. İçindekiler, katkı maddeleri, alerjenler, "
                + "besin değerleri ya da değerlendirme hakkında sorabilirsiniz." : String.join("\n\n", p);
    }

    // ---- Yardımcılar ----

    /** Array items as text: plain strings, or "a: b" from two fields of each object. */
    private static List<String> metinler(JSONArray a, String ad, String deger) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            l.add(o == null ? a.optString(i) : o.optString(ad) + ": " + o.optString(deger));
        }
        return l;
    }

    private static boolean iceren(String q, String... sozler) {
        for (String s : sozler) if (q.contains(s)) return true;
        return false;
    }

    private static List<String> kodlar(JSONObject u) { return metinler(u.optJSONArray("ekodlar"), null, null); }

    private static JSONObject bul(List<JSONObject> l, String barkod) {
        for (JSONObject o : l) if (barkod.equals(o.optString("barkod"))) return o;
        return null;
    }

    private static List<JSONObject> liste(Map<String, List<JSONObject>> harita, String kullanici) {
        return harita.computeIfAbsent(kullanici, k -> new ArrayList<>());
    }

    private static List<String> adlar(JSONObject o) {
        List<String> l = new ArrayList<>();
        if (o != null) o.keys().forEachRemaining(l::add);
        return l;
    }

    private static String kucuk(String s) { return s.toLowerCase(TR); }

    /** An E-code's key: no spaces or dashes, upper case ("e 150d" → "E150D"). */
    private static String buyuk(String kod) { return kod.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT); }
}
