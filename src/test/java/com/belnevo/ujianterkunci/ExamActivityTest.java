/*
 * Runs ExamActivity under Robolectric with the same extras MainActivity sends. It checks the
 * title, the WebView setup and the lock-task state reported by ActivityManager, then drives the
 * "Akhiri Ujian" PIN dialog. A correct PIN must finish the activity and leave lock-task mode. Back
 * presses, wrong PINs and empty PINs must leave it running and locked.
 */
package com.belnevo.ujianterkunci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    /** Buka layar ujian dengan extra seperti yang dikirim MainActivity. */
    private static ExamActivity open() {
        // "1234" is the PIN that endWith has to type for the exam to end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class)
            .putExtra("url", "http://127.0.0.1/soal7.html")
            .putExtra("nama_kelas", "7A")
            .putExtra("mapel", "IPA")
            .putExtra("pin_guru", "1234");
        // setup() runs the create/start/resume lifecycle, so startLockTask has already been called
        // when this returns.
        return Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
    }

    /**
     * Reads child i of the vertical root layout ExamActivity sets as its content: 0 title, 1
     * WebView, 2 end button.
     */
    private static View child(ExamActivity exam, int i) {
        ViewGroup content = exam.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    /**
     * Lock state is read from ActivityManager, so the tests see the effect of startLockTask and
     * stopLockTask, not a flag inside the activity.
     */
    private static int lockState() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLockTaskModeState();
    }

    /** Tekan "Akhiri Ujian" dan ketik PIN di dialog. */
    private static void endWith(ExamActivity exam, String pin) {
        child(exam, 2).performClick();
        // Relies on the dialog opened by the click being the most recent AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work so toasts and finish() from the OK handler are visible to
        // the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void examIsLockedUntilRightPin() {
        ExamActivity exam = open();
        // The title joins nama_kelas "7A" and mapel "IPA" with a bullet.
        assertEquals("7A \u2022 IPA", ((TextView) child(exam, 0)).getText().toString());
        WebView web = (WebView) child(exam, 1);
        assertEquals("http://127.0.0.1/soal7.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A non-null WebViewClient keeps links loading inside the WebView instead of leaving the
        // app.
        assertNotNull(shadowOf(web).getWebViewClient()); // link tetap di dalam aplikasi
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState());

        // Back only shows a toast, so the activity must not be finishing.
        exam.onBackPressed();
        assertFalse(exam.isFinishing());

        endWith(exam, "1234");
        assertTrue(exam.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockState());
    }

    @Test
    public void wrongOrEmptyPinKeepsExam() {
        ExamActivity exam = open();
        // "9999" differs from "1234" and gives the wrong-PIN toast; "" is empty after trim and
        // gives the not-filled toast; neither path calls stopLockTask.
        endWith(exam, "9999");
        assertEquals("PIN Guru salah. Ujian dilanjutkan.", ShadowToast.getTextOfLatestToast());
        endWith(exam, "");
        assertEquals("PIN Guru belum diisi.", ShadowToast.getTextOfLatestToast());
        assertFalse(exam.isFinishing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockState());
    }
}
