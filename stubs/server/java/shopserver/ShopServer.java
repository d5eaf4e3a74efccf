package shopserver;

/*
 * Stand-in for the shop's queue and booking server, for tests and manual runs.
 *
 * It replaces two things the tablet app talks to:
 *  - the HTTP service: static files from a data folder (goqueue.json, goqueue_customization.json,
 *    conf-images/, apk/, client/ ...; Last-Modified set, HEAD answered) and the actions at
 *    /service.ashx?action=<name> (GET with query parameters or POST with a JSON body), plus
 *    /api/v3/requestTicket and /api/v3/reprint;
 *  - the MQTT broker (moquette, in memory) on which the server pushes every change to the topics
 *    wo/gq/usherpanel and wo/gq/client: {"action":"updateTicketPanel","queue":{panel}},
 *    {"action":"getBookingList","booking":{bookings}}, {"action":"getBookingQuotaList","quota":{quotas}};
 *    a reprint request, and each new ticket when goqueue.json's printFrom is the usher, is pushed to
 *    wo/gq/usherpanel as {"action":"reprint",...} for the usher to print.
 *
 * It keeps everything in memory, per instance: tickets (numbered 1, 2, 3 ... per group; "ticket" is
 * the three-digit number, "fullTicketNo" prefix + number), the system flags (break, sufficient,
 * service, remote, printer), bookings by day, custom quotas and full-book flags per date and period,
 * and uploaded logs. goqueue.json is read once at start for the groups, periods and a few settings.
 * "latest<i>" in the panel is the last number issued in group i, "nextCall<i>" the first waiting
 * ticket not yet called. skipCalledTicket keeps the last `keep` called tickets of each group.
 *
 * A request that lacks a key or names an unknown group, ticket, booking or quota gets 400 or 404
 * with {"error":...}; the app's JSON calls then fail (its string calls treat any status as success).
 *
 * Left out: persistence, authentication, shop codes, IVRS calls and SMS, online (remote) queueing
 * and online bookings, member ids, fast pass, quota checks on bookings, printing itself.
 *
 * Use: ShopServer s = ShopServer.start(); ... s.stop();  (a fresh, empty state each time; ports
 * from -Dserver.port (8080) and -Dmqtt.port (1883), data folder from -Dserver.dir (stubs/server)),
 * or start(httpPort, mqttPort, dir). Both listen on localhost only. main() starts it and waits.
 */

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    static final String USHER_TOPIC = "wo/gq/usherpanel", CLIENT_TOPIC = "wo/gq/client";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern DATE = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    /** An answer other than 200: status code and message. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Group { String prefix, label; int min, max, last; }

    static class Ticket {
        int group, no, pax, callOrder;
        String fullNo, tel = "", specialrequest = "", category = "", counter = "", date, timestamp;
        boolean called, seated, skipped;
        String calltime = "", seattime = "", skiptime = "";
        JsonElement info;   // a print request's details (its room), shown again by the inquiry

        String number() { return String.format("%03d", no); }
        boolean active() { return !seated && !skipped; }
        String status() { return seated ? "completed" : skipped ? "noShow" : called ? "handling" : "waiting"; }

        /** The fields QueueListInstance.parseTicketModel reads, with its types. */
        JsonObject json() {
            return obj("group", group, "ticket", number(), "fullTicketNo", fullNo, "speechTicketNo", fullNo,
                    "pax", String.valueOf(pax), "timestamp", timestamp, "called", called, "seated", seated,
                    "skipped", skipped, "seattime", seattime, "skiptime", skiptime, "specialrequest", specialrequest,
                    "category", category, "tel", tel, "counter", counter, "memberId", "", "remotequeueid", -1,
                    "skippedonline", false);
        }
    }

    static class Booking {
        String id, ref, name, title, tel, day, time, specialRequest, category, memberLevel;
        String status = "waiting", call = "";
        int pax;
        boolean editted;

        /** The fields BookingListInstance.updateBookingList reads. */
        JsonObject json() {
            return obj("id", id, "ref", ref, "name", name, "title", title, "tel", tel, "pax", pax,
                    "bookingDate", day + " " + time, "category", category, "memberLevel", memberLevel,
                    "specialRequest", specialRequest, "arrived", status.equals("arrived"),
                    "cancelled", status.equals("cancelled"), "noShow", status.equals("noShow"),
                    "callSuccess", call.equals("callSuccess"), "callFail", call.equals("callFail"),
                    "editted", editted, "onlineBookingId", -1, "cancelledOnline", false);
        }
    }

    static class Quota {
        String id, date, period, label, unit;
        int quota;
        Integer min, max;

        /** The fields QuotaListInstance.setCustomQuotaList reads (min and max for tables only). */
        JsonObject json() {
            return obj("id", id, "period", period, "label", label, "unit", unit, "quota", quota, "min", min, "max", max);
        }
    }

    private final File dir;
    private final List<Group> groups = new ArrayList<>();
    private final Set<String> periods = new HashSet<>();
    private final int skipCalledKeep;
    private final boolean inputTel, hasIvrs, printFromUsher;
    private final String shopAddress;

    private final List<Ticket> tickets = new ArrayList<>();          // in queue order
    private final Map<String, Integer> system = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final List<Quota> quotas = new ArrayList<>();
    private final Map<String, Set<String>> fullBooked = new TreeMap<>(); // date -> period codes
    private final Map<String, String> logs = new LinkedHashMap<>();
    private int callSeq, bookingSeq, quotaSeq, tokenSeq;

    private HttpServer http;
    private Server broker;
    private int httpPort, mqttPort;

    private ShopServer(File dir) throws IOException {
        this.dir = dir.getCanonicalFile();
        JsonObject config;
        try (Reader r = new InputStreamReader(new FileInputStream(new File(this.dir, "goqueue.json")), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : config.getAsJsonArray("queuetype")) groups.add(GSON.fromJson(e, Group.class)); // prefix, label, min, max
        if (config.has("period")) {
            for (JsonElement e : config.getAsJsonArray("period")) periods.add(e.getAsJsonObject().get("code").getAsString());
        }
        skipCalledKeep = config.has("skipCalledTicketKeep") ? config.get("skipCalledTicketKeep").getAsInt() : 0;
        inputTel = config.has("inputTel") && config.get("inputTel").getAsBoolean();
        hasIvrs = config.has("hasIvrs") && config.get("hasIvrs").getAsBoolean();
        shopAddress = config.has("shopaddress") ? config.get("shopaddress").getAsString() : "";
        printFromUsher = config.has("printFrom") && config.get("printFrom").getAsString().toUpperCase().startsWith("U");
        for (String flag : new String[] {"break", "sufficient", "service", "remote", "printer"}) system.put(flag, flag.equals("service") ? 1 : 0);
    }

    // ---------------------------------------------------------------- start and stop

    public static ShopServer start() {
        return start(Integer.getInteger("server.port", 8080), Integer.getInteger("mqtt.port", 1883),
                new File(System.getProperty("server.dir", "stubs/server")));
    }

    public static ShopServer start(int httpPort, int mqttPort, File dir) {
        ShopServer s = null;
        boolean started = false;
        try {
            s = new ShopServer(dir);
            Properties p = new Properties();
            p.setProperty("host", "localhost");
            p.setProperty("port", String.valueOf(mqttPort));
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("websocket_port", "disabled");
            p.setProperty("telemetry_enabled", "false");
            s.broker = new Server();
            s.broker.startServer(new MemoryConfig(p));
            s.http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            s.httpPort = s.http.getAddress().getPort();
            // moquette records its bound port on its own thread, after startServer: 0 until then, and
            // getPort reads the map that this thread fills without a lock
            while (s.mqttPort == 0) {
                Thread.yield();
                try {
                    s.mqttPort = s.broker.getPort();
                } catch (ConcurrentModificationException e) {
                    // read again
                }
            }
            started = true;
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (!started && s != null) s.stop();
        }
    }

    // Not synchronized: http.stop waits for the request in hand, whose action needs the lock.
    public void stop() {
        if (http != null) http.stop(0);
        if (broker != null) broker.stopServer();
        http = null;
        broker = null;
    }

    /** The bound ports; they stay readable after stop(), for a restart on the same ports. */
    public int getHttpPort() { return httpPort; }

    public int getMqttPort() { return mqttPort; }

    /** Uploaded logs, file name -> decoded text. */
    public synchronized Map<String, String> uploadedLogs() { return new LinkedHashMap<>(logs); }

    public static void main(String[] args) throws InterruptedException {
        ShopServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("shop server: http://localhost:" + s.httpPort + " mqtt tcp://localhost:" + s.mqttPort + " data " + s.dir);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/service.ashx") || path.startsWith("/api/v3/")) {
                JsonObject in = new JsonObject();
                String raw = ex.getRequestURI().getRawQuery();
                if (raw != null) {
                    for (String pair : raw.split("&")) {
                        if (pair.isEmpty()) continue;
                        int eq = pair.indexOf('=');
                        in.addProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                if (!body.isEmpty()) {
                    JsonElement b = JsonParser.parseString(body);
                    if (!b.isJsonObject()) throw new Fail(400, "the body is not a JSON object");
                    for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet()) in.add(e.getKey(), e.getValue());
                }
                String action;
                if (path.equals("/service.ashx")) {
                    if (!in.has("action")) throw new Fail(400, "no action");
                    action = in.remove("action").getAsString();
                } else {
                    action = path.substring("/api/v3/".length());
                    if (!action.equals("requestTicket") && !action.equals("reprint")) throw new Fail(404, "unknown " + path);
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(action(action, in)).getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(dir, path).getCanonicalFile();
                if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) throw new Fail(404, "no file " + path);
                ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC)));
                send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
            }
        } catch (Fail f) {
            sendError(ex, f.code, f.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            sendError(ex, 400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(obj("error", message)).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- actions

    private synchronized JsonElement action(String name, JsonObject in) {
        Ticket t;
        switch (name) {
            case "updateTicketPanel": return panel();
            case "reviewTickets": return review();
            case "requestTicket":
                t = newTicket(in);
                if (printFromUsher) pushReprint(t);
                return t.json();
            case "callTicket":
                t = ticket(in, "ticket_no", "group");
                t.called = true;
                t.calltime = now("HH:mm");
                t.callOrder = ++callSeq;
                if (in.has("counter")) t.counter = str(in, "counter");
                return ticketsChanged();
            case "seatedTicket":
                seat(ticket(in, "ticket_no", "group"));
                return ticketsChanged();
            case "skipTicket":
                skip(ticket(in, "ticket_no", "group"));
                return ticketsChanged();
            case "modifyTicketStatus":
                t = ticket(in, "ticketNo", "group");
                String status = str(in, "ticketStatus");
                if (status.equals("wait") || status.equals("called")) {
                    t.seated = t.skipped = false;
                    t.seattime = t.skiptime = "";
                    t.called = status.equals("called");
                    t.calltime = t.called ? now("HH:mm") : "";
                    if (t.called) t.callOrder = ++callSeq;
                } else if (status.equals("seated")) {
                    seat(t);
                } else if (status.equals("skip")) {
                    skip(t);
                } else {
                    throw new Fail(400, "unknown ticketStatus " + status);
                }
                return ticketsChanged();
            case "modifyTicket":
                t = ticket(in, "ticketNo", "group");
                t.pax = positive(in, "ticketPeopleChange");
                return ticketsChanged();
            case "modifyTicketTel":
                ticket(in, "ticketNo", "group").tel = str(in, "tel");
                return ticketsChanged();
            case "modifyTicketCategory":
                ticket(in, "ticketNo", "group").category = str(in, "categoryChange");
                return ticketsChanged();
            case "modifyTicketSpecialRequest":
                ticket(in, "ticketNo", "group").specialrequest = str(in, "specialrequest");
                return ticketsChanged();
            case "skipAllTicket":
                for (Ticket a : tickets) if (a.active()) skip(a);
                ticketsChanged();
                return panel();
            case "skipCalledTicket": {
                int keep = in.has("keep") ? integer(in, "keep") : skipCalledKeep;
                for (int g = 0; g < groups.size(); g++) {
                    List<Ticket> called = new ArrayList<>();
                    for (Ticket a : tickets) if (a.group == g && a.active() && a.called) called.add(a);
                    called.sort((x, y) -> Integer.compare(x.callOrder, y.callOrder));
                    for (int i = 0; i < called.size() - Math.max(keep, 0); i++) skip(called.get(i));
                }
                ticketsChanged();
                return panel();
            }
            case "toggleSufficientTableMode": return toggle("sufficient");
            case "toggleService": return toggle("service");
            case "toggleRemoteQueuing": return toggle("remote");
            case "toggleBreakTime": return toggle("break");
            case "updatePrinterStatus":
                system.put("printer", integer(in, "status"));
                return ticketsChanged();
            case "reprint":
                return obj("response", "success", "token", pushReprint(ticket(in, "ticketNo", "group")));
            case "uploadLog":
                try {
                    logs.put(str(in, "file_name"), new String(Base64.getDecoder().decode(str(in, "file_content")), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "file_content is not base64");
                }
                return ok();

            case "getBookingList": return bookingsJson();
            case "addBooking": {
                Booking b = new Booking();
                fillBooking(b, in);
                b.id = String.valueOf(++bookingSeq);
                b.ref = String.format("R%04d", bookingSeq);
                bookings.put(b.id, b);
                bookingsChanged();
                return obj("response", "success", "id", b.id, "ref", b.ref);
            }
            case "editBooking": {
                Booking b = booking(in);
                fillBooking(b, in);
                b.editted = true;
                return bookingsChanged();
            }
            case "markBookingStatus": {
                Booking b = booking(in);
                String s = str(in, "status");
                if (s.equals("waiting") || s.equals("arrived") || s.equals("cancelled") || s.equals("noShow")) b.status = s;
                else if (s.equals("callSuccess") || s.equals("callFail")) b.call = s;
                else throw new Fail(400, "unknown status " + s);
                return bookingsChanged();
            }

            case "getBookingSettingsList": return quotaJson();
            case "addBookingQuota": {
                String date = day(str(in, "date"));
                List<Quota> added = new ArrayList<>();
                for (JsonElement e : settings(in)) {
                    JsonObject s = e.getAsJsonObject();
                    Quota q = new Quota();
                    q.date = date;
                    q.period = period(s);
                    q.label = str(s, "label");
                    q.unit = str(s, "unit");
                    q.quota = integer(s, "quota");
                    if (q.unit.equals("table")) {
                        q.min = integer(s, "min");
                        q.max = integer(s, "max");
                    } else if (!q.unit.equals("time")) {
                        throw new Fail(400, "unknown unit " + q.unit);
                    }
                    added.add(q);
                }
                // the app sends the whole list of a date and period: it replaces what was there
                for (Quota q : added) quotas.removeIf(old -> old.date.equals(q.date) && old.period.equals(q.period));
                for (Quota q : added) q.id = String.valueOf(++quotaSeq);
                quotas.addAll(added);
                return quotaChanged();
            }
            case "editBookingQuota": {
                JsonArray settings = settings(in);
                Map<Quota, Integer> changes = new LinkedHashMap<>();
                for (JsonElement e : settings) {
                    JsonObject s = e.getAsJsonObject();
                    String id = str(s, "id");
                    Quota found = null;
                    for (Quota q : quotas) if (q.id.equals(id)) found = q;
                    if (found == null) throw new Fail(404, "no quota " + id);
                    changes.put(found, integer(s, "quota"));
                }
                for (Map.Entry<Quota, Integer> c : changes.entrySet()) c.getKey().quota = c.getValue();
                return quotaChanged();
            }
            case "markFullBook": {
                String date = day(str(in, "date"));
                String period = period(in);
                boolean full = bool(in, "full");
                Set<String> marked = fullBooked.computeIfAbsent(date, k -> new TreeSet<>());
                if (full) marked.add(period);
                else marked.remove(period);
                if (marked.isEmpty()) fullBooked.remove(date);
                return quotaChanged();
            }

            case "inquiryTicket":
                // a ticket that isn't there is an answer here: the staff screen shows "no such ticket"
                try {
                    return inquiry(ticket(in, "ticket", "group"));
                } catch (Fail f) {
                    if (f.code != 404) throw f;
                    return obj("response", "noTicket");
                }
            case "inputTel": {
                group(str(in, "group"));
                return obj("response", "success", "sms", String.valueOf(inputTel), "ivrs", String.valueOf(hasIvrs));
            }
            case "requestPrintTicket": return inquiry(newTicket(in));
            case "jumpQueue":
                t = ticket(in, "ticketNo", "group");
                if (!t.active()) throw new Fail(400, "ticket " + t.fullNo + " is not waiting");
                tickets.remove(t);
                tickets.add(0, t);
                ticketsChanged();
                return inquiry(t);
            case "backQueue":
                t = ticket(in, "ticketNo", "group");
                if (t.seated || !(t.skipped || t.called)) throw new Fail(400, "ticket " + t.fullNo + " is not called or skipped");
                t.called = t.skipped = false;
                t.calltime = t.skiptime = "";
                ticketsChanged();
                return inquiry(t);
            default:
                throw new Fail(404, "unknown action " + name);
        }
    }

    // ---------------------------------------------------------------- tickets

    private Ticket newTicket(JsonObject in) {
        int g = integer(in, "ticket_column");
        if (g < 0 || g >= groups.size()) throw new Fail(404, "no group " + g);
        Group group = groups.get(g);
        int pax = integer(in, "ppl");
        if (pax < group.min || (group.max != -1 && pax > group.max)) {
            throw new Fail(400, pax + " people do not fit group " + group.prefix + " (" + group.label + ")");
        }
        Ticket t = new Ticket();
        t.group = g;
        t.no = ++group.last;
        t.fullNo = group.prefix + t.number();
        t.pax = pax;
        t.tel = opt(in, "tel");
        t.specialrequest = opt(in, "specialrequest");
        t.category = opt(in, "category");
        t.info = in.get("info");
        t.date = now("dd MMM yyyy");
        t.timestamp = now("HH:mm");
        tickets.add(t);
        ticketsChanged();
        return t;
    }

    /** The ticket named by a number ("001", "A001" or 1) and a group (index or prefix). */
    private Ticket ticket(JsonObject in, String noKey, String groupKey) {
        int g = group(str(in, groupKey));
        String no = str(in, noKey).replaceFirst("^[^0-9]+", "");
        int n;
        try {
            n = Integer.parseInt(no.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, noKey + " is not a ticket number");
        }
        for (Ticket t : tickets) if (t.group == g && t.no == n) return t;
        throw new Fail(404, "no ticket " + groups.get(g).prefix + String.format("%03d", n));
    }

    private int group(String s) {
        int g = -1;
        try {
            g = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            for (int i = 0; i < groups.size(); i++) if (groups.get(i).prefix.equalsIgnoreCase(s.trim())) g = i;
        }
        if (g < 0 || g >= groups.size()) throw new Fail(404, "no group " + s);
        return g;
    }

    private static void seat(Ticket t) {
        t.seated = true;
        t.skipped = false;
        t.seattime = now("HH:mm");
        t.skiptime = "";
    }

    private static void skip(Ticket t) {
        t.skipped = true;
        t.seated = false;
        t.skiptime = now("HH:mm");
        t.seattime = "";
    }

    private JsonObject toggle(String flag) {
        system.put(flag, system.get(flag) == 1 ? 0 : 1);
        return ticketsChanged();
    }

    /** The reply QueueListInstance.updateTicketList reads: flags, all[], latest/nextCall/table per group. */
    private JsonObject panel() {
        JsonObject o = new JsonObject();
        o.add("systemStatus", GSON.toJsonTree(system));
        o.add("all", table(-1, false));
        for (int g = 0; g < groups.size(); g++) {
            String next = "";
            for (Ticket t : tickets) {
                if (t.group == g && t.active() && !t.called) {
                    next = t.number();
                    break;
                }
            }
            o.addProperty("latest" + g, groups.get(g).last > 0 ? String.format("%03d", groups.get(g).last) : "");
            o.addProperty("nextCall" + g, next);
            o.add("table" + g, table(g, false));
        }
        return o;
    }

    /** The reply updateReviewTicketList reads: all[] and table<i>[] of called, seated or skipped tickets. */
    private JsonObject review() {
        JsonObject o = new JsonObject();
        o.add("all", table(-1, true));
        for (int g = 0; g < groups.size(); g++) o.add("table" + g, table(g, true));
        return o;
    }

    private JsonArray table(int group, boolean history) {
        JsonArray a = new JsonArray();
        for (Ticket t : tickets) {
            boolean in = history ? (t.called || t.seated || t.skipped) : t.active();
            if (in && (group < 0 || t.group == group)) a.add(t.json());
        }
        return a;
    }

    /** The reply the AIA screens parse into InquiryTicket: response, ticketData, printData. */
    private JsonObject inquiry(Ticket t) {
        JsonObject data = t.json();
        data.addProperty("pax", t.pax);
        data.addProperty("status", t.status());
        data.addProperty("calltime", t.calltime);
        if (t.info != null) data.add("info", t.info);
        int pos = 0;
        for (Ticket a : tickets) {
            if (a.group == t.group && a.active() && !a.called) {
                pos++;
                if (a == t) break;
            }
        }
        data.addProperty("pos", t.active() && !t.called ? pos : 0);
        JsonObject print = obj("response", "success", "ppl", t.pax, "date", t.date, "time", t.timestamp,
                "shopAddress", shopAddress, "group", t.group, "queuegroup", t.group, "ticketNo", t.number(),
                "fullTicketNo", t.fullNo, "tel", t.tel, "token", newToken());
        return obj("response", "success", "ticketData", data, "printData", print);
    }

    /** Asks the usher to print the ticket, under a new token; returns the token. */
    private String pushReprint(Ticket t) {
        String token = newToken();
        publish(obj("action", "reprint", "date", t.date, "time", t.timestamp, "ppl", String.valueOf(t.pax),
                "group", t.group, "ticketNo", t.number(), "fullTicketNo", t.fullNo, "token", token), USHER_TOPIC);
        return token;
    }

    /** A print job's token, of word characters as the waiter screen's print log reads them. */
    private String newToken() { return "print" + (++tokenSeq); }

    private JsonObject ticketsChanged() {
        publish(obj("action", "updateTicketPanel", "queue", panel()), USHER_TOPIC, CLIENT_TOPIC);
        return ok();
    }

    // ---------------------------------------------------------------- bookings and quotas

    private Booking booking(JsonObject in) {
        Booking b = bookings.get(str(in, "id"));
        if (b == null) throw new Fail(404, "no booking " + str(in, "id"));
        return b;
    }

    /** Takes the fields of an add or edit; bookingDate comes as "yyyy/MM/dd HH:mm:ss" (or with dashes). */
    private static void fillBooking(Booking b, JsonObject in) {
        Matcher m = DATE.matcher(str(in, "bookingDate").trim());
        if (!m.matches() || m.group(4) == null) throw new Fail(400, "bookingDate is not a date and time");
        int pax = positive(in, "pax");
        b.day = day(m.group(1) + "-" + m.group(2) + "-" + m.group(3));
        b.time = String.format("%02d:%s:%s", Integer.parseInt(m.group(4)), m.group(5), m.group(6) == null ? "00" : m.group(6));
        b.pax = pax;
        b.name = opt(in, "name");
        b.title = opt(in, "title");
        b.tel = opt(in, "tel");
        b.specialRequest = opt(in, "specialRequest");
        b.category = opt(in, "category");
        b.memberLevel = opt(in, "memberLevel");
    }

    /** {"yyyy-MM-dd":[booking, ...]}, each day sorted by time. */
    private JsonObject bookingsJson() {
        TreeMap<String, List<Booking>> byDay = new TreeMap<>();
        for (Booking b : bookings.values()) {
            byDay.computeIfAbsent(b.day, k -> new ArrayList<>()).add(b);
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<Booking>> e : byDay.entrySet()) {
            e.getValue().sort((x, y) -> x.time.equals(y.time) ? Integer.compare(Integer.parseInt(x.id), Integer.parseInt(y.id)) : x.time.compareTo(y.time));
            JsonArray a = new JsonArray();
            for (Booking b : e.getValue()) a.add(b.json());
            o.add(e.getKey(), a);
        }
        return o;
    }

    private JsonObject bookingsChanged() {
        publish(obj("action", "getBookingList", "booking", bookingsJson()), USHER_TOPIC, CLIENT_TOPIC);
        return ok();
    }

    /** {"yyyy-MM-dd":[{period,id,label,unit,quota[,min,max]} ..., {period, full:true} ...]}. */
    private JsonObject quotaJson() {
        TreeMap<String, JsonArray> byDate = new TreeMap<>();
        for (Quota q : quotas) {
            byDate.computeIfAbsent(q.date, k -> new JsonArray()).add(q.json());
        }
        for (Map.Entry<String, Set<String>> e : fullBooked.entrySet()) {
            for (String p : e.getValue()) byDate.computeIfAbsent(e.getKey(), k -> new JsonArray()).add(obj("period", p, "full", true));
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonArray> e : byDate.entrySet()) o.add(e.getKey(), e.getValue());
        return o;
    }

    private JsonObject quotaChanged() {
        publish(obj("action", "getBookingQuotaList", "quota", quotaJson()), USHER_TOPIC, CLIENT_TOPIC);
        return ok();
    }

    private String period(JsonObject in) {
        String p = str(in, "period");
        if (!periods.isEmpty() && !periods.contains(p)) throw new Fail(404, "no period " + p);
        return p;
    }

    private static JsonArray settings(JsonObject in) {
        JsonElement s = in.get("settings");
        if (s == null || !s.isJsonArray() || s.getAsJsonArray().size() == 0) throw new Fail(400, "no settings");
        for (JsonElement e : s.getAsJsonArray()) if (!e.isJsonObject()) throw new Fail(400, "a setting is not an object");
        return s.getAsJsonArray();
    }

    // ---------------------------------------------------------------- MQTT and helpers

    private void publish(JsonObject message, String... topics) {
        if (broker == null) return;
        byte[] payload = GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
        for (String topic : topics) {
            broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                    .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "shopserver");
        }
    }

    private static JsonObject ok() { return obj("response", "success"); }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull()) throw new Fail(400, "missing " + key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String opt(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? str(in, key) : "";
    }

    private static int integer(JsonObject in, String key) {
        try {
            return Integer.parseInt(str(in, key).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, key + " is not a whole number");
        }
    }

    private static int positive(JsonObject in, String key) {
        int n = integer(in, key);
        if (n < 1) throw new Fail(400, key + " must be at least 1");
        return n;
    }

    private static boolean bool(JsonObject in, String key) {
        String s = str(in, key);
        if (!s.equals("true") && !s.equals("false")) throw new Fail(400, key + " is not true or false");
        return s.equals("true");
    }

    /** "yyyy/MM/dd" or "yyyy-MM-dd" (leading zeros optional) as "yyyy-MM-dd", the app's day key. */
    private static String day(String s) {
        Matcher m = DATE.matcher(s.trim());
        if (!m.matches()) throw new Fail(400, "not a date: " + s);
        try {
            return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).toString();
        } catch (DateTimeException e) {
            throw new Fail(400, "not a date: " + s);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
