/*
 * Tests Bicim, which turns field definitions and record values into display text: values by field
 * type, short labelled values, record titles, the badge field, initials and relative times.
 * Definitions and records are written as lenient JSON with single quotes and bare keys, which
 * org.json accepts.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** Bicim'in alan turlerine gore bicimleme kurallari. */
public class BicimTest {

    private static JSONObject j(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Wraps one value as field x of the given type, with option a labelled Açık, so each assertion
     * varies only type and value.
     */
    private static String deger(String tur, Object deger) throws Exception {
        return Bicim.deger(j("{ad:'x',tur:'" + tur + "',secenekler:{a:'Açık'}}"),
                new JSONObject().put("x", deger));
    }

    @Test
    public void degerHerTurdeBicimlenir() throws Exception {
        // Only true or "1" count as yes. Dates accept a space or T separator and keep the time or
        // seconds only as the type asks. Text that is not a date passes through, decimals use a
        // comma, and unknown options show their key. Blank or null values show a dash.
        assertEquals("Evet", deger("evet", true));
        assertEquals("Evet", deger("evet", "1"));
        assertEquals("Hayır", deger("evet", "yes"));
        assertEquals("05.03.2024", deger("tarih", "2024-03-05 10:20:00"));
        assertEquals("05.03.2024 10:20", deger("tarihsaat", "2024-03-05T10:20:00"));
        assertEquals("bugün", deger("tarih", "bugün"));
        assertEquals("09:30", deger("saat", "09:30:15"));
        assertEquals("12,50", deger("ondalik", "12.50"));
        assertEquals("Açık", deger("secim", "a"));
        assertEquals("b", deger("secim", "b"));
        assertEquals("düz", deger("metin", " düz "));
        assertEquals("—", deger("metin", "  "));
        assertEquals("—", Bicim.deger(j("{ad:'x'}"), j("{x:null}")));
    }

    @Test
    public void kisaVeBaslik() throws Exception {
        JSONObject kayit = j("{id:7,ad:'Rapor',adet:3,bos:''}");
        // kisa adds "Label: " only when etiket is given, and shows a bare dash for an empty value.
        // baslik falls back to "#id" when the title field is empty, and to the bare id when there
        // is no title field.
        assertEquals("Rapor", Bicim.kisa(j("{ad:'ad',tur:'metin'}"), kayit));
        assertEquals("Adet: 3", Bicim.kisa(j("{ad:'adet',etiket:'Adet',tur:'sayi'}"), kayit));
        assertEquals("—", Bicim.kisa(j("{ad:'bos',etiket:'Boş',tur:'sayi'}"), kayit));
        assertEquals("Rapor", Bicim.baslik(j("{baslik_alani:'ad'}"), kayit));
        assertEquals("#7", Bicim.baslik(j("{baslik_alani:'bos'}"), kayit));
        assertEquals("7", Bicim.baslik(j("{}"), kayit));
    }

    @Test
    public void rozetAlaniIlkSecimYaDaDurumdur() throws Exception {
        // The title field is skipped though it is a choice, so the next choice field, oncelik,
        // wins. With no choice field a durum field is taken, and with neither the result is null.
        assertEquals("oncelik", Bicim.rozetAlani(j("{baslik_alani:'ad',alanlar:[{ad:'ad',tur:'secim'},"
                + "{ad:'not'},{ad:'oncelik',tur:'secim'},{ad:'durum'}]}")).optString("ad"));
        assertEquals("durum_kodu", Bicim.rozetAlani(j("{alanlar:[{ad:'not'},{ad:'durum_kodu'}]}"))
                .optString("ad"));
        assertNull(Bicim.rozetAlani(j("{alanlar:[{ad:'not'}]}")));
    }

    @Test
    public void basHarfler() {
        // Initials come from the first two words, uppercased the Turkish way so i becomes İ; blank
        // input gives ?.
        assertEquals("İK", Bicim.basHarfler("iki kelime daha"));
        assertEquals("A", Bicim.basHarfler("  ali "));
        assertEquals("?", Bicim.basHarfler(" "));
    }

    @Test
    public void gecenZaman() {
        SimpleDateFormat b = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        long simdi = System.currentTimeMillis();
        // 150 seconds reads as 2 minutes, so counts round down. 30 hours ago is dün, and older
        // times show the date whether or not an offset is given; null gives an empty string.
        assertEquals("az önce", Bicim.gecenZaman(b.format(new Date(simdi - 5_000))));
        assertEquals("2 dk önce", Bicim.gecenZaman(b.format(new Date(simdi - 150_000))));
        assertEquals("3 sa önce", Bicim.gecenZaman(b.format(new Date(simdi - 3 * 3_600_000 - 60_000))));
        assertEquals("dün", Bicim.gecenZaman(b.format(new Date(simdi - 30 * 3_600_000L))));
        assertEquals("01.02.2020", Bicim.gecenZaman("2020-02-01T10:00:00+03:00"));
        assertEquals("01.02.2020", Bicim.gecenZaman("2020-02-01 10:00:00"));
        assertEquals("", Bicim.gecenZaman(null));
    }
}
