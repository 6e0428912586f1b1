package stub.legacy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import stub.StubServer;

/**
 * Stand-in for the CityLine ticketing server that the older app's CLAPIUtil calls over HTTPS: the
 * catalogue (master lists, movies, shows, prices), member and card-code login, and the booking
 * calls (seat holds, ticket types, charges, special offers, payment and confirmation). Each call
 * is a form POST to /&lt;action&gt; answered by XML (see CLAPIUtil). The data is built in code at
 * start: venues in the regions "1" to "4", movies on view from a week ago, shows from today over
 * six days (one after midnight), members and card codes. Sessions, holds and orders are kept and
 * every answer is computed from them. It also serves the seat plan page of each show, the card
 * payment page of non-members and plain poster images. Credentials arrive RSA-encrypted: the
 * stub decrypts them with the private half of the key whose public half is in the app's assets.
 */
public class CityLineStub extends StubServer {

    /** Inactivity after which a session has expired; a test may shorten it. */
    public volatile long sessionTimeoutMillis = 20 * 60 * 1000L;
    /** While set, logins fail with the system-problem code 99991, as when the member system is down; a test may set it. */
    public volatile boolean memberSystemDown;

    static final String[] VENDOR = {"116", "1", "YOUR_PASSWORD"};
    static final String DIRECTORS_CLUB = "11";
    static final int MAX_PER_TRANSACTION = 4;
    static final double HANDLING_FEE = 8.0, DIRECTORS_CLUB_FEE = 50.0;
    /** Ticket types: id, English and Chinese name, ticket code ("X" is the card discount). */
    static final String[][] TICKET_TYPES = {{"1", "Adult", "成人", "A"}, {"2", "Child / Senior", "小童 / 長者", "C"}, {"3", "BEA Card Discount", "東亞卡優惠", "X"}};
    /** The other master lists: tag, id, English and Chinese name. */
    static final String[][] MASTER = {{"CATEGORY", "1", "Movie", "電影"}, {"SUBCATEGORY", "1", "Drama", "劇情"}, {"SUBCATEGORY", "2", "Action", "動作"},
            {"PRESENTER", "1", "Harbour Films", "港灣電影"}, {"PRCZONE", "1", "Standard", "標準"}, {"COUNTRY", "1", "Hong Kong", "香港"}, {"COUNTRY", "2", "Macau", "澳門"},
            {"REGION", "1", "Hong Kong Island", "港島"}, {"REGION", "2", "Kowloon", "九龍"}, {"REGION", "3", "New Territories", "新界"}, {"REGION", "4", "Macau", "澳門"},
            {"DELIVERY_METHOD", "1", "By mail", "郵寄"}, {"DELIVERY_METHOD", "3", "Collect at the cinema", "戲院取票"}, {"PAYMENT_METHOD", "1", "Credit card", "信用卡"}};
    static final Map<String, Double> DELIVERY_FEES = Map.of("1", 20.0, "3", 0.0);
    static final String[] BEA_CARD_CODES = {"451234", "552233"};
    static final String OFFER_ID = "BEA01";

    final SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    final SimpleDateFormat parameterSdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    final SimpleDateFormat responseSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    final PrivateKey privateKey;
    final SecureRandom random = new SecureRandom();
    /** When the catalogue was built, and its version; nothing in it has changed since but a view end or sales start that a test moves and puts back. */
    final long lngBuilt = System.currentTimeMillis();
    final int intVersion = 1;

    final Map<String, Venue> venues = new LinkedHashMap<>();
    final Map<String, Movie> movies = new LinkedHashMap<>();
    final Map<String, Show> shows = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    int intSubId;

    static class Venue {
        String id, region, nameEng, nameTc, addrEng, addrTc, phone, lat, lon;
        String[][] facilities;
    }

    static class Movie {
        String id, nameEng, nameTc, category, screen, subCategory;
        int minutes;
        Date viewStart, viewEnd, salesStart;
        String[] venueIds;
        boolean available = true;
    }

    static class Show {
        String id;
        Movie movie;
        Venue venue;
        String[] facility;
        Date time;
        Map<String, Seat> seats;
    }

    static class Seat {
        Show show;
        String id, row, segment;
        int col;
        Session holder;
        String subId, typeId;
        double price;
        boolean sold;
    }

    static class Member {
        String deviceId, card;
        Date cardExpiry;
        boolean locked;
        int failures;
    }

    static class Session {
        String key, deviceId, memberId, authCode, offer, paidCard, delivery = "3";
        long lastAccess = System.currentTimeMillis();
        final Set<Seat> held = new LinkedHashSet<>();
    }

    /** A confirmed booking. */
    public static class Order {
        public String confirmationNo, showId, buyer;
        public List<String> seats = new ArrayList<>(), ticketTypes = new ArrayList<>();
        public double total;
    }

    public CityLineStub() {
        super(true);
        try {
            BigInteger modulus = new BigInteger(Files.readAllBytes(Paths.get("src/legacy/assets/raskey/1stint.dat")));
            BigInteger exponent = new BigInteger(Files.readAllBytes(Paths.get("stubs/server/stub/legacy/raskey-private.dat")));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
        } catch (Exception e) {
            throw new IllegalStateException("stub key", e);
        }
        venue("19", "1", "Central Pier Cinema", "中環碼頭戲院", "1 Pier Road, Central<br>Hong Kong", "香港中環碼頭道1號", "2123 4501", "22.2866", "114.1589",
                new String[][] {{"1901", "House 1", "一號院"}, {"1902", "Chaplin House", "差利院"}});
        venue("4", "2", "Nathan Cinema", "彌敦戲院", "300 Nathan Road, Kowloon", "九龍彌敦道300號", "2123 4502", "22.3193", "114.1694",
                new String[][] {{"401", "House 1", "一號院"}, {"402", "Hitchcock House", "希治閣院"}});
        venue(DIRECTORS_CLUB, "2", "Director's Club", "導演會所", "8 Canton Road, Tsim Sha Tsui", "尖沙咀廣東道8號", "2123 4503", "22.2977", "114.1722",
                new String[][] {{"1101", "Club House", "會所院"}});
        venue("7", "3", "Sha Tin Cinema", "沙田戲院", "18 Sha Tin Centre Street, Sha Tin", "沙田正街18號", "2123 4504", "22.3817", "114.1880",
                new String[][] {{"701", "House 1", "一號院"}, {"702", "House 2", "二號院"}});
        venue("1", "3", "Tsuen Wan Cinema", "荃灣戲院", "68 Castle Peak Road, Tsuen Wan", "荃灣青山公路68號", "2123 4505", "22.3707", "114.1135",
                new String[][] {{"101", "House 1", "一號院"}});
        venue("22", "4", "Taipa Cinema", "氹仔戲院", "50 Rua de Bragança, Taipa", "氹仔布拉干薩街50號", "2853 4506", "22.1560", "113.5560",
                new String[][] {{"2201", "House 1", "一號院"}});
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        movie("101", "Harbour Lights", "港灣燈火", "IIA", "2D", "1", 108, today, -7, 21, new String[] {"19", "4", "7", "22"}, 690, 975, 1300);
        movie("102", "Paper Dragons", "紙龍", "I", "3D", "2", 95, today, -7, 21, new String[] {"19", DIRECTORS_CLUB, "1"}, 660, 960, 1290);
        movie("103", "Kowloon Rain", "九龍雨", "III", "2D", "1", 112, today, -3, 14, new String[] {"4", "7", "1"}, 720, 1020, 1320);
        // Its late show starts at 00:30 of the next day.
        movie("104", "Midnight Ferry", "午夜渡輪", "IIB", "2D", "2", 101, today, -5, 21, new String[] {"19", "4", DIRECTORS_CLUB, "22"}, 840, 1160, 1470);
        movie("105", "Star Garden", "星之花園", "I", "2D", "1", 99, today, 10, 40, new String[0]);
        movie("106", "Silent Tide", "靜潮", "IIA", "2D", "1", 104, today, -7, 21, new String[0]);
        movies.get("106").available = false;
        members.put("10001", member("4111222233334444", 24));
        members.put("10002", member("4111222233335555", 24));
        members.get("10002").locked = true;
        members.put("10003", member("4111222233336666", -1));
        members.put("10004", member(null, 0));
        server.createContext("/", this::api);
        server.createContext("/seatplan/", this::seatPlan);
        server.createContext("/payment/", this::payment);
        server.createContext("/img/", this::image);
    }

    void venue(String id, String region, String nameEng, String nameTc, String addrEng, String addrTc, String phone, String lat, String lon, String[][] facilities) {
        Venue v = new Venue();
        v.id = id;
        v.region = region;
        v.nameEng = nameEng;
        v.nameTc = nameTc;
        v.addrEng = addrEng;
        v.addrTc = addrTc;
        v.phone = phone;
        v.lat = lat;
        v.lon = lon;
        v.facilities = facilities;
        venues.put(id, v);
    }

    /** A movie on view from today + viewFrom to today + viewTo days, shown daily for six days at the minutes given. */
    void movie(String id, String nameEng, String nameTc, String category, String screen, String subCategory, int minutes, Calendar today, int viewFrom, int viewTo,
            String[] venueIds, int... times) {
        Movie m = new Movie();
        m.id = id;
        m.nameEng = nameEng;
        m.nameTc = nameTc;
        m.category = category;
        m.screen = screen;
        m.subCategory = subCategory;
        m.minutes = minutes;
        m.viewStart = new Date(today.getTimeInMillis() + viewFrom * 86400000L);
        m.viewEnd = new Date(today.getTimeInMillis() + viewTo * 86400000L);
        m.venueIds = venueIds;
        movies.put(id, m);
        for (int day = 0; day < 6; day++) {
            for (String venueId : venueIds) {
                Venue v = venues.get(venueId);
                for (int minute : times) {
                    Show s = new Show();
                    s.id = String.valueOf(5001 + shows.size());
                    s.movie = m;
                    s.venue = v;
                    s.facility = v.facilities[(day + minute) % v.facilities.length];
                    s.time = new Date(today.getTimeInMillis() + day * 86400000L + minute * 60000L);
                    shows.put(s.id, s);
                }
            }
        }
    }

    Member member(String card, int months) {
        Member m = new Member();
        m.card = card;
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.MONTH, months);
        m.cardExpiry = expiry.getTime();
        return m;
    }

    /** The catalogue URL: the value for CLAPIUtil.BASE_URL. */
    public String apiUrl() {
        return baseUrl();
    }

    /** Registers a device for a member, as the device registration page does: its id is the member's login password. */
    public synchronized void registerDevice(String memberId, String deviceId) {
        members.get(memberId).deviceId = deviceId;
    }

    /** Moves a movie's view end, as the ticketing office does, and returns the one before. */
    public synchronized Date viewEnd(String movieId, Date end) {
        Date before = movies.get(movieId).viewEnd;
        movies.get(movieId).viewEnd = end;
        return before;
    }

    /** Moves the start of a movie's sales (null: a week before the catalogue was built), and returns the one before. */
    public synchronized Date salesStart(String movieId, Date start) {
        Date before = movies.get(movieId).salesStart;
        movies.get(movieId).salesStart = start;
        return before;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    /** @return how many seats sessions hold now */
    public synchronized int heldSeats() {
        int count = 0;
        for (Session s : sessions.values()) count += s.held.size();
        return count;
    }

    synchronized void api(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> p = params(body(exchange));
        String xml;
        try {
            xml = Set.of("login", "getMiscellaneous", "getShowGroupList", "getShowList", "getTicketPriceList").contains(action) ? catalogue(action, p) : transaction(action, p);
        } catch (IllegalArgumentException e) {
            xml = error(99991, "System problem: " + e.getMessage());
        }
        if (xml == null) {
            send(exchange, 404, "text/plain", "No action " + action);
        } else {
            send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESPONSE RESPONSETIME=\"" + responseSdf.format(new Date()) + "\">" + xml + "</RESPONSE>");
        }
    }

    String catalogue(String action, Map<String, String> p) {
        if (!VENDOR[0].equals(p.get("VENDOR_ID")) || !VENDOR[1].equals(p.get("AGENT_ID")) || !VENDOR[2].equals(decrypt(p.get("VENDOR_PASSWORD")))) {
            return error(10001, "Unknown vendor");
        }
        StringBuilder sb = new StringBuilder();
        switch (action) {
        case "login":
            return login(p);
        case "getMiscellaneous":
            // A delta since a retrieval time holds what changed after it, to the second.
            Date since = date(parameterSdf, p.get("SINCE"));
            if (since == null || lngBuilt / 1000 > since.getTime() / 1000) misc(sb, since == null ? "ACTIVE" : "UPDATE");
            return sb.toString();
        case "getShowGroupList":
            String version = p.get("VERSION");
            sb.append(tag("VERSION", String.valueOf(intVersion))).append("<SHOW_GROUP_LIST>");
            for (Movie m : movies.values()) {
                if ((version == null || intVersion > Integer.parseInt(version)) && matches(p, m)) showGroup(sb, m, version == null ? "ACTIVE" : "UPDATE");
            }
            return sb.append("</SHOW_GROUP_LIST>").toString();
        case "getShowList":
            version = p.get("VERSION");
            sb.append(tag("VERSION", String.valueOf(intVersion))).append("<SHOW_LIST>");
            for (Show s : shows.values()) {
                if ((version == null || intVersion > Integer.parseInt(version)) && matches(p, s)) show(sb, s, version == null ? "ACTIVE" : "UPDATE");
            }
            return sb.append("</SHOW_LIST>").toString();
        case "getTicketPriceList":
            sb.append("<TIXPRICE_LIST>");
            Show show = shows.get(p.get("SHOW_ID"));
            if (show != null && (p.get("PRICE_ZONE_ID") == null || p.get("PRICE_ZONE_ID").equals("1"))) {
                for (String[] type : offered(show)) {
                    sb.append("<TIXPRICE OID=\"").append(show.id).append('-').append(type[0]).append("\" STATUS=\"ACTIVE\"><TIXTYPE OID=\"").append(type[0]).append("\"/>")
                            .append(tag("PRICE", String.valueOf(price(show, type[0])))).append("</TIXPRICE>");
                }
            }
            return sb.append("</TIXPRICE_LIST>").toString();
        default:
            return null;
        }
    }

    String login(Map<String, String> p) {
        String memberId = p.get("MEMBER_ID"), authCode = null;
        if (p.get("DEVICE_ID") == null) return error(11001, "No device");
        if (memberSystemDown) return error(99991, "System problem");
        if (memberId != null) {
            Member m = members.get(memberId);
            if (m == null) return error(11002, "User not found");
            if (m.locked) return error(11003, "Account locked");
            if (!decrypt(p.get("PASSWORD")).equals(m.deviceId)) {
                if (++m.failures >= 3) m.locked = true;
                return error(11004, "Invalid password");
            }
            m.failures = 0;
            if (m.card == null) return error(11006, "No credit card");
            if (m.cardExpiry.before(new Date())) return error(11005, "Credit card expired");
        } else {
            authCode = decrypt(p.get("AUTH_CODE"));
            if (!List.of(BEA_CARD_CODES).contains(authCode)) return error(11002, "Card not found");
        }
        Session s = new Session();
        s.key = new BigInteger(64, random).toString(16);
        s.deviceId = p.get("DEVICE_ID");
        s.memberId = memberId;
        s.authCode = authCode;
        sessions.put(s.key, s);
        return tag("SERVICE_UNIQUE_KEY", s.key) + tag("SERVICE_NAME", "localhost:" + port()) + tag("ASC_ROLE_ID", memberId != null ? "MEMBER" : "NONMEMBER");
    }

    /** A booking call: the first two digits of its error codes name the call, and xx091 is an expired session. */
    String transaction(String action, Map<String, String> p) {
        Map<String, Integer> prefixes = Map.of("logout", 10, "releaseSeat", 10, "holdSeat", 12, "changeTicketType", 13, "prepareDiscountOffer", 14,
                "getSpecialOffer", 15, "setSpecialOffer", 15, "computeCharges", 16, "confirmPayment", 17, "getPaymentURL", 17);
        if (!prefixes.containsKey(action)) return null;
        int prefix = prefixes.get(action) * 1000;
        Session s = sessions.get(p.get("SESSION_KEY"));
        long now = System.currentTimeMillis();
        if (s != null && now - s.lastAccess > sessionTimeoutMillis) {
            end(s);
            s = null;
        }
        if (s == null || !s.deviceId.equals(p.get("DEVICE_ID"))) return error(prefix + 91, "Session expired");
        s.lastAccess = now;
        StringBuilder sb = new StringBuilder();
        switch (action) {
        case "logout":
            end(s);
            return "";
        case "releaseSeat":
            for (String showId : list(p.get("SHOW_IDS"))) {
                List<String> seatIds = list(p.get("SEAT_IDS_" + showId)), subIds = list(p.get("SUB_IDS_" + showId));
                for (int i = 0; i < seatIds.size(); i++) {
                    Seat seat = seat(showId, seatIds.get(i));
                    if (seat != null && seat.holder == s && seat.subId.equals(subIds.get(i))) free(seat);
                }
            }
            return "";
        case "holdSeat":
            Show show = shows.get(p.get("SHOW_ID"));
            if (show == null || !parameterSdf.format(show.time).equals(p.get("SHOW_DATETIME"))) return error(12001, "No such show");
            List<String> seatIds = list(p.get("SEAT_IDS")), typeIds = list(p.get("TIXTYPE_IDS")), prices = list(p.get("PRICES"));
            if (seatIds.isEmpty() || !sameSize(seatIds, typeIds, prices)) return error(12002, "Seats and tickets differ");
            if (s.held.size() + seatIds.size() > MAX_PER_TRANSACTION) return error(12004, "Too many seats");
            for (int i = 0; i < seatIds.size(); i++) {
                Seat seat = seat(show.id, seatIds.get(i));
                if (seat == null) return error(12003, "No such seat");
                if (seat.sold || seat.holder != null && seat.holder != s) return error(12009, "Seat held by another transaction");
                if (!priceValid(s, show, typeIds.get(i), prices.get(i))) return error(12010, "Wrong ticket type or price");
            }
            sb.append("<SEAT_LIST>");
            for (int i = 0; i < seatIds.size(); i++) {
                Seat seat = seat(show.id, seatIds.get(i));
                seat.holder = s;
                seat.subId = "H" + (++intSubId);
                seat.typeId = typeIds.get(i);
                seat.price = Double.parseDouble(prices.get(i));
                s.held.add(seat);
                seat(sb, seat);
            }
            return sb.append("</SEAT_LIST>").toString();
        case "changeTicketType":
            show = shows.get(p.get("SHOW_ID"));
            seatIds = list(p.get("SEAT_IDS"));
            List<String> subIds = list(p.get("SUB_IDS")), oldTypeIds = list(p.get("OLD_TIXTYPE_IDS")), oldPrices = list(p.get("OLD_PRICES"));
            typeIds = list(p.get("TIXTYPE_IDS"));
            prices = list(p.get("PRICES"));
            if (show == null || !sameSize(seatIds, subIds, oldTypeIds, oldPrices, typeIds, prices)) return error(13002, "Seats and tickets differ");
            for (int i = 0; i < seatIds.size(); i++) {
                Seat seat = seat(show.id, seatIds.get(i));
                if (seat == null || seat.holder != s || !seat.subId.equals(subIds.get(i)) || !seat.typeId.equals(oldTypeIds.get(i))
                        || seat.price != Double.parseDouble(oldPrices.get(i))) return error(13001, "Seat not held");
                if (!priceValid(s, show, typeIds.get(i), prices.get(i))) return error(13010, "Wrong ticket type or price");
            }
            for (int i = 0; i < seatIds.size(); i++) {
                Seat seat = seat(show.id, seatIds.get(i));
                seat.typeId = typeIds.get(i);
                seat.price = Double.parseDouble(prices.get(i));
            }
            return "";
        case "prepareDiscountOffer":
            if (s.held.isEmpty()) return error(14001, "No seat held");
            Set<Show> heldShows = new LinkedHashSet<>();
            for (Seat seat : s.held) heldShows.add(seat.show);
            sb.append("<SHOW_LIST>");
            for (Show heldShow : heldShows) {
                sb.append("<SHOW OID=\"").append(heldShow.id).append("\"><SEAT_LIST>");
                for (Seat seat : s.held) {
                    if (seat.show == heldShow) seat(sb, seat);
                }
                sb.append("</SEAT_LIST></SHOW>");
            }
            sb.append("</SHOW_LIST><TIXTYPE_LIST>");
            for (String[] type : TICKET_TYPES) {
                boolean offered = typeAllowed(s, type[0]);
                for (Show heldShow : heldShows) offered &= offered(heldShow).contains(type);
                if (offered) sb.append("<TIXTYPE OID=\"").append(type[0]).append("\"/>");
            }
            return sb.append("</TIXTYPE_LIST>").toString();
        case "getSpecialOffer":
            if (s.authCode == null || !"1".equals(p.get("COUNTRY"))) return error(15204, "No special offer");
            return "<SPECIAL_OFFER_LIST><SPECIAL_OFFER OID=\"" + OFFER_ID + "\">" + lang("DESC", "BEA card holders pay no booking fee.", "東亞信用卡客戶免收訂票手續費。")
                    + "</SPECIAL_OFFER></SPECIAL_OFFER_LIST>";
        case "setSpecialOffer":
            if (s.authCode == null || !OFFER_ID.equals(p.get("SPECIAL_OFFER_ID"))) return error(15205, "No such special offer");
            s.offer = OFFER_ID;
            return "";
        case "computeCharges":
            if (!DELIVERY_FEES.containsKey(p.get("DELIVERY_METHOD_ID"))) return error(16002, "No such delivery method");
            if (!"1".equals(p.get("PAYMENT_METHOD_ID"))) return error(16003, "No such payment method");
            if (s.held.isEmpty()) return error(16006, "No tickets for the seats");
            s.delivery = p.get("DELIVERY_METHOD_ID");
            double[] charges = charges(s);
            return tag("NO_OF_TICKET", String.valueOf(s.held.size())) + tag("TOTAL_TICKET_CHARGE", String.valueOf(charges[0]))
                    + tag("DELIVERY_CHARGE", String.valueOf(charges[1])) + tag("TOTAL_TICKET_AMOUNT", String.valueOf(charges[2])) + tag("MASKED_CARD", maskedCard(s));
        case "getPaymentURL":
            return tag("PAYMENT_URL", baseUrl() + "/payment/" + s.key);
        default:
            return confirm(s, p);
        }
    }

    String confirm(Session s, Map<String, String> p) {
        int count = 0;
        for (String showId : list(p.get("SHOW_IDS"))) {
            List<String> seatIds = list(p.get("SEAT_IDS_" + showId)), subIds = list(p.get("SUB_IDS_" + showId)), typeIds = list(p.get("TIXTYPE_IDS_" + showId)),
                    prices = list(p.get("PRICES_" + showId));
            if (!sameSize(seatIds, subIds, typeIds, prices)) return error(16006, "Seats and tickets differ");
            for (int i = 0; i < seatIds.size(); i++, count++) {
                Seat seat = seat(showId, seatIds.get(i));
                if (seat == null || seat.holder != s || !seat.subId.equals(subIds.get(i)) || !seat.typeId.equals(typeIds.get(i))
                        || seat.price != Double.parseDouble(prices.get(i))) return error(17001, "Seat not held");
            }
        }
        if (count == 0 || count != s.held.size() || !String.valueOf(count).equals(p.get("NO_OF_TICKET"))) return error(16006, "Seats and tickets differ");
        double[] charges = charges(s);
        if (Math.abs(charges[0] - Double.parseDouble(p.get("TOTAL_TICKET_CHARGE"))) > 0.005 || Math.abs(charges[1] - Double.parseDouble(p.get("DELIVERY_CHARGE"))) > 0.005
                || Math.abs(charges[2] - Double.parseDouble(p.get("TOTAL_TICKET_AMOUNT"))) > 0.005) return error(17003, "Amounts differ");
        if (s.authCode != null && s.paidCard == null) return error(17002, "Not paid");
        if (s.authCode != null && !s.paidCard.startsWith(s.authCode)) return error(89999, "Wrong credit card");
        Order order = new Order();
        order.confirmationNo = "UA" + (100001 + orders.size());
        order.buyer = s.memberId != null ? s.memberId : s.authCode;
        order.total = charges[2];
        for (Seat seat : s.held) {
            order.showId = seat.show.id;
            order.seats.add(seat.row + seat.col);
            order.ticketTypes.add(seat.typeId);
            seat.sold = true;
            seat.holder = null;
        }
        s.held.clear();
        orders.add(order);
        return tag("CONFIRMATION_NO", order.confirmationNo) + tag("MASKED_CARD", maskedCard(s));
    }

    /** @return the ticket charge (booking fee unless waived by the offer, plus the Director's Club fee), the delivery charge and the total */
    double[] charges(Session s) {
        double tickets = 0, charge = 0;
        for (Seat seat : s.held) {
            tickets += seat.price;
            charge += (s.offer != null ? 0 : HANDLING_FEE) + (seat.show.venue.id.equals(DIRECTORS_CLUB) ? DIRECTORS_CLUB_FEE : 0);
        }
        double delivery = DELIVERY_FEES.get(s.delivery);
        return new double[] {charge, delivery, tickets + charge + delivery};
    }

    String maskedCard(Session s) {
        String card = s.memberId != null ? members.get(s.memberId).card : s.paidCard;
        return card != null ? card.substring(0, 4) + "-XXXX-XXXX-" + card.substring(card.length() - 4) : s.authCode.substring(0, 4) + "-" + s.authCode.substring(4) + "XX-XXXX-XXXX";
    }

    /** Show prices: 65 by day, 85 from 18:00, 20 more in 3D, 150 at the Director's Club; children pay 20 less, card holders 15 less. */
    double price(Show show, String typeId) {
        Calendar c = Calendar.getInstance();
        c.setTime(show.time);
        double base = show.venue.id.equals(DIRECTORS_CLUB) ? 150 : (c.get(Calendar.HOUR_OF_DAY) >= 18 ? 85 : 65) + (show.movie.screen.equals("3D") ? 20 : 0);
        return typeId.equals("2") ? base - 20 : typeId.equals("3") ? base - 15 : base;
    }

    /** Members may not take the card discount types (codes X and Y). */
    boolean typeAllowed(Session s, String typeId) {
        for (String[] type : TICKET_TYPES) {
            if (type[0].equals(typeId)) return s.authCode != null || !type[3].equals("X") && !type[3].equals("Y");
        }
        return false;
    }

    boolean priceValid(Session s, Show show, String typeId, String price) {
        for (String[] type : offered(show)) {
            if (type[0].equals(typeId)) return typeAllowed(s, typeId) && price(show, typeId) == Double.parseDouble(price);
        }
        return false;
    }

    /** The ticket types a show is sold at: the card discount only in Hong Kong, not in Macau (region 4). */
    static List<String[]> offered(Show show) {
        List<String[]> types = new ArrayList<>();
        for (String[] type : TICKET_TYPES) {
            if (!type[3].equals("X") || !show.venue.region.equals("4")) types.add(type);
        }
        return types;
    }

    void end(Session s) {
        for (Seat seat : new ArrayList<>(s.held)) free(seat);
        sessions.remove(s.key);
    }

    void free(Seat seat) {
        seat.holder.held.remove(seat);
        seat.holder = null;
        seat.subId = null;
    }

    /** @return the seat of the show, its seats laid out on first use: rows of ten in two blocks, or a small club house */
    Seat seat(String showId, String seatId) {
        Show show = shows.get(showId);
        if (show == null) return null;
        if (show.seats == null) {
            show.seats = new LinkedHashMap<>();
            boolean club = show.venue.id.equals(DIRECTORS_CLUB);
            int rows = club ? 3 : 6, cols = club ? 6 : 10;
            for (int r = 1; r <= rows; r++) {
                for (int c = 1; c <= cols; c++) {
                    Seat seat = new Seat();
                    seat.show = show;
                    seat.id = String.valueOf(r * 100 + c);
                    seat.row = String.valueOf((char) ('A' + r - 1));
                    seat.col = c;
                    seat.segment = seat.row + (c <= cols / 2 ? "L" : "R");
                    show.seats.put(seat.id, seat);
                }
            }
        }
        return show.seats.get(seatId);
    }

    boolean matches(Map<String, String> p, Movie m) {
        boolean atVenue = p.get("VENUE_ID") == null;
        for (Show s : shows.values()) atVenue |= s.movie == m && s.venue.id.equals(p.get("VENUE_ID"));
        return atVenue && is(p, "SHOW_GROUP_ID", m.id) && is(p, "CATEGORY_ID", "1") && is(p, "SUBCATEGORY_ID", m.subCategory)
                && !m.viewEnd.before(orMin(date(parameterSdf, p.get("FROM")))) && !m.viewStart.after(orMax(date(parameterSdf, p.get("TO"))));
    }

    boolean matches(Map<String, String> p, Show s) {
        return is(p, "SHOW_GROUP_ID", s.movie.id) && is(p, "SHOW_SERIES_ID", series(s)) && is(p, "SHOW_ID", s.id) && is(p, "VENUE_FACILITY_ID", s.facility[0])
                && is(p, "VENUE_ID", s.venue.id) && !s.time.before(orMin(date(parameterSdf, p.get("FROM")))) && !s.time.after(orMax(date(parameterSdf, p.get("TO"))));
    }

    static boolean is(Map<String, String> p, String name, String value) {
        return p.get(name) == null || p.get(name).equals(value);
    }

    static Date orMin(Date d) {
        return d == null ? new Date(Long.MIN_VALUE) : d;
    }

    static Date orMax(Date d) {
        return d == null ? new Date(Long.MAX_VALUE) : d;
    }

    static String series(Show s) {
        return s.movie.id + "-" + s.facility[0];
    }

    void misc(StringBuilder sb, String status) {
        sb.append("<MASTER_INFO_LIST>");
        String open = null;
        for (String[] item : MASTER) {
            if (!item[0].equals(open)) {
                if (open != null) sb.append("</").append(open).append("_LIST>");
                sb.append('<').append(open = item[0]).append("_LIST>");
            }
            sb.append(open(item[0], item[1], status)).append(lang("NAME", item[2], item[3])).append("</").append(item[0]).append('>');
        }
        sb.append("</").append(open).append("_LIST><VENUE_LIST>");
        // SEQ orders the venue list by region; the venues of one region share it.
        for (Venue v : venues.values()) {
            sb.append(open("VENUE", v.id, status)).append(lang("NAME", v.nameEng, v.nameTc)).append(lang("ADDRESS", v.addrEng, v.addrTc))
                    .append("<REGION OID=\"").append(v.region).append("\"/>").append(tag("PHONE1", v.phone)).append(tag("LATITUDE", v.lat))
                    .append(tag("LONGITUDE", v.lon)).append(tag("SEQ", v.region)).append("</VENUE>");
        }
        sb.append("</VENUE_LIST><VENUE_FACILITY_LIST>");
        for (Venue v : venues.values()) {
            for (String[] f : v.facilities) {
                sb.append(open("VENUE_FACILITY", f[0], status)).append(lang("NAME", f[1], f[2])).append("<VENUE OID=\"").append(v.id).append("\"/></VENUE_FACILITY>");
            }
        }
        sb.append("</VENUE_FACILITY_LIST><TIXTYPE_LIST>");
        for (String[] type : TICKET_TYPES) {
            sb.append(open("TIXTYPE", type[0], status)).append(lang("NAME", type[1], type[2])).append(tag("TICKET_CODE", type[3])).append("</TIXTYPE>");
        }
        sb.append("</TIXTYPE_LIST></MASTER_INFO_LIST>");
    }

    void showGroup(StringBuilder sb, Movie m, String status) {
        String thumbnail = baseUrl() + "/img/" + m.id + "-120x170.png", large = baseUrl() + "/img/" + m.id + "-320x460.png";
        sb.append(open("SHOW_GROUP", m.id, status)).append(lang("NAME", m.nameEng, m.nameTc))
                .append(lang("DESC", "<p>" + m.nameEng + ": a story of the city by night.</p>", "<p>" + m.nameTc + "：城市夜色的故事。</p>"))
                .append(lang("DURATION", m.minutes + " mins", m.minutes + "分鐘")).append(lang("FILM_CATEGORY", m.category, m.category))
                .append(lang("SCREEN_TYPE", m.screen, m.screen)).append(lang("FILM_SUBTITLE", "Chinese and English", "中英文字幕"))
                .append(lang("DIRECTOR", "Lee Ka Ming", "李家明")).append(lang("CAST", "Chan Wing, Wong Mei", "陳永、黃美"))
                .append(tag("START_DATETIME", showSdf.format(m.viewStart))).append(tag("END_DATETIME", showSdf.format(m.viewEnd)))
                .append(tag("VIEW_START_DATETIME", showSdf.format(m.viewStart))).append(tag("VIEW_END_DATETIME", showSdf.format(m.viewEnd)))
                .append(lang("THUMBNAIL", thumbnail, thumbnail)).append(lang("LARGE_IMAGE", large, large))
                .append("<PAYMENT_METHOD_LIST><PAYMENT_METHOD OID=\"1\"/></PAYMENT_METHOD_LIST><DELIVERY_METHOD_LIST><DELIVERY_METHOD OID=\"3\"/></DELIVERY_METHOD_LIST>")
                .append("<CATEGORY_LIST><CATEGORY OID=\"1\"/></CATEGORY_LIST><SUBCATEGORY_LIST><SUBCATEGORY OID=\"").append(m.subCategory).append("\"/></SUBCATEGORY_LIST>")
                .append(tag("AVAILABLE", m.available ? "Y" : "N")).append("</SHOW_GROUP>");
    }

    void show(StringBuilder sb, Show s, String status) {
        boolean free = s.seats == null;
        for (Seat seat : free ? List.<Seat>of() : s.seats.values()) free |= !seat.sold;
        sb.append(open("SHOW", s.id, status)).append(lang("NAME", s.movie.nameEng, s.movie.nameTc)).append("<SHOW_GROUP OID=\"").append(s.movie.id)
                .append("\"/><SHOW_SERIES ID=\"").append(series(s)).append("\"/>").append(tag("SHOWDATETIME", showSdf.format(s.time)))
                .append(lang("DURATION", s.movie.minutes + " mins", s.movie.minutes + "分鐘"))
                .append(tag("SALES_START_DATETIME", parameterSdf.format(s.movie.salesStart != null ? s.movie.salesStart : new Date(lngBuilt - 7 * 86400000L)))).append(tag("SALES_END_DATETIME", parameterSdf.format(s.time)))
                .append("<VENUE CODE=\"").append(s.venue.id).append("\"/><VENUE_FACILITY CODE=\"").append(s.facility[0]).append("\"/>")
                .append(tag("SEAT_NATURE", "RESERVED")).append(tag("SEAT_SELECTION", "Y")).append("<TIXPRICE_LIST>");
        for (String[] type : offered(s)) sb.append("<TIXPRICE OID=\"").append(s.id).append('-').append(type[0]).append("\"/>");
        sb.append("</TIXPRICE_LIST><TIXMAX_LIST><TIXMAX>").append(tag("TYPE", "PER TRANSACTION")).append(tag("MAX", String.valueOf(MAX_PER_TRANSACTION)))
                .append("</TIXMAX><TIXMAX>").append(tag("TYPE", "PER MEMBER")).append(tag("MAX", "8"))
                .append("</TIXMAX></TIXMAX_LIST>").append(tag("SEAT_PLAN", baseUrl() + "/seatplan/" + s.id)).append(tag("AVAILABLE", free ? "Y" : "N")).append("</SHOW>");
    }

    static void seat(StringBuilder sb, Seat seat) {
        sb.append("<SEAT OID=\"").append(seat.id).append("\">").append(tag("SUB_ID", seat.subId)).append("<TIXTYPE OID=\"").append(seat.typeId).append("\"/>")
                .append(tag("PRICE", String.valueOf(seat.price))).append("<DETAIL>").append(tag("ROW", seat.row)).append(tag("COL", String.valueOf(seat.col)))
                .append("</DETAIL></SEAT>");
    }

    /** The seat plan: each seat that can still be chosen has class "seat" and the attributes that the app's function.js hands to the app. */
    synchronized void seatPlan(HttpExchange exchange) throws IOException {
        String showId = exchange.getRequestURI().getPath().substring("/seatplan/".length());
        if (!shows.containsKey(showId)) {
            send(exchange, 404, "text/plain", "No show " + showId);
            return;
        }
        seat(showId, "");
        StringBuilder sb = new StringBuilder("<HTML><HEAD><TITLE>Seat plan</TITLE><STYLE type=\"text/css\">TD{width:28px;height:28px;text-align:center;font-size:11px}"
                + "TH{color:#ffffff}.seat{background:#2e7d32;color:#ffffff}.selected{background:#f9a825;color:#000000}.taken{background:#616161;color:#bdbdbd}"
                + "</STYLE></HEAD><BODY><DIV style=\"color:#ffffff;text-align:center\">SCREEN</DIV><TABLE id=\"seatplan\" align=\"center\">");
        String row = null, segment = null;
        for (Seat seat : shows.get(showId).seats.values()) {
            if (!seat.row.equals(row)) {
                sb.append(row == null ? "" : "</TR>").append("<TR><TH>").append(row = seat.row).append("</TH>");
            } else if (!seat.segment.equals(segment)) {
                sb.append("<TD></TD>");
            }
            segment = seat.segment;
            if (seat.sold || seat.holder != null) {
                sb.append("<TD class=\"taken\">").append(seat.col).append("</TD>");
            } else {
                sb.append("<TD class=\"seat\" seatid=\"").append(seat.id).append("\" segmentid=\"").append(seat.segment).append("\" sortorder=\"").append(seat.col)
                        .append("\" ticketkey=\"").append(showId).append('-').append(seat.id).append("\">").append(seat.col).append("</TD>");
            }
        }
        send(exchange, 200, "text/html", sb.append("</TR></TABLE></BODY></HTML>").toString());
    }

    /**
     * The non-member's card payment: /payment/&lt;key&gt; is the form, /payment/pay takes the card and
     * leads to /payment/inprogress, the page whose URL tells the app that the payment is made.
     * Whether the card is the one whose code the login gave is checked at confirmation.
     */
    synchronized void payment(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/payment/".length());
        Map<String, String> q = query(exchange);
        Session s = sessions.get(path.equals("pay") || path.equals("inprogress") ? q.get("key") : path);
        if (s == null) {
            send(exchange, 404, "text/html", "<html><body>Session expired. <a href=\"/payment/exit.jsp\">Close</a></body></html>");
        } else if (path.equals("pay")) {
            String card = q.getOrDefault("card", "").replaceAll("[^0-9]", "");
            if (card.length() < 13) {
                send(exchange, 400, "text/html", "<html><body>Invalid card number. <a href=\"/payment/" + s.key + "\">Back</a></body></html>");
                return;
            }
            s.paidCard = card;
            exchange.getResponseHeaders().set("Location", baseUrl() + "/payment/inprogress?key=" + s.key);
            send(exchange, 302, "text/html", "");
        } else if (path.equals("inprogress")) {
            send(exchange, 200, "text/html", "<html><body>Payment in progress. Please return to the app.</body></html>");
        } else {
            send(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"/payment/pay\"><input type=\"hidden\" name=\"key\" value=\"" + s.key
                    + "\">Amount: $" + charges(s)[2] + "<br>Card number <input name=\"card\"><br>Expiry (MM/YY) <input name=\"expiry\"><br>"
                    + "<input type=\"submit\" value=\"Pay\"> <a href=\"/payment/exit.jsp\">Cancel</a></form></body></html>");
        }
    }

    /** /img/&lt;movie&gt;-&lt;w&gt;x&lt;h&gt;.png: a poster in the movie's own plain colour. */
    void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "").split("[-x]");
        int[] colours = {0x1565c0, 0xc62828, 0x2e7d32, 0x6a1b9a, 0xef6c00};
        if (parts.length != 3 || !movies.containsKey(parts[0])) {
            send(exchange, 404, "text/plain", "No image");
            return;
        }
        png(exchange, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), colours[Math.floorMod(parts[0].hashCode(), colours.length)]);
    }

    /** @throws IllegalArgumentException when the text was not encrypted with the app's key */
    String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("credentials not readable");
        }
    }

    Date date(SimpleDateFormat sdf, String text) {
        try {
            return text == null ? null : sdf.parse(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    static boolean sameSize(List<?>... lists) {
        for (List<?> l : lists) {
            if (l.size() != lists[0].size()) return false;
        }
        return true;
    }

    static List<String> list(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<>() : List.of(joined.split(","));
    }

    static String error(int code, String message) {
        return "<ERROR>" + tag("CODE", String.valueOf(code)) + tag("MESSAGE", message) + "</ERROR>";
    }

    static String open(String tag, String id, String status) {
        return "<" + tag + " OID=\"" + id + "\" STATUS=\"" + status + "\">";
    }

    static String lang(String tag, String eng, String tc) {
        return "<" + tag + ">" + tag("ENG", eng) + tag("TC", tc) + "</" + tag + ">";
    }

    static String tag(String tag, String text) {
        return "<" + tag + ">" + (text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</" + tag + ">";
    }
}
