/*
 * CareServer: a stand-in for the app's server, for runs and tests. The real server cannot be had;
 * this small one serves every path the app calls, from the seed data in stubs/care-data.txt, and
 * does the real work in memory: it checks logins and office codes, answers each staff member's
 * rota for a day, and records what the app sends (clockings, notes, medication, tasks,
 * acknowledgements, incidents, door-step cancellations, locations, push tokens), so the next
 * download shows it. Nothing is written back to the seed file.
 *
 * Run alone:  java stubs/CareServer.java PORT [DATA_FILE]     (from the project folder)
 * From tests: CareServer server = CareServer.start(0); ... server.port() ... server.stop();
 * The app reaches it at http://127.0.0.1:PORT (OnePlan.server).
 *
 * Request bodies are "&"-separated key=value pairs, split at the first "=" and URL-decoded as a
 * PHP server does ("+" is a space); a value with a malformed "%" escape is kept undecoded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CareServer {

    public static final String VERSION = "5.0.4";
    public static final String DEFAULT_DATA = "stubs/care-data.txt";
    private static final List<String> VISIT_PATHS = List.of("clockin.php", "clockout.php", "clockinoutauto.php",
            "receivenote.php", "doorStepCan.php", "receiveMed.php", "receiveTaskStatus.php", "receiveIncident.php");

    private final HttpServer server;
    private final LocalDate today = LocalDate.now();
    private final LocalTime now = LocalTime.now();
    // Seed and recorded records by kind (company, staff, client, visit, med, task, note, ...).
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();

    private CareServer(int port, String dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static CareServer start(int port) {
        return start(port, DEFAULT_DATA);
    }

    public static CareServer start(int port, String dataFile) {
        try {
            return new CareServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        CareServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("CareServer listening on http://127.0.0.1:" + s.port());
    }

    // ---- what tests read ----

    /** Raw bodies posted to a path such as "clockin.php", in order. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    /** The visit's current fields (id, date, stime, etime, status, atime, dtime, nfcid, carer, cancelled, ...). */
    public synchronized Map<String, String> visit(String idrota) {
        Map<String, String> v = find("visit", "id", idrota);
        return v == null ? null : new LinkedHashMap<>(v);
    }

    /** The visit's notes: by, text, created, flag (and notify, idclient, sig when sent). */
    public synchronized List<Map<String, String>> notes(String idrota) {
        return copies(all("note", "rota", idrota));
    }

    /** The visit's tasks: idtaskRota to completed ("2" done, "1" open). */
    public synchronized Map<String, String> tasks(String idrota) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Map<String, String> t : all("task", "rota", idrota)) m.put(t.get("id"), t.get("completed"));
        return m;
    }

    /** A scheduled medication's fields: status, adminType, and after signing sig, note, dateGiven, timeGiven, staff, given. */
    public synchronized Map<String, String> medication(String idmedicationRota) {
        Map<String, String> m = find("med", "id", idmedicationRota);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** PRN medication given on the visit: id, name, adminType, sig, note, dateGiven, timeGiven, staff, given. */
    public synchronized List<Map<String, String>> prnGiven(String idrota) {
        return copies(all("prngiven", "rota", idrota));
    }

    /** The last push token uploaded for that staff member, or null. */
    public synchronized String token(String cnumber, String iduser) {
        return tokens.get(cnumber + "/" + iduser);
    }

    /** Dates (yyyy-MM-dd) whose rota that staff member acknowledged, in order. */
    public synchronized List<String> acks(String cnumber, String iduser) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> a : all("ack", "cnumber", cnumber)) {
            if (iduser.equals(a.get("iduser"))) l.add(a.get("date"));
        }
        return l;
    }

    /** Locations received: cnumber, idstaff, long, lat, idrota (and version). */
    public synchronized List<Map<String, String>> locations() {
        return copies(list("location"));
    }

    /** Incidents received: cnumber, iduser, idrota, datetime, incident. */
    public synchronized List<Map<String, String>> incidents() {
        return copies(list("incident"));
    }

    // ---- seed data ----

    private void load(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            String kind = line.substring(0, sp);
            Map<String, String> r = new LinkedHashMap<>();
            for (String field : line.substring(sp + 1).split("\\|")) {
                int eq = field.indexOf('=');
                r.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
            }
            list(kind).add(r);
        }
        // Day offsets and relative times become dates and HH:mm once, at start.
        for (Map<String, String> v : list("visit")) {
            v.put("date", day(v.get("day")));
            v.put("stime", time(v.get("start")));
            v.put("etime", time(v.get("end")));
            v.put("atime", time(v.getOrDefault("atime", "None")));
            v.put("dtime", time(v.getOrDefault("dtime", "None")));
            v.putIfAbsent("status", "Not Started");
            v.putIfAbsent("funderSVOffset", "0");
        }
        for (Map<String, String> n : list("note")) {
            Map<String, String> v = find("visit", "id", n.get("rota"));
            String date = n.containsKey("day") ? day(n.get("day")) : v.get("date");
            n.put("created", date + " " + time(n.get("time")) + ":00");
        }
        for (Map<String, String> h : list("medhist")) {
            Map<String, String> v = find("visit", "id", h.get("rota"));
            h.put("date", v.get("date"));
            h.put("time", time(h.get("time")));
        }
        for (Map<String, String> c : list("chat")) {
            c.put("created", day(c.get("day")) + " " + time(c.get("time")));
        }
    }

    private String day(String offset) {
        return today.plusDays(Long.parseLong(offset)).toString();
    }

    private String time(String t) {
        if (t.startsWith("now")) {
            // Kept within the day, so the visit stays on its date and in order near midnight.
            long minute = Math.max(0, Math.min(23 * 60 + 59, now.getHour() * 60 + now.getMinute() + Long.parseLong(t.substring(3).replace("+", ""))));
            return LocalTime.of((int) minute / 60, (int) minute % 60).format(DateTimeFormatter.ofPattern("HH:mm"));
        }
        return t;
    }

    private List<Map<String, String>> list(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private List<Map<String, String>> all(String kind, String key, String value) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : list(kind)) {
            if (r.get(key) != null && r.get(key).equals(value)) l.add(r);
        }
        return l;
    }

    private Map<String, String> find(String kind, String key, String value) {
        List<Map<String, String>> l = all(kind, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<Map<String, String>> copies(List<Map<String, String>> l) {
        List<Map<String, String>> c = new ArrayList<>();
        for (Map<String, String> r : l) c.add(new LinkedHashMap<>(r));
        return c;
    }

    private Map<String, String> staff(String cnumber, String iduser) {
        for (Map<String, String> s : all("staff", "company", cnumber)) {
            if (s.get("iduser").equals(iduser)) return s;
        }
        return null;
    }

    private String staffName(String cnumber, String iduser) {
        Map<String, String> s = staff(cnumber, iduser);
        return s == null ? iduser : s.get("name");
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply = null;
            String type = "text/plain";
            if (path.startsWith("/ob/app/")) {
                reply = app(path.substring("/ob/app/".length()), body);
            } else if (path.equals("/members/riskassingle.php") || path.equals("/members/careplansingle.php")) {
                reply = page(path.substring("/members/".length()), decoded(form(ex.getRequestURI().getRawQuery())));
                type = "text/html; charset=utf-8";
            }
            // Everything else, including the client images under /comp/, is not found.
            byte[] out = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply != null && reply.startsWith("[") ? "application/json" : type);
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) p.put(pair, "");
            else p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return p;
    }

    private static Map<String, String> decoded(Map<String, String> p) {
        Map<String, String> d = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            try {
                d.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException malformed) {
                d.put(e.getKey(), e.getValue());
            }
        }
        return d;
    }

    private synchronized String app(String name, String raw) {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(raw);
        Map<String, String> p = decoded(form(raw));
        switch (name) {
            case "login.php":
                return login(p);
            case "checkClockOutCode.php": {
                Map<String, String> c = find("company", "id", p.get("cnumber"));
                boolean ok = c != null && c.get("code").equals(p.get("ccode"));
                return "[" + obj("Result", ok ? "true" : "password") + "]";
            }
            case "sendToApp.php":
                return rota(p);
            case "getPryvateSetting.php": {
                Map<String, String> c = find("company", "id", p.get("cnumber"));
                return c != null && c.get("pryvate").equals("1") ? "1" : "0";
            }
            case "chat.php":
                return chat(p.get("cnumber"));
            case "insertRegID.php":
                tokens.put(p.get("cnumber") + "/" + p.get("iduser"), p.get("regid"));
                return "success";
            case "receiveLocation.php":
                list("location").add(p);
                return "success";
            case "ackRota.php":
                list("ack").add(p);
                return "success";
            case "locationError.php":
            case "scanNFC.php":
            case "requestKey.php":
            case "dateTimeChanged.php":
                return "success";
            default:
                if (!VISIT_PATHS.contains(name)) return null;
        }
        // The rest concern one visit.
        Map<String, String> v = find("visit", "id", p.get("idrota"));
        if (v == null) return "no visit";
        String cnumber = p.get("cnumber");
        switch (name) {
            case "clockin.php":
                clockIn(v, p.get("time"));
                return "success";
            case "clockout.php":
                clockOut(v, p.get("time"));
                return "success";
            case "clockinoutauto.php": {
                Map<String, String> old = find("visit", "id", p.get("clockoutrotaid"));
                if (old != null) clockOut(old, p.get("time"));
                clockIn(v, p.get("time"));
                return "success";
            }
            case "receivenote.php": {
                Map<String, String> n = new LinkedHashMap<>();
                n.put("rota", v.get("id"));
                n.put("by", staffName(cnumber, p.get("idstaff")));
                n.put("text", p.get("note"));
                n.put("created", p.get("datetime"));
                n.put("flag", "5");
                for (String k : new String[]{"notify", "idclient", "sig"}) {
                    if (p.containsKey(k)) n.put(k, p.get(k));
                }
                list("note").add(n);
                return "success";
            }
            case "doorStepCan.php": {
                v.put("status", "Complete");
                v.put("dtime", p.get("time"));
                v.put("cancelled", p.get("note"));
                Map<String, String> n = new LinkedHashMap<>();
                n.put("rota", v.get("id"));
                n.put("by", staffName(cnumber, p.get("iduser")));
                n.put("text", "Door step cancellation: " + p.get("note"));
                n.put("created", LocalDate.now() + " " + p.get("time") + ":00");
                n.put("flag", "5");
                list("note").add(n);
                return "success";
            }
            case "receiveMed.php":
                med(v, p);
                return "success";
            case "receiveTaskStatus.php":
                for (Object id : jsonList(p.get("completed"))) setTask(v, (String) id, "2");
                for (Object id : jsonList(p.get("incomplete"))) setTask(v, (String) id, "1");
                return "success";
            case "receiveIncident.php":
                list("incident").add(p);
                return "success";
            default:
                return null;
        }
    }

    // An "Alt" visit keeps its status, as the app does; only its times change.
    private static void clockIn(Map<String, String> v, String time) {
        if (!v.get("status").equals("Alt")) v.put("status", "In Progress");
        v.put("atime", time);
    }

    private static void clockOut(Map<String, String> v, String time) {
        if (!v.get("status").equals("Alt")) v.put("status", "Complete");
        v.put("dtime", time);
    }

    private void setTask(Map<String, String> v, String id, String completed) {
        for (Map<String, String> t : all("task", "rota", v.get("id"))) {
            if (t.get("id").equals(id)) t.put("completed", completed);
        }
    }

    private String login(Map<String, String> p) {
        if (!VERSION.equals(p.get("systemVersion"))) return "[" + obj("Result", "version_mismatch") + "]";
        Map<String, String> c = find("company", "id", p.get("cnumber"));
        Map<String, String> user = null;
        for (Map<String, String> s : all("staff", "company", p.get("cnumber"))) {
            if (s.get("login").equals(p.get("logincode")) && s.get("password").equals(p.get("password"))) user = s;
        }
        if (c == null || user == null) return "[" + obj("Result", "no_user") + "]";
        return "[" + obj("Result", "true", "staffName", user.get("name"), "staffimg", user.get("img"),
                "iduser", user.get("iduser"), "companyForceNote", c.get("forceNote"),
                "companyShortVisitValue", c.get("svValue"), "companyDaysForward", c.get("daysForward"),
                "companyDaysBackward", c.get("daysBack")) + "]";
    }

    private String chat(String cnumber) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> m : all("chat", "company", cnumber)) {
            rows.add(obj("companyMessageCreated", m.get("created"), "userForename", m.get("forename"),
                    "userSurname", m.get("surname"), "companyMessageDesc", m.get("text")));
        }
        return "[{\"allRows\":[" + String.join(",", rows) + "]}]";
    }

    // ---- receiveMed.php ----

    // type 2 is PRN; meds rows name idmedGroupMedication at [0] ([id,pos], PRNSingleActivity) or [5]
    // (the PRN row, MarChartAdapter). Otherwise scheduled; rows name idmedicationRota at [0]
    // ([id,pos,name,...], MarChartListActivity) or [5] (the medication row). adminType is a position
    // in the company's admin type list; without it the row's [1] is used.
    private void med(Map<String, String> v, Map<String, String> p) {
        boolean prn = "2".equals(p.get("type"));
        List<Map<String, String>> adminTypes = all("admintype", "company", v.get("company"));
        List<Map<String, String>> candidates = prn ? all("prn", "client", v.get("client")) : all("med", "rota", v.get("id"));
        for (Object o : jsonList(p.get("meds"))) {
            if (!(o instanceof List)) continue;
            List<?> row = (List<?>) o;
            Map<String, String> m = null;
            for (int i : new int[]{0, 5}) {
                if (m == null && row.size() > i) {
                    for (Map<String, String> c : candidates) {
                        if (c.get("id").equals(row.get(i))) m = c;
                    }
                }
            }
            if (m == null) continue;
            String pos = p.containsKey("adminType") ? p.get("adminType") : row.size() > 1 ? String.valueOf(row.get(1)) : "0";
            String adminType = "0";
            try {
                adminType = adminTypes.get(Integer.parseInt(pos)).get("id");
            } catch (RuntimeException ignored) {
            }
            Map<String, String> given = m;
            if (prn) {
                given = new LinkedHashMap<>();
                given.put("rota", v.get("id"));
                given.put("id", m.get("id"));
                given.put("name", m.get("name"));
                list("prngiven").add(given);
            } else {
                m.put("status", "1");
            }
            given.put("adminType", adminType);
            given.put("sig", p.get("sig"));
            given.put("note", p.get("note"));
            given.put("dateGiven", p.get("date"));
            given.put("timeGiven", p.get("time"));
            given.put("staff", staffName(p.get("cnumber"), p.get("idstaff")));
            given.put("given", p.get("given"));
            Map<String, String> h = new LinkedHashMap<>();
            h.put("client", v.get("client"));
            h.put("rota", v.get("id"));
            h.put("name", m.get("name"));
            h.put("dosage", m.get("dosage"));
            h.put("amount", m.get("amount"));
            h.put("staff", given.get("staff"));
            h.put("date", p.get("date"));
            h.put("time", p.get("time"));
            h.put("notes", p.get("note"));
            list("medhist").add(h);
        }
    }

    // ---- sendToApp.php ----

    private String rota(Map<String, String> p) {
        if (!VERSION.equals(p.get("version"))) return "[" + obj("Result", "version_mismatch") + "]";
        List<Map<String, String>> visits = new ArrayList<>();
        for (Map<String, String> v : all("visit", "company", p.get("cnumber"))) {
            if (v.get("carer").equals(p.get("iduser")) && v.get("date").equals(p.get("date"))) visits.add(v);
        }
        if (visits.isEmpty()) return "[" + obj("rota", "no rota") + "]";
        visits.sort((a, b) -> a.get("stime").compareTo(b.get("stime")));
        List<String> out = new ArrayList<>();
        for (Map<String, String> v : visits) out.add(visitJson(v));
        return "[{\"rota\":[" + String.join(",", out) + "]}]";
    }

    private String visitJson(Map<String, String> v) {
        Map<String, String> co = find("company", "id", v.get("company"));
        Map<String, String> cl = find("client", "id", v.get("client"));
        Map<String, String> cp = find("careplan", "client", v.get("client"));
        List<Map<String, String>> meds = all("med", "rota", v.get("id"));
        boolean signed = true;
        for (Map<String, String> m : meds) signed &= m.get("status").equals("1") || m.get("status").equals("3");
        String fields = obj("date", v.get("date"), "client", cl.get("name"), "clientID", cl.get("id"),
                "service", v.get("service"), "mar_desc", v.getOrDefault("desc", ""), "stime", v.get("stime"),
                "etime", v.get("etime"), "gender", cl.get("gender"), "clientimg", cl.get("img"),
                "ad1", cl.get("ad1"), "ad2", "", "ad3", "", "post", cl.get("post"), "county", cl.get("county"),
                "area", cl.get("area"), "rotaLat", cl.get("lat"), "rotaLng", cl.get("lng"), "link", v.get("link"),
                "staff2", v.get("linkName"), "staffmob", v.get("linkTel"), "nfcid", v.get("nfcid"),
                "idrota", v.get("id"), "status", v.get("status"),
                "rotaCarePlanTitle", cp == null ? "None" : cp.get("title"),
                "rotaCarePlanReadStatus", cp == null ? "None" : cp.get("read"),
                "idserviceCarePlan", cp == null ? "None" : cp.get("id"),
                "clientAllergy", cl.get("allergy"), "isSigned", signed ? "Signed" : "Not Signed",
                "doctorName", cl.get("doctorName"), "doctorTel", cl.get("doctorTel"),
                "doctorTel2", cl.get("doctorTel2"), "doctorTelEmergency", cl.get("doctorTelEmergency"),
                "doctorAdd", cl.get("doctorAdd"), "doctorPost", cl.get("doctorPost"),
                "pharmacyName", cl.get("pharmacyName"), "pharmacyTel", cl.get("pharmacyTel"),
                "pharmacyTel2", cl.get("pharmacyTel2"), "pharmacyTelEmergency", cl.get("pharmacyTelEmergency"),
                "pharmacyAdd", cl.get("pharmacyAdd"), "pharmacyPost", cl.get("pharmacyPost"),
                "keysafe", cl.get("keysafe"), "religion", cl.get("religion"), "atime", v.get("atime"),
                "dtime", v.get("dtime"), "clientTel", cl.get("tel"), "language", cl.get("language"),
                "dob", cl.get("dob"), "companyShortVisitValue", co.get("svValue"),
                "companyShortVisitSetting", co.get("svSetting"), "funderSVOffset", v.get("funderSVOffset"),
                "companyQR", co.get("qr"), "companyButCIO", co.get("button"), "companyDoorSC", co.get("doorstep"),
                "medLocation", cl.get("medLocation"), "nokName", cl.get("nokName"), "nokAdd", cl.get("nokAdd"),
                "nokRel", cl.get("nokRel"), "nokTel", cl.get("nokTel"), "nokTel2", cl.get("nokTel2"));

        List<String> notes = new ArrayList<>();
        for (Map<String, String> n : all("note", "rota", v.get("id"))) {
            notes.add(obj("noteCreatedBy", n.get("by"), "noteDesc", n.get("text"), "noteCreated", n.get("created"), "flag", n.get("flag")));
        }
        // History: the notes of this client's earlier visits.
        List<String> history = new ArrayList<>();
        for (Map<String, String> o : all("visit", "client", v.get("client"))) {
            if ((o.get("date") + o.get("stime")).compareTo(v.get("date") + v.get("stime")) >= 0) continue;
            for (Map<String, String> n : all("note", "rota", o.get("id"))) {
                history.add(obj("noteCreatedBy", n.get("by"), "noteDesc", n.get("text"), "noteCreated", n.get("created"),
                        "flag", n.get("flag"), "rotaSTime", o.get("stime"), "rotaETime", o.get("etime"),
                        "rotaDate", o.get("date"), "idrota", o.get("id")));
            }
        }
        List<String> tasks = new ArrayList<>();
        for (Map<String, String> t : all("task", "rota", v.get("id"))) {
            tasks.add(obj("taskName", t.get("name"), "taskDesc", t.get("desc"), "idtaskRota", t.get("id"), "completed", t.get("completed")));
        }
        List<String> medHistory = new ArrayList<>();
        for (Map<String, String> h : all("medhist", "client", v.get("client"))) {
            Map<String, String> o = find("visit", "id", h.get("rota"));
            medHistory.add(obj("medicationName", h.get("name"), "medicationRotaDosage", h.get("dosage"),
                    "medicationRotaAmount", h.get("amount"), "staff", h.get("staff"),
                    "medicationRotaPerscriptionInfoDateGiven", h.get("date"),
                    "medicationRotaPerscriptionInfoTimeGiven", h.get("time"),
                    "medicationRotaPerscriptionInfoNotes", h.get("notes"), "idrota", o.get("id"),
                    "rotaDate", o.get("date"), "rotaSTime", o.get("stime"), "rotaETime", o.get("etime")));
        }
        List<String> medList = new ArrayList<>();
        for (Map<String, String> a : all("admintype", "company", v.get("company"))) {
            medList.add(obj("idmedicationAdminType", a.get("id"), "medicationAdminTypeName", a.get("name")));
        }
        List<String> medication = new ArrayList<>();
        for (Map<String, String> m : meds) {
            medication.add(obj("medicationName", m.get("name"), "medicationRotaDosage", m.get("dosage"),
                    "medicationRotaAmount", m.get("amount"), "medicationRotaTime", m.get("time"),
                    "idmedicationRota", m.get("id"), "medicationDescription", m.get("desc"),
                    "idmedicationAdminType", m.get("adminType"), "medicationRotaAdminStatus", m.get("status"),
                    "medicationRotaInstructions", m.get("instructions")));
        }
        List<String> prn = new ArrayList<>();
        for (Map<String, String> m : all("prn", "client", v.get("client"))) {
            prn.add(obj("medicationName", m.get("name"), "medGroupMedicationDosage", m.get("dosage"),
                    "medGroupMedicationAmount", m.get("amount"), "medicationRotaTime", m.get("time"),
                    "idmedGroupMedication", m.get("id"), "medicationDescription", m.get("desc")));
        }
        List<String> risks = new ArrayList<>();
        for (Map<String, String> r : all("risk", "client", v.get("client"))) {
            risks.add(obj("serviceRiskAsTitle", r.get("title"), "idserviceRiskAs", r.get("id"), "riskReadStatus", r.get("read")));
        }
        return fields.substring(0, fields.length() - 1)
                + ",\"serviceNotes\":" + array(notes, "No Notes")
                + ",\"historyNotes\":" + array(history, "No Notes")
                + ",\"tasks\":" + array(tasks, "No Tasks")
                + ",\"medHistory\":" + array(medHistory, "No History")
                + ",\"medList\":" + array(medList, null)
                + ",\"medication\":" + array(medication, "No Charts")
                + ",\"prn\":" + array(prn, "No Charts")
                + ",\"riskAs\":" + array(risks, "No Risk") + "}";
    }

    // An empty list is sent as the app's marker element, e.g. [{"No Notes":"1"}].
    private static String array(List<String> items, String marker) {
        if (items.isEmpty() && marker != null) return "[" + obj(marker, "1") + "]";
        return "[" + String.join(",", items) + "]";
    }

    // ---- /members/ pages ----

    private synchronized String page(String name, Map<String, String> q) {
        Map<String, String> cl = find("client", "id", q.get("c"));
        List<Map<String, String>> items;
        String heading;
        if (name.equals("careplansingle.php")) {
            heading = "Care plan";
            items = cl == null ? new ArrayList<>() : all("careplan", "client", cl.get("id"));
        } else {
            heading = "Risk assessment";
            if (q.containsKey("risk")) {
                items = all("risk", "id", q.get("risk"));
                if (!items.isEmpty()) cl = find("client", "id", items.get(0).get("client"));
            } else {
                items = cl == null ? new ArrayList<>() : all("risk", "client", cl.get("id"));
            }
        }
        // A client without items gets the heading alone; an unknown risk item is not found.
        if (cl == null || (items.isEmpty() && q.containsKey("risk")) || !cl.get("company").equals(q.get("company"))) return null;
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(heading).append("</title></head><body>\n<h1>").append(heading).append(": ")
                .append(html(cl.get("name"))).append("</h1>\n");
        for (Map<String, String> i : items) {
            b.append("<h2>").append(html(i.get("title"))).append("</h2>\n<p>").append(html(i.get("text"))).append("</p>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- JSON by hand ----

    /** A JSON object of string values; values are kept within the app's cache format (see clean). */
    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(quote(kv[i])).append(':').append(quote(clean(kv[i + 1])));
        }
        return b.append('}').toString();
    }

    // The app's rota cache separates columns and list items with | :: } ~ >, and an empty list
    // item at the end of a column is lost; so these never reach it.
    private static String clean(String s) {
        if (s == null) return "None";
        String c = s.replace("|", " ").replace("}", " ").replace("~", " ").replace(">", " ");
        while (c.contains("::")) c = c.replace("::", ":");
        return c;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20 || ch > 0x7e) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /** Reads a JSON array of strings or of arrays of strings, as the app writes them; else empty. */
    private static List<?> jsonList(String s) {
        try {
            Object o = parse(s, new int[]{0});
            return o instanceof List ? (List<?>) o : Collections.emptyList();
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            at[0]++;
            while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
            if (s.charAt(at[0]) == ']') {
                at[0]++;
                return l;
            }
            while (true) {
                l.add(parse(s, at));
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                if (s.charAt(at[0]++) == ']') return l;
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            while (s.charAt(at[0]) != '"') {
                char ch = s.charAt(at[0]++);
                if (ch == '\\') {
                    char e = s.charAt(at[0]++);
                    if (e == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else {
                        ch = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e;
                    }
                }
                b.append(ch);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (",]".indexOf(s.charAt(at[0])) < 0) at[0]++;
        return s.substring(start, at[0]).trim();
    }
}
