package com.belnevo.ujianterkunci;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Menjalankan aplikasi di Robolectric terhadap website admin dari -Dujian.server,
 * lalu mencetak isi layar utama. Bukan tes: jalankan dengan -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !text(main, 3).equals("Memuat data ujian..."));
        waitFor(() -> view(main, 0).getVisibility() == View.VISIBLE); // logo
        System.out.println("Status       : " + text(main, 3));
        System.out.println("Nama sekolah : " + text(main, 1));
        System.out.println("Logo tampil  : " + (view(main, 0).getVisibility() == View.VISIBLE));
        for (int i = 4; i <= 6; i++) {
            Button b = (Button) view(main, i);
            System.out.println("[" + (b.isEnabled() ? "aktif" : "abu-abu") + "] "
                + b.getText().toString().replace("\n", " / "));
        }
    }

    /** Tunggu thread pengambil data, lalu jalankan antrean UI (maks. 10 detik). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Anak ke-i dari layout utama: 0 logo, 1 nama sekolah, 3 status, 4-6 tombol kelas. */
    static View view(MainActivity main, int i) {
        ViewGroup content = main.findViewById(android.R.id.content);
        ScrollView scroll = (ScrollView) content.getChildAt(0);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(i);
    }

    static String text(MainActivity main, int i) {
        return ((TextView) view(main, i)).getText().toString();
    }
}
