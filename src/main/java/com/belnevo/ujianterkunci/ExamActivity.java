package com.belnevo.ujianterkunci;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Layar ujian (terkunci).
 *
 * Membuka halaman soal dari link guru di dalam aplikasi. Selama ujian layar
 * disematkan (lock task) dan tombol Kembali tidak bisa dipakai keluar.
 * Ujian hanya bisa diakhiri dengan PIN Guru.
 */
public class ExamActivity extends Activity {

    private String pinGuru = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String nama = getIntent().getStringExtra("nama_kelas");
        String mapel = getIntent().getStringExtra("mapel");
        pinGuru = getIntent().getStringExtra("pin_guru");

        // --- Layout utama: judul, halaman soal, tombol akhiri ---
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);

        // --- Judul: nama kelas • mapel ---
        TextView title = new TextView(this);
        title.setText(nama + " \u2022 " + mapel);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#1565C0"));
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(title);

        // --- Halaman soal (link tetap dibuka di dalam aplikasi) ---
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        root.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        web.loadUrl(url);

        // --- Tombol akhiri ujian (minta PIN Guru) ---
        Button akhiri = new Button(this);
        akhiri.setText("Akhiri Ujian");
        akhiri.setOnClickListener(v -> askPin());
        root.addView(akhiri);

        // Sematkan layar selama ujian berjalan.
        startLockTask();
    }

    /** Dialog PIN Guru: PIN benar → lepas sematan & tutup ujian. */
    private void askPin() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("PIN Guru");
        new AlertDialog.Builder(this)
            .setTitle("Akhiri Ujian")
            .setMessage("Masukkan PIN Guru untuk mengakhiri ujian.")
            .setView(input)
            .setPositiveButton("OK", (d, w) -> {
                String pin = input.getText().toString().trim();
                if (pin.isEmpty()) {
                    toast("PIN Guru belum diisi.");
                } else if (pin.equals(pinGuru)) {
                    stopLockTask();
                    finish();
                } else {
                    toast("PIN Guru salah. Ujian dilanjutkan.");
                }
            })
            .setNegativeButton("Batal", null)
            .show();
    }

    @Override
    public void onBackPressed() {
        // Tombol Kembali dikunci selama ujian.
        toast("Ujian terkunci. Minta guru memasukkan PIN Guru untuk mengakhiri.");
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
