/*
 * Tests the phone login of SendCodeActivity against the backend, reading each sent code back from
 * the backend's /admin/sms outbox. Each test must call requestCode() first: it sets mActivity,
 * mPrefs and mCode, has a code texted to a fresh number and returns that text. One test types the
 * code, first wrongly. The other delivers the text as an incoming SMS broadcast and expects the
 * code field filled in and the login completed.
 */
package com.dalmenix.app.ui.activity.auth;

import static com.dalmenix.app.data.DataTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.net.sync.IncomingSmsReceiver;
import com.dalmenix.app.ui.activity.CameraActivity;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SendCodeActivityTest {
    private SendCodeActivity mActivity;
    private DalmenixPreferences mPrefs;
    private EditText mCode;

    /** Types a new number, requests the code and returns the SMS text the backend sent to it. */
    private String requestCode() throws Exception {
        mActivity = Robolectric.setupActivity(SendCodeActivity.class);
        mPrefs = DalmenixApplication.getComponent(mActivity).preferences();
        mCode = mActivity.findViewById(R.id.send_code_code);
        click(mActivity.findViewById(R.id.send_code_send));
        // The first tap, made while the phone field is empty, only shows the ENTER_PHONE_NUMBER
        // toast.
        assertEquals(mActivity.getString(R.string.ENTER_PHONE_NUMBER), ShadowToast.getTextOfLatestToast());
        // Always ten digits, from 1000000000 to 1999999999: nanoTime mod 10^9, plus 10^9. For
        // example, 234567890 gives 1234567890.
        String digits = String.valueOf(System.nanoTime() % 1000000000L + 1000000000L);
        ((EditText) mActivity.findViewById(R.id.send_code_phone)).setText("(" + digits + ")");
        click(mActivity.findViewById(R.id.send_code_send));
        await(() -> mActivity.findViewById(R.id.send_code_code_layout).getVisibility() == View.VISIBLE);
        // The brackets typed around the number must be dropped. endsWith leaves room for anything
        // stored before the digits.
        assertTrue(mPrefs.getUserPhoneNumber().endsWith(digits));
        String outbox = new Scanner(new URL(Config.BACKEND.ENDPOINT.replace("/api", "/admin/sms")).openStream()).useDelimiter("\\A").next();
        // Puts the stored number into the pattern and captures the text up to the next quote. This
        // relies on the outbox JSON writing "to" directly before "text".
        Matcher sms = Pattern.compile("\"to\":\"" + mPrefs.getUserPhoneNumber() + "\",\"text\":\"([^\"]*)").matcher(outbox);
        assertTrue(sms.find());
        return sms.group(1);
    }

    private static void click(View view) {
        // Every click re-enables Butter Knife's static debounce first. Idling the main looper
        // afterwards runs whatever the click posted.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typedCodeLogsInAndGoesToCamera() throws Exception {
        // The greedy leading .* makes the code the last six consecutive digits of the SMS text.
        String code = requestCode().replaceAll(".*(\\d{6}).*", "$1");
        // The leading "x" makes the code wrong, which must bring the WRONG_CODE_ERROR toast
        // instead of a login.
        mCode.setText("x" + code);
        click(mActivity.findViewById(R.id.send_code_done));
        await(() -> mActivity.getString(R.string.WRONG_CODE_ERROR).equals(ShadowToast.getTextOfLatestToast()));
        mCode.setText(code);
        click(mActivity.findViewById(R.id.send_code_done));
        await(mActivity::isFinishing);
        assertTrue(mPrefs.isAuthorized());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(CameraActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incomingSmsLogsIn() throws Exception {
        String text = requestCode();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMS-DELIVER from 1234, UCS-2 text
        pdu.write(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x51, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length}, 0, 16);
        // The UTF-16BE bytes of the text follow the 16 header bytes.
        pdu.write(body, 0, body.length);
        // Calls the receiver directly, with the "pdus" extra shaped as the platform sends it: an
        // array holding one PDU byte array.
        new IncomingSmsReceiver().onReceive(mActivity.getApplicationContext(), new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}));
        await(mActivity::isFinishing);
        assertTrue(mPrefs.isAuthorized());
        assertEquals(text.replaceAll(".*(\\d{6}).*", "$1"), mCode.getText().toString());
    }
}
