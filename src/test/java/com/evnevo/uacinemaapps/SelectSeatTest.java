/*
 * Checks the seat-choice rules of SelectSeatActivity. Each test starts the screen for a given show
 * group, show and venue, then waits for the seat plan through Steps.seatPlan. Steps.tap returns
 * true when a seat ends up selected, and false when it is refused or freed again. A refusal is
 * also checked through the message dialog it raises. The last test confirms two seats, moves on,
 * destroys the screen, and expects the current transaction to still exist.
 */
package com.evnevo.uacinemaapps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stub.legacy.LegacyHost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules of seat choice on the seat plan, through the page's bridge; BookingRouteTest confirms seats from the start. */
@RunWith(RobolectricTestRunner.class)
public class SelectSeatTest {

    private static SelectSeatActivity open(String showGroupId, String showId, String venueId) {
        // The USERNAME extra is added on top of the show extras from Steps.show.
        SelectSeatActivity seats = Steps.start(SelectSeatActivity.class, Steps.show(showGroupId, showId, venueId).putExtra("USERNAME", "451234"));
        Steps.seatPlan(seats);
        return seats;
    }

    /** Five free seats side by side in one segment, then the free seats of other segments. */
    private static List<String[]> run(SelectSeatActivity seats) {
        // seat[1] identifies a seat's segment. Entries 0 to 4 are five adjacent free seats in one
        // segment, and every entry from 5 on lies in a different segment.
        List<String[]> run = Steps.run(seats, 5);
        for (String[] seat : Steps.seatPlan(seats)) {
            if (!seat[1].equals(run.get(0)[1])) run.add(seat);
        }
        return run;
    }

    private static void refused(SelectSeatActivity seats, String[] seat, int message) {
        // The refused seat must stay unselected, and the named message must be raised; it is then
        // cancelled.
        assertFalse(Steps.tap(seats, seat));
        Steps.message(seats.getString(message)).cancel();
    }

    @Test
    public void seatsGoSideBySideInOneSegmentUpToTheMostPerTransaction() {
        LegacyHost.start();
        SelectSeatActivity seats = open("101", "5019", "7");
        List<String[]> run = run(seats);
        assertTrue(Steps.tap(seats, run.get(0)));
        // With only seat 0 held, seat 2 is not next to it and seat 5 is in another segment, so
        // both are refused.
        refused(seats, run.get(2), R.string.transaction_seat_consecutiveseats);
        refused(seats, run.get(5), R.string.transaction_seat_consecutiveseats);
        for (int i = 1; i < 4; i++) assertTrue(Steps.tap(seats, run.get(i)));
        // With seats 0 to 3 held, a fifth is refused with the no-more message, so the limit
        // reached at this show is four.
        refused(seats, run.get(4), R.string.transaction_seat_nomore);
        assertFalse("a second tap frees the seat", Steps.tap(seats, run.get(3)));
        // Tapping the freed seat again selects it once more, which shows the previous false came
        // from freeing it, not refusing it.
        assertTrue(Steps.tap(seats, run.get(3)));
    }

    @Test
    public void theChaplinAndHitchcockHallsTakeSeatsAnywhere() {
        LegacyHost.start();
        // With show 5013 at venue 19, neither the gap at seat 2 nor the other segment of seat 5 is
        // refused.
        SelectSeatActivity seats = open("101", "5013", "19");
        List<String[]> run = run(seats);
        assertTrue(Steps.tap(seats, run.get(0)));
        assertTrue(Steps.tap(seats, run.get(2)));
        assertTrue(Steps.tap(seats, run.get(5)));
    }

    @Test
    public void confirmWantsSeatsAndNoGapBetweenThem() {
        LegacyHost.start();
        SelectSeatActivity seats = open("101", "5019", "7");
        seats.findViewById(R.id.btnConfirm).performClick();
        // Confirming with nothing selected is caught before any seat rules apply.
        Steps.message(seats.getString(R.string.error_noseatselected)).cancel();

        seats = open("101", "5019", "7");
        List<String[]> run = run(seats);
        for (int i = 0; i < 3; i++) Steps.tap(seats, run.get(i));
        // Tapping seat 1 again frees it and leaves seats 0 and 2 with a gap between them, which
        // confirm must reject.
        Steps.tap(seats, run.get(1));
        seats.findViewById(R.id.btnConfirm).performClick();
        Steps.message(seats.getString(R.string.transaction_seat_notadjacent));
    }

    @Test
    public void theTransactionGoesOnWithTheTicketTypesWhenTheSeatScreenIsDestroyed() throws Exception {
        LegacyHost.start();
        // The anonymous transaction is created before the screen is built, so the screen continues
        // it rather than starting one of its own.
        Steps.rat().createAnonymousTransaction("451234");
        ActivityController<SelectSeatActivity> seats = Robolectric.buildActivity(SelectSeatActivity.class, Steps.show("101", "5019", "7")).setup();
        Steps.tapRun(seats.get(), 2);
        seats.get().findViewById(R.id.btnConfirm).performClick();
        Steps.next(seats.get());
        // The screen is destroyed only after Steps.next has moved on, so the transaction must
        // outlive the seat screen.
        seats.pause().stop().destroy();
        assertNotNull(Steps.rat().getCurrentTransaction());
    }
}
