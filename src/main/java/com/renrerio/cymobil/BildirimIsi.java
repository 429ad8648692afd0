/*
 * Polls the server at a stored interval and posts one system notification for records that are new
 * and unread. kur schedules the job, iptal removes it along with every app notification, and
 * kanalKur creates the channel. onStartJob moves the work to a thread, where denetle compares the
 * server's latest id with the one kept in Kasa and hands the records that pass to yaz. The job id
 * also serves as the notification id, so each posting replaces the last.
 */
package com.renrerio.cymobil;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yeni bildirimleri belirlenen aralıkla denetleyen periyodik iş; yeni ve okunmamış
 * bildirim varsa sistem bildirimi gösterir.
 */
public final class BildirimIsi extends JobService {
    /**
     * Used both as the job id and the notification id, so rescheduling replaces the pending job
     * and a new notification replaces the old one.
     */
    private static final int IS_NO = 7301;
    private static final String KANAL = "bildirimler";

    private Thread calisan;

    static void kur(Context bag) {
        JobScheduler zamanlayici = bag.getSystemService(JobScheduler.class);
        if (zamanlayici == null) {
            return;
        }
        // The stored interval is taken as minutes: 15 becomes 15 × 60 × 1000 = 900000 ms.
        long sureMs = new Kasa(bag).bildirimAraligi() * 60 * 1000L;
        JobInfo mevcut = zamanlayici.getPendingJob(IS_NO);
        if (mevcut != null && mevcut.getIntervalMillis() == sureMs) {
            return; // Aynı aralıkla zaten kurulu.
        }
        // Scheduling with an id that is already pending replaces that job, which is how a changed
        // interval takes effect.
        JobInfo.Builder kurucu = new JobInfo.Builder(IS_NO, new ComponentName(bag, BildirimIsi.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(sureMs);
        // Açılış izni varsa iş yeniden başlatmadan sonra da sürsün.
        if (bag.checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)
                == PackageManager.PERMISSION_GRANTED) {
            // JobScheduler rejects persisted jobs when the app lacks this permission, hence the
            // check.
            kurucu.setPersisted(true);
        }
        try {
            zamanlayici.schedule(kurucu.build());
        } catch (RuntimeException ignored) {
            // Planlanamazsa iş kurulmadan geçilir.
        }
    }

    static void iptal(Context bag) {
        JobScheduler zamanlayici = bag.getSystemService(JobScheduler.class);
        if (zamanlayici != null) {
            zamanlayici.cancel(IS_NO);
        }
        NotificationManager yonetici = bag.getSystemService(NotificationManager.class);
        if (yonetici != null) {
            yonetici.cancelAll();
        }
    }

    static void kanalKur(Context bag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager yonetici = bag.getSystemService(NotificationManager.class);
        if (yonetici == null || yonetici.getNotificationChannel(KANAL) != null) {
            return;
        }
        NotificationChannel kanal = new NotificationChannel(KANAL,
                bag.getString(R.string.bildirim_kanali), NotificationManager.IMPORTANCE_DEFAULT);
        kanal.setDescription(bag.getString(R.string.bildirim_kanali_aciklama));
        yonetici.createNotificationChannel(kanal);
    }

    @Override
    public boolean onStartJob(JobParameters parametreler) {
        // onStartJob runs on the main thread, where network calls are not allowed; returning true
        // keeps the job alive until jobFinished, which asks for no reschedule.
        calisan = new Thread(() -> {
            denetle();
            jobFinished(parametreler, false);
        });
        calisan.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parametreler) {
        Thread calisan = this.calisan;
        if (calisan != null) {
            calisan.interrupt();
        }
        return true;
    }

    private void denetle() {
        Kasa kasa = new Kasa(this);
        String anahtar = kasa.token();
        // Without a token there is nothing to poll, so both the job and the notifications are
        // cancelled.
        if (anahtar == null) {
            iptal(this);
            return;
        }
        Api api = new Api(kasa.sunucu(), anahtar);
        try {
            JSONObject sayac = api.bildirimSayac();
            // A null counter yields 0; because a stored id is never negative past the next check,
            // the condition below then returns before sayac is read again.
            long enSon = sayac != null ? sayac.optLong("son_id") : 0;
            long sonGorulen = kasa.sonBildirimId();
            if (sonGorulen < 0) {
                // İlk çalışma: mevcut bildirimleri yeni saymadan yalnız son kimliği kaydet.
                kasa.sonBildirimIdYaz(enSon);
                return;
            }
            // Either check alone ends the run: no id above the stored one, or the server reports
            // zero unread.
            if (enSon <= sonGorulen || sayac.optInt("okunmamis") == 0) {
                return;
            }
            JSONObject sonuc = api.bildirimler(1);
            JSONArray dizi = sonuc.optJSONArray("data");
            List<JSONObject> yeniler = new ArrayList<>();
            for (int i = 0; dizi != null && i < dizi.length(); i++) {
                JSONObject kayit = dizi.optJSONObject(i);
                // Keeps only unread records above the stored id. Example: with stored id 40 and
                // page ids 43, 42, 41, 40 where 42 is read, the result is 43 and 41.
                if (kayit != null && kayit.optLong("id") > sonGorulen
                        && !kayit.optBoolean("okundu")) {
                    yeniler.add(kayit);
                }
            }
            // The new high id is saved even when nothing passed the filter, so the same records
            // are not examined again.
            kasa.sonBildirimIdYaz(enSon);
            if (!yeniler.isEmpty()) {
                yaz(yeniler);
            }
        } catch (Api.Hata e) {
            // Only 401 and 404 stop polling; other failures leave the job to run at its next
            // interval.
            if (e.durum == 401 || e.durum == 404) {
                iptal(this);
            }
        }
    }

    private void yaz(List<JSONObject> yeniler) {
        // Without POST_NOTIFICATIONS on SDK 33 and up nothing is shown, although the new id was
        // already stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return; // Bildirim izni yok.
        }
        kanalKur(this);
        NotificationManager yonetici = getSystemService(NotificationManager.class);
        if (yonetici == null) {
            return;
        }
        // FLAG_IMMUTABLE is required from Android 12; with request code 0 and FLAG_UPDATE_CURRENT,
        // the same PendingIntent is reused on every run.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent acilis = PendingIntent.getActivity(this, 0,
                new Intent(this, BildirimActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                flag);
        Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, KANAL)
                : new Notification.Builder(this);
        n.setSmallIcon(R.drawable.i_bildirim)
                .setColor(getColor(R.color.birincil))
                .setContentIntent(acilis)
                .setAutoCancel(true)
                .setNumber(yeniler.size());
        // A single record shows its own title and full text; several records show a count title
        // and up to five titles as inbox lines.
        if (yeniler.size() == 1) {
            JSONObject kayit = yeniler.get(0);
            n.setContentTitle(kayit.optString("baslik"))
                    .setContentText(kayit.optString("metin"))
                    .setStyle(new Notification.BigTextStyle().bigText(kayit.optString("metin")));
        } else {
            Notification.InboxStyle stil = new Notification.InboxStyle();
            for (int i = 0; i < yeniler.size() && i < 5; i++) {
                stil.addLine(yeniler.get(i).optString("baslik"));
            }
            n.setContentTitle(getString(R.string.yeni_bildirimler, yeniler.size()))
                    .setContentText(yeniler.get(0).optString("baslik"))
                    .setStyle(stil);
        }
        yonetici.notify(IS_NO, n.build());
    }
}
