/*
 * Checks LogTool's usage log, which is buffered in the logtool SharedPreferences with
 * PREF_PARAMINDEX as its item count and sent to the report stub; received reads the items back per
 * device. One test fills the buffer from an app start and from settings buttons until it flushes,
 * then checks each sent item's fields and the transaction log. The other uses http.proxyPort to
 * make flushes fail and shows when a failed flush keeps or drops the buffer. useAsProxy in finally
 * points traffic back at the report stub.
 */
package com.evnevo.uacinemaapps;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnevo.AndroidApp.Logging.LogTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.app.AppHost;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The usage logs: LogTool's buffer, flushed AES-encrypted to the report host, and the transaction log. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    /** @return "api cat=item" of each log item that the report stub holds from this device */
    static List<String> received(String device) {
        List<String> items = new ArrayList<>();
        for (Map<String, String> item : LegacyHost.ads().logItems()) {
            // Each item is formatted as the api, then cat=item, for example uareportdaily
            // section=setting.
            if (device.equals(item.get("UDID"))) items.add(item.get("api") + " " + item.get("cat") + "=" + item.get("item"));
        }
        return items;
    }

    @Test
    public void itemsFromTheStartAndTheSettingsAreFlushedOnceMoreThan25AndTheTransactionLogFollows() {
        LegacyHost.start();
        SettingActivity setting = SettingTest.openSettingFromTheStart();
        ResourceTaker rat = ResourceTaker.getInstance(setting);
        String device = rat.getDeviceId();
        int[] buttons = {R.id.btn_contactus, R.id.btn_cinemarule, R.id.btn_unregister, R.id.btn_swupdate, R.id.btn_disclaimer, R.id.btn_tc, R.id.btn_privacy, R.id.btn_faq};
        SharedPreferences buffer = setting.getSharedPreferences("logtool", Context.MODE_PRIVATE);
        // Two rounds of the eight buttons give 16 clicks.
        for (int round = 0; round < 2; round++) {
            for (int button : buttons) setting.findViewById(button).performClick();
        }
        // At least 21 items are buffered, yet the report host has received none, so no flush has
        // happened yet.
        AppHost.idleUntil(() -> buffer.getInt(LogTool.PREF_PARAMINDEX, 0) >= 21, 20);
        assertEquals(List.of(), received(device));
        // A third round adds 8 more clicks, for at least 29 items, past 25, which flushes the
        // buffer.
        for (int button : buttons) setting.findViewById(button).performClick();
        AppHost.idleUntil(() -> received(device).size() >= 26, 30);
        List<String> sent = received(device);
        assertTrue(sent.containsAll(Arrays.asList("uareportdaily appver=1.0", "uareportdaily applang=zh_TW", "uareportdaily section=appstart",
                "uareportdaily section=movielisttoday", "uareportdaily section=setting", "uareportdaily section=disclaim", "uareportdaily section=tnc")));
        // Every item from this device carries the zh_TW language and a timestamp to the second.
        for (Map<String, String> item : LegacyHost.ads().logItems()) {
            if (device.equals(item.get("UDID"))) {
                assertEquals("zh_TW", item.get("lang"));
                assertTrue(item.get("period").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
            }
        }

        // The transaction log is sent separately and arrives as uatransaction transation=3.
        rat.submitTransactionLog(3);
        AppHost.idleUntil(() -> received(device).contains("uatransaction transation=3"), 20);
    }

    @Test
    public void aFailedFlushKeepsTheBufferUnlessItIsOver64KB() {
        LegacyHost.start();
        ResourceTaker rat = ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
        LogTool log = rat.getLogTool();
        SharedPreferences buffer = RuntimeEnvironment.getApplication().getSharedPreferences("logtool", Context.MODE_PRIVATE);
        // A fresh start buffers two items.
        AppHost.idleUntil(() -> buffer.getInt(LogTool.PREF_PARAMINDEX, 0) == 2, 10);
        try {
            // With the proxy port set to 1, flushes fail until useAsProxy is called again.
            System.setProperty("http.proxyPort", "1");
            log.logItem("movie", "101");
            AppHost.idleUntil(() -> buffer.getInt(LogTool.PREF_PARAMINDEX, 0) == 3, 10);
            log.submitLog();
            // The failed flush leaves all three items buffered.
            assertEquals(3, buffer.getInt(LogTool.PREF_PARAMINDEX, 0));

            // With the proxy restored, the flush reaches the report stub and empties the buffer.
            LegacyHost.ads().useAsProxy();
            log.submitLog();
            assertEquals(0, buffer.getInt(LogTool.PREF_PARAMINDEX, -1));
            assertTrue(received(rat.getDeviceId()).containsAll(Arrays.asList("uareportdaily appver=1.0", "uareportdaily movie=101")));

            System.setProperty("http.proxyPort", "1");
            // 70 * 1024 = 71,680 characters, more than 64 KB, which is 65,536.
            char[] big = new char[70 * 1024];
            Arrays.fill(big, 'x');
            log.logItem("movie", new String(big));
            // With the flush failing and the buffer over the limit, the stored items are dropped
            // and the count returns to 0, while LogTool's queue still holds one item.
            AppHost.idleUntil(() -> log.getCurrentQueueItemCount() == 1 && buffer.getInt(LogTool.PREF_PARAMINDEX, -1) == 0, 20);
            assertEquals("", buffer.getString(LogTool.PREF_PARAM, null));
        } finally {
            // Restored in finally so later tests reach the report stub.
            LegacyHost.ads().useAsProxy();
        }
    }
}
