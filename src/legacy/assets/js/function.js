/*
 * The seat plan page's script, put into the page by the app (ShowDetailActivity and
 * SelectSeatActivity), which also makes the body call init() on load. Each seat that can be
 * chosen is an element of class "seat" with the attributes seatid, segmentid, sortorder and
 * ticketkey. A tap asks the app through its bridge object ViewController, whose answer says
 * whether the seat is chosen now; a chosen seat has the class "selected".
 * The app inserts this text as a regular expression replacement, so it holds no dollar sign and
 * no backslash.
 */
function init() {
	jQuery('.seat').each(function () {
		var seat = jQuery(this);
		seat.click(function () {
			var chosen = window.ViewController.addSeat(seat.attr('seatid'), seat.attr('segmentid'),
					seat.attr('sortorder'), seat.attr('ticketkey'));
			seat.toggleClass('selected', chosen);
		});
	});
	window.ViewController.setWidth(document.body.scrollWidth);
}
