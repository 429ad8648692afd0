/*
 * Builds an entry form from the form array of the modul JSON passed in the Intent, fills it from
 * an optional existing record, and submits it. onCreate parses the extras and calls alanKur once
 * per definition. alanKur inflates a view by type and keeps an Alan holder for it in alanlar; date
 * and time types go through tarihAlani and saatSor, which write picker results back into the text
 * field. On save, gonder reads every holder through govde on the main thread and sends an update
 * when the record has a positive id, or an insert otherwise. It then either finishes with
 * RESULT_OK or shows the returned field errors under each field.
 */
package com.renrerio.cymobil;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kart formu ekranı — görünüm modülün {@code form} tanımıyla kurulur.
 * Tür bazlı:
 *
 * <ul>
 *   <li>{@code yazi} → çok satırlı metin alanı</li>
 *   <li>{@code tarih} / {@code saat} / {@code tarihsaat} → takvim / saat seçici
 *       ({@code YYYY-AA-GG} / {@code SS:DD} biçiminde yazı üretir)</li>
 *   <li>{@code secim} → açılır liste (Intent'teki {@code secenekler} ya da
 *       tanımdaki {@code secenekler})</li>
 *   <li>{@code evet} → anahtar</li>
 *   <li>{@code sayi} / {@code ondalik} → sayısal klavye</li>
 *   <li>{@code eposta} / {@code telefon} → e-posta / telefon klavyesi</li>
 * </ul>
 *
 * <p>Alan başına dönen hata altında gösterilir, üst uyarı kutusuna da özet düşer.</p>
 *
 * <p>Girdi ({@code Intent} ekstraları): {@code modul} (JSON, ZORUNLU),
 * {@code kayit} (JSON — varsa düzenleme), {@code secenekler} (JSON — alan adına
 * göre seçenekler; tek ögeli ise "seçilmedi" eklenmez ve seçim kilitli kalır).</p>
 */
public final class FormActivity extends TemelActivity {

    /** Tarih/saat yazısı çözümlemek için. */
    private static final Pattern TARIH = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})|(\\d{2})\\.(\\d{2})\\.(\\d{4})");
    /**
     * Hour may be one or two digits; find() takes the first h:mm anywhere, so the time part of a
     * combined date-time text is found after the date.
     */
    private static final Pattern SAAT = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /** Bir form alanının görünüm ve değer tutamağı. */
    private static final class Alan {
        /**
         * Raw field definition; ad and tur are read from it again at submit time and when mapping
         * server errors.
         */
        JSONObject tanim;
        /** Değeri okumak için tür bağımsız erişici (EditText/Switch/Spinner). */
        View deger;
        /** Seçim alanında seçenek anahtarları, görünüm sırasıyla. */
        List<String> anahtarlar;
        /**
         * May be null if the inflated layout has no error view, which is why every use checks for
         * null first.
         */
        TextView hata;          // alan başına hata metni
    }

    /**
     * Parsed from the required modul extra; form drives the fields and liste names the target
     * passed to the Api calls.
     */
    private JSONObject modul;
    /**
     * Null means a new record: the title becomes yeni_kayit, fields start empty and gonder inserts
     * instead of updating.
     */
    private JSONObject kayit;
    /**
     * Same order as the definitions in form; both govde and hatalariGoster walk it to pair views
     * with field names.
     */
    private final List<Alan> alanlar = new ArrayList<>();
    private TextView hataKutusu;
    private Button kaydet;

    @Override
    protected void onCreate(Bundle kayitliDurum) {
        super.onCreate(kayitliDurum);
        final JSONObject secenekler;
        try {
            // A missing extra or invalid JSON lands in the catch below and closes the screen
            // before any layout is set.
            modul = new JSONObject(getIntent().getStringExtra("modul"));
            String k = getIntent().getStringExtra("kayit");
            kayit = k != null ? new JSONObject(k) : null;
            String s = getIntent().getStringExtra("secenekler");
            // Without the extra an empty object is used, so the per-field optJSONObject lookup
            // later simply yields null.
            secenekler = s != null ? new JSONObject(s) : new JSONObject();
        } catch (JSONException | NullPointerException e) {
            finish();
            return;
        }
        setContentView(R.layout.form);
        Ekran.hazirla(this,
                kayit == null ? getString(R.string.yeni_kayit) : Bicim.baslik(modul, kayit),
                true);
        hataKutusu = findViewById(R.id.hata);
        kaydet = findViewById(R.id.kaydet);
        // The button only starts a send; gonder and mesgul decide whether it can be pressed again.
        kaydet.setOnClickListener(v -> gonder());

        LinearLayout kok = findViewById(R.id.alanlar);
        JSONArray form = modul.optJSONArray("form");
        for (int i = 0; form != null && i < form.length(); i++) {
            JSONObject tanim = form.optJSONObject(i);
            // Entries that are not objects are skipped, so alanlar can be shorter than form.
            if (tanim == null) continue;
            // Options from the Intent are looked up by the field's ad and override the options
            // inside the definition.
            alanlar.add(alanKur(kok, tanim, secenekler.optJSONObject(tanim.optString("ad"))));
        }
    }

    private Alan alanKur(ViewGroup kok, JSONObject tanim, JSONObject verilenSecenekler) {
        LayoutInflater yerlesen = LayoutInflater.from(this);
        String tur = tanim.optString("tur", "metin");
        String ad = tanim.optString("ad");
        String etiket = tanim.optString("etiket", ad);
        // Required fields get their label wrapped by the zorunlu_isaret string.
        if (tanim.optBoolean("zorunlu")) etiket = getString(R.string.zorunlu_isaret, etiket);
        // A missing key or JSON null both give "", so every widget starts from an empty value;
        // other values arrive in optString's string form.
        String mevcut = kayit != null && !kayit.isNull(ad) ? kayit.optString(ad, "") : "";

        Alan alan = new Alan();
        alan.tanim = tanim;
        View gorunum;

        switch (tur) {
            case "evet":
                gorunum = yerlesen.inflate(R.layout.form_evet, kok, false);
                Switch anahtar = gorunum.findViewById(R.id.deger);
                anahtar.setText(etiket);
                // Only the strings "1" and "true" turn the switch on; anything else, including "",
                // leaves it off.
                anahtar.setChecked("1".equals(mevcut) || "true".equals(mevcut));
                alan.deger = anahtar;
                break;
            case "secim":
                gorunum = yerlesen.inflate(R.layout.form_secim, kok, false);
                ((TextView) gorunum.findViewById(R.id.etiket)).setText(etiket);
                JSONObject secenekler = verilenSecenekler != null ? verilenSecenekler
                        : tanim.optJSONObject("secenekler");
                Map<String, String> etiketler = new LinkedHashMap<>();
                // Exactly one option supplied through the Intent fixes the choice: no placeholder
                // is added and, with one entry, the spinner is disabled below.
                boolean sabit = verilenSecenekler != null && verilenSecenekler.length() == 1;
                if (!tanim.optBoolean("zorunlu") && !sabit) {
                    // The empty key maps to the placeholder label, so picking it makes govde send
                    // "" for this field.
                    etiketler.put("", getString(R.string.secilmedi));
                }
                if (secenekler != null) {
                    Iterator<String> it = secenekler.keys();
                    while (it.hasNext()) {
                        String s = it.next();
                        // A missing label falls back to the key itself. LinkedHashMap keeps
                        // insertion order, so list positions match anahtarlar indexes.
                        etiketler.put(s, secenekler.optString(s, s));
                    }
                }
                alan.anahtarlar = new ArrayList<>(etiketler.keySet());
                Spinner secim = gorunum.findViewById(R.id.deger);
                ArrayAdapter<String> adaptor = new ArrayAdapter<>(this, R.layout.secim_satiri,
                        new ArrayList<>(etiketler.values()));
                adaptor.setDropDownViewResource(R.layout.secim_satiri);
                secim.setAdapter(adaptor);
                // indexOf gives -1 when the stored value is not among the keys, which clamps to
                // the first entry.
                secim.setSelection(Math.max(0, alan.anahtarlar.indexOf(mevcut)));
                // With a single entry there is nothing to choose, so the spinner is locked.
                secim.setEnabled(alan.anahtarlar.size() > 1);
                alan.deger = secim;
                break;
            default:
                gorunum = yerlesen.inflate(
                        "yazi".equals(tur) ? R.layout.form_cok : R.layout.form_alan, kok, false);
                ((TextView) gorunum.findViewById(R.id.etiket)).setText(etiket);
                EditText metin = gorunum.findViewById(R.id.deger);
                metin.setInputType(girdiTuru(tur));
                metin.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(Math.max(1, tanim.optInt("en_cok", 255)))
                });
                metin.setText(mevcut);
                alan.deger = metin;
                if ("tarih".equals(tur) || "saat".equals(tur) || "tarihsaat".equals(tur)) {
                    // Runs after setText, so the stored value is replaced by its duzelt-normalised
                    // form.
                    tarihAlani(alan, metin, tur, mevcut);
                }
        }
        alan.hata = gorunum.findViewById(R.id.hata);
        kok.addView(gorunum);
        return alan;
    }

    /** Tarih/saat alanı: metin odağa kapalı; dokununca takvim/saat seçici açılır,
     *  seçilen değer metne yazılır. */
    private void tarihAlani(Alan alan, EditText metin, String tur, String mevcut) {
        // Not focusable, so typing is blocked and clicks open the pickers instead.
        metin.setFocusable(false);
        metin.setCursorVisible(false);
        metin.setLongClickable(false);
        metin.setHint("saat".equals(tur) ? R.string.saat_sec : R.string.tarih_sec);
        metin.setText(duzelt(mevcut, tur));
        // Clearing is offered only on non-required fields.
        boolean temizlenebilir = !alan.tanim.optBoolean("zorunlu");
        metin.setOnClickListener(v -> {
            // Starts at the current moment; any parsed date or time in the text overwrites the
            // matching parts.
            Calendar takvim = Calendar.getInstance();
            String onceki = metin.getText().toString();
            Matcher m = TARIH.matcher(onceki);
            if (m.find()) {
                // A non-null group 1 means the yyyy-mm-dd form matched; otherwise the dd.mm.yyyy
                // form did, with day and year in groups 4 and 6. Months are decremented because
                // Calendar months start at zero.
                if (m.group(1) != null) {
                    takvim.set(Integer.parseInt(m.group(1)),
                            Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
                } else {
                    takvim.set(Integer.parseInt(m.group(6)),
                            Integer.parseInt(m.group(5)) - 1, Integer.parseInt(m.group(4)));
                }
            }
            Matcher sm = SAAT.matcher(onceki);
            if (sm.find()) {
                takvim.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sm.group(1)));
                takvim.set(Calendar.MINUTE, Integer.parseInt(sm.group(2)));
            }
            if ("saat".equals(tur)) {
                // A time-only field skips the date picker and writes bare HH:MM.
                saatSor(metin, takvim, "", temizlenebilir);
                return;
            }
            DatePickerDialog dp = new DatePickerDialog(this, (g, yil, ay, gun) -> {
                // The picker's month is zero-based, hence ay + 1; Locale.ROOT keeps ASCII digits
                // and the yyyy-mm-dd shape.
                String tarih = String.format(Locale.ROOT, "%04d-%02d-%02d", yil, ay + 1, gun);
                if ("tarihsaat".equals(tur)) {
                    // A date-time field chains into the time picker and writes "date HH:MM"; this
                    // second step never offers clearing.
                    saatSor(metin, takvim, tarih + " ", false);
                } else {
                    metin.setText(tarih);
                }
            }, takvim.get(Calendar.YEAR), takvim.get(Calendar.MONTH),
                    takvim.get(Calendar.DAY_OF_MONTH));
            if (temizlenebilir) {
                // The neutral button empties the text, which govde then sends as "".
                dp.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.temizle),
                        (d, w) -> metin.setText(""));
            }
            dp.show();
        });
    }

    private void saatSor(EditText metin, Calendar takvim, String onek, boolean temizlenebilir) {
        // The final true selects a 24-hour picker, and %02d pads both parts, so 9:05 becomes
        // "09:05".
        TimePickerDialog tp = new TimePickerDialog(this, (g, saat, dk) ->
                metin.setText(onek
                        + String.format(Locale.ROOT, "%02d:%02d", saat, dk)), takvim.get(Calendar.HOUR_OF_DAY),
                takvim.get(Calendar.MINUTE), true);
        if (temizlenebilir) {
            tp.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.temizle),
                    (d, w) -> metin.setText(""));
        }
        tp.show();
    }

    /** Kayıttan gelen tarih/saat değerini seçicinin yazdığı biçime getirir. */
    private static String duzelt(String deger, String tur) {
        // Seconds are dropped so the text matches what the picker writes, for example "14:30:00"
        // becomes "14:30".
        if ("saat".equals(tur) && deger.matches("\\d{2}:\\d{2}:\\d{2}")) {
            return deger.substring(0, 5);
        }
        // Accepts a space or T separator and optional seconds; characters 0–10 are the date and
        // 11–16 the hour and minute, joined by one space. Values that don't match come back
        // unchanged.
        if ("tarihsaat".equals(tur) && deger.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?")) {
            return deger.substring(0, 10) + " " + deger.substring(11, 16);
        }
        return deger;
    }

    /**
     * Picks the keyboard class for text fields by type; unknown types get plain
     * sentence-capitalised text.
     */
    private static int girdiTuru(String tur) {
        switch (tur) {
            case "sayi":
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case "ondalik":
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case "eposta":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case "telefon":
                return InputType.TYPE_CLASS_PHONE;
            case "tarih":
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            case "tarihsaat":
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL;
            case "saat":
                return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
            case "yazi":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
    }

    /** Alanlardan kayıt gövdesini kurar. Boş metinler de "" olarak gönderilir. */
    private JSONObject govde() throws JSONException {
        // Values are keyed by each field's ad; two definitions with the same ad leave only the
        // later value.
        JSONObject j = new JSONObject();
        for (Alan alan : alanlar) {
            String ad = alan.tanim.optString("ad");
            if (alan.deger instanceof Switch) {
                // Switches send a JSON boolean, not the "1"/"true" strings they were read from.
                j.put(ad, ((Switch) alan.deger).isChecked());
            } else if (alan.deger instanceof Spinner) {
                int i = ((Spinner) alan.deger).getSelectedItemPosition();
                // The selected position is mapped back to its key; a position outside the list,
                // such as -1 with nothing selected, sends "".
                j.put(ad, i >= 0 && i < alan.anahtarlar.size() ? alan.anahtarlar.get(i) : "");
            } else {
                // Text fields, including date and time ones, are trimmed before sending.
                String s = ((EditText) alan.deger).getText().toString().trim();
                if ("ondalik".equals(alan.tanim.optString("tur"))) {
                    s = s.replace(',', '.');   // ondalık virgülü noktaya çevrilir
                }
                j.put(ad, s);
            }
        }
        return j;
    }

    private void gonder() {
        // When api() returns null the tap does nothing and the button stays enabled.
        final Api api = api();
        if (api == null) return;
        final JSONObject govde;
        try {
            // The body is built here on the main thread, before the background task, because it
            // reads the views.
            govde = govde();
        } catch (JSONException e) {
            return;
        }
        // Disabling the button first blocks a second submit while the request is running.
        mesgul(true);
        hatalariTemizle();
        final String liste = modul.optString("liste");
        // A record without an id gives 0, which falls through to an insert.
        final long id = kayit != null ? kayit.optLong("id") : 0;
        // The request runs in the task given to arka; every view change is posted back through
        // ana.
        arka.execute(() -> {
            try {
                JSONObject yanit = id > 0 ? api.guncelle(liste, id, govde)
                        : api.ekle(liste, govde);
                JSONObject meta = yanit.optJSONObject("meta");
                Intent sonuc = new Intent();
                JSONObject yeniKayit = yanit.optJSONObject("data");
                // The returned record and the message from meta (or "") are handed to the caller
                // through the result Intent.
                if (yeniKayit != null) sonuc.putExtra("kayit", yeniKayit.toString());
                sonuc.putExtra("mesaj", meta != null ? meta.optString("mesaj", "") : "");
                ana.post(() -> {
                    setResult(RESULT_OK, sonuc);
                    finish();
                });
            } catch (Api.Hata e) {
                ana.post(() -> {
                    mesgul(false);
                    // Errors are shown only when oturumBittiyse returns false for this error.
                    if (!oturumBittiyse(e)) hatalariGoster(e);
                });
            }
        });
    }

    private void hatalariGoster(Api.Hata e) {
        boolean alanlarda = false;
        for (Alan alan : alanlar) {
            // e.alanlar is keyed by field ad; fields with no message keep their error view hidden.
            String m = e.alanlar.optString(alan.tanim.optString("ad"), "");
            if (!m.isEmpty() && alan.hata != null) {
                alan.hata.setText(m);
                alan.hata.setVisibility(View.VISIBLE);
                alanlarda = true;
            }
        }
        // Any field message gives the generic hata_alanlar summary; otherwise a 403 with no
        // message uses hata_yetki_yok, and every other case shows the error's own message.
        String ozet = alanlarda ? getString(R.string.hata_alanlar)
                : (e.durum == 403 && e.getMessage() == null
                ? getString(R.string.hata_yetki_yok) : e.getMessage());
        hataKutusu.setText(ozet);
        hataKutusu.setVisibility(View.VISIBLE);
    }

    /**
     * Called before each send so errors from an earlier attempt don't linger.
     */
    private void hatalariTemizle() {
        hataKutusu.setVisibility(View.GONE);
        for (Alan alan : alanlar) {
            if (alan.hata != null) alan.hata.setVisibility(View.GONE);
        }
    }

    private void mesgul(boolean mesgul) {
        kaydet.setEnabled(!mesgul);
        // The label switches to kaydediliyor while busy and back to kaydet afterwards.
        kaydet.setText(mesgul ? R.string.kaydediliyor : R.string.kaydet);
    }
}
