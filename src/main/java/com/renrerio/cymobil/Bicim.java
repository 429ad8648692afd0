/*
 * Turns module field definitions and record objects into display strings. deger formats one value
 * according to the field's tur; kisa and baslik build list-row text from it; digerAlanlar and
 * rozetAlani choose which fields a row shows. All members are static and stateless, and TARIH is
 * shared by date formatting and gecenZaman. Missing values always render as a single dash, not as
 * empty text.
 */
package com.renrerio.cymobil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modul alan tanimlari ve kayit nesneleri uzerinde calisan gosterim yardimcilari.
 */
final class Bicim {

    private Bicim() {}

    /**
     * Anchored at the start and used with find, so anything after HH:MM (seconds, zone) is
     * ignored; groups 4 and 5 are null for a date-only value.
     */
    private static final Pattern TARIH = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2}))?");
    /**
     * Used for upper-casing so a dotted "i" becomes "İ".
     */
    private static final Locale TR = new Locale("tr", "TR");

    /** Bir alanin gorunur metin degeri. Bos alan icin tek bir tire. */
    static String deger(JSONObject alan, JSONObject kayit) {
        String ad = alan.optString("ad");
        // A missing key, JSON null or blank text all give "—".
        if (!kayit.has(ad) || kayit.isNull(ad)) return "—";
        Object ham = kayit.opt(ad);
        String s = String.valueOf(ham).trim();
        if (s.isEmpty()) return "—";

        switch (alan.optString("tur", "metin")) {
            case "evet":
                if (ham instanceof Boolean) return (Boolean) ham ? "Evet" : "Hayır";
                // A non-boolean value counts as yes only when its text is exactly "1" or "true";
                // "2" or "yes" give "Hayır".
                return ("1".equals(s) || "true".equals(s)) ? "Evet" : "Hayır";
            case "tarihsaat":
            case "tarih": {
                Matcher m = TARIH.matcher(s);
                if (!m.find()) return s;
                // Example: "YYYY-MM-DD hh:mm:ss" becomes "DD.MM.YYYY", with " hh:mm" added only
                // for tarihsaat when a time part exists; text that does not start with a date is
                // returned unchanged.
                String tarih = m.group(3) + "." + m.group(2) + "." + m.group(1);
                return (m.group(4) != null && "tarihsaat".equals(alan.optString("tur")))
                        ? tarih + " " + m.group(4) + ":" + m.group(5) : tarih;
            }
            case "saat":
                // SS:DD:SS bicimindeyse saniye atilir.
                return s.matches("\\d{2}:\\d{2}:\\d{2}") ? s.substring(0, 5) : s;
            case "ondalik":
            case "para":
                // Only the dot is swapped: "12.50" shows as "12,50", with no rounding or grouping.
                return s.replace('.', ',');
            case "secim": {
                JSONObject sec = alan.optJSONObject("secenekler");
                // Maps the stored key to its label; unknown keys, or a missing map, show the raw
                // value.
                return sec != null ? sec.optString(s, s) : s;
            }
            default:
                return s;
        }
    }

    static String kisa(JSONObject alan, JSONObject kayit) {
        String deger = deger(alan, kayit);
        String tur = alan.optString("tur", "metin");
        // Metin turlerinde (metin/yazi/eposta/telefon) ve secim'de deger etiketsiz,
        // diger turlerde "etiket: deger" olarak gosterilir.
        if ("metin".equals(tur) || "yazi".equals(tur) || "eposta".equals(tur)
                || "telefon".equals(tur) || "secim".equals(tur)) {
            return deger;
        }
        // An empty value stays a bare dash without the label.
        return "—".equals(deger) ? deger : alan.optString("etiket") + ": " + deger;
    }

    static String baslik(JSONObject tanim, JSONObject kayit) {
        // Uses the id field when no title field is defined, and "#" plus id when the title value
        // is null or blank.
        String k = tanim.optString("baslik_alani", "id");
        String s = kayit.isNull(k) ? "" : kayit.optString(k, "").trim();
        return s.isEmpty() ? "#" + kayit.optString("id") : s;
    }

    /** Baslik alani disindaki alanlar. */
    static List<JSONObject> digerAlanlar(JSONObject tanim) {
        List<JSONObject> sonuc = new ArrayList<>();
        JSONArray alanlar = tanim.optJSONArray("alanlar");
        String b = tanim.optString("baslik_alani", "id");
        for (int i = 0; alanlar != null && i < alanlar.length(); i++) {
            JSONObject a = alanlar.optJSONObject(i);
            // Null entries and the title field are skipped, so the title is not repeated in the
            // row body.
            if (a != null && !b.equals(a.optString("ad"))) sonuc.add(a);
        }
        return sonuc;
    }

    /** Ilk secim alani ya da adi "durum" ile baslayan alan; yoksa null. */
    static JSONObject rozetAlani(JSONObject tanim) {
        for (JSONObject a : digerAlanlar(tanim)) {
            // Follows the order of alanlar, so the first match wins.
            if ("secim".equals(a.optString("tur")) || a.optString("ad").startsWith("durum")) return a;
        }
        return null;
    }

    static String basHarfler(String kullanici) {
        StringBuilder b = new StringBuilder();
        for (String p : kullanici.trim().split("\\s+")) {
            // Takes the first code point of at most two words: "iki kelime" gives "İK", and blank
            // input gives "?".
            if (!p.isEmpty() && b.length() < 2) b.appendCodePoint(p.codePointAt(0));
        }
        return b.length() == 0 ? "?" : b.toString().toUpperCase(TR);
    }

    static String gecenZaman(String mysql) {
        Matcher m = TARIH.matcher(mysql == null ? "" : mysql);
        if (!m.find()) return "";
        try {
            // Needs the "T" separator, seconds and a zone offset; any other form throws and drops
            // to the day.month.year fallback.
            long zaman = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT)
                    .parse(mysql).getTime();
            long fark = (System.currentTimeMillis() - zaman) / 1000;
            // Seconds elapsed decide the text: 90 gives "1 dk önce", 7200 gives "2 sa önce", under
            // two days gives "dün", and older values fall through to the date.
            if (fark < 60) return "az önce";
            if (fark < 3600) return fark / 60 + " dk önce";
            if (fark < 86400) return fark / 3600 + " sa önce";
            if (fark < 172800) return "dün";
        } catch (ParseException | IllegalArgumentException ignored) {
            // ayristirilamazsa gun.ay.yil gosterilir
        }
        return m.group(3) + "." + m.group(2) + "." + m.group(1);
    }

    /** Harf avatari rengi; ayni ad her zaman ayni rengi alir. */
    static int renk(String ad) {
        int[] tonlar = {
            0xFF2563EB, 0xFF7C3AED, 0xFF0D9488, 0xFFDB2777,
            0xFFEA580C, 0xFF0891B2, 0xFF4F46E5, 0xFF16A34A
        };
        // floorMod keeps negative hash codes within 0..7.
        return tonlar[Math.floorMod(ad.hashCode(), tonlar.length)];
    }
}
