/*
 * Builds all its data in the constructor (films, cinema groups, shows from schedule() and
 * members), then maps each path to a handler through context(), which runs the handler under the
 * instance lock, turns a Refused into its status and body and any other runtime exception into a
 * 400 JSON answer. The public methods are synchronized on the same lock, so calls from tests and
 * from the handlers never interleave. An order moves through the shared orders map and each Show's
 * seats array: POST tickets makes an Order under the userSessionId and sets the cookie,
 * order/seats writes that id into the picked seats, and pay() needs those seats, turns them into
 * SOLD and removes the order, while DELETE or a new POST releases them. The seats sold in advance
 * come from a shuffle seeded with the show id, and ids are numbered from 10001 in schedule order,
 * so the same seats are taken on every run.
 */
package stub.app;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.zalvevo.helper.creditcard.Luhn;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stub.StubServer;

/**
 * Stand-in for the app's remote side: its REST API (server/APIInterface) and the web pages that
 * its WebViews load (seat plan, payment form, news and the other information pages), served over
 * HTTPS on localhost. It holds films, cinemas, show times, members and ticket orders, and computes
 * each answer from them: seat availability, ticket prices, orders and their seats, card checks
 * and bookings. Show times are relative to the day the server is made, so they stay current.
 * Members: 91234567/pass1234 (free), 92345678/pass2345 (normal), 93456789/pass3456 (star).
 */
public class ApiStub extends StubServer {

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** Every house has these rows and columns; the last row is area 2, the VIP seats. */
    private static final int ROWS = 6, COLUMNS = 10;
    private static final String[] AREA_CODES = {null, "0000000001", "0000000002"};
    private static final int BOOKING_FEE_CENTS = 800;
    /** Shares of each house sold before the server starts, taken in turn by a schedule's shows. */
    private static final double[] SOLD_SHARES = {0.2, 0.6, 0.9, 1.0, 0.4};
    /** The holder of a seat sold to someone else. */
    private static final String SOLD = "";
    /** Card BIN prefixes that each voucher product code (a card offer's ticket type) accepts. */
    private static final Map<String, List<String>> VOUCHER_BINS = Map.of("BANKCARD", List.of("411111", "555555"), "PLATINUMCARD", List.of("555555"));
    private static final String[] FILM_TEXT = {"title", "titleAlt", "genreName", "genreNameAlt", "language", "languageAlt",
            "actorsList", "actorsListAlt", "directorsList", "directorsListAlt", "synopsis", "synopsisAlt"};

    /** The dictionary that "strings" serves: the app's bundled one with the server's own texts over some keys. */
    public final Map<String, Map<String, String>> strings;
    private String latestVersion = "2.7.4";

    private final LocalDate today = LocalDate.now();
    private final List<Map<String, Object>> films = new ArrayList<>();
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final Map<String, Map<String, Object>> cinemas = new LinkedHashMap<>();
    private final Map<String, Show> shows = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** vistaUserSessionId of each member's latest login → the member's number. */
    private final Map<String, String> memberSessions = new HashMap<>();
    /** Orders not yet paid, by userSessionId. */
    private final Map<String, Order> orders = new HashMap<>();
    private int nextBookingNumber = 500001;

    public ApiStub() {
        super(true);
        try (Reader in = Files.newBufferedReader(Paths.get("src/main/res/raw/localize_string.json"))) {
            strings = GSON.fromJson(in, new TypeToken<LinkedHashMap<String, Map<String, String>>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("localize_string.json", e);
        }
        strings.put("dlg_house_policy", texts("<b>House rules</b><br>No food from outside. Tickets are not refundable.",
                "<b>院規</b><br>不准攜帶外來食物。戲票售出概不退換。", "<b>院规</b><br>不准携带外来食物。戏票售出概不退换。"));
        strings.put("setting_share_body", texts("Book your next film on the go: ", "隨時隨地訂戲票：", "随时随地订戏票："));

        film("F001", -10, "IIA", 128, "Vx7Sm2Kf9Qa", "長途航程", "The Long Voyage", "劇情", "Drama", "粵語", "Cantonese",
                "黃家明、林嘉欣", "Wong Ka Ming, Lam Ka Yan", "陳志強", "Chan Chi Keung",
                "一名老船長帶着孫女作最後一次遠航。", "An old captain takes his granddaughter on one last voyage.");
        film("F002", -3, "IIB", 105, "Qp3Ld8Zr1Tm", "午夜花園", "Midnight Garden", "懸疑", "Mystery", "英語", "English",
                "艾瑪・格雷", "Emma Grey", "約翰・里德", "John Reed",
                "每到午夜，花園裏的雕像都會移動。", "At midnight the statues in the garden move.");
        film("F003", 0, "III", 118, "", "紙老虎", "Paper Tigers", "動作", "Action", "粵語", "Cantonese",
                "梁國華", "Leung Kwok Wah", "何文傑", "Ho Man Kit",
                "兩個騙徒捲入一宗黑幫交易。", "Two con men are caught in a gang deal.");
        film("F004", 14, "I", 96, "Ny5Wc2Hb7Ke", "北極光", "Northern Lights", "動畫", "Animation", "英語", "English",
                "（配音）莉莉・史密斯", "(voice) Lily Smith", "彼得・楊", "Peter Young",
                "小狐狸出發尋找北極光。", "A little fox sets out to find the northern lights.");
        film("F005", 30, "IIA", 112, "", "潮與石", "Tide and Stone", "愛情", "Romance", "粵語", "Cantonese",
                "周美玲", "Chow Mei Ling", "李志偉", "Lee Chi Wai",
                "漁村裏一段跨越三十年的愛情。", "A love story across thirty years in a fishing village.");

        group("HKI", "港島", "Hong Kong Island");
        cinema("1001", "22.2855", "114.1577", "21000001", "海濱戲院", "Harbourfront Cinema", "中環海濱道1號", "1 Harbour Road, Central", "1", "2", "3");
        cinema("1002", "22.2783", "114.1658", "21000002", "金鐘戲院", "Queensway Cinema", "金鐘道88號", "88 Queensway, Admiralty", "1", "2");
        group("KLN", "九龍", "Kowloon");
        cinema("2001", "22.3236", "114.2140", "21000003", "九龍灣戲院", "Kowloon Bay Cinema", "九龍灣宏照道8號", "8 Wang Chiu Road, Kowloon Bay", "1", "2");
        cinema("0000", "22.2950", "114.1720", "21000004", "銀河影院", "Galaxy Cinemas", "尖沙咀廣東道3號", "3 Canton Road, Tsim Sha Tsui");
        group("NT", "新界", "New Territories");
        cinema("3001", "22.3817", "114.1880", "21000005", "沙田戲院", "Shatin Cinema", "沙田正街18號", "18 Sha Tin Centre Street, Sha Tin", "1", "2");
        cinema("3002", "22.3916", "113.9770", "21000006", "屯門戲院", "Tuen Mun Cinema", "屯門屯順街1號", "1 Tuen Shun Street, Tuen Mun", "1");

        schedule("F001", "1001", "1", "2D", 9500, new int[]{0, 1, 2, 4}, "11:30", "14:20", "17:10", "20:00");
        schedule("F001", "2001", "2", "2D", 9500, new int[]{0, 1, 3}, "13:00", "19:30");
        schedule("F002", "1002", "1", "3D", 11000, new int[]{0, 1, 2}, "12:15", "15:45", "21:30");
        schedule("F002", "2001", "1", "3D", 11000, new int[]{0, 2}, "16:00", "22:10");
        schedule("F003", "3001", "2", "IMAX", 13500, new int[]{1, 2, 5}, "18:40", "21:50");
        schedule("F003", "1001", "3", "IMAX", 13500, new int[]{0, 1}, "10:30", "23:00");

        member("91234567", "pass1234", "free", "Chan Tai Man", "M", "1990-05-01", 0);
        member("92345678", "pass2345", "normal", "Wong Siu Ming", "F", "1985-11-20", 1200);
        member("93456789", "pass3456", "star", "Lee Ka Yan", "F", "1978-02-14", 8800);

        context("/api/v2/login", ex -> login(params(body(ex))));
        context("/api/v3/movies", ex -> movies(query(ex)));
        context("/api/v2/cinemaGroups", ex -> obj("status", 1, "results", groups));
        context("/api/v2/cinema", ex -> obj("status", 1, "results", cinema(query(ex).get("cinemaId"))));
        context("/api/v2/warningMessage", ex -> warning(show(query(ex).get("cinemaId"), query(ex).get("sessionId"))));
        context("/api/v2/tickets", this::tickets);
        context("/api/v2/order/seats", ex -> setSeats(GSON.fromJson(body(ex), JsonObject.class)));
        context("/api/v2/payment/checkCardBin", ex -> checkCardBin(GSON.fromJson(body(ex), JsonObject.class)));
        context("/api/v2/checkUpdate", ex -> checkUpdate(query(ex)));
        context("/strings", ex -> strings);
        context("/", this::page);
        server.createContext("/images/", this::image);
    }

    /** Makes the update check ask for an update when the app's version is older than this one. */
    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** Whether an order made under this userSessionId is still held (not paid, not cancelled). */
    public synchronized boolean holds(String userSessionId) {
        return orders.containsKey(userSessionId);
    }

    // ---- data

    private void film(String id, int openingDays, String rating, int runTime, String youtubeId, String... text) {
        Map<String, Object> film = obj("filmId", id, "rating", rating, "runTime", runTime, "genreId", text[3].toUpperCase(),
                "openingDate", TIME.format(today.plusDays(openingDays).atStartOfDay()), "imageUrl", baseUrl() + "/images/film/" + id + ".png",
                "trailerUrl", youtubeId.isEmpty() ? null : "https://www.youtube.com/watch?v=" + youtubeId);
        for (int i = 0; i < FILM_TEXT.length; i++) film.put(FILM_TEXT[i], text[i]);
        films.add(film);
    }

    private void group(String id, String nameChi, String nameEng) {
        groups.add(obj("groupId", id, "groupNameChi", nameChi, "groupNameEng", nameEng, "cinemas", new ArrayList<>()));
    }

    /** Adds a cinema to the last group. */
    @SuppressWarnings("unchecked")
    private void cinema(String siteId, String latitude, String longitude, String phone, String nameChi, String nameEng,
                        String addressChi, String addressEng, String... houseIds) {
        Map<String, Object> cinema = obj("siteId", siteId, "siteNameChi", nameChi, "siteNameEng", nameEng, "cinemaNameChi", nameChi,
                "cinemaNameEng", nameEng, "addressChi", addressChi, "addressEng", addressEng, "latitude", latitude, "longitude", longitude,
                "phoneNumber", phone, "imageUrl", baseUrl() + "/images/cinema/" + siteId + ".png", "houseIds", Arrays.asList(houseIds));
        cinemas.put(siteId, cinema);
        ((List<Object>) groups.get(groups.size() - 1).get("cinemas")).add(cinema);
    }

    private void schedule(String filmId, String siteId, String house, String format, int price, int[] days, String... times) {
        Map<String, Object> film = films.stream().filter(f -> f.get("filmId").equals(filmId)).findFirst().get();
        int turn = 0;
        for (int day : days) {
            for (String time : times) {
                Show show = new Show(String.valueOf(10001 + shows.size()), film, cinemas.get(siteId), house, format, price,
                        today.plusDays(day).atTime(LocalTime.parse(time)));
                List<Integer> seats = new ArrayList<>();
                for (int i = 0; i < show.seats.length; i++) seats.add(i);
                Collections.shuffle(seats, new Random(Long.parseLong(show.id)));
                int sold = (int) Math.round(SOLD_SHARES[turn++ % SOLD_SHARES.length] * seats.size());
                for (int i : seats.subList(0, sold)) show.seats[i] = SOLD;
                shows.put(show.id, show);
            }
        }
    }

    private void member(String number, String password, String type, String name, String gender, String birthday, int bonus) {
        members.put(number, obj("cardNumber", "8800" + number, "memberId", "M" + number, "username", name, "email",
                name.toLowerCase().replace(' ', '.') + "@mail.example", "gender", gender, "mobile", number, "birthday", birthday,
                "age", Period.between(LocalDate.parse(birthday), today).getYears(), "memberType", type,
                "memberLevelId", String.valueOf(List.of("free", "normal", "star").indexOf(type) + 1), "vistaMemberId", "V" + number,
                "bonusPoint", bonus));
        passwords.put(number, password);
    }

    /** One screening: its film, cinema and house, its regular price, and who holds each seat. */
    private static final class Show {
        final String id, house, format;
        final Map<String, Object> film, cinema;
        final int price;
        final LocalDateTime time;
        /** Row by row: null when free, SOLD, or the userSessionId of the order that holds the seat. */
        final String[] seats = new String[ROWS * COLUMNS];

        Show(String id, Map<String, Object> film, Map<String, Object> cinema, String house, String format, int price, LocalDateTime time) {
            this.id = id;
            this.film = film;
            this.cinema = cinema;
            this.house = house;
            this.format = format;
            this.price = price;
            this.time = time;
        }

        String siteId() {
            return (String) cinema.get("siteId");
        }

        /** Seats in the area (0 for all) that are free or held by the given order. */
        int free(String userSessionId, int area) {
            int free = 0;
            for (int i = 0; i < seats.length; i++) {
                if ((area == 0 || area(i) == area) && (seats[i] == null || seats[i].equals(userSessionId))) free++;
            }
            return free;
        }

        Map<String, Object> json() {
            return obj("sessionId", id, "filmId", film.get("filmId"), "title", film.get("title"), "titleAlt", film.get("titleAlt"),
                    "imageUrl", film.get("imageUrl"), "rating", film.get("rating"), "language", film.get("language"),
                    "languageAlt", film.get("languageAlt"), "cinemaId", siteId(), "siteId", siteId(), "cinemaName", cinema.get("cinemaNameChi"),
                    "cinemaNameAlt", cinema.get("cinemaNameEng"), "screenNumber", house, "screenName", house + "號影院",
                    "screenNameAlt", "House " + house, "movieFormat", format, "movieFormatAlt", format, "regularPrice", price,
                    "seatsAvailable", free(null, 0) / (float) seats.length, "showTime", TIME.format(time));
        }
    }

    /** Tickets chosen for a show under a userSessionId, and the seats they hold once picked. */
    private static final class Order {
        final String id;
        final Show show;
        final int area;
        final List<Map<String, Object>> tickets;
        int[] seats;

        Order(String id, Show show, int area, List<Map<String, Object>> tickets) {
            this.id = id;
            this.show = show;
            this.area = area;
            this.tickets = tickets;
        }

        int total() {
            return tickets.stream().mapToInt(t -> (int) t.get("priceInCents") + BOOKING_FEE_CENTS).sum();
        }

        void release() {
            for (int i = 0; i < show.seats.length; i++) {
                if (id.equals(show.seats[i])) show.seats[i] = null;
            }
            seats = null;
        }
    }

    private static int area(int seat) {
        return seat / COLUMNS == ROWS - 1 ? 2 : 1;
    }

    private static String label(int seat) {
        return (char) ('A' + seat / COLUMNS) + String.valueOf(seat % COLUMNS + 1);
    }

    // ---- REST answers

    private Object login(Map<String, String> form) {
        String number = form.get("number");
        if (!members.containsKey(number) || !Objects.equals(passwords.get(number), form.get("password"))) {
            throw new Refused(401, obj("status", 0));
        }
        Map<String, Object> member = new LinkedHashMap<>(members.get(number));
        String session = UUID.randomUUID().toString().replace("-", "");
        memberSessions.values().remove(number);
        memberSessions.put(session, number);
        member.put("token", UUID.randomUUID().toString().replace("-", ""));
        member.put("vistaUserSessionId", session);
        return obj("status", 1, "results", member);
    }

    /** Films showing (ava=true) or coming (ava=false), or one film by filmId; or, with groupBy=1, a cinema's shows by date. */
    private Object movies(Map<String, String> query) {
        if ("1".equals(query.get("groupBy"))) {
            Map<String, Object> cinema = cinema(query.get("cinemaId"));
            List<String> houses = Arrays.asList(query.getOrDefault("houseIds", "").split(":"));
            return obj("status", 1, "results", byDate(s -> s.cinema == cinema && houses.contains(s.house), true));
        }
        String filmId = query.get("filmId");
        String startOfToday = TIME.format(today.atStartOfDay());
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> film : films) {
            boolean showing = ((String) film.get("openingDate")).compareTo(startOfToday) <= 0;
            if (filmId != null ? !filmId.equals(film.get("filmId")) : showing != "true".equals(query.get("ava"))) continue;
            Map<String, Object> answer = new LinkedHashMap<>(film);
            answer.put("isOnSale", shows.values().stream().anyMatch(s -> s.film == film));
            if ("true".equals(query.get("includeSessions"))) answer.put("sessionsGroupedInDate", byDate(s -> s.film == film, false));
            results.add(answer);
        }
        return obj("status", 1, "results", results);
    }

    /** The chosen shows by day ("yyyyMMdd", in order), in groups per film or per cinema, each in time order. */
    private Map<String, List<Object>> byDate(Predicate<Show> chosen, boolean perFilm) {
        Map<String, Map<String, Map<String, Object>>> days = new TreeMap<>();
        shows.values().stream().filter(chosen).sorted(Comparator.comparing((Show s) -> s.time)).forEach(show -> {
            Map<String, Object> of = perFilm ? show.film : show.cinema;
            String id = (String) (perFilm ? of.get("filmId") : of.get("siteId"));
            days.computeIfAbsent(DAY.format(show.time), d -> new LinkedHashMap<>())
                    .computeIfAbsent(id, g -> obj("groupId", id, "name", of.get(perFilm ? "title" : "cinemaNameChi"),
                            "nameAlt", of.get(perFilm ? "titleAlt" : "cinemaNameEng"), "sessionList", new ArrayList<>()));
            castList(days.get(DAY.format(show.time)).get(id).get("sessionList")).add(show.json());
        });
        Map<String, List<Object>> answer = new TreeMap<>();
        days.forEach((day, byGroup) -> answer.put(day, new ArrayList<>(byGroup.values())));
        return answer;
    }

    private Map<String, Object> cinema(String siteId) {
        Map<String, Object> cinema = cinemas.get(siteId);
        if (cinema == null) throw new Refused(404, obj("status", 0));
        return cinema;
    }

    private Show show(String cinemaId, String sessionId) {
        Show show = shows.get(sessionId);
        if (show == null || !show.siteId().equals(cinemaId)) throw new Refused(404, obj("status", 0));
        return show;
    }

    /** Adults-only films and 3D shows carry a warning (status 1); other shows have none. */
    private Object warning(Show show) {
        if ("III".equals(show.film.get("rating"))) {
            return obj("status", 1, "results", obj("warningMessage", "此片只准18歲或以上人士觀看。", "warningMessageAlt", "Persons aged 18 or above only."));
        }
        if ("3D".equals(show.format)) {
            return obj("status", 1, "results", obj("warningMessage", "3D眼鏡於入場時派發。", "warningMessageAlt", "3D glasses are handed out at the entrance."));
        }
        return obj("status", 0);
    }

    /** GET: a show's ticket types; POST: adds the tickets to an order; DELETE …/{userSessionId}: cancels the order. */
    private Object tickets(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestMethod()) {
            case "GET":
                Map<String, String> query = query(exchange);
                return obj("status", 1, "results", ticketTypes(show(query.get("cinemaId"), query.get("sessionId")), query.get("userSessionId")));
            case "POST":
                Order order = addTickets(GSON.fromJson(body(exchange), JsonObject.class));
                exchange.getResponseHeaders().add("Set-Cookie", "userSessionId=" + order.id + "; Path=/");
                return orderAnswer(order);
            case "DELETE":
                Order cancelled = orders.remove(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
                if (cancelled == null) throw new Refused(404, obj("Result", 1, "ErrorDescription", "No such order"));
                cancelled.release();
                return obj("Result", 0);
            default:
                throw new Refused(405, obj("status", 0));
        }
    }

    /** The ticket types of a show; a member's userSessionId adds the member type. */
    private List<Map<String, Object>> ticketTypes(Show show, String userSessionId) {
        int price = show.price;
        List<Map<String, Object>> types = new ArrayList<>(List.of(
                ticketType(show, userSessionId, "ADULT", "成人", "Adult", price, 1, null, null),
                ticketType(show, userSessionId, "CHILD", "小童", "Child", price - 2000, 1, null, null),
                ticketType(show, userSessionId, "SENIOR", "長者", "Senior", price - 3000, 1, null, null),
                ticketType(show, userSessionId, "CARD", "信用卡優惠", "Card offer", price - 1500, 1, "BANKCARD", null),
                ticketType(show, userSessionId, "PLATINUM", "白金卡優惠", "Platinum card offer", price - 2000, 1, "PLATINUMCARD", null),
                ticketType(show, userSessionId, "VIP", "貴賓座", "VIP seat", price + 4000, 2, null, null)));
        if (memberSessions.containsKey(userSessionId)) {
            types.add(ticketType(show, userSessionId, "MEMBER", "會員", "Member", price - 2500, 1, null, "LR01"));
        }
        return types;
    }

    private static Map<String, Object> ticketType(Show show, String userSessionId, String code, String name, String nameAlt,
                                                  int price, int area, String voucher, String loyaltyId) {
        return obj("ticketTypeCode", code, "name", name, "nameAlt", nameAlt, "priceInCents", price, "areaCategoryCode", AREA_CODES[area],
                "headOfficeGroupingCode", area == 2 ? "VIP" : "STD", "productCodeForVoucher", voucher, "loyaltyRecognitionId", loyaltyId,
                "loyaltyRecognitionSequence", loyaltyId == null ? null : "1", "qtyAvailable", show.free(userSessionId, area));
    }

    /** Makes (or remakes) the order under userSessionId, at the prices this server holds. */
    private Order addTickets(JsonObject in) {
        String id = string(in, "userSessionId");
        Show show = show(string(in, "cinemaId"), string(in, "sessionId"));
        Map<String, Map<String, Object>> types = ticketTypes(show, id).stream()
                .collect(Collectors.toMap(t -> (String) t.get("ticketTypeCode"), t -> t));
        List<Map<String, Object>> tickets = new ArrayList<>();
        Set<Object> areas = new LinkedHashSet<>(), vouchers = new LinkedHashSet<>();
        for (JsonElement element : in.getAsJsonArray("ticketTypes")) {
            JsonObject chosen = element.getAsJsonObject();
            Map<String, Object> type = types.get(string(chosen, "TicketTypeCode"));
            int quantity = chosen.get("Qty").getAsInt();
            if (type == null || quantity < 1 || chosen.get("PriceInCents").getAsInt() != (int) type.get("priceInCents")) {
                throw new Refused(400, obj("status", 0, "error", "Unknown ticket type or price"));
            }
            areas.add(type.get("areaCategoryCode"));
            if (type.get("productCodeForVoucher") != null) vouchers.add(type.get("productCodeForVoucher"));
            tickets.addAll(Collections.nCopies(quantity, type));
        }
        if (tickets.isEmpty() || areas.size() > 1 || vouchers.size() > 1) {
            throw new Refused(400, obj("status", 0, "error", "Choose tickets of one area and one offer"));
        }
        int area = Arrays.asList(AREA_CODES).indexOf(areas.iterator().next());
        if (tickets.size() > show.free(id, area)) throw new Refused(409, obj("status", 0, "error", "Not enough seats"));
        Order old = orders.get(id);
        if (old != null) old.release();
        Order order = new Order(id, show, area, tickets);
        orders.put(id, order);
        return order;
    }

    /** Holds the picked seats for the order: one per ticket, in its area, and not held by anyone else. */
    private Object setSeats(JsonObject in) {
        Order order = orders.get(string(in, "userSessionId"));
        if (order == null || order.show != show(string(in, "cinemaId"), string(in, "sessionId"))) {
            throw new Refused(404, obj("status", 0, "error", "No such order"));
        }
        List<Integer> seats = new ArrayList<>();
        for (JsonElement element : in.getAsJsonArray("selectedSeats")) {
            JsonObject seat = element.getAsJsonObject();
            int row = seat.get("RowIndex").getAsInt(), column = seat.get("ColumnIndex").getAsInt(), index = row * COLUMNS + column;
            if (row < 0 || row >= ROWS || column < 0 || column >= COLUMNS || seats.contains(index)
                    || area(index) != order.area || seat.get("AreaNumber").getAsInt() != order.area) {
                throw new Refused(400, obj("status", 0, "error", "No such seat in this area"));
            }
            String holder = order.show.seats[index];
            if (holder != null && !holder.equals(order.id)) throw new Refused(409, obj("status", 0, "error", "Seat taken"));
            seats.add(index);
        }
        if (seats.size() != order.tickets.size()) throw new Refused(400, obj("status", 0, "error", "One seat per ticket"));
        order.release();
        for (int seat : seats) order.show.seats[seat] = order.id;
        order.seats = seats.stream().mapToInt(Integer::intValue).toArray();
        return orderAnswer(order);
    }

    private Map<String, Object> orderAnswer(Order order) {
        Object voucher = order.tickets.stream().map(t -> t.get("productCodeForVoucher")).filter(Objects::nonNull).findFirst().orElse(null);
        return obj("status", 1, "results", orderTicket(order), "productCodeForVoucher", voucher);
    }

    private static Map<String, Object> orderTicket(Order o) {
        Show show = o.show;
        int count = o.tickets.size(), free = show.free(null, 0);
        List<Object> tickets = new ArrayList<>();
        List<String> seats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> type = o.tickets.get(i);
            String seat = o.seats == null ? "" : label(o.seats[i]);
            if (o.seats != null) seats.add(seat);
            tickets.add(obj("Id", o.id + "-" + (i + 1), "TicketTypeCode", type.get("ticketTypeCode"), "PriceCents", type.get("priceInCents"),
                    "PriceInCents", type.get("priceInCents"), "SeatData", seat, "Description", type.get("name"), "DescriptionAlt", type.get("nameAlt")));
        }
        Map<String, Object> order = obj("UserSessionId", o.id, "CinemaId", show.siteId(), "TotalValueCents", o.total(),
                "BookingFeeValueCents", BOOKING_FEE_CENTS * count, "TotalOrderCount", count, "Concessions", List.of(),
                "Sessions", List.of(obj("CinemaId", show.siteId(), "SessionId", show.id, "FilmTitle", show.film.get("title"),
                        "ShowingRealDateTime", TIME.format(show.time), "FilmClassification", show.film.get("rating"), "Tickets", tickets)));
        return obj("Result", 0, "Order", order, "AreaSummaryData", AREA_CODES[o.area] + "|" + o.area + "|" + count,
                "SeatsNotAllocated", o.seats == null, "SeatData", String.join(",", seats), "SeatDataLength", seats.size(),
                "AvailableSeats", free, "MaxSeatsPerRow", COLUMNS, "ExtendedResultCode", 0,
                "SessionStatuses", List.of(obj("SessionId", Integer.parseInt(show.id), "NumberOfSeatsAvailable", free,
                        "MaximumNumberOfSeatsPerRow", COLUMNS)));
    }

    private Object checkCardBin(JsonObject in) {
        if (!binAccepted(string(in, "cardPrefix"), string(in, "cardType"))) {
            throw new Refused(400, obj("status", 0, "error", "Card not accepted for this ticket"));
        }
        return obj("status", 1);
    }

    /** A card offer takes only its banks' BINs; other tickets take any Visa or Mastercard. */
    private static boolean binAccepted(String cardPrefix, String cardType) {
        if (cardPrefix == null || !cardPrefix.matches("\\d{6,}")) return false;
        if (cardType == null || cardType.isEmpty()) return cardPrefix.matches("4.*|5[1-5].*");
        return VOUCHER_BINS.getOrDefault(cardType, List.of()).stream().anyMatch(cardPrefix::startsWith);
    }

    private Object checkUpdate(Map<String, String> query) {
        String error = "";
        if (compareVersions(query.get("ver"), latestVersion) < 0) {
            error = "eng".equals(query.get("lang")) ? "Version " + latestVersion + " is out. Please update the app."
                    : "新版本 " + latestVersion + " 已推出，請更新程式。";
        }
        return obj("status", 1, "error", error);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    // ---- payment

    /**
     * Takes the payment form body as the app posts it (not URL-encoded) and returns the uaapp://
     * URL that the payment page leads to: transactionFail with 1000001 when the card or the amount
     * is refused, with 1000002 when the booking can't be made (no order, or its seats not picked),
     * else transactionSuccess with the booking.
     */
    public synchronized String pay(String form) {
        Map<String, String> f = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Order order = orders.get(f.get("userSessionId"));
        String card = f.getOrDefault("cardNumber", ""), expiry = f.getOrDefault("expiry", "");
        // The app writes a missing voucher code as "null".
        String binType = "null".equals(f.get("binType")) ? null : f.get("binType");
        boolean paid = card.matches("\\d{12,19}") && new Luhn().isValid(card) && binAccepted(card, binType) && f.getOrDefault("cvv", "").matches("\\d{3,4}")
                && expiry.matches("\\d{3,4}") && (order == null || String.valueOf(order.total()).equals(f.get("amountInCents")));
        if (paid) {
            int month = Integer.parseInt(expiry.substring(2));
            paid = month >= 1 && month <= 12 && !YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), month).isBefore(YearMonth.now());
        }
        if (!paid) return "uaapp://transactionFail?errorCode=1000001";
        if (order == null || order.seats == null) return "uaapp://transactionFail?errorCode=1000002";

        Show show = order.show;
        int number = nextBookingNumber++;
        // The show times are those of the GMT+8 zone that the value's label names.
        long time = show.time.atZone(ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
        List<Object> tickets = new ArrayList<>();
        for (int i = 0; i < order.seats.length; i++) {
            Map<String, Object> type = order.tickets.get(i);
            int seat = order.seats[i];
            show.seats[seat] = SOLD;
            tickets.add(obj("TicketTypeCode", type.get("ticketTypeCode"), "Description", type.get("name"), "DescriptionAlt", type.get("nameAlt"),
                    "PriceInCents", type.get("priceInCents"), "SeatRowId", String.valueOf((char) ('A' + seat / COLUMNS)),
                    "SeatNumber", String.valueOf(seat % COLUMNS + 1), "SessionId", Integer.parseInt(show.id),
                    "SessionDateTime", "/Date(" + time + "+0800)/", "MovieName", show.film.get("title"), "MovieNameAlt", show.film.get("titleAlt")));
        }
        orders.remove(order.id);
        Map<String, Object> booking = obj("BookingId", show.siteId() + "-" + number, "BookingNumber", number,
                "BookingRef", Integer.toString(number, 36).toUpperCase(), "VistaTransactionId", number, "CinemaId", show.siteId(),
                "CinemaName", show.cinema.get("cinemaNameChi"), "CinemaNameAlt", show.cinema.get("cinemaNameEng"),
                "TotalValueCents", order.total(), "MaskedBookingCardNumber", card.substring(0, 6) + "******" + card.substring(card.length() - 4),
                "Tickets", tickets);
        // A '+' is left as it is, as a browser's encodeURI leaves it; the app reads it as a space.
        return "uaapp://transactionSuccess?" + URLEncoder.encode(GSON.toJson(obj("ResultCode", 0, "Booking", booking)),
                StandardCharsets.UTF_8).replace("%2B", "+");
    }

    // ---- web pages

    /**
     * The URL that the seat plan page leads to when the first free seats of the order's area, one
     * per ticket, are clicked and confirmSeats() runs.
     */
    public synchronized String pickSeatsUrl(String userSessionId) {
        Order order = orders.get(userSessionId);
        List<Object> picked = new ArrayList<>();
        for (int i = 0; i < order.show.seats.length && picked.size() < order.tickets.size(); i++) {
            String holder = order.show.seats[i];
            if (area(i) == order.area && (holder == null || holder.equals(userSessionId))) {
                picked.add(obj("ColumnIndex", i % COLUMNS, "RowIndex", i / COLUMNS, "AreaNumber", order.area));
            }
        }
        return "uaapp://pickSeatSuccess?seats=" + URLEncoder.encode(GSON.toJson(picked), StandardCharsets.UTF_8);
    }

    /** The pages under /{chi|eng}/: the seat plan, the payment form, and the information pages. */
    private Object page(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        if (path.length < 3 || !path[1].matches("chi|eng")) throw new Refused(404, "Not found");
        boolean en = path[1].equals("eng");
        String[] rest = path[2].split("/");
        if (rest[0].equals("seat-plan") && rest.length == 3) return seatPlan(exchange, rest[1], rest[2]);
        StringBuilder html = new StringBuilder();
        switch (path[2]) {
            case "payment/Android":
                String next = pay(body(exchange));
                return html(en ? "Payment" : "付款", "<a id='next' href='" + next + "'>OK</a><script>location.replace(document.getElementById('next').href)</script>");
            case "news":
                for (Map<String, Object> film : films) {
                    html.append("<p><b>").append(film.get(en ? "titleAlt" : "title")).append("</b> ")
                            .append(((String) film.get("openingDate")).substring(0, 10)).append("</p>");
                }
                return html(en ? "News and promotions" : "最新消息及優惠", html + (en ? "<p>Card offer: HKD 15 off each ticket.</p>" : "<p>信用卡優惠：每張戲票減HKD 15。</p>"));
            case "magazine":
                for (Map<String, Object> film : films) {
                    html.append("<h3>").append(film.get(en ? "titleAlt" : "title")).append("</h3><p>").append(film.get(en ? "synopsisAlt" : "synopsis")).append("</p>");
                }
                return html(en ? "Editor's club" : "編輯推介", html.toString());
            case "house/rental":
            case "contact/enquiry":
                boolean rental = path[2].equals("house/rental");
                for (Map<String, Object> cinema : cinemas.values()) {
                    int houses = castList(cinema.get("houseIds")).size();
                    if (rental && houses == 0) continue;
                    html.append("<p><b>").append(cinema.get(en ? "cinemaNameEng" : "cinemaNameChi")).append("</b> ").append(rental
                            ? houses + (en ? " houses, " : "間影院，共") + houses * ROWS * COLUMNS + (en ? " seats" : "座位")
                            : cinema.get(en ? "addressEng" : "addressChi") + " " + cinema.get("phoneNumber")).append("</p>");
                }
                return html(rental ? (en ? "House rental" : "影院租用") : (en ? "Contact us" : "聯絡我們"), html.toString());
            case "terms":
                return html(en ? "Terms of use" : "使用條款", en ? "<p>Tickets are sold subject to the house rules.</p>" : "<p>戲票之銷售受院規約束。</p>");
            case "privacy":
                return html(en ? "Privacy" : "私隱政策", en ? "<p>We keep your details only to serve your bookings.</p>" : "<p>閣下的資料只用於處理訂票。</p>");
            case "member/loyalty/about":
                return html(en ? "About the club" : "會員計劃", en ? "<p>Free, normal and star members earn points with every ticket.</p>" : "<p>免費、普通及星級會員購票均可賺取積分。</p>");
            case "member/loyalty/terms":
                return html(en ? "Club terms" : "會員條款", en ? "<p>Points expire two years after they are earned.</p>" : "<p>積分於賺取後兩年失效。</p>");
            default:
                throw new Refused(404, "Not found");
        }
    }

    /**
     * The seat plan. With ticketAllowNum 0 it is a preview, where a click on a seat alerts; else
     * the seats of the order named by the userSessionId cookie can be picked, and confirmSeats()
     * leads to uaapp://pickSeatSuccess?seats=…. Its alerts are the app's text keys.
     */
    private String seatPlan(HttpExchange exchange, String cinemaId, String sessionId) {
        Show show = shows.get(sessionId);
        if (show == null || !show.siteId().equals(cinemaId)) return html("", "<script>alert('error: no such show')</script>");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        String id = cookies == null ? null : Arrays.stream(cookies.split(";\\s*")).filter(c -> c.startsWith("userSessionId="))
                .map(c -> c.substring(14)).findFirst().orElse(null);
        Order order = orders.get(id) != null && orders.get(id).show == show ? orders.get(id) : null;
        StringBuilder plan = new StringBuilder("<p>SCREEN</p>");
        for (int i = 0; i < show.seats.length; i++) {
            if (i % COLUMNS == 0) plan.append(i == 0 ? "" : "</div>").append("<div>").append((char) ('A' + i / COLUMNS));
            boolean mine = order != null && order.id.equals(show.seats[i]);
            boolean open = (show.seats[i] == null || mine) && (order == null || area(i) == order.area);
            plan.append(String.format("<button class='%s' data-r='%d' data-c='%d' data-a='%d' onclick='pick(this)'%s>%d</button>",
                    mine ? "x" : open ? "a" + area(i) : "t", i / COLUMNS, i % COLUMNS, area(i), open ? "" : " disabled", i % COLUMNS + 1));
        }
        String allow = query(exchange).getOrDefault("ticketAllowNum", "0");
        return html(show.film.get("title") + " " + show.time.format(DateTimeFormatter.ofPattern("MM-dd HH:mm")), plan
                + "</div><style>button{width:30px;height:30px;margin:2px;border:0}.a1{background:#4caf50}.a2{background:#ff9800}"
                + ".t{background:#9e9e9e}.x{background:#2196f3;color:#fff}</style><script>var allow=" + Integer.parseInt(allow) + ";"
                + "var sel=Array.prototype.slice.call(document.querySelectorAll('.x'));"
                + "function pick(b){if(allow==0){alert('seating_plan');return;}var i=sel.indexOf(b);"
                + "if(i>=0){sel.splice(i,1);b.className='a'+b.dataset.a;return;}"
                + "if(sel.length>=allow){alert('tkt_dlg_max_seat');return;}sel.push(b);b.className='x';}"
                + "function confirmSeats(){if(sel.length!=allow){alert('tkt_dlg_please_pick_seat');return;}"
                + "location.href='uaapp://pickSeatSuccess?seats='+encodeURIComponent(JSON.stringify(sel.map(function(b){"
                + "return {ColumnIndex:+b.dataset.c,RowIndex:+b.dataset.r,AreaNumber:+b.dataset.a};})));}</script>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + title
                + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    /** A poster or cinema picture: one solid colour, which the picture's name picks. */
    private void image(HttpExchange exchange) throws IOException {
        png(exchange, 120, 170, Color.HSBtoRGB((exchange.getRequestURI().getPath().hashCode() & 0xff) / 256f, 0.5f, 0.7f));
    }

    // ---- plumbing

    /** An answer other than 200: its HTTP status and its body. */
    private static final class Refused extends RuntimeException {
        final int status;
        final Object answer;

        Refused(int status, Object answer) {
            super(null, null, false, false);
            this.status = status;
            this.answer = answer;
        }
    }

    private interface Answer {
        Object of(HttpExchange exchange) throws IOException;
    }

    /** Serves a path: a String answer as HTML, any other as JSON; a malformed request gets 400. */
    private void context(String path, Answer answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            Object out;
            String text;
            synchronized (this) {
                try {
                    out = answer.of(exchange);
                } catch (Refused e) {
                    status = e.status;
                    out = e.answer;
                } catch (RuntimeException e) {
                    status = 400;
                    out = obj("status", 0, "error", String.valueOf(e));
                }
                text = out instanceof String ? (String) out : GSON.toJson(out);
            }
            send(exchange, status, out instanceof String ? "text/html" : "application/json", text);
        });
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, String> texts(String en, String tc, String sc) {
        return Map.of("en", en, "tc", tc, "sc", sc);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object list) {
        return (List<Object>) list;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
