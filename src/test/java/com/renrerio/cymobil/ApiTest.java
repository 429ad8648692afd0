/*
 * Checks how Api sorts server answers into results and Api.Hata values, using a local JDK HTTP
 * server with fixed replies. Each path gets one status and body. Each case then reads durum, kod,
 * message and fields from the thrown error.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Api'nin yanıt ayrımı: sahte sunucunun vermediği yanıtlar, yerel bir HTTP sunucusundan. */
public class ApiTest {

    private HttpServer sunucu;
    private Api api;

    @Before
    public void kur() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build the Api
        // base address.
        sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        yanit("/api/v1/mobil", 200, "");
        yanit("/api/v1/hesap", 200, "{\"success\":false}");
        yanit("/api/v1/hesap/parola", 422, "{\"success\":false,\"error\":{\"code\":\"dogrulama\","
                + "\"message\":\"Düzeltin.\",\"fields\":{\"yeni_sifre\":\"Çok kısa.\"}}}");
        yanit("/api/v1/oturumlar", 502, "<html>Bad Gateway</html>");
        sunucu.start();
        api = new Api("http://127.0.0.1:" + sunucu.getAddress().getPort() + "/", "t");
    }

    @After
    public void kapat() {
        sunucu.stop(0);
    }

    private void yanit(String yol, int durum, String govde) {
        sunucu.createContext(yol, x -> {
            x.getRequestBody().readAllBytes();
            byte[] b = govde.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, meaning no response body at all.
            x.sendResponseHeaders(durum, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
    }

    /**
     * Returns the Api.Hata the call throws; a call that succeeds fails the test, so the trailing
     * return is never reached.
     */
    private static Api.Hata hata(Cagri c) {
        try {
            c.yap();
        } catch (Api.Hata h) {
            return h;
        }
        fail("Hata bekleniyordu");
        return null;
    }

    private interface Cagri { void yap() throws Api.Hata; }

    @Test
    public void yanitlarAyrilir() throws Exception {
        // An empty 200 body reads as an empty menu rather than an error.
        assertEquals(0, api.menu().length());

        // A 200 carrying success false still throws, with the generic kod "hata" and a message
        // naming the status.
        Api.Hata h = hata(api::hesap);
        assertEquals(200, h.durum);
        assertEquals("hata", h.kod);
        assertEquals("İstek başarısız (HTTP 200).", h.getMessage());

        h = hata(() -> api.parolaDegistir("a", "b", "b"));
        assertEquals(422, h.durum);
        assertEquals("dogrulama", h.kod);
        assertEquals("Düzeltin.", h.getMessage());
        assertEquals("Çok kısa.", h.alanlar.getString("yeni_sifre"));

        // A non-JSON body on 502 gives kod gecersiz_yanit; an address that cannot be reached gives
        // durum 0 and kod baglanti.
        h = hata(api::oturumlar);
        assertEquals(502, h.durum);
        assertEquals("gecersiz_yanit", h.kod);
        assertTrue(h.getMessage().contains("HTTP 502"));

        String kapali = SunucuTesti.kapaliAdres();
        h = hata(() -> new Api(kapali, null).menu());
        assertEquals(0, h.durum);
        assertEquals("baglanti", h.kod);
    }
}
