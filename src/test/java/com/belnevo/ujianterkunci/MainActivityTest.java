/*
 * Tests MainActivity against AdminServer and reads the screen through StartApp's child-index
 * helpers. They cover loading the school config JSON, colors and logo, enabling class buttons, and
 * the refresh that picks up changes after 30 seconds. They also cover falling back to a config
 * saved in shared preferences when the server fails or answers with non-JSON. Tapping an active
 * class must start ExamActivity with the class extras, or show a dialog when the teacher PIN is
 * empty.
 */
package com.belnevo.ujianterkunci;

import static com.belnevo.ujianterkunci.StartApp.text;
import static com.belnevo.ujianterkunci.StartApp.view;
import static com.belnevo.ujianterkunci.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Class 7 is active with an http link, class 8 is inactive, and class 9 is active with an ftp
     * link, so only class 7 starts enabled.
     */
    static final String CONFIG = "{\"pin_guru\":\"1234\",\"nama_sekolah\":\"SMP Contoh\","
        + "\"logo_file\":\"logo.png\",\"warna_nama\":\"#2E7D32\",\"warna_bg\":\"#FFF8E1\","
        + "\"kelas7\":{\"aktif\":true,\"nama_kelas\":\"7A\",\"mapel\":\"IPA\",\"link\":\"http://127.0.0.1/soal7.html\"},"
        + "\"kelas8\":{\"aktif\":false,\"nama_kelas\":\"8A\",\"mapel\":\"IPS\",\"link\":\"https://127.0.0.1/soal8.html\"},"
        + "\"kelas9\":{\"aktif\":true,\"nama_kelas\":\"9B\",\"mapel\":\"PKn\",\"link\":\"ftp://127.0.0.1/soal9\"}}";

    /**
     * Class buttons 7 to 9 are layout children 4 to 6, so kelas - 3 maps class 7 to child 4.
     */
    private static Button button(MainActivity main, int kelas) {
        return (Button) view(main, kelas - 3);
    }

    /**
     * A grey button is disabled and reads "Kelas N\nBelum ada ujian" whatever the config says
     * about the class.
     */
    private static void assertGrey(MainActivity main, int kelas) {
        assertFalse(button(main, kelas).isEnabled());
        assertEquals("Kelas " + kelas + "\nBelum ada ujian", button(main, kelas).getText().toString());
    }

    @Test
    public void loadsConfigAndPollsEvery30Seconds() throws Exception {
        MainActivity main = AdminServer.open(CONFIG);
        // A successful load sets the status to "Data diperbarui HH:MM.".
        assertTrue(text(main, 3).matches("Data diperbarui \\d\\d:\\d\\d\\."));

        TextView nama = (TextView) view(main, 1);
        assertEquals("SMP Contoh", nama.getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), nama.getCurrentTextColor());
        // The expected shadow is each channel of #2E7D32 (46, 125, 50) roughly halved, giving (23,
        // 63, 25).
        assertEquals(Color.rgb(23, 63, 25), nama.getShadowColor());
        // warna_bg is checked on the ScrollView's child, the layout holding logo, name, status and
        // buttons.
        View scroll = main.findViewById(android.R.id.content);
        assertEquals(Color.parseColor("#FFF8E1"),
            ((ColorDrawable) ((android.view.ViewGroup) scroll).getChildAt(0).getBackground()).getColor());
        // The logo comes from /ujian/logo.png after the config loads, so the test waits until it
        // becomes visible.
        waitFor(() -> view(main, 0).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(main, 0).getVisibility());

        assertTrue(button(main, 7).isEnabled());
        assertEquals("Kelas 7\n7A \u2022 IPA\nMulai Ujian", button(main, 7).getText().toString());
        assertEquals(Color.WHITE, button(main, 7).getCurrentTextColor());
        assertGrey(main, 8);
        assertGrey(main, 9); // aktif, tetapi link bukan http(s)

        // Guru mengaktifkan kelas 8: terlihat pada pengambilan berikutnya (30 detik).
        AdminServer.json = CONFIG.replace("\"aktif\":false", "\"aktif\":true");
        // Advancing Robolectric's clock by 30 seconds fires the scheduled refresh; the replace
        // only flips class 8, the sole "aktif":false entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The refresh fetch runs off the main thread, so the test still polls until the button
        // turns on.
        waitFor(() -> button(main, 8).isEnabled());
        assertEquals("Kelas 8\n8A \u2022 IPS\nMulai Ujian", button(main, 8).getText().toString());
    }

    @Test
    public void offlineShowsSavedConfig() throws Exception {
        // A config saved under prefs "ujianterkunci", key "config_json", plays the data kept from
        // an earlier successful load.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ujianterkunci", Context.MODE_PRIVATE);
        prefs.edit().putString("config_json", CONFIG).commit();
        // A null body makes the server answer 503, forcing the fallback to the saved config.
        MainActivity main = AdminServer.open(null);
        assertEquals("Tidak dapat memuat data terbaru \u2014 menampilkan data terakhir. Periksa internet.",
            text(main, 3));
        assertTrue(button(main, 7).isEnabled());
        assertGrey(main, 8);

        // Server menjawab 200 dengan halaman error: data terakhir tetap dipakai dan tidak ditimpa.
        main = AdminServer.open("<html>Error</html>");
        assertEquals("Tidak dapat memuat data terbaru \u2014 menampilkan data terakhir. Periksa internet.",
            text(main, 3));
        assertTrue(button(main, 7).isEnabled());
        // The HTML body came with status 200 but is not valid config, so the saved JSON must stay
        // byte for byte as before.
        assertEquals(CONFIG, prefs.getString("config_json", ""));
    }

    @Test
    public void nothingSavedOrBrokenJsonLeavesAllGrey() throws Exception {
        // Robolectric starts each test with empty preferences, so there is nothing to fall back on
        // and a different message appears.
        MainActivity main = AdminServer.open(null);
        assertEquals("Tidak dapat memuat data ujian. Periksa internet, lalu buka lagi aplikasi ini.",
            text(main, 3));
        for (int kelas = 7; kelas <= 9; kelas++) assertGrey(main, kelas);

        // "{rusak" comes with 200 but cannot be parsed, and nothing was saved earlier, so all
        // classes stay grey.
        main = AdminServer.open("{rusak");
        for (int kelas = 7; kelas <= 9; kelas++) assertGrey(main, kelas);
    }

    @Test
    public void tapStartsExamOrAsksForPin() throws Exception {
        MainActivity main = AdminServer.open(CONFIG);
        button(main, 7).performClick();
        // The intent MainActivity passed to startActivity carries the link, class name, subject
        // and teacher PIN.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/soal7.html", intent.getStringExtra("url"));
        assertEquals("7A", intent.getStringExtra("nama_kelas"));
        assertEquals("IPA", intent.getStringExtra("mapel"));
        assertEquals("1234", intent.getStringExtra("pin_guru"));

        // With pin_guru empty, the tap must not start an exam; it opens a "PIN Guru belum diatur"
        // dialog instead.
        main = AdminServer.open(CONFIG.replace("\"pin_guru\":\"1234\"", "\"pin_guru\":\"\""));
        button(main, 7).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PIN Guru belum diatur", shadowOf(dialog).getTitle().toString());
    }
}
