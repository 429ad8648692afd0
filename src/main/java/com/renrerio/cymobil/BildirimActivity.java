/*
 * Shows the server's notification list page by page. A non-selectable header holds info or error
 * text, and a selectable footer loads the next page. Network calls run on the background executor
 * arka, and every UI change is posted back through ana; yukleniyor blocks a second load while one
 * is running. Tapping a row marks it read locally before telling the server, then opens its
 * address; the menu marks all read or reloads from page 1. Opening the screen cancels all posted
 * system notifications.
 */
package com.renrerio.cymobil;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sayfali bildirim listesi. Bildirime dokununca okundu isaretlenir ve
 * "adres" varsa o adres acilir.
 */
public final class BildirimActivity extends TemelActivity {

    private static final int MENU_HEPSI = 1;
    private static final int MENU_YENILE = 2;

    /**
     * Items of all loaded pages in server order; the adaptor reads it directly, so it is changed
     * only inside main-thread code.
     */
    private final List<JSONObject> bildirimler = new ArrayList<>();
    private Adaptor adaptor;
    /**
     * Visible only when the last reply's meta.var_sonraki was true.
     */
    private View dahaFazla;
    private TextView bilgiYazi;
    private ProgressBar bekle;
    /**
     * Last page loaded successfully; the footer requests sayfa + 1.
     */
    private int sayfa = 1;
    /**
     * Set before a load starts and cleared on the main thread in every result branch.
     */
    private boolean yukleniyor;

    @Override
    protected void onCreate(Bundle kutu) {
        super.onCreate(kutu);
        setContentView(R.layout.liste);
        Ekran.hazirla(this, getString(R.string.bildirimler), true);
        bekle = findViewById(R.id.bekle);
        final ListView liste = findViewById(R.id.liste);
        LayoutInflater yerlestir = LayoutInflater.from(this);
        View bos = yerlestir.inflate(R.layout.bos, liste, false);
        bilgiYazi = bos.findViewById(R.id.bilgi);
        // A non-selectable header keeps the info text above the rows without counting it as an
        // item.
        liste.addHeaderView(bos, null, false);
        View daha = yerlestir.inflate(R.layout.daha_fazla, liste, false);
        dahaFazla = daha.findViewById(R.id.daha_fazla);
        // The footer is selectable so taps on it reach the item listener.
        liste.addFooterView(daha, null, true);
        liste.setHeaderDividersEnabled(false);
        liste.setFooterDividersEnabled(false);
        liste.setAdapter(adaptor = new Adaptor());
        liste.setOnItemClickListener((parent, v, i, id) -> {
            if (v == daha) {
                // Ignored while the footer is hidden, meaning no further page exists.
                if (dahaFazla.getVisibility() == View.VISIBLE) yukle(sayfa + 1);
                return;
            }
            // Positions include the header row, so the index is shifted back before reading
            // bildirimler.
            i -= liste.getHeaderViewsCount();
            if (i < 0 || i >= bildirimler.size()) return;
            ac(bildirimler.get(i));
        });
        NotificationManager yoneten = getSystemService(NotificationManager.class);
        if (yoneten != null) yoneten.cancelAll(); // bildirim cubugundaki bildirimleri temizler
        yukle(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_HEPSI, 0, R.string.hepsini_okundu).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_YENILE, 1, R.string.yenile)
                .setIcon(R.drawable.i_yenile)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_YENILE) { yukle(1); return true; }
        if (item.getItemId() == MENU_HEPSI) { okundu(null); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void yukle(int sayfaNo) {
        final Api api = api();
        // Returns immediately when no Api is available or a load is running, so a refresh during a
        // load is dropped.
        if (api == null || yukleniyor) return;
        yukleniyor = true;
        bekle.setVisibility(View.VISIBLE);
        bilgiYazi.setVisibility(View.GONE);
        arka.execute(() -> {
            try {
                JSONObject yanit = api.bildirimler(sayfaNo);
                JSONArray veri = yanit.optJSONArray("data");
                JSONObject meta = yanit.optJSONObject("meta");
                final List<JSONObject> gelen = new ArrayList<>();
                // getJSONObject throws JSONException for a non-object entry; it is handled below
                // with the unexpected-error text.
                for (int i = 0; veri != null && i < veri.length(); i++) gelen.add(veri.getJSONObject(i));
                final boolean sonraki = meta != null && meta.optBoolean("var_sonraki");
                ana.post(() -> {
                    yukleniyor = false;
                    bekle.setVisibility(View.INVISIBLE);
                    // Page 1 replaces the list and stores the first item's id through
                    // kasa.sonBildirimIdYaz; later pages only append.
                    if (sayfaNo == 1) {
                        bildirimler.clear();
                        if (!gelen.isEmpty()) kasa.sonBildirimIdYaz(gelen.get(0).optLong("id"));
                    }
                    bildirimler.addAll(gelen);
                    // sayfa changes only on success, so a failed "more" tap asks for the same page
                    // again.
                    sayfa = sayfaNo;
                    adaptor.notifyDataSetChanged();
                    dahaFazla.setVisibility(sonraki ? View.VISIBLE : View.GONE);
                    if (bildirimler.isEmpty()) bilgiGoster(getString(R.string.bildirim_yok));
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    yukleniyor = false;
                    bekle.setVisibility(View.INVISIBLE);
                    // The message is shown only when oturumBittiyse returns false for this error.
                    if (!oturumBittiyse(e)) bilgiGoster(e.getMessage());
                });
            } catch (JSONException e) {
                ana.post(() -> {
                    yukleniyor = false;
                    bekle.setVisibility(View.INVISIBLE);
                    bilgiGoster(getString(R.string.hata_beklenmedik));
                });
            }
        });
    }

    /** Okunmamissa okundu yapar; adresi varsa onu acar. */
    private void ac(JSONObject bildirim) {
        if (!bildirim.optBoolean("okundu")) okundu(bildirim);
        String adres = bildirim.optString("adres", "");
        // The address goes to Surum.ac only when non-empty.
        if (!adres.isEmpty()) Surum.ac(this, adres);
    }

    private void okundu(final JSONObject bildirim) {
        final Api api = api();
        if (api == null) return;
        for (JSONObject b : bildirimler) {
            // A null argument marks every loaded item; otherwise only the same object instance,
            // matched by reference.
            if (bildirim == null || b == bildirim) {
                try { b.put("okundu", true); } catch (JSONException ignored) {}
            }
        }
        // The list is updated before the server call and is not rolled back if that call fails;
        // only a message appears.
        adaptor.notifyDataSetChanged();
        // An id of 0 makes okunduSay use the mark-all endpoint.
        final long id = bildirim != null ? bildirim.optLong("id") : 0;
        arka.execute(() -> {
            try {
                api.okunduSay(id);
            } catch (Api.Hata e) {
                ana.post(() -> { if (!oturumBittiyse(e)) bilgi(e.getMessage()); });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When this is the task's only activity and a token is stored, AnaActivity starts before
        // finishing, so going back lands there instead of leaving the task.
        if (isTaskRoot() && kasa.token() != null) {
            startActivity(new Intent(this, AnaActivity.class));
        }
        super.onBackPressed();
    }

    private void bilgiGoster(String mesaj) {
        bilgiYazi.setText(mesaj);
        bilgiYazi.setVisibility(View.VISIBLE);
    }

    private final class Adaptor extends BaseAdapter {
        @Override public int getCount() { return bildirimler.size(); }
        @Override public Object getItem(int i) { return bildirimler.get(i); }
        @Override public long getItemId(int i) { return bildirimler.get(i).optLong("id"); }

        @Override
        public View getView(int i, View eski, ViewGroup ebeveyn) {
            // Rows are recycled, so every view, including visibility and alpha, is set on each
            // call to clear state left from another item.
            View satir = eski != null ? eski
                    : LayoutInflater.from(BildirimActivity.this).inflate(R.layout.bildirim_satiri, ebeveyn, false);
            JSONObject b = bildirimler.get(i);
            boolean okundu = b.optBoolean("okundu");
            // Read rows hide the dot (INVISIBLE keeps its space) and fade the title.
            satir.findViewById(R.id.nokta).setVisibility(okundu ? View.INVISIBLE : View.VISIBLE);
            TextView baslik = satir.findViewById(R.id.baslik);
            baslik.setText(b.optString("baslik"));
            baslik.setAlpha(okundu ? 0.75f : 1f);
            TextView metin = satir.findViewById(R.id.metin);
            String icerik = b.optString("metin", "");
            metin.setText(icerik);
            metin.setVisibility(icerik.isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) satir.findViewById(R.id.tarih)).setText(Bicim.gecenZaman(b.optString("tarih")));
            return satir;
        }
    }
}
