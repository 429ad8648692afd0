/*
 * Opens the main screen with native graphics on a fixed 411 by 891 dp extra-high-density screen,
 * draws the whole window into a bitmap, and writes it to target/ekran.png, printing the absolute
 * path.
 */
package com.renrerio.cymobil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Uygulamanın başlangıcı (README): sahte sunucuya bağlı olarak ana ekranı açar, ekranı
 * target/ altına PNG olarak yazar ve yolunu basar. Varsayılan test koşusuna girmez.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Baslat extends SunucuTesti {

    @Test
    public void baslat() throws Exception {
        AnaActivity a = Robolectric.buildActivity(AnaActivity.class).setup().get();
        bekle(a);
        View ekran = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; quality 100 has no effect because PNG
        // is lossless.
        Bitmap resim = Bitmap.createBitmap(ekran.getWidth(), ekran.getHeight(), Bitmap.Config.ARGB_8888);
        ekran.draw(new Canvas(resim));
        File dosya = new File("target/ekran.png").getAbsoluteFile();
        try (OutputStream cikis = new FileOutputStream(dosya)) {
            resim.compress(Bitmap.CompressFormat.PNG, 100, cikis);
        }
        System.out.println("Ekran: " + dosya);
    }
}
