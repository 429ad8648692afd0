/*
 * Base for screens. It wraps the base context with the saved theme and creates the session store
 * in onCreate. It also gives subclasses one background executor for network work and a main-thread
 * handler for posting results back. Every path that loses the session ends in giriseDon: a missing
 * token, an expired-session error, or logout. giriseDon restarts the main screen in a fresh task
 * and finishes this activity. kasa exists only after onCreate, so the helpers must not run before
 * it.
 */
package com.renrerio.cymobil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tum ekranlarin ortak temeli: sunucu/token oturumunu okur, arka plan is parcacigi ve
 * ana parcacik kancasini saglar. Oturumun bittigi donus tek noktadan ele alinir:
 * oturum temizlenir ve giris ekranina donulur.
 */
abstract class TemelActivity extends Activity {

    /**
     * Null until onCreate runs.
     */
    protected Kasa kasa;
    /**
     * One thread per activity, so queued tasks run one after another in submission order.
     */
    protected final ExecutorService arka = Executors.newSingleThreadExecutor();
    protected final Handler ana = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context baseContext) {
        // The theme is applied here, before the activity's resources are built, so every view of
        // the activity gets the forced night mode.
        super.attachBaseContext(TemaSecimi.sar(baseContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kasa = new Kasa(this);
    }

    /** Saglanan sunucu/token ile API istemcisi; token yoksa null + giris donusu. */
    protected Api api() {
        // Callers must check for null. A missing token has already started navigation and finish,
        // so they should stop rather than make a request.
        String token = kasa.token();
        if (token == null) {
            giriseDon(null);
            return null;
        }
        return new Api(kasa.sunucu(), token);
    }

    /** {@code Api.Hata} oturumun bittigini soyluyorsa oturumu temizleyip giris ekranina donur. */
    protected boolean oturumBittiyse(Api.Hata e) {
        // Errors that do not end the session return false, so the caller handles or shows them
        // itself.
        if (e.oturumBitti()) {
            kasa.oturumSil();
            giriseDon(getString(R.string.oturum_bitti));
            return true;
        }
        return false;
    }

    /**
     * Aktif oturumu sunucuda sonlandirir ve yerelden de siler. Sunucu hatasinda bile yerel
     * oturum silinir.
     */
    protected void cikisYap() {
        String token = kasa.token();
        // The token is read on the calling thread, and the server logout runs on the background
        // thread.
        arka.execute(() -> {
            if (token != null) {
                try {
                    new Api(kasa.sunucu(), token).cikisYap();
                } catch (Api.Hata ignored) {
                    // Best-effort: oturum yine de yerelden sonlandirilir.
                }
            }
            // After the server attempt, whether it failed or not, the main thread cancels
            // notification work, deletes the session and navigates.
            ana.post(() -> {
                BildirimIsi.iptal(this);
                kasa.oturumSil();
                giriseDon(getString(R.string.cikis_yapildi));
            });
        });
    }

    protected void bilgi(String mesaj) {
        // Null or empty messages are ignored, so callers can pass an error text without checking
        // it.
        if (mesaj != null && !mesaj.isEmpty()) {
            Toast.makeText(this, mesaj, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button acts like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ana ekrana (giris sekmesine) doner, gorev yigitini temizleyerek. */
    protected void giriseDon(String mesaj) {
        Intent intent = new Intent(this, AnaActivity.class);
        intent.putExtra("sekme", 4);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot
        // return to screens of the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (mesaj != null) {
            intent.putExtra("mesaj", mesaj);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the running task and drops queued ones. Runnables already posted
        // to ana are not removed by it.
        arka.shutdownNow();
        super.onDestroy();
    }
}
