/*
 * Base for pages shown in AnaActivity: subclasses build their view in olustur(), gorunum() builds
 * it on first request and caches it, and the show, hide and session hooks do nothing unless a
 * subclass overrides them.
 */
package com.renrerio.cymobil;

import android.view.View;

/**
 * Ana ekranda gösterilen bir içerik sayfasının çerçevesi. Görünüm ilk kez
 * gerektiğinde {@link #olustur()} ile kurulur ve sonra yeniden kullanılır.
 */
abstract class Sayfa {

    protected final AnaActivity a;
    private View gorunum;

    Sayfa(AnaActivity a) {
        this.a = a;
    }

    /** Sayfa içeriğini kurar (tembel: ilk gösterimde bir kez çağrılır). */
    protected abstract View olustur();

    /**
     * A null result from olustur() is not cached, so the next call builds the view again.
     */
    final View gorunum() {
        if (gorunum == null)
            gorunum = olustur();
        return gorunum;
    }

    /** Sayfanın koyu zemin kullanıp kullanmadığı. */
    boolean koyuZemin() {
        return false;
    }

    /** Sayfa gösterildi. */
    void goster() {
    }

    /** Sayfa gizlendi. */
    void gizle() {
    }

    /** Oturum durumu değişti. */
    void oturumDegisti() {
    }
}
