/*
 * Shows the student's exam screen, with one button each for grades 7, 8 and 9 that turns on only
 * when the server config marks that grade active with an http or https link. fetchConfig pulls
 * JSON on a background thread and saves the raw text in SharedPreferences. It then calls
 * applyConfig on the UI thread, or replays the cached copy when the request fails. applyConfig
 * sets pinGuru, the school header and each button's tag, and the click listener reads those to
 * start ExamActivity. Fetching runs once per onResume and then every POLL_MS until onPause.
 */
package com.belnevo.ujianterkunci;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Layar utama aplikasi ujian (siswa).
 *
 * Alur:
 * 1) Saat dibuka & setiap 30 detik, ambil konfigurasi dari website admin
 *    (data.php). Guru mengisi link soal di website admin, termasuk PIN Guru
 *    yang menjadi kunci untuk mengakhiri ujian.
 * 2) Data disimpan ke cache (SharedPreferences) → kalau offline, data terakhir
 *    tetap ditampilkan.
 * 3) Kelas yang diaktifkan guru → tombolnya aktif & bisa diklik.
 * 4) Klik tombol aktif → buka halaman ujian dengan link soal dan PIN Guru.
 */
public class MainActivity extends Activity {

    // Alamat website admin (bisa diganti lewat properti sistem "ujian.server")
    private static final String SERVER =
        System.getProperty("ujian.server", "https://school-exam.example/ujian/");

    /**
     * Built once when the class loads, so SERVER and its system property must be set before
     * MainActivity is first used.
     */
    private static final String DATA_URL =
        SERVER + "data.php?kunci=YOUR_API_KEY";

    /**
     * In milliseconds; it is both the wait after onResume before the first timed fetch and the gap
     * between later fetches.
     */
    private static final long POLL_MS = 30000; // ambil data tiap 30 detik

    /**
     * Holds "config_json", the last response that parsed as JSON, plus "pin_guru"; it is set in
     * onCreate, before onResume can trigger any fetch.
     */
    private SharedPreferences prefs;
    private TextView statusView;
    /**
     * Each button's tag carries a KelasInfo while it is enabled and null otherwise, and the click
     * listener reads that tag.
     */
    private Button btn7, btn8, btn9;

    // Logo + nama sekolah di bagian atas
    private LinearLayout logoCard = null; // kartu putih pembungkus logo
    private ImageView logoView = null;
    private TextView namaSekolahView = null;

    /**
     * Replaced on every applyConfig, with "" when the key is absent; while it is empty, a tap
     * shows a dialog instead of opening the exam.
     */
    private String pinGuru = ""; // PIN Guru untuk mengakhiri ujian (dari API)

    // === Polling otomatis ===
    private Handler pollHandler = new Handler();
    /**
     * Checked first in each run, so a tick already in flight when onPause clears it neither
     * fetches nor re-posts itself.
     */
    private boolean polling = false;

    /**
     * Re-posts itself right after starting fetchConfig, which runs on its own thread, so the
     * 30-second rhythm does not wait for the network call to finish.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling) return;
            fetchConfig();
            pollHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("ujianterkunci", MODE_PRIVATE);

        // --- Layout utama (scrollable agar aman di HP kecil) ---
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        // Both views are kept so updateSchoolHeader can paint the teacher's background colour on
        // the content and on the scroll area.
        rootLayout = root; // simpan untuk diwarnai sesuai warna latar dari guru
        scrollView = scroll;
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        // The root uses WRAP_CONTENT height so the ScrollView can scroll once the header and three
        // buttons are taller than the screen.
        scroll.addView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);

        // --- Kartu logo (putih, membulat, bayangan) — disembunyikan sampai data diterima ---
        logoCard = new LinearLayout(this);
        logoCard.setOrientation(LinearLayout.VERTICAL);
        logoCard.setGravity(Gravity.CENTER);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(dp(20));
        cardBg.setColor(Color.WHITE);
        logoCard.setBackground(cardBg);
        logoCard.setElevation(dp(6));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        logoCard.setLayoutParams(cardLp);
        logoCard.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Stays GONE until updateSchoolHeader decodes a logo bitmap.
        logoCard.setVisibility(View.GONE);

        logoView = new ImageView(this);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
            dp(180), dp(180));
        logoView.setLayoutParams(logoLp);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setAdjustViewBounds(true);
        logoCard.addView(logoView);
        root.addView(logoCard);

        // --- Nama sekolah (teks diberi bayangan biar terbaca) ---
        namaSekolahView = new TextView(this);
        namaSekolahView.setTextSize(22);
        namaSekolahView.setTypeface(Typeface.DEFAULT_BOLD);
        namaSekolahView.setTextColor(Color.parseColor("#1565C0"));
        namaSekolahView.setShadowLayer(3f, 0f, 3f, Color.parseColor("#0D47A1"));
        namaSekolahView.setGravity(Gravity.CENTER);
        namaSekolahView.setPadding(0, dp(10), 0, 0);
        // Shown only when the config has a non-empty nama_sekolah.
        namaSekolahView.setVisibility(View.GONE);
        root.addView(namaSekolahView);

        // --- Teks ketentuan ---
        TextView hint = new TextView(this);
        hint.setText("Pilih kelas, lalu mulai ujian.\nTombol aktif setelah guru mengirim soal dari website admin.");
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(6), 0, dp(18));
        root.addView(hint);

        // --- Status pemuatan data ---
        statusView = new TextView(this);
        statusView.setText("Memuat data ujian...");
        statusView.setTextSize(13);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 0, 0, dp(12));
        root.addView(statusView);

        // --- Tombol kelas VII / VIII / IX ---
        btn7 = classButton("Kelas 7");
        btn8 = classButton("Kelas 8");
        btn9 = classButton("Kelas 9");
        root.addView(btn7);
        root.addView(btn8);
        root.addView(btn9);
        // --- Tanda tangan ---
        TextView sign = new TextView(this);
        sign.setText("By Andi Pratama");
        sign.setTextSize(12);
        sign.setTextColor(Color.parseColor("#1565C0"));
        sign.setShadowLayer(1f, 0f, 1f, Color.parseColor("#0D47A1"));
        sign.setGravity(Gravity.CENTER);
        sign.setPadding(0, dp(24), 0, dp(8));
        root.addView(sign);
    }

    /** Bangun latar tombol bergradien (cerah → gelap bawah) + bayangan bawah. */
    private Drawable buttonBackground(int startColor, int endColor, int shadowColor) {
        // The bottom layer fills the whole button with the shadow colour.
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.RECTANGLE);
        shadow.setCornerRadius(dp(24));
        shadow.setColor(shadowColor);

        GradientDrawable face = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{startColor, endColor});
        face.setShape(GradientDrawable.RECTANGLE);
        face.setCornerRadius(dp(24));

        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadow, face});
        // Geser wajah tombol ke atas supaya kelihatan ada bayangan di bawah.
        layers.setLayerInset(1, 0, 0, 0, dp(6));
        return layers;
    }

    /** Buat tombol kelas (default non-aktif) beserta tampilannya. */
    private Button classButton(String title) {
        Button b = new Button(this);
        b.setText(title + "\nMemuat...");
        b.setTextSize(16);
        b.setEnabled(false); // disabled sampai data diterima
        // Default (non-aktif): abu-abu biar jelas belum bisa dipakai.
        b.setBackground(buttonBackground(
            Color.parseColor("#E0E0E0"), // gradien atas (cerah)
            Color.parseColor("#BDBDBD"), // gradien bawah
            Color.parseColor("#9E9E9E")  // bayangan bawah
        ));
        b.setTextColor(Color.parseColor("#616161"));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        lp.bottomMargin = dp(6);
        b.setLayoutParams(lp);
        b.setPadding(0, dp(18), 0, dp(18));

        // The tag is re-checked at tap time, so a button only reacts to the state set by the
        // latest applyGrade.
        b.setOnClickListener(v -> {
            KelasInfo info = (KelasInfo) v.getTag();
            if (info == null || !info.aktif) return; // abu-abu
            // The PIN is passed on to the exam screen as "pin_guru", so starting without one is
            // blocked here.
            if (pinGuru == null || pinGuru.isEmpty()) {
                new AlertDialog.Builder(this)
                    .setTitle("PIN Guru belum diatur")
                    .setMessage("Atur PIN Guru dulu di website admin. PIN ini kunci untuk mengakhiri ujian di HP siswa.")
                    .setPositiveButton("OK", null)
                    .show();
                return;
            }
            String link = info.link;
            // Repeats the scheme check from applyGrade as a guard before handing the link to
            // ExamActivity.
            if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                Intent intent = new Intent(MainActivity.this, ExamActivity.class);
                intent.putExtra("url", link);
                intent.putExtra("nama_kelas", info.nama);
                intent.putExtra("mapel", info.mapel);
                intent.putExtra("pin_guru", pinGuru);
                startActivity(intent);
            } else {
                toast("Link soal tidak valid.");
            }
        });
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ambil data terbaru setiap kali layar dibuka kembali.
        fetchConfig();
        // Hidupkan polling otomatis.
        polling = true;
        // Clearing pending runs first means repeated onResume calls still leave a single polling
        // chain.
        pollHandler.removeCallbacks(pollRunnable);
        pollHandler.postDelayed(pollRunnable, POLL_MS);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before callbacks are removed, so a run that starts anyway stops at
        // its first check.
        polling = false;
        pollHandler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to the nearest pixel; for example, 20dp at density 2.625
        // is 52.5, which rounds to 53.
        return Math.round(value * density);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // -------------------- AMBIL KONFIGURASI DARI BACKEND --------------------

    private void fetchConfig() {
        // Android forbids network calls on the main thread, so each call gets its own thread and
        // all view changes are posted back with runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(DATA_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");

                int code = conn.getResponseCode();
                // Any status other than 200 falls into the catch block, which uses the cache
                // instead of the body.
                if (code != 200) throw new Exception("HTTP " + code);

                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }

                final String json = sb.toString();
                // Parses only to validate: a JSONException jumps to the catch block before the
                // cache is overwritten.
                new JSONObject(json); // isi bukan JSON (mis. halaman error) → jangan timpa data terakhir
                // The body is cached before it is applied, so an app started offline shows this
                // data later.
                prefs.edit().putString("config_json", json).apply();

                runOnUiThread(() -> {
                    applyConfig(json);
                    String waktu = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    statusView.setText("Data diperbarui " + waktu + ".");
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    // With no cached config, all three buttons go inactive, so an offline first
                    // start can never open an exam.
                    String cached = prefs.getString("config_json", "");
                    if (!cached.isEmpty()) {
                        applyConfig(cached);
                        statusView.setText("Tidak dapat memuat data terbaru \u2014 menampilkan data terakhir. Periksa internet.");
                    } else {
                        setAllInactive();
                        statusView.setText("Tidak dapat memuat data ujian. Periksa internet, lalu buka lagi aplikasi ini.");
                    }
                });
            } finally {
                // Runs on success and on failure alike; conn is still null only if opening the
                // connection itself threw.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // -------------------- TAMPILKAN KONFIGURASI KE TOMBOL --------------------

    private void applyConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // If the key is absent, optString returns the "" fallback, which disables exam start
            // in the click listener.
            pinGuru = root.optString("pin_guru", "");
            prefs.edit().putString("pin_guru", pinGuru).apply();

            // Logo + nama sekolah di bagian atas (bisa diatur guru di website admin)
            updateSchoolHeader(
                root.optString("nama_sekolah", ""),
                root.optString("logo_file", ""),
                root.optString("warna_nama", "#1565C0"),
                root.optString("warna_bg", "#FFFFFF"));

            // optJSONObject gives null for a missing or non-object value, and applyGrade then
            // draws that grade inactive.
            applyGrade(btn7, "Kelas 7", root.optJSONObject("kelas7"));
            applyGrade(btn8, "Kelas 8", root.optJSONObject("kelas8"));
            applyGrade(btn9, "Kelas 9", root.optJSONObject("kelas9"));
        } catch (Exception e) {
            // Any failure while applying the config, such as unparsable cached text, turns every
            // button inactive.
            setAllInactive();
        }
    }

    private ScrollView scrollView;
    private LinearLayout rootLayout;

    /** Warna gelap untuk bayangan (warna teks ~50% terang). */
    private int darken(int color, float factor) {
        // Scales each channel and returns an opaque colour; for example, #1565C0 (21,101,192) at
        // 0.5 gives (11,51,96), since Math.round rounds 10.5 and 50.5 up.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.rgb(r, g, b);
    }

    /**
     * Keyed by file name only, so a server-side change behind the same name is not downloaded
     * again while a bitmap is cached.
     */
    private String lastLogoFile = "";        // file logo terakhir yang dimuat
    private Bitmap lastLogoBitmap = null;    // cache bitmap logo terakhir

    /** Tampilkan logo (dari backend) di bagian atas + nama sekolah di bawahnya. */
    private void updateSchoolHeader(String namaSekolah, String logoFile, String warnaNama, String warnaBg) {
        // --- Nama sekolah (warna dari guru; default biru; bayangan biar terbaca) ---
        if (namaSekolahView != null) {
            if (namaSekolah != null && !namaSekolah.isEmpty()) {
                namaSekolahView.setText(namaSekolah);
                int warnaTeks = Color.parseColor("#1565C0");
                // An invalid colour string makes parseColor throw, so the text keeps the default
                // blue.
                try { warnaTeks = Color.parseColor(warnaNama); } catch (Exception ignore) {}
                namaSekolahView.setTextColor(warnaTeks);
                namaSekolahView.setShadowLayer(3f, 0f, 3f, darken(warnaTeks, 0.5f));
                namaSekolahView.setVisibility(View.VISIBLE);
            } else {
                namaSekolahView.setVisibility(View.GONE);
            }
        }

        // --- Warna latar belakang halaman utama (bisa diatur guru) ---
        if (warnaBg == null || warnaBg.isEmpty()) {
            // lewati — biarkan background default
        } else {
            try {
                // If parseColor rejects the string, both views keep whatever background they
                // already had.
                int bg = Color.parseColor(warnaBg);
                if (rootLayout != null) rootLayout.setBackgroundColor(bg);
                if (scrollView != null) scrollView.setBackgroundColor(bg);
            } catch (Exception ignore) {}
        }

        // --- Logo dari backend ---
        if (logoFile == null || logoFile.isEmpty()) {
            if (logoCard != null) logoCard.setVisibility(View.GONE);
            return; // tidak ada logo
        }

        // Skips the download when the name matches and a bitmap exists; the card is shown again in
        // case it was hidden by an earlier empty logo_file.
        if (logoFile.equals(lastLogoFile) && lastLogoBitmap != null) {
            if (logoCard != null) logoCard.setVisibility(View.VISIBLE);
            return; // file sama → tidak perlu unduh ulang
        }

        new Thread(() -> {
            try {
                // logo_file is appended to SERVER as a relative path.
                URL logoUrl = new URL(SERVER + logoFile);
                HttpURLConnection c = (HttpURLConnection) logoUrl.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                Bitmap bm;
                try (InputStream is = c.getInputStream()) {
                    // decodeStream returns null when the bytes are not an image, and the UI block
                    // below handles that case.
                    bm = BitmapFactory.decodeStream(is);
                } finally {
                    c.disconnect();
                }
                runOnUiThread(() -> {
                    // The cache is updated only after a successful decode, so a failed new logo
                    // keeps the previous name and bitmap.
                    if (bm != null) {
                        lastLogoFile = logoFile;
                        lastLogoBitmap = bm;
                        logoView.setImageBitmap(bm);
                        if (logoCard != null) logoCard.setVisibility(View.VISIBLE);
                    } else if (lastLogoBitmap == null && logoCard != null) {
                        logoCard.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Jika gagal muat & belum ada logo lama, sembunyikan kartu.
                    if (lastLogoBitmap == null && logoCard != null) logoCard.setVisibility(View.GONE);
                });
            }
        }).start();
    }

    private void applyGrade(Button btn, String defaultTitle, JSONObject obj) {
        // A null obj leaves the defaults (inactive, empty strings), which draws the grey "Belum
        // ada ujian" state.
        KelasInfo info = new KelasInfo();
        if (obj != null) {
            info.aktif = obj.optBoolean("aktif", false);
            info.nama = obj.optString("nama_kelas", "");
            info.mapel = obj.optString("mapel", "");
            info.link = obj.optString("link", "");
        }

        // A link without an http or https prefix keeps the button disabled even when aktif is
        // true.
        if (info.aktif && info.link != null &&
            (info.link.startsWith("http://") || info.link.startsWith("https://"))) {
            btn.setEnabled(true);
            // Biru cerah → gelap bawah, biar lebih kontras & nyaman dilihat.
            btn.setBackground(buttonBackground(
                Color.parseColor("#42A5F5"), // gradien atas (cerah)
                Color.parseColor("#1565C0"), // gradien bawah (gelap)
                Color.parseColor("#0D47A1")  // bayangan bawah (lebih gelap)
            ));
            // Teks kontras putih + bayangan gelap biar tetap terbaca.
            btn.setTextColor(Color.WHITE);
            btn.setShadowLayer(2f, 0f, 2f, Color.argb(110, 0, 0, 0));
            // Subtitle example: nama "7A" and mapel "IPA" give "Kelas 7\n7A • IPA\nMulai Ujian";
            // with both empty, only the title and "Mulai Ujian" remain.
            String sub = "";
            if (!info.nama.isEmpty() && !info.mapel.isEmpty()) {
                sub = info.nama + " \u2022 " + info.mapel;
            } else if (!info.nama.isEmpty()) {
                sub = info.nama;
            } else if (!info.mapel.isEmpty()) {
                sub = info.mapel;
            }
            btn.setText(defaultTitle + (sub.isEmpty() ? "" : "\n" + sub) + "\nMulai Ujian");
            btn.setTag(info);
        } else {
            btn.setEnabled(false);
            btn.setBackground(buttonBackground(
                Color.parseColor("#E0E0E0"), // atas
                Color.parseColor("#BDBDBD"), // bawah
                Color.parseColor("#9E9E9E")  // bayangan
            ));
            btn.setTextColor(Color.parseColor("#616161"));
            // Removes the text shadow an earlier active state may have set.
            btn.setShadowLayer(0f, 0f, 0f, 0);
            btn.setText(defaultTitle + "\nBelum ada ujian");
            // A null tag makes the click listener return at once, even if the button were clicked.
            btn.setTag(null);
        }
    }

    /**
     * Passing null to applyGrade draws each grade in its grey, disabled state.
     */
    private void setAllInactive() {
        applyGrade(btn7, "Kelas 7", null);
        applyGrade(btn8, "Kelas 8", null);
        applyGrade(btn9, "Kelas 9", null);
    }

    /**
     * Stored as a button tag; its fields start empty so applyGrade can call isEmpty on nama and
     * mapel when obj is null.
     */
    private static class KelasInfo {
        boolean aktif = false;
        String nama = "";
        String mapel = "";
        String link = "";
    }
}
