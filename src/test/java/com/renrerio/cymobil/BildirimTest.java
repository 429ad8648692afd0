/*
 * Drives the notification screen and the background notification job under Robolectric, against
 * the fake server that SunucuTesti provides. The list tests open BildirimActivity and read rows
 * straight from its adapter, where position 0 is a header and the last position is the load-more
 * row; they then tap rows or a menu item. The job tests build BildirimIsi as a service and start
 * it with a JobParameters built by reflection. They join its worker thread and then check the
 * stored last notification id, the posted notifications and the pending jobs. Each test logs in
 * first through oturumAc.
 */
package com.renrerio.cymobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Bildirim ekranı (liste, okundu) ve yeni bildirimleri denetleyen arka plan işi. */
public class BildirimTest extends SunucuTesti {

    /**
     * Builds and sets up the activity with an empty intent, then passes it to bekle before
     * returning, so callers read the adapter only after that step.
     */
    private BildirimActivity ac() {
        BildirimActivity a = Robolectric.buildActivity(BildirimActivity.class, new Intent()).setup().get();
        bekle(a);
        return a;
    }

    /** Listenin konumdaki satırı (0 başlık, son konum "daha fazla"). */
    private static View satir(ListView l, int konum) {
        // Asks the adapter directly with no convert view instead of searching the ListView's
        // children, so any position can be read whether or not it is laid out.
        return l.getAdapter().getView(konum, null, l);
    }

    private static void dokun(BildirimActivity a, ListView l, int konum) {
        ListAdapter ad = l.getAdapter();
        // Passes the row view, its position and the adapter's id, so the item click listener gets
        // the same arguments as a real tap.
        l.performItemClick(satir(l, konum), konum, ad.getItemId(konum));
        bekle(a);
    }

    private static int okunmamisSatir(ListView l) {
        int n = 0;
        // Skips position 0 (the header) and the last position (the load-more row); with 12 entries
        // this checks positions 1 to 10.
        for (int i = 1; i < l.getAdapter().getCount() - 1; i++) {
            if (satir(l, i).findViewById(R.id.nokta).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    @Test
    public void listeVeDahaFazla() throws Exception {
        oturumAc("ayse", "ayse1234");
        BildirimActivity a = ac();
        ListView l = a.findViewById(R.id.liste);
        // Ten notifications on the first page plus the header and the load-more row.
        assertEquals(10 + 2, l.getAdapter().getCount());
        assertEquals("Güvenlik", ((TextView) satir(l, 1).findViewById(R.id.baslik)).getText().toString());
        View daha = satir(l, 11).findViewById(R.id.daha_fazla);
        assertEquals(View.VISIBLE, daha.getVisibility());

        // Position 11 is the load-more row; after tapping it the list holds all 13 notifications
        // plus the two extra entries, the kept daha view is hidden and Kasa stores 13 as the last
        // id.
        dokun(a, l, 11);
        assertEquals(13 + 2, l.getAdapter().getCount());
        assertEquals("Hoş geldiniz", ((TextView) satir(l, 13).findViewById(R.id.baslik)).getText().toString());
        assertEquals(View.GONE, daha.getVisibility());
        assertEquals(13, new Kasa(baglam).sonBildirimId());
    }

    @Test
    public void biriVeHepsiOkunduIsaretlenir() throws Exception {
        Api api = new Api(sunucu.adres(), oturumAc("ayse", "ayse1234"));
        BildirimActivity a = ac();
        ListView l = a.findViewById(R.id.liste);
        // The fixture account starts with five unread notifications, each marked by a visible
        // nokta view.
        assertEquals(5, okunmamisSatir(l));

        // Tapping the first notification marks only that one as read, both in its row and in the
        // server's unread count.
        dokun(a, l, 1);
        assertEquals(4, okunmamisSatir(l));
        assertEquals(View.INVISIBLE, satir(l, 1).findViewById(R.id.nokta).getVisibility());
        assertEquals(4, api.bildirimSayac().getInt("okunmamis"));

        // Selects the menu item with id 1; the checks that follow expect every row and the
        // server's unread count to drop to zero.
        assertTrue(shadowOf(a).clickMenuItem(1));
        bekle(a);
        assertEquals(0, okunmamisSatir(l));
        assertEquals(0, api.bildirimSayac().getInt("okunmamis"));
    }

    /** İşi Android gibi başlatır ve iş parçacığı bitene dek bekler. */
    private BildirimIsi calistir() throws Exception {
        // The first constructor JobParameters exposes through reflection is called with 0 for each
        // int, false for each boolean and null for everything else, so this works whatever its
        // parameter list is on the SDK in use.
        BildirimIsi is = Robolectric.buildService(BildirimIsi.class).create().get();
        Class<?>[] turler = JobParameters.class.getConstructors()[0].getParameterTypes();
        Object[] degerler = new Object[turler.length];
        for (int i = 0; i < turler.length; i++) {
            degerler[i] = turler[i] == int.class ? 0 : turler[i] == boolean.class ? (Object) false : null;
        }
        JobParameters p = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.fromComponentLists(turler, degerler));
        // onStartJob must return true; the private field calisan holds the thread doing the work,
        // and joining it for up to 20 seconds lets the shadow report whether the job called its
        // finish.
        assertTrue(is.onStartJob(p));
        ((Thread) ReflectionHelpers.getField(is, "calisan")).join(20000);
        assertTrue(shadowOf(is).getIsJobFinished());
        return is;
    }

    @Test
    public void isIlkCalismadaKimlikSaklarSonraBildirir() throws Exception {
        oturumAc("ayse", "ayse1234");
        // The notification permission is granted up front, so an empty notification list after the
        // first run reflects the job's behaviour and not a missing permission.
        shadowOf((Application) baglam).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = baglam.getSystemService(NotificationManager.class);
        // On the first run the job only records the newest id, 13, and posts nothing; after the
        // server gains one notification, the second run posts exactly that one and advances the id
        // to 14.
        calistir();
        assertEquals(13, new Kasa(baglam).sonBildirimId());
        assertEquals(0, shadowOf(nm).size());

        sunucu.bildirimEkle("Stok uyarısı", "Süt ürünlerinde stok azaldı.");
        calistir();
        assertEquals(14, new Kasa(baglam).sonBildirimId());
        List<Notification> n = shadowOf(nm).getAllNotifications();
        assertEquals(1, n.size());
        assertEquals("Stok uyarısı", n.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void oturumBitinceIsIptalEdilir() throws Exception {
        String token = oturumAc("ayse", "ayse1234");
        // kur leaves exactly one pending job; once the session is ended on the server, a single
        // run of the job is expected to cancel it, leaving the scheduler empty.
        BildirimIsi.kur(baglam);
        JobScheduler js = baglam.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        new Api(sunucu.adres(), token).cikisYap();
        calistir();
        assertTrue(js.getAllPendingJobs().isEmpty());
    }
}
