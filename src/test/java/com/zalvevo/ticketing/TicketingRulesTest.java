/*
 * Checks, one failure at a time, the rules that buying tickets keeps, driving a TicketingActivity
 * through the Steps helpers and reading back the dialog each step raises. Most tests press next,
 * compare the dialog's text and dismiss it with ok before going on. The tests that place an order
 * then ask the server that AppHost runs whether it still holds that order once the screen leaves.
 * The Luhn test needs no screen.
 */
package com.zalvevo.ticketing;

import android.content.Intent;

import com.zalvevo.base.Constant;
import com.zalvevo.helper.creditcard.Luhn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.app.AppHost;

import static com.zalvevo.ticketing.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that buying tickets rests on: the checks of each step, the payment's outcomes, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TicketingRulesTest {

    /**
     * Dismissing with ok after each check leaves no dialog open, so the next call reads its own
     * dialog and not the one before.
     */
    private static void expect(TicketingActivity ticketing, String dialog) {
        next(ticketing);
        assertEquals(dialog, text(Steps.dialog()));
        ok();
    }

    /** Orders one ticket for a film's show time, then steps back from the seats to the ticket types. */
    private static TicketingActivity orderedThenBack(int film, int cell) {
        // After next an order exists, and back returns to the ticket types with orderTicket still
        // set; the callers read the order's session id from it.
        TicketingActivity ticketing = asGuest(previewFromFilm(film, 0, cell));
        count(ticketing, 1);
        next(ticketing);
        ticketing.onBackPressed();
        settle();
        return ticketing;
    }

    @Test
    public void ticketTypesAreCheckedBeforeAnyOrderIsMade() {
        TicketingActivity ticketing = asGuest(previewFromFilm(0, 1, 0));
        expect(ticketing, "請選擇最少一張門票。|");
        count(ticketing, 10);
        expect(ticketing, "每張訂單最多 9 張門票。|");
        // Counts go to the ticket types in list order: -10 takes back the ten just given to the
        // first type, and one each goes to the fourth and fifth.
        count(ticketing, -10, 0, 0, 1, 1);
        expect(ticketing, "所選門票不可同時購買。|");
        count(ticketing, 1, 0, 0, -1, -1, 1);
        expect(ticketing, "所選門票須屬同一座位區。|");
        assertNull(ticketing.orderTicket);
    }

    @Test
    public void backWithNoShowClosesTheScreen() {
        AppHost.start();
        // The show extra is empty, so back has no earlier step to return to and finishes the
        // screen.
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class, new Intent().putExtra(Constant.SESSION_ITEM, "")).setup().get();
        ticketing.onBackPressed();
        assertTrue(ticketing.isFinishing());
    }

    @Test
    public void paymentDetailsAreCheckedInOrderThenTheCardBin() {
        TicketingActivity ticketing = toPaymentDetails(0, 1, 1);
        String[] valid = {"12", "39", "123", "chan@mail.example", "91234567"};
        // This number differs from the 4111111111111111 used below only in its last digit, which
        // breaks the Luhn check, so the card number is refused while the other fields are valid.
        fill(ticketing, "4111111111111112", valid);
        expect(ticketing, "請輸入|信用卡號碼");
        String[][] bad = {{"", "有效日期（月/年）"}, {"", "有效日期（月/年）"}, {"", "保安編碼 (CVV)"}, {"chan@", "電郵地址"}, {"9123456", "聯絡電話"}};
        for (int i = 0; i < bad.length; i++) {
            // Each round starts from the valid set and breaks one field, so the dialog can only
            // name that field; a blank month and a blank year both name the expiry.
            String[] fields = valid.clone();
            fields[i] = bad[i][0];
            fill(ticketing, "4111111111111111", fields);
            expect(ticketing, "請輸入|" + bad[i][1]);
        }
        // 6011111111111117 passes the Luhn check, so every field is accepted and the card is
        // refused only after confirming.
        fill(ticketing, "6011111111111117", valid);
        confirm(ticketing);
        assertEquals("此信用卡不適用於所選門票。|", text(Steps.dialog()));
    }

    @Test
    public void luhnDoublesEverySecondDigitFromTheRightAndTakesDigitsOnly() {
        Luhn luhn = new Luhn();
        // From the right, 3,7,9,7,9,7 stay and 1,8,3,2,9 double to 2,16,6,4,18, whose digit sums
        // are 2,7,6,4,9; 42 + 28 = 70 ends in 0, while a last digit of 7 makes 74.
        assertTrue(luhn.isValid("79927398713"));
        assertFalse(luhn.isValid("79927398717"));
        assertFalse(luhn.isValid("7992739871a"));
        assertFalse(luhn.isValid(""));
    }

    @Test
    public void aRefusedCardShowsTheFirstFailureAndLeaves() {
        TicketingActivity ticketing = toPaymentDetails(2, 0, 1);
        fill(ticketing, "4111111111111111", "12", "20", "123", "chan@mail.example", "91234567");
        confirm(ticketing);
        payPage(ticketing);
        assertEquals("|付款失敗，請再試一次。", text(Steps.dialog()));
        ok();
        assertTrue(ticketing.isFinishing());
    }

    @Test
    public void aPaymentWithNoOrderLeftShowsTheSecondFailure() throws Exception {
        TicketingActivity ticketing = toPaymentDetails(2, 1, 1);
        fill(ticketing, "4111111111111111", "12", "39", "123", "chan@mail.example", "91234567");
        confirm(ticketing);
        String order = ticketing.orderTicket.Order.UserSessionId;
        // The order is released (here through the API) before the page takes the payment.
        assertTrue(com.zalvevo.server.APIServer.getServerInterface().cancelOrder(order).execute().isSuccessful());
        payPage(ticketing);
        assertEquals("|已收到付款，但未能完成訂票，請與我們聯絡。", text(Steps.dialog()));
    }

    @Test
    public void backOnTheFirstStepCancelsTheOrder() {
        TicketingActivity ticketing = orderedThenBack(1, 1);
        String order = ticketing.orderTicket.Order.UserSessionId;
        ticketing.onBackPressed();
        assertEquals("現在離開？訂單將會取消。|", text(Steps.dialog()));
        ok();
        // The order is checked only after idleUntil sees the screen finishing, since the cancel
        // runs on the way out.
        AppHost.idleUntil(ticketing::isFinishing, 10);
        assertFalse(AppHost.server().holds(order));
    }

    @Test
    public void anUnexpectedErrorCancelsTheOrder() {
        // That show has 6 seats left, so an order of 7 fails on the server.
        TicketingActivity ticketing = orderedThenBack(0, 2);
        String order = ticketing.orderTicket.Order.UserSessionId;
        count(ticketing, 7);
        next(ticketing);
        assertEquals("發生錯誤，請稍後再試。|", text(Steps.dialog()));
        ok();
        assertTrue(ticketing.isFinishing());
        // Here the screen finishes first and the release follows, so the wait is on the server's
        // holdings rather than on finishing.
        AppHost.idleUntil(() -> !AppHost.server().holds(order), 10);
    }
}
