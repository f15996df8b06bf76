{
  "pin_guru": "1234",
  "nama_sekolah": "SMP Negeri Contoh",
  "logo_file": "logo.png",
  "warna_nama": "#1565C0",
  "warna_bg": "#E3F2FD",
  "kelas7": {"aktif": true, "nama_kelas": "7A", "mapel": "Matematika", "link": "http://127.0.0.1:8000/ujian/soal.html"},
  "kelas8": {"aktif": false, "nama_kelas": "8A", "mapel": "IPA", "link": ""},
  "kelas9": {"aktif": true, "nama_kelas": "9B", "mapel": "Bahasa Indonesia", "link": "http://127.0.0.1:8000/ujian/soal.html"}
}
