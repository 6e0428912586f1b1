/*
 * Drives the ticket type screen against the legacy ticketing stub. seatsChosen logs in, either as
 * member 10001 or with the card digits 451234, and picks n adjacent seats on the seat screen. It
 * hands back the intent that tickets() builds the screen from. Each test then walks the screen's
 * special offer, confirm and finish dialogs through rows, confirmDialog and closedBy, and
 * afterwards checks the stub's orders and seat plan. Session timeouts on the shared stub are
 * changed inside try blocks and set back to 20 minutes in finally, so a failed assertion does not
 * leave later tests with expired sessions.
 */
package com.evnevo.uacinemaapps;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evnevo.CityLine.CLAPIUtil;
import com.evnevo.CityLine.CLTransactionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stub.app.AppHost;
import stub.legacy.CityLineStub;
import stub.legacy.LegacyHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Ticket types, the hold, the special offer, payment, and the release of the seats. */
@RunWith(RobolectricTestRunner.class)
public class SelectTicketTypeTest {

    /** Logs in as the show detail's dialogs do, chooses n seats side by side and confirms them; returns the intent to the ticket types. */
    private static Intent seatsChosen(String showGroupId, String showId, String venueId, boolean member, int n) throws Exception {
        // A member needs its device registered under the member code before the user transaction
        // is created, while an anonymous login takes the six card digits instead.
        if (member) {
            LegacyHost.cityLine().registerDevice("10001", Steps.rat().getDeviceId());
            Steps.rat().createUserTransaction("10001", Steps.rat().getDeviceId());
        } else {
            Steps.rat().createAnonymousTransaction("451234");
        }
        // USERNAME matches the login just made, so the seat screen works under the same
        // transaction.
        SelectSeatActivity seats = Steps.start(SelectSeatActivity.class, Steps.show(showGroupId, showId, venueId).putExtra("USERNAME", member ? "10001" : "451234"));
        // Steps.tapRun taps the first n free seats of one segment whose sort orders are
        // consecutive; for example, n = 2 takes seats with sort orders 7 and 8 in the same
        // segment.
        Steps.tapRun(seats, n);
        seats.findViewById(R.id.btnConfirm).performClick();
        // Returns the intent the seat screen started without starting it, so each test decides
        // when the ticket screen is built.
        return Steps.next(seats);
    }

    private static ActivityController<SelectTicketTypeActivity> tickets(Intent intent) {
        // setup() runs create, start and resume, so whatever the screen does on opening, such as
        // the seat hold checked in the hold test, begins here.
        return Robolectric.buildActivity(SelectTicketTypeActivity.class, intent).setup();
    }

    private static LinearLayout rows(SelectTicketTypeActivity tickets) {
        LinearLayout rows = tickets.findViewById(R.id.ticketType);
        // The rows arrive asynchronously, so an empty layout means the ticket types have not been
        // loaded yet; the wait gives up after 60.
        AppHost.idleUntil(() -> rows.getChildCount() > 0, 60);
        return rows;
    }

    /** Cancels the error with this message, which closes the screen, and destroys it. */
    private static void closedBy(ActivityController<SelectTicketTypeActivity> tickets, int message) {
        // The alert is cancelled, and the screen is expected to finish as a result; the wait below
        // fails if it does not within 10.
        Steps.message(tickets.get().getString(message)).cancel();
        AppHost.idleUntil(tickets.get()::isFinishing, 10);
        // Driving the lifecycle down to destroy lets the screen's teardown run before the
        // assertions that follow read the stub.
        tickets.pause().stop().destroy();
    }

    private static Dialog confirmDialog(SelectTicketTypeActivity tickets) {
        tickets.findViewById(R.id.btnConfirm).performClick();
        // Steps.dialog waits until the latest dialog is a showing ConfirmTransactionDialog and
        // returns it cast to that type.
        return Steps.dialog(SelectTicketTypeActivity.ConfirmTransactionDialog.class);
    }

    @Test
    public void aMemberAtTheDirectorsClubSeesTheClubFeeInThePricesAndPaysTheServersTotal() throws Exception {
        CityLineStub stub = LegacyHost.start();
        SelectTicketTypeActivity tickets = tickets(seatsChosen("102", "5085", "11", true, 2)).get();
        LinearLayout rows = rows(tickets);
        assertEquals("no offer for members, no card discount type", 2, rows.getChildCount());
        // The first row's label carries the club price of $200.0, the same amount the show detail
        // shows for this show.
        assertEquals("成人 ($200.0)", Steps.text(tickets, R.id.textTicketTypeName));
        ((Spinner) rows.getChildAt(0).findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) rows.getChildAt(1).findViewById(R.id.spinner1)).setSelection(1);
        // Selecting index 1 in both rows' spinners spreads the two seats over both ticket types,
        // which the order records below as types 1 and 2.
        Dialog confirm = confirmDialog(tickets);
        assertEquals("$380.0", Steps.text(confirm, R.id.transactionTicketPriceAmount));
        assertEquals("$16.0", Steps.text(confirm, R.id.transactionDeliveryPriceAmount));
        // The total of 396.0 is the ticket amount 380.0 plus the 16.0 fee.
        assertEquals("$396.0", Steps.text(confirm, R.id.transactionConfirmPriceAmount));
        // The card on the member's account is shown with its middle digits masked.
        assertEquals("4111-XXXX-XXXX-4444", Steps.text(confirm, R.id.transactionCreditCard));
        confirm.findViewById(R.id.btnTransactionConfirm).performClick();
        Dialog done = Steps.dialog(SelectTicketTypeActivity.FinishTransactionDialog.class);
        // The newest order in the stub is the one this payment made, and its confirmation number
        // must match the finish dialog.
        CityLineStub.Order order = stub.orders().get(stub.orders().size() - 1);
        assertEquals(order.confirmationNo, Steps.text(done, R.id.transactionConfirmationId));
        assertEquals(396.0, order.total, 0.001);
        assertEquals(List.of("1", "2"), order.ticketTypes);
    }

    @Test
    public void aCardHolderWhoDeclinesTheOfferPaysTheBookingFee() throws Exception {
        LegacyHost.start();
        SelectTicketTypeActivity tickets = tickets(seatsChosen("101", "5019", "7", false, 2)).get();
        // Declining the offer is what brings the card discount type in as a third row.
        Steps.dialog(SelectTicketTypeActivity.SpecialOfferDialog.class).findViewById(R.id.cancel).performClick();
        assertEquals("with the card discount type", 3, rows(tickets).getChildCount());
        Dialog confirm = confirmDialog(tickets);
        assertEquals("$16.0", Steps.text(confirm, R.id.transactionDeliveryPriceAmount));
        // Since no spinner was touched, 146.0 minus the 16.0 fee leaves 130.0 for the two seats at
        // their preset selections.
        assertEquals("$146.0", Steps.text(confirm, R.id.transactionConfirmPriceAmount));
    }

    @Test
    public void backReleasesTheSeatsAndLogsInAgain() throws Exception {
        LegacyHost.start();
        ActivityController<SelectTicketTypeActivity> tickets = tickets(seatsChosen("101", "5019", "7", true, 2));
        rows(tickets.get());
        // Kept so the test can check that the transaction after the back press is a different
        // object.
        CLTransactionUtil before = Steps.rat().getCurrentTransaction();
        // Copied so the held seats can still be checked after the transaction has been replaced.
        List<String> seats = List.copyOf(before.getSeatList());
        // While the ticket screen is open, the chosen seats are held, so none of them appears on
        // the stub's free seat list.
        assertTrue(Collections.disjoint(seats, Steps.free("5019")));
        // Both a down and an up event are sent, since a back press is handled across the pair.
        tickets.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tickets.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(tickets.get().isFinishing());
        tickets.pause().stop().destroy();
        // After teardown, every seat that was held before is free again.
        assertTrue(Steps.free("5019").containsAll(seats));
        // A new, non-null transaction shows the screen logged in again rather than leaving the
        // user without a transaction.
        assertNotSame(before, Steps.rat().getCurrentTransaction());
        assertNotNull(Steps.rat().getCurrentTransaction());
    }

    @Test
    public void aHoldThatFailsShowsWhyAndStartsAFreshTransaction() throws Exception {
        CityLineStub stub = LegacyHost.start();
        Intent intent = seatsChosen("101", "5019", "7", false, 2);
        List<String> seats = Steps.rat().getCurrentTransaction().getSeatList();
        // A second anonymous transaction from another device, which competes with this device for
        // the same show.
        CLTransactionUtil other = new CLAPIUtil("116", "YOUR_PASSWORD", "1", Steps.rat().pubKey).startAnonymousTransaction("another-device", "552233");
        other.selectShow(Steps.rat().getCurrentTransaction().getShowBean());
        // It takes the second of this device's chosen seats before the ticket screen opens, so
        // that screen's hold finds the seat taken.
        other.addSeat(seats.get(1));
        other.holdSeat(null, List.of("1"), List.of(65.0));
        try {
            CLTransactionUtil before = Steps.rat().getCurrentTransaction();
            // Building the screen triggers the hold, which fails with the held-by-other message
            // and closes the screen.
            closedBy(tickets(intent), R.string.transaction_holdseat_fail_heldbyother);
            assertNotSame(before, Steps.rat().getCurrentTransaction());
            // This device's seat at index 0 is released again, while index 1 stays with the other
            // device.
            List<String> free = Steps.free("5019");
            assertTrue("only the other device's seat is held", free.contains(seats.get(0)) && !free.contains(seats.get(1)));
        } finally {
            // Logging the other transaction out in finally keeps its seat from staying held for
            // later tests.
            other.logout();
        }

        intent = seatsChosen("101", "5019", "7", true, 1);
        // A timeout of 0 makes the member's session count as expired by the time the ticket screen
        // uses it.
        stub.sessionTimeoutMillis = 0;
        try {
            closedBy(tickets(intent), R.string.error_login_sessionexpired);
        } finally {
            // 20 * 60 * 1000 = 1,200,000 ms, the 20 minutes the other tests run with.
            stub.sessionTimeoutMillis = 20 * 60 * 1000L;
        }
    }

    @Test
    public void aPaymentWithAnotherCardFailsAndReleasesTheSeats() throws Exception {
        CityLineStub stub = LegacyHost.start();
        // Counted beforehand to show that the failed payment adds no order.
        int orders = stub.orders().size();
        ActivityController<SelectTicketTypeActivity> controller = tickets(seatsChosen("101", "5019", "7", false, 2));
        List<String> seats = List.copyOf(Steps.rat().getCurrentTransaction().getSeatList());
        SelectTicketTypeActivity tickets = controller.get();
        // Accepting the offer leads on to confirmation and the payment page.
        Steps.dialog(SelectTicketTypeActivity.SpecialOfferDialog.class).findViewById(R.id.confirm).performClick();
        rows(tickets);
        confirmDialog(tickets).findViewById(R.id.btnTransactionConfirm).performClick();
        // The card number paid with does not begin with 451234, the digits used to log in.
        Steps.payOnPage(tickets, "5522330000001234");
        closedBy(controller, R.string.error_transationfail_wrongcridetcard);
        assertTrue(Steps.free("5019").containsAll(seats));
        // Unlike after the back press, the transaction is dropped rather than renewed.
        assertNull(Steps.rat().getCurrentTransaction());
        assertEquals(orders, stub.orders().size());
    }

    /** Ends every session, takes the step, and expects its error with this message to close the screen. */
    private static void sessionEndsAt(View step, ActivityController<SelectTicketTypeActivity> tickets, int message) {
        CityLineStub stub = LegacyHost.cityLine();
        // A timeout of -1 ms makes every session already expired when the step runs.
        stub.sessionTimeoutMillis = -1;
        try {
            step.performClick();
            closedBy(tickets, message);
        } finally {
            // Set back to 20 minutes even when the step or its check fails.
            stub.sessionTimeoutMillis = 20 * 60 * 1000L;
        }
    }

    @Test
    public void aSessionThatEndsAtTheOfferOrAtConfirmShowsWhyAndClosesTheScreen() throws Exception {
        LegacyHost.start();
        ActivityController<SelectTicketTypeActivity> tickets = tickets(seatsChosen("101", "5019", "7", false, 2));
        // An ended session at the offer's confirm gives the generic unknown error.
        sessionEndsAt(Steps.dialog(SelectTicketTypeActivity.SpecialOfferDialog.class).findViewById(R.id.confirm), tickets, R.string.error_unknown);

        // A second ticket screen with a fresh login, for the confirm step.
        tickets = tickets(seatsChosen("101", "5019", "7", false, 2));
        Steps.dialog(SelectTicketTypeActivity.SpecialOfferDialog.class).findViewById(R.id.cancel).performClick();
        rows(tickets.get());
        // An ended session at payment confirm gives the transaction failure message instead.
        sessionEndsAt(confirmDialog(tickets.get()).findViewById(R.id.btnTransactionConfirm), tickets, R.string.error_transationfail);
    }
}
