/*
 * Stand-in for the CCX Monitor backend, which cannot be had here: the "hiwatchclient" HTTP services that
 * src/main/res/values/strings.xml names (AssertainUser ... getEcg) and the two WebSockets CcxRealTimeService
 * (live location) and CcxRealTimeHealthDataService (live vitals). What it reads and answers is drawn
 * from the app's own calls. State is held in memory; what no call of the app
 * writes (wearable data, demo members, a first contact) is seeded from one data file (stubs/backend-data.json).
 *
 * Choices that the app's code does not fix:
 * - EMERGENCY_TYPE SOS = 1, FALL = 2; EVENT_TYPE GEOFENCE_CROSSED = 1, USER_NEED_HELP = 2. In an event's
 *   eventadditionalinfo, "eventtype" is the EMERGENCY_TYPE of the emergency behind it (the app reads it so);
 *   a geofence-crossed event has none.
 * - OTP: a random 6-digit number, issued by AssertainUser for a contact whose status is not YES (status
 *   PENDING) and anew by RegenerateOtp, sent back as "OTP" and readable through otp(mn). It is valid for 15
 *   minutes; after that ValidateOtp answers false, the status becomes OTPEXPIRED and AssertainUser answers
 *   OTPEXPIRED with the expired OTP (which RegenerateOtp is sent with).
 * - Errors have one shape for both of the app's families: {"errorId","message","detailMessage":
 *   "exceptions.managedexceptions.<errorId>","cause":{"message"}}. ES0001 bad request, ES0002 contact without
 *   members or not registered, ES0003 unknown member or device, ES0004 no data (as a one-element array where
 *   the app reads an array and breaks on an empty one), ES0006 contact profile not filled in, ES0008 no trail,
 *   ES0404 unknown service. DisassociateContactMember answers {"errorId":"OK","message":"Member removed"}
 *   because the app shows nothing else as a success.
 * - Filters: month=MMMyyyy (any case); stdate[&endate] dd/MM/yyyy, both days included (stdate alone covers
 *   nods days, at least one); after=HH:mm:ss means later than that on stdate's day, else today; nos=N keeps
 *   the latest N. Lists are in time order, GetUserPastEcg newest first.
 * - Day-wise BP: systolic and diastolic are the day's rounded means; meanArterialPressure = (sys + 2 * dia) / 3
 *   and pulsePressure = sys - dia in integer arithmetic (so too per reading, for the Max/Min values).
 * - A member added by a contact (SetContactMember/SetContactMemberDevice) gets that contact as primary
 *   (role 11); a device first named there gets model W2015 (the app's own fallback).
 * - Photo when none was uploaded: a generated 64x64 grey PNG; an ECG session without image file: a generated
 *   strip. Live location frames carry EpochTime = real time + 5 h 30, which the app subtracts.
 * - Seed dates: "daysAgo" (0 = today) or "monthsAgo" + "day", with "time" HH:mm:ss; times of today's records
 *   are scaled into the part of today already past, so that "today" always has data and none in the future.
 * - HTTP is served from a plain ServerSocket, not com.sun.net.httpserver: the app does not encode its queries
 *   and HttpURLConnection sends spaces raw, which that server cuts off at the first space.
 */
package standin.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers each HTTP request on its own pooled thread: serve() parses the request line and headers
 * by hand, request() logs the request in received and cuts the path down to a service name, and
 * service() dispatches on that name while holding the instance lock, so the contact, member,
 * device and record maps change one request at a time; WebSocket messages reach socketMessage()
 * under the same lock. Every HTTP reply has status 200, errors included, with its content type
 * guessed from the body's first bytes. Records keep their time in a field "t", which the list and
 * day-wise services filter on.
 */
public final class BackendStandIn {

    public static final int EMERGENCY_SOS = 1, EMERGENCY_FALL = 2, EVENT_GEOFENCE_CROSSED = 1, EVENT_USER_NEED_HELP = 2;
    public static final long OTP_VALID_MS = 15 * 60 * 1000L;
    public static final String DEFAULT_DATA_FILE = "stubs/backend-data.json";
    static final long WS_TIME_SHIFT_MS = (3600 * 5 + 1800) * 1000L;
    private static final String[] KINDS = {"bp", "pr", "temp", "bg", "spo2", "hr", "ecg", "sport", "sleep",
            "battery", "trail", "emergency", "event", "geofence"};
    private static final String[] PROFILE_KEYS = {"FirstName", "LastName", "phonenumber", "email", "DOB", "Gender",
            "MaritalStatus", "OccupationId", "SmokingHabit", "AlcoholHabit", "WeightInKGs", "HeightInMeters",
            "WeightHeightEntered", "medicalHistory", "identificationMarks", "BloodGroup"};
    /** Member-object keys taken from the member's latest record of a kind: kind, then key=field ("@" = its time). */
    private static final String[][] LATEST = {
            {"trail", "lastknownlocationtime=@", "latitude=latitude", "longitude=longitude", "currentlocationid=id", "TripId=TripId", "Speed=Speed"},
            {"battery", "LastBatteryRecordedTime=@", "chargepercent=chargepercent", "DeviceCurrentBatteryId=id"},
            {"bp", "latestbpRecordedTime=@", "systolic=systolic", "diastolic=diastolic"},
            {"bg", "latestbgRecordedTime=@", "bloodglucose=bloodglucose"},
            {"spo2", "latestspo2RecordedTime=@", "oxygenpercent=oxygenpercent"},
            {"temp", "latesttempRecordedTime=@", "temperature=temperature"},
            {"pr", "latestprRecordedTime=@", "pulserate=pulserate"},
            {"ecg", "latestecgrecordedtime=@", "latestecgCrrRate=crrRate", "latestecgsessionid=id"},
            {"hr", "latestheartRateRecordedTime=@", "heartrateavg=crrrate", "latestheartratesessionid=id"},
            {"sport", "latestsportSessionRecordedTime=@", "latestsportsessionid=id", "latestsportsessionSteps=steps",
                    "latestsportsessionDistance=distance", "latestsportsessiontotalCalorieExpensed=calories", "latestsportsessionDuration=duration"},
            {"sleep", "latestsleepSessionRecordedTime=@", "latestsleepRecordedTime=@",
                    "latestsleepsessiontotalMinutesOfSleep=minutes", "latestsleepsessiontotalMinutesOfDeepSleep=deepMinutes"},
            {"emergency", "latestemergencyTime=@", "latestemergencytype=emergencytype", "latestEmergencyEventid=id"},
            {"event", "DateOfEvents=@"}};

    /** One request as it reached the server (WebSocket frames have method "WS" and the socket's name). */
    public static final class Received {
        public final String name, method, query, body;
        public final byte[] raw;

        Received(String name, String method, String query, String body, byte[] raw) {
            this.name = name;
            this.method = method;
            this.query = query;
            this.body = body;
            this.raw = raw;
        }

        @Override
        public String toString() {
            return method + " " + name + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final ServerSocket http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-standin");
        t.setDaemon(true);
        return t;
    });
    private final Ws ws;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, JSONObject> contacts = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> links = new LinkedHashMap<>();
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> recs = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, List<String>> operations = new HashMap<>();
    private final Map<String, JSONObject> live = new HashMap<>();
    private final Random random = new Random();
    private File dataDir = new File(".");
    private long nextId = 1000;
    private int nextUserId = 1, issues;

    /**
     * Starts the server on the host and port of serviceUrl (any backend URL of R.string, e.g. AssertainUser) and
     * the WebSockets on the port of webSocketUrl (R.string.CcxRealTimeService; null: none), seeded from dataFile
     * (null: stubs/backend-data.json if present).
     */
    public static BackendStandIn start(String serviceUrl, String webSocketUrl, String dataFile) throws IOException {
        return new BackendStandIn(URI.create(serviceUrl.trim()), webSocketUrl == null ? null : URI.create(webSocketUrl.trim()), dataFile);
    }

    public static BackendStandIn start(String serviceUrl, String webSocketUrl) throws IOException {
        return start(serviceUrl, webSocketUrl, null);
    }

    /** Reads strings.xml (args[0], default src/main/res/values/strings.xml) and serves until killed; args[1]: data file. */
    public static void main(String[] args) throws Exception {
        String xml = new String(Files.readAllBytes(new File(args.length > 0 ? args[0] : "src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        String service = resource(xml, "AssertainUser"), socket = resource(xml, "CcxRealTimeService");
        start(service, socket, args.length > 1 ? args[1] : null);
        System.out.println("Backend stand-in serving " + service.substring(0, service.lastIndexOf('/') + 1) + " and " + socket);
        new CountDownLatch(1).await();
    }

    private BackendStandIn(URI service, URI socket, String dataFile) throws IOException {
        for (String k : KINDS) recs.put(k, new ArrayList<JSONObject>());
        File f = new File(dataFile != null ? dataFile : DEFAULT_DATA_FILE);
        if (dataFile != null || f.isFile()) seed(f);
        http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(InetAddress.getByName(service.getHost()), port(service)));
        if (socket != null) {
            InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(socket.getHost()), port(socket));
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(at);
            } catch (IOException e) {
                http.close();
                throw e;
            }
            ws = new Ws(at);
            ws.start();
        } else {
            ws = null;
        }
        Thread t = new Thread(this::acceptLoop, "backend-standin-http");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            http.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        if (ws != null) {
            try {
                // Java-WebSocket 1.3.0's stop() closes each connection while it holds the connection set, which a
                // connection closing at the same time waits for: close them first, outside that lock.
                List<WebSocket> open;
                synchronized (ws.connections()) {
                    open = new ArrayList<>(ws.connections());
                }
                for (WebSocket c : open) c.close(1001);
                for (int i = 0; i < 100 && !ws.connections().isEmpty(); i++) Thread.sleep(10);
                ws.stop(1000);
                // Java-WebSocket 1.3.0 closes its server channel but not the selector it is registered
                // with, so the port would stay bound until the JVM exits.
                java.lang.reflect.Field selector = WebSocketServer.class.getDeclaredField("selector");
                selector.setAccessible(true);
                if (selector.get(ws) != null) ((java.nio.channels.Selector) selector.get(ws)).close();
            } catch (IOException | InterruptedException | ReflectiveOperationException ignored) {
            }
        }
    }

    /** Everything that reached the server so far, in order. */
    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearRequests() {
        received.clear();
    }

    /** The OTP last issued to a contact number, or null. */
    public synchronized String otp(String mn) {
        JSONObject c = contacts.get(mn);
        return c == null ? null : c.optString("otp", null);
    }

    /** The latest snapshot (SP02, PR, SYS, DIA, TMP, GLU, WSP02, id) sent for a member over CcxRealTimeHealthDataService. */
    public synchronized JSONObject liveHealth(String userid) {
        return live.get(userid);
    }

    /** DoRemoteOperation actions ("action ap") recorded for a device id (or a member id without device). */
    public synchronized List<String> remoteOperations(String deviceid) {
        List<String> l = operations.get(deviceid);
        return l == null ? new ArrayList<String>() : new ArrayList<>(l);
    }

    // ------------------------------------------------------------------------------------------ HTTP

    private void acceptLoop() {
        while (!http.isClosed()) {
            try {
                final Socket s = http.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                if (http.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            if (line == null || line.trim().isEmpty()) return;
            Map<String, String> h = new HashMap<>();
            for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            byte[] body = h.containsKey("content-length") ? readN(in, Integer.parseInt(h.get("content-length")))
                    : "chunked".equalsIgnoreCase(h.get("transfer-encoding")) ? chunked(in) : new byte[0];
            // The target runs to the last space before "HTTP/": it may hold raw spaces.
            int a = line.indexOf(' '), z = line.lastIndexOf(' ');
            String method = a < 0 ? line : line.substring(0, a);
            String target = a < 0 ? "/" : z > a && line.substring(z + 1).startsWith("HTTP/") ? line.substring(a + 1, z) : line.substring(a + 1);
            Object reply = request(method, target, body);
            byte[] out = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            String type = reply instanceof byte[] ? (out.length > 1 && out[0] == (byte) 0xFF && out[1] == (byte) 0xD8 ? "image/jpeg" : "image/png")
                    : out.length > 0 && (out[0] == '{' || out[0] == '[') ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
            OutputStream o = sock.getOutputStream();
            o.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) o.write(out);
            o.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int i = 0, r; i < n; i += r) if ((r = in.read(b, i, n - i)) < 0) throw new IOException("short body");
        return b;
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String l; (l = readLine(in)) != null; ) {
            int n = Integer.parseInt(l.split(";")[0].trim(), 16);
            if (n == 0) break;
            b.write(readN(in, n));
            readLine(in);
        }
        for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) ;
        return b.toByteArray();
    }

    private Object request(String method, String target, byte[] raw) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
        String name = decode(path.substring(path.lastIndexOf('/') + 1));
        if (name.toLowerCase(Locale.ROOT).endsWith(".htm")) name = name.substring(0, name.length() - 4);
        String body = new String(raw, StandardCharsets.UTF_8);
        received.add(new Received(name, method, query, body, raw));
        try {
            synchronized (this) {
                Object r = service(name, params(query), body, raw);
                return r == null ? "" : r;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return err("ES0001", "Bad request: " + e);
        }
    }

    private Object service(String service, Map<String, String> p, String body, byte[] raw) throws JSONException {
        String name = service.toLowerCase(Locale.ROOT), text = body.trim();
        if (!name.equals("setmemberphoto") && !name.equals("logissue") && !text.isEmpty() && "{[".indexOf(text.charAt(0)) < 0)
            for (Map.Entry<String, String> e : pairs(text).entrySet()) if (!p.containsKey(e.getKey())) p.put(e.getKey(), e.getValue());
        String mn = trim(p.get("mn")), uid = member(p);
        switch (name) {
            case "assertainuser": return assertain(mn, false);
            case "regenerateotp": return assertain(mn, true);
            case "validateotp": return validate(mn, trim(p.get("otp")));
            case "getcontactmemberslatestdetail": return contactMembers(mn);
            case "getuserdevices": return userDevices(p.get("userid"));
            case "getcontactprofile": return contactProfile(mn, null);
            case "setcontactprofile": return contactProfile(mn, p);
            case "getuserprofile": return uid == null ? noMember() : profile(uid);
            case "setuserprofile": return setProfile(text, p);
            case "setcontactmember": return p.containsKey("mn") ? permission(p) : addMember(p);
            case "setcontactmemberdevice": return addMember(p);
            case "disassociatecontactmember": return disassociate(p);
            case "setdevice": return setDevice(p);
            case "getdevice": return devices.containsKey(trim(p.get("deviceid"))) ? device(devices.get(trim(p.get("deviceid")))) : err("ES0003", "No such device");
            case "doremoteoperation": return remote(p, uid);
            case "setmemberphoto":
                if (uid == null) return noMember();
                if (raw.length == 0) return err("ES0001", "No image");
                photos.put(uid + "|" + size(p), raw);
                return "SUCCESS";
            case "getuserphoto":
            case "getmemberphoto": {
                String u = trim(p.get("userid"));
                byte[] b = photos.get(u + "|" + size(p));
                for (String s : new String[]{"S", "M", "L"}) if (b == null) b = photos.get(u + "|" + s);
                return b != null ? b : png(64, 64, (x, y) -> (x - 32) * (x - 32) + (y - 24) * (y - 24) < 150
                        || (y > 42 && (x - 32) * (x - 32) < (y - 38) * 40) ? 120 : 230);
            }
            case "setuserbpdata": return reading("bp", uid, p, "systolic", "diastolic");
            case "setuserprdata": return reading("pr", uid, p, "pulserate");
            case "setusertemperaturedata": return reading("temp", uid, p, "temperature");
            case "setuserbgdata": return reading("bg", uid, p, "bloodglucose");
            case "setuserspo2data":
                if (!p.containsKey("oxygenpercent") && p.containsKey("spo2percent")) p.put("oxygenpercent", p.get("spo2percent"));
                return reading("spo2", uid, p, "oxygenpercent");
            case "setuserlocation": return location(uid, p);
            case "sethealthdata": return "SUCCESS";
            case "getuserdaywisehealthdata": return uid == null ? noMember() : dayWiseHealth(uid, p);
            case "getuserdaywisebpdata": return uid == null ? noMember() : dayWise("bp", uid, p);
            case "getuserdaywisebgdata": return uid == null ? noMember() : dayWise("bg", uid, p);
            case "getuserdaywisespo2data": return uid == null ? noMember() : dayWise("spo2", uid, p);
            case "getuserdaywisetemperaturedata": return uid == null ? noMember() : dayWise("temp", uid, p);
            case "getuserdaywisesleepdata": return uid == null ? noMember() : dayWise("sleep", uid, p);
            case "getuserdaywisecrrratedata": return uid == null ? noMember() : orNoData(dayWise("hr", uid, p));
            case "getuserdaywisesportdata": return uid == null ? noMember() : orNoData(dayWise("sport", uid, p));
            case "getuserdaywiseemergenciesdata": return uid == null ? noMember() : orNoData(dayWise("emergency", uid, p));
            case "getuserdaywiseeventnotificationsdata": return uid == null ? noMember() : orNoData(dayWise("event", uid, p));
            case "getuserpastbpdata": return uid == null ? noMember() : list("bp", uid, p);
            case "getuserpastbgdata": return uid == null ? noMember() : list("bg", uid, p);
            case "getuserpastspo2data": return uid == null ? noMember() : list("spo2", uid, p);
            case "getuserpasttemperaturedata": return uid == null ? noMember() : list("temp", uid, p);
            case "getuserpastecg": return uid == null ? noMember() : list("ecg", uid, p);
            case "getecg": return ecgImage(p.get("sessionid"));
            case "getuseremergencies": return uid == null ? noMember() : list("emergency", uid, p);
            case "getusereventnotifications": return uid == null ? noMember() : list("event", uid, p);
            case "getuseremergencycontactdetails": return uid == null ? noMember() : emergencyContact(uid);
            case "getusersosnumbers": {
                if (uid == null) return noMember();
                JSONArray sos = sosHolder(uid).optJSONArray("sos");
                JSONObject o = new JSONObject().put("userid", uid);
                return sos == null || sos.length() == 0 ? o : o.put("sos", join(sos));
            }
            case "setuserneedhelp": return needHelp(uid, p);
            case "getusergeofence": return uid == null ? noMember() : list("geofence", uid, new HashMap<String, String>());
            case "setusergeofence": return setFence(text, p);
            case "getusertrail": return uid == null ? noMember() : trail(uid, p);
            case "getdevicebatterychargecycles": {
                if (uid == null) return noMember();
                JSONArray a = list("battery", uid, p);
                return a.length() == 0 ? err("ES0004", "No battery data for this day") : a;
            }
            case "logissue": return "ISSUE-" + (++issues);
            default: return err("ES0404", "Unknown service " + service);
        }
    }

    // ------------------------------------------------------------------------------------------ contacts and members

    private JSONObject contact(String mn) throws JSONException {
        JSONObject c = contacts.get(mn);
        if (c == null) contacts.put(mn, c = new JSONObject().put("mn", mn).put("status", "NO"));
        if (!links.containsKey(mn)) links.put(mn, new LinkedHashMap<String, JSONObject>());
        return c;
    }

    private Object assertain(String mn, boolean regenerate) throws JSONException {
        if (!has(mn)) return err("ES0001", "Mobile number missing");
        JSONObject c = contact(mn);
        if ("YES".equals(c.optString("status"))) return new JSONObject().put("contactstatus", "YES");
        if (!regenerate && c.has("otp") && ("OTPEXPIRED".equals(c.optString("status"))
                || System.currentTimeMillis() - c.optLong("otpTime") > OTP_VALID_MS)) {
            c.put("status", "OTPEXPIRED");
            return new JSONObject().put("contactstatus", "OTPEXPIRED").put("OTP", c.getString("otp"));
        }
        String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        c.put("status", "PENDING").put("otp", otp).put("otpTime", System.currentTimeMillis());
        return new JSONObject().put("contactstatus", "PENDING").put("OTP", otp);
    }

    private String validate(String mn, String otp) throws JSONException {
        JSONObject c = mn == null ? null : contacts.get(mn);
        if (c == null || !c.has("otp") || !c.getString("otp").equals(otp)) return "false";
        if ("YES".equals(c.optString("status"))) return "true";
        if (System.currentTimeMillis() - c.getLong("otpTime") > OTP_VALID_MS) {
            c.put("status", "OTPEXPIRED");
            return "false";
        }
        c.put("status", "YES");
        return "true";
    }

    private Object contactMembers(String mn) throws JSONException {
        Map<String, JSONObject> l = mn == null ? null : links.get(mn);
        JSONArray a = new JSONArray();
        if (l != null) for (String uid : l.keySet()) if (members.containsKey(uid)) a.put(detail(uid, mn));
        return a.length() == 0 ? err("ES0002", "No members are registered for this number") : a;
    }

    private Object userDevices(String ids) throws JSONException {
        JSONArray a = new JSONArray();
        for (String uid : (ids == null ? "" : ids).split(",")) if (members.containsKey(uid.trim())) a.put(detail(uid.trim(), null));
        return a.length() == 0 ? err("ES0002", "No Device User Found") : a;
    }

    private Object contactProfile(String mn, Map<String, String> set) throws JSONException {
        JSONObject c = mn == null ? null : contacts.get(mn);
        if (c == null) return err("ES0002", "Not a registered user");
        if (set != null) {
            for (String k : new String[]{"FirstName", "LastName", "Gender", "MaritalStatus"}) if (set.containsKey(k)) c.put(k, set.get(k).trim());
            if (has(set.get("DOB"))) c.put("DOB", toMillis(set.get("DOB")));
        }
        if (!c.has("DOB")) return err("ES0006", "Please fill in your profile");
        return new JSONObject().put("mn", mn).put("FirstName", c.optString("FirstName")).put("LastName", c.optString("LastName"))
                .put("DOB", date(c.getLong("DOB"))).put("Gender", c.optString("Gender")).put("MaritalStatus", c.optString("MaritalStatus"));
    }

    private Object permission(Map<String, String> p) throws JSONException {
        String mn = trim(p.get("mn")), uid = trim(p.get("userid")), status = trim(p.get("status"));
        if (!has(mn)) return err("ES0001", "Mobile number missing");
        if (!members.containsKey(uid)) return noMember();
        contact(mn);
        if ("0".equals(status)) links.get(mn).remove(uid);
        else links.get(mn).put(uid, new JSONObject().put("role", intOr(p.get("role"), 11)).put("isprimary", "true".equalsIgnoreCase(trim(p.get("isprimary")))));
        JSONObject link = links.get(mn).get(uid);
        return new JSONObject().put("mn", mn).put("userid", uid).put("status", "0".equals(status) ? 0 : 1)
                .put("role", link == null ? "" : link.get("role")).put("isprimary", link != null && link.getBoolean("isprimary"));
    }

    private Object addMember(Map<String, String> p) throws JSONException {
        String uid = trim(p.get("userid")), mn = trim(p.get("mobilenumber")), d = trim(p.get("deviceid"));
        if (!has(uid)) return err("ES0001", "Member id missing");
        JSONObject m = members.get(uid);
        if (m == null) members.put(uid, m = new JSONObject().put("userid", uid).put("user_id", nextUserId++));
        for (String k : new String[]{"FirstName", "LastName", "phonenumber", "email", "password"}) if (has(p.get(k))) m.put(k, p.get(k).trim());
        if (has(d)) {
            if (!devices.containsKey(d)) devices.put(d, new JSONObject().put("deviceid", d).put("devicename", "").put("deviceModel", "W2015"));
            m.put("deviceid", d);
        }
        if (has(mn)) {
            contact(mn);
            links.get(mn).put(uid, new JSONObject().put("role", 11).put("isprimary", true));
        }
        return detail(uid, mn);
    }

    private Object disassociate(Map<String, String> p) throws JSONException {
        Map<String, JSONObject> l = links.get(trim(p.get("mobilenumber")));
        if (l == null || l.remove(trim(p.get("userid"))) == null) return err("ES0003", "This member is not linked to your number");
        return new JSONObject().put("errorId", "OK").put("message", "Member removed");
    }

    private String username(JSONObject m) {
        String n = (m.optString("FirstName") + " " + m.optString("LastName")).trim();
        return n.isEmpty() ? m.optString("userid") : n;
    }

    /** The member object of GetContactMembersLatestDetail / GetUserDevices: every key, "" if unknown. */
    private JSONObject detail(String uid, String mn) throws JSONException {
        JSONObject m = members.get(uid), d = devices.get(m.optString("deviceid")), o = new JSONObject().put("userid", uid);
        if (d != null) o.put("deviceid", d.getString("deviceid"));
        JSONObject link = mn == null || links.get(mn) == null ? null : links.get(mn).get(uid);
        o.put("username", username(m)).put("devicename", d == null ? "" : d.optString("devicename"))
                .put("deviceModel", d == null ? "" : d.optString("deviceModel")).put("deviceSIMNo", d == null ? "" : d.optString("phonenumber"))
                .put("phonenumber", m.optString("phonenumber")).put("isPrimary", link != null && link.optBoolean("isprimary") ? "TRUE" : "FALSE")
                .put("Home", "");
        long seen = -1;
        for (String[] spec : LATEST) {
            JSONObject r = latest(spec[0], uid);
            for (int i = 1; i < spec.length; i++) {
                String[] kv = spec[i].split("=");
                o.put(kv[0], r == null ? "" : "@".equals(kv[1]) ? date(r.getLong("t")) : r.optString(kv[1]));
            }
            if (r != null) seen = Math.max(seen, r.getLong("t"));
        }
        int events = select("event", uid, new HashMap<String, String>()).size();
        return o.put("LastCommunicationTime", seen < 0 ? "" : date(seen)).put("CountOfEventOccurances", events).put("NumberOfEventsNotified", events);
    }

    private JSONObject profile(String uid) throws JSONException {
        JSONObject m = members.get(uid), u = new JSONObject().put("user_id", m.getInt("user_id")).put("userid", uid);
        for (String k : PROFILE_KEYS) if (m.has(k) && !k.equals("DOB")) u.put(k, m.get(k));
        if (m.has("DOB")) {
            Calendar b = cal(m.getLong("DOB")), now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) * 32 + now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.MONTH) * 32 + b.get(Calendar.DAY_OF_MONTH)) age--;
            u.put("DOB", date(m.getLong("DOB"))).put("Age", Math.max(0, age));
        }
        String result = "";
        double w = m.optDouble("WeightInKGs", 0), h = m.optDouble("HeightInMeters", 0);
        if (w > 0 && h > 0) {
            double bmi = Math.round(w / (h * h) * 10) / 10.0;
            u.put("BMI", bmi);
            result = bmi < 18.5 ? "Underweight" : bmi < 25 ? "Normal" : bmi < 30 ? "Overweight" : "Obese";
        }
        return new JSONObject().put("userProfile", u).put("BMIResult", result);
    }

    private Object setProfile(String text, Map<String, String> p) throws JSONException {
        JSONObject o = new JSONObject(text), u = o.optJSONObject("userProfile");
        if (u == null) u = o;
        String uid = u.optString("userid", trim(p.get("userid")));
        if (!members.containsKey(uid)) return noMember();
        JSONObject m = members.get(uid);
        for (String k : PROFILE_KEYS) if (u.has(k) && !u.isNull(k)) m.put(k, k.equals("DOB") ? toMillis(u.get(k)) : u.get(k));
        return profile(uid);
    }

    private Object emergencyContact(String uid) throws JSONException {
        JSONObject m = members.get(uid), d = devices.get(m.optString("deviceid"));
        String mn = null;
        for (Map.Entry<String, Map<String, JSONObject>> e : links.entrySet()) {
            JSONObject l = e.getValue().get(uid);
            if (l != null && (mn == null || l.optBoolean("isprimary"))) mn = e.getKey();
            if (l != null && l.optBoolean("isprimary")) break;
        }
        JSONObject c = mn == null ? new JSONObject() : contacts.get(mn);
        JSONObject o = new JSONObject().put("userid", uid).put("memberName", username(m)).put("deviceid", d == null ? "" : d.getString("deviceid"))
                .put("devicename", d == null ? "" : d.optString("devicename")).put("deviceSIMNo", d == null ? "" : d.optString("phonenumber"))
                .put("FirstName", c.optString("FirstName")).put("LastName", c.optString("LastName")).put("contactnumber", mn == null ? "" : mn)
                .put("MaritalStatus", m.optString("MaritalStatus")).put("Age", profile(uid).getJSONObject("userProfile").optString("Age"))
                .put("Gender", m.optString("Gender")).put("MedicalHistory", m.optString("medicalHistory"))
                .put("IdentificationMarks", m.optString("identificationMarks")).put("BloodGroup", m.optString("BloodGroup"));
        return new JSONArray().put(o);
    }

    // ------------------------------------------------------------------------------------------ devices

    private Object setDevice(Map<String, String> p) throws JSONException {
        String d = trim(p.get("deviceid"));
        if (!has(d)) return err("ES0001", "Device id missing");
        JSONObject o = devices.get(d);
        if (o == null) devices.put(d, o = new JSONObject().put("deviceid", d));
        for (String k : new String[]{"devicename", "phonenumber", "imsi", "imei", "deviceModel"}) if (has(p.get(k))) o.put(k, p.get(k).trim());
        if (has(p.get("manufacturerSerialNumber"))) o.put("serialNumber", p.get("manufacturerSerialNumber").trim());
        if (has(p.get("sos"))) {
            JSONObject s = new JSONObject("{" + p.get("sos") + "}");
            JSONArray l = new JSONArray();
            for (String k : new String[]{"sos_one", "sos_two", "sos_three", "sos_four", "sos_five"}) if (has(s.optString(k))) l.put(s.getString(k).trim());
            o.put("sos", l);
        }
        return device(o);
    }

    private JSONObject device(JSONObject d) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"deviceid", "devicename", "phonenumber", "imsi", "serialNumber", "imei", "deviceModel"}) o.put(k, d.optString(k));
        return o.put("sos", d.has("sos") ? join(d.getJSONArray("sos")) : "");
    }

    /** Where a member's SOS numbers live: its device, or the member itself when it has none. */
    private JSONObject sosHolder(String uid) {
        JSONObject m = members.get(uid), d = devices.get(m.optString("deviceid"));
        return d != null ? d : m;
    }

    private Object remote(Map<String, String> p, String uid) throws JSONException {
        String action = trim(p.get("action")), ap = p.get("ap") == null ? "" : p.get("ap").trim(), d = trim(p.get("deviceid"));
        JSONObject holder = devices.containsKey(d) ? devices.get(d) : uid != null ? sosHolder(uid) : null;
        if (holder == null) return err("ES0003", "No such device");
        if (!has(action)) return err("ES0001", "Action missing");
        String key = holder.has("deviceid") ? holder.getString("deviceid") : uid;
        if (!operations.containsKey(key)) operations.put(key, new ArrayList<String>());
        operations.get(key).add(ap.isEmpty() ? action : action + " " + ap);
        if (action.equalsIgnoreCase("SET_SOS_NUMBER")) {
            JSONArray l = new JSONArray();
            for (String n : ap.split(",")) if (!n.trim().isEmpty()) l.put(n.trim());
            holder.put("sos", l);
        } else if (action.equalsIgnoreCase("SET_SIM_NUMBER") && holder.has("deviceid")) {
            holder.put("phonenumber", ap);
        }
        return "SUCCESS";
    }

    // ------------------------------------------------------------------------------------------ records

    private JSONObject add(String kind, String uid, long t, JSONObject r) throws JSONException {
        long id = r.has("id") ? r.getLong("id") : ++nextId;
        nextId = Math.max(nextId, id);
        r.put("id", id).put("userid", uid).put("t", t);
        if (kind.equals("bp")) {
            long s = r.getLong("systolic"), d = r.getLong("diastolic");
            r.put("meanArterialPressure", (s + 2 * d) / 3).put("pulsePressure", s - d);
        } else if (kind.equals("geofence")) {
            r.put("geofenceXML", fenceXml(r.optInt("CircleOrPolygon"), r.optString("geofenceXML")));
        } else if (kind.equals("event") && !r.has("eventadditionalinfo")) {
            JSONObject info = new JSONObject().put("eventid", id);
            if (r.has("emergencytype")) info.put("eventtype", r.remove("emergencytype"));
            info.put("userid", uid);
            for (String k : new String[]{"latitude", "longitude", "tripid", "geofenceid"}) if (r.has(k)) info.put(k, r.remove(k));
            r.put("eventadditionalinfo", info);
        }
        recs.get(kind).add(r);
        return r;
    }

    private JSONObject latest(String kind, String uid) throws JSONException {
        JSONObject last = null;
        for (JSONObject r : recs.get(kind)) if (r.getString("userid").equals(uid) && (last == null || r.getLong("t") >= last.getLong("t"))) last = r;
        return last;
    }

    /** A member's records of a kind within the request's window, in time order; nos keeps the latest ones. */
    private List<JSONObject> select(String kind, String uid, Map<String, String> p) throws JSONException {
        long[] w = window(p);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : recs.get(kind)) {
            long t = r.getLong("t");
            if (r.getString("userid").equals(uid) && (w == null || (t >= w[0] && t < w[1]))) out.add(r);
        }
        Collections.sort(out, (a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
        int nos = intOr(p.get("nos"), -1);
        return nos >= 0 && out.size() > nos ? out.subList(out.size() - nos, out.size()) : out;
    }

    private static long[] window(Map<String, String> p) throws JSONException {
        String month = trim(p.get("month")), st = trim(p.get("stdate")), en = trim(p.get("endate")), after = trim(p.get("after"));
        long from;
        if (has(st)) from = day(st);
        else if (has(after)) from = midnight(System.currentTimeMillis());
        else if (has(month)) {
            Long m = parse(month.replace(" ", ""), "MMMyyyy", "MM/yyyy");
            if (m == null) throw new JSONException("Bad month " + month);
            Calendar c = cal(m);
            c.add(Calendar.MONTH, 1);
            return new long[]{m, c.getTimeInMillis()};
        } else return null;
        if (has(after)) {
            String[] hms = (after + ":0:0").split(":");
            Calendar c = cal(from);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0].trim()));
            c.set(Calendar.MINUTE, Integer.parseInt(hms[1].trim()));
            c.set(Calendar.SECOND, Integer.parseInt(hms[2].trim()) + 1);
            return new long[]{c.getTimeInMillis(), addDays(from, 1)};
        }
        return new long[]{from, has(en) ? addDays(day(en), 1) : addDays(from, Math.max(1, intOr(p.get("nods"), 1)))};
    }

    private Object reading(String kind, String uid, Map<String, String> p, String... keys) throws JSONException {
        if (uid == null) return noMember();
        JSONObject r = new JSONObject();
        for (String k : keys) {
            if (!has(p.get(k))) return err("ES0001", k + " missing");
            double x = Double.parseDouble(p.get(k).trim());
            r.put(k, kind.equals("temp") || kind.equals("bg") ? (Object) x : (Object) Math.round(x));
        }
        if (has(p.get("txnkey"))) r.put("txnkey", p.get("txnkey").trim());
        return item(kind, add(kind, uid, System.currentTimeMillis(), r));
    }

    private Object location(String uid, Map<String, String> p) throws JSONException {
        if (uid == null) return noMember();
        if (!has(p.get("latitude")) || !has(p.get("longitude"))) return err("ES0001", "latitude and longitude needed");
        JSONObject r = add("trail", uid, System.currentTimeMillis(), new JSONObject().put("latitude", Double.parseDouble(p.get("latitude").trim()))
                .put("longitude", Double.parseDouble(p.get("longitude").trim())).put("TripId", "").put("Speed", ""));
        if (ws != null) for (Map.Entry<WebSocket, String> e : ws.watching.entrySet())
            if (e.getValue().equals(uid) && e.getKey().isOpen()) e.getKey().send(frame(r));
        return item("trail", r);
    }

    private Object needHelp(String uid, Map<String, String> p) throws JSONException {
        if (uid == null) return noMember();
        int type = intOr(p.get("type"), EMERGENCY_SOS);
        String lat = has(p.get("latitude")) ? p.get("latitude").trim() : "", lng = has(p.get("longitude")) ? p.get("longitude").trim() : "";
        long now = System.currentTimeMillis();
        JSONObject e = add("emergency", uid, now, new JSONObject().put("emergencytype", type).put("Latitude", lat).put("Longitude", lng));
        add("event", uid, now, new JSONObject().put("id", e.getLong("id")).put("eventType", EVENT_USER_NEED_HELP)
                .put("emergencytype", type).put("latitude", lat).put("longitude", lng));
        return new JSONObject().put("userid", uid).put("eventid", e.getLong("id")).put("emergencytype", type);
    }

    private Object setFence(String text, Map<String, String> p) throws JSONException {
        JSONObject f = new JSONObject(text);
        String uid = has(f.optString("userid")) ? f.getString("userid").trim() : trim(p.get("userid"));
        if (uid == null || !members.containsKey(uid)) return noMember();
        JSONObject old = null;
        for (JSONObject r : recs.get("geofence")) if (f.has("id") && r.getLong("id") == f.optLong("id", -2)) old = r;
        if (old != null) recs.get("geofence").remove(old);
        int status = f.optInt("status", 1);
        if (status == -1) return new JSONObject().put("id", old == null ? f.opt("id") : old.get("id")).put("userid", uid).put("status", -1);
        JSONObject r = new JSONObject().put("name", f.optString("name")).put("CircleOrPolygon", f.optInt("CircleOrPolygon"))
                .put("geofenceXML", f.optString("geofenceXML")).put("status", status).put("geofenceinout", f.optBoolean("geofenceinout"));
        if (old != null) r.put("id", old.getLong("id"));
        long t = f.has("updatetime") && f.get("updatetime") instanceof JSONObject ? toMillis(f.get("updatetime")) : System.currentTimeMillis();
        return item("geofence", add("geofence", uid, t, r));
    }

    /** Comma geometry ("lat,lng,radius,uom" or "lat1,lng1,lat2,lng2,...") as the XML GetUserGeoFence returns. */
    static String fenceXml(int circleOrPolygon, String g) {
        String s = g.trim();
        if (s.isEmpty() || s.startsWith("<")) return s;
        String[] v = s.split("\\s*,\\s*");
        if (circleOrPolygon == 0) return "<Circle><Center>" + point(v[0], v[1]) + "</Center><Radius><Value>" + v[2]
                + "</Value><UoM>" + (v.length > 3 ? v[3] : "K") + "</UoM></Radius></Circle>";
        StringBuilder b = new StringBuilder("<Polygon>");
        for (int i = 0; i + 1 < v.length; i += 2) b.append("<Point>").append(point(v[i], v[i + 1])).append("</Point>");
        return b.append("</Polygon>").toString();
    }

    private static String point(String x, String y) {
        return "<PointX>" + x + "</PointX><PointY>" + y + "</PointY>";
    }

    private Object trail(String uid, Map<String, String> p) throws JSONException {
        JSONArray a = list("trail", uid, p);
        JSONObject last = latest("trail", uid);
        if (a.length() == 0 && has(p.get("after")) && last != null) a.put(item("trail", last));
        return a.length() == 0 ? err("ES0008", "No trail found for this member") : a;
    }

    /** One record as the app reads it from the list services. */
    private JSONObject item(String kind, JSONObject r) throws JSONException {
        Object when = date(r.getLong("t"));
        JSONObject o = new JSONObject();
        switch (kind) {
            case "ecg": return o.put("id", r.get("id")).put("userid", r.get("userid")).put("ecgTime", when)
                    .put("crrRate", r.optInt("crrRate")).put("MaximumHeartRateThreshold", r.optInt("MaximumHeartRateThreshold"));
            case "emergency": return o.put("eventid", r.get("id")).put("userid", r.get("userid")).put("emergencyTime", when)
                    .put("emergencytype", r.optInt("emergencytype")).put("Latitude", r.optString("Latitude")).put("Longitude", r.optString("Longitude"));
            case "event": {
                int n = 0;
                for (JSONObject e : recs.get("event")) if (e.getString("userid").equals(r.getString("userid")) && midnight(e.getLong("t")) == midnight(r.getLong("t"))) n++;
                return o.put("eventid", r.get("id")).put("eventDateTime", when).put("eventType", r.optInt("eventType"))
                        .put("eventadditionalinfo", r.get("eventadditionalinfo")).put("CountForTheDay", n)
                        .put("CountOfNotifications", r.optInt("CountOfNotifications", 1)).put("eventUserid", r.get("userid"));
            }
            case "trail": return o.put("id", r.get("id")).put("userid", r.get("userid")).put("latitude", r.optString("latitude"))
                    .put("longitude", r.optString("longitude")).put("updatetime", when).put("TripId", r.optString("TripId")).put("Speed", r.optString("Speed"));
            case "battery": return o.put("id", r.get("id")).put("chargepercent", r.optInt("chargepercent")).put("LastRecordedTime", when);
            case "geofence": return o.put("id", r.get("id")).put("userid", r.get("userid")).put("name", r.optString("name"))
                    .put("CircleOrPolygon", r.optInt("CircleOrPolygon")).put("geofenceXML", r.optString("geofenceXML"))
                    .put("status", r.optInt("status", 1)).put("updatetime", when).put("geofenceinout", r.optBoolean("geofenceinout"));
            default: // a vital reading
                o.put("sessionid", r.get("id")).put("userid", r.get("userid")).put("sessionRecordedTime", when);
                for (String k : new String[]{"systolic", "diastolic", "meanArterialPressure", "pulsePressure", "pulserate", "temperature", "bloodglucose", "oxygenpercent", "txnkey"})
                    if (r.has(k)) o.put(k, r.get(k));
                return o;
        }
    }

    private JSONArray list(String kind, String uid, Map<String, String> p) throws JSONException {
        List<JSONObject> l = select(kind, uid, p);
        if (kind.equals("ecg")) Collections.reverse(l = new ArrayList<>(l));
        JSONArray a = new JSONArray();
        for (JSONObject r : l) a.put(item(kind, r));
        return a;
    }

    private Object ecgImage(String sessionid) throws JSONException {
        for (JSONObject r : recs.get("ecg")) {
            if (!String.valueOf(r.get("id")).equals(trim(sessionid))) continue;
            File f = new File(dataDir, r.optString("image"));
            try {
                if (r.has("image") && f.isFile()) return Files.readAllBytes(f.toPath());
            } catch (IOException ignored) {
            }
            return png(480, 120, (x, y) -> Math.abs(y - 60 + (int) (30 * Math.sin(x / 8.0))) < 2 ? 20 : (x % 24 == 0 || y % 24 == 0) ? 200 : 255);
        }
        return err("ES0004", "No ECG found");
    }

    // ------------------------------------------------------------------------------------------ day-wise aggregates

    private TreeMap<Long, List<JSONObject>> byDay(List<JSONObject> l) throws JSONException {
        TreeMap<Long, List<JSONObject>> m = new TreeMap<>();
        for (JSONObject r : l) {
            long d = midnight(r.getLong("t"));
            if (!m.containsKey(d)) m.put(d, new ArrayList<JSONObject>());
            m.get(d).add(r);
        }
        return m;
    }

    private JSONArray dayWise(String kind, String uid, Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> e : byDay(select(kind, uid, p)).entrySet()) {
            List<JSONObject> l = e.getValue();
            JSONObject o = new JSONObject(), day = date(e.getKey());
            switch (kind) {
                case "bp": bp(o.put("bpRecordDay", day), l, false); break;
                case "bg": o.put("bgRecordDay", day).put("bloodglucose", stat(l, "bloodglucose", 1)[0]); break;
                case "spo2": o.put("spo2RecordDay", day).put("oxygenpercent", stat(l, "oxygenpercent", 0)[0]); break;
                case "temp": o.put("tempRecordDay", day).put("temperature", stat(l, "temperature", 1)[0]); break;
                case "hr": o.put("crrRateDay", day).put("crrrate", stat(l, "crrrate", 0)[0]); break;
                case "sport": o.put("sportRecordDay", day).put("totalSteps", stat(l, "steps", 2)[3]).put("totalCalorieExpensed", stat(l, "calories", 2)[3])
                        .put("totalDistance", stat(l, "distance", 2)[3]).put("totalDuration", stat(l, "duration", 2)[3]); break;
                case "sleep": o.put("sleepRecordDay", day).put("totalMinutesOfSleep", stat(l, "minutes", 0)[3])
                        .put("totalMinutesOfDeepSleep", stat(l, "deepMinutes", 0)[3]); break;
                case "emergency": o.put("emergencyDate", day).put("emergenciesCount", l.size()); break;
                default: o.put("eventDate", day).put("eventNotificationsCount", l.size());
            }
            a.put(o.put("userid", uid));
        }
        return a;
    }

    private JSONArray dayWiseHealth(String uid, Map<String, String> p) throws JSONException {
        TreeMap<Long, JSONObject> days = new TreeMap<>();
        for (String kind : new String[]{"bp", "spo2", "temp", "bg", "pr", "hr"}) {
            for (Map.Entry<Long, List<JSONObject>> e : byDay(select(kind, uid, p)).entrySet()) {
                JSONObject o = days.get(e.getKey());
                if (o == null) days.put(e.getKey(), o = new JSONObject().put("healthRecordDay", date(e.getKey())).put("userid", uid));
                List<JSONObject> l = e.getValue();
                switch (kind) {
                    case "bp": bp(o, l, true).put("numberofbpsessions", l.size()); break;
                    case "spo2": range(o, "oxygenpercent", stat(l, "oxygenpercent", 0)).put("numberofspo2sessions", l.size()); break;
                    case "temp": range(o, "temperature", stat(l, "temperature", 1)).put("numberoftempsessions", l.size()); break;
                    case "bg": range(o, "bloodglucose", stat(l, "bloodglucose", 1)).put("numberofbgsessions", l.size()); break;
                    case "pr": range(o, "pulserate", stat(l, "pulserate", 0)); break;
                    default: range(o, "heartrate", stat(l, "crrrate", 0));
                }
            }
        }
        return new JSONArray(days.values());
    }

    private static JSONObject bp(JSONObject o, List<JSONObject> l, boolean ranges) throws JSONException {
        long s = ((Number) stat(l, "systolic", 0)[0]).longValue(), d = ((Number) stat(l, "diastolic", 0)[0]).longValue();
        o.put("systolic", s).put("diastolic", d).put("meanArterialPressure", (s + 2 * d) / 3).put("pulsePressure", s - d);
        if (ranges) for (String k : new String[]{"systolic", "diastolic", "meanArterialPressure", "pulsePressure"}) {
            Object[] st = stat(l, k, 0);
            o.put(k + "Max", st[1]).put(k + "Min", st[2]);
        }
        return o;
    }

    private static JSONObject range(JSONObject o, String key, Object[] st) throws JSONException {
        return o.put(key, st[0]).put(key + "Max", st[1]).put(key + "Min", st[2]);
    }

    /** {mean, max, min, sum} of a numeric field, rounded to the given decimals (0: whole numbers). */
    private static Object[] stat(List<JSONObject> l, String key, int decimals) {
        double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
        int n = 0;
        for (JSONObject r : l) {
            double v = r.optDouble(key, Double.NaN);
            if (Double.isNaN(v)) continue;
            sum += v;
            max = Math.max(max, v);
            min = Math.min(min, v);
            n++;
        }
        if (n == 0) return new Object[]{0L, 0L, 0L, 0L};
        return new Object[]{num(sum / n, decimals), num(max, decimals), num(min, decimals), num(sum, decimals)};
    }

    private static Object num(double x, int decimals) {
        if (decimals == 0 || x == Math.rint(x)) return Math.round(x);
        double f = Math.pow(10, decimals);
        return Math.round(x * f) / f;
    }

    private static Object orNoData(JSONArray a) {
        return a.length() > 0 ? a : new JSONArray().put(err("ES0004", "No data found for this period"));
    }

    // ------------------------------------------------------------------------------------------ seed data

    private void seed(File f) throws IOException {
        dataDir = f.getAbsoluteFile().getParentFile();
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONArray a = d.optJSONArray("devices");
            for (int i = 0; a != null && i < a.length(); i++) devices.put(a.getJSONObject(i).getString("deviceid"), a.getJSONObject(i));
            a = d.optJSONArray("members");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i).put("user_id", nextUserId++);
                if (m.has("DOB")) m.put("DOB", toMillis(m.get("DOB")));
                members.put(m.getString("userid"), m);
            }
            a = d.optJSONArray("contacts");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject c = a.getJSONObject(i);
                String mn = c.getString("mn");
                JSONArray ms = (JSONArray) c.remove("members");
                if (c.has("DOB")) c.put("DOB", toMillis(c.get("DOB")));
                contacts.put(mn, c);
                links.put(mn, new LinkedHashMap<String, JSONObject>());
                for (int j = 0; ms != null && j < ms.length(); j++) {
                    JSONObject l = ms.getJSONObject(j);
                    links.get(mn).put(l.getString("userid"), new JSONObject().put("role", l.optInt("role", 11)).put("isprimary", l.optBoolean("isprimary")));
                }
            }
            JSONObject r = d.optJSONObject("records");
            for (String kind : r == null ? new String[0] : KINDS) {
                a = r.optJSONArray(kind);
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject e = a.getJSONObject(i);
                    JSONArray users = e.has("users") ? e.getJSONArray("users") : new JSONArray().put(e.getString("userid"));
                    for (int j = 0; j < users.length(); j++) {
                        JSONObject rec = new JSONObject(e.toString());
                        for (String k : new String[]{"users", "userid", "daysAgo", "monthsAgo", "day", "time", "date"}) rec.remove(k);
                        add(kind, users.getString(j), when(e), rec);
                    }
                }
            }
        } catch (JSONException | RuntimeException e) {
            throw new IOException("Bad data file " + f + ": " + e.getMessage(), e);
        }
    }

    /** A seed record's time: daysAgo, or monthsAgo + day, or date; at time HH:mm:ss (today's scaled into the past part of today). */
    private static long when(JSONObject e) throws JSONException {
        long now = System.currentTimeMillis(), today = midnight(now);
        Calendar c = Calendar.getInstance();
        if (e.has("date")) c.setTimeInMillis(toMillis(e.get("date")));
        else if (e.has("monthsAgo")) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, -e.getInt("monthsAgo"));
            c.set(Calendar.DAY_OF_MONTH, Math.min(e.optInt("day", 1), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else c.add(Calendar.DATE, -e.optInt("daysAgo"));
        String[] hms = (e.optString("time", "12:00:00") + ":0:0").split(":");
        long day = midnight(c.getTimeInMillis());
        long secs = Integer.parseInt(hms[0]) * 3600L + Integer.parseInt(hms[1]) * 60L + Integer.parseInt(hms[2]);
        if (day == today) return day + (long) ((now - day - 1000) * (secs / 86400.0));
        c.setTimeInMillis(day);
        c.add(Calendar.SECOND, (int) secs);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------------------------------ small helpers

    /** The member a request is about: deviceid (unless empty or XXX), else userid. */
    private String member(Map<String, String> p) {
        String d = trim(p.get("deviceid")), u = trim(p.get("userid"));
        if (has(d) && !"XXX".equals(d))
            for (JSONObject m : members.values()) if (d.equals(m.optString("deviceid"))) return m.optString("userid");
        return u != null && members.containsKey(u) ? u : null;
    }

    static JSONObject err(String id, String message) {
        try {
            return new JSONObject().put("errorId", id).put("message", message).put("detailMessage", "exceptions.managedexceptions." + id)
                    .put("cause", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject noMember() {
        return err("ES0003", "No such member");
    }

    static JSONObject date(long t) throws JSONException {
        Calendar c = cal(t);
        return new JSONObject().put("year", c.get(Calendar.YEAR)).put("month", c.get(Calendar.MONTH)).put("dayOfMonth", c.get(Calendar.DAY_OF_MONTH))
                .put("hourOfDay", c.get(Calendar.HOUR_OF_DAY)).put("minute", c.get(Calendar.MINUTE)).put("second", c.get(Calendar.SECOND));
    }

    static long toMillis(Object o) throws JSONException {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(j.getInt("year"), j.optInt("month"), j.has("dayOfMonth") ? j.optInt("dayOfMonth", 1) : j.optInt("day", 1),
                    j.optInt("hourOfDay"), j.optInt("minute"), j.optInt("second"));
            return c.getTimeInMillis();
        }
        String s = String.valueOf(o).trim();
        if (s.startsWith("{")) return toMillis(new JSONObject(s));
        return day(s);
    }

    private static long day(String s) throws JSONException {
        Long t = parse(s, "d/M/yyyy", "MMM d, yyyy", "MMM d,yyyy", "MMM d yyyy", "MMM-d-yyyy", "d MMM yyyy", "d-M-yyyy", "yyyy-M-d");
        if (t == null) throw new JSONException("Bad date " + s);
        return t;
    }

    private static Long parse(String s, String... patterns) {
        for (String pattern : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setLenient(false);
            ParsePosition at = new ParsePosition(0);
            Date d = f.parse(s.trim(), at);
            if (d != null && at.getIndex() == s.trim().length()) return d.getTime();
        }
        return null;
    }

    private static Calendar cal(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c;
    }

    private static long midnight(long t) {
        Calendar c = cal(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long addDays(long t, int n) {
        Calendar c = cal(t);
        c.add(Calendar.DATE, n);
        return c.getTimeInMillis();
    }

    private static boolean has(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String size(Map<String, String> p) {
        return has(p.get("size")) ? p.get("size").trim().toUpperCase(Locale.ROOT) : "S";
    }

    private static String join(JSONArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? "," : "").append(a.optString(i));
        return b.toString();
    }

    /** Query pairs; values are decoded only where %xx or + occur, anything else is taken as it came. */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i)).trim();
            if (!m.containsKey(k)) m.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static final Pattern PAIR = Pattern.compile("(?:^|&)\\s*([A-Za-z_][A-Za-z0-9_]*)=");

    /** Bodies of the form k="v"&k="v" (values not encoded, one pair of quotes around each). */
    static Map<String, String> pairs(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher x = PAIR.matcher(body);
        List<int[]> at = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (x.find()) {
            at.add(new int[]{x.start(), x.end()});
            names.add(x.group(1));
        }
        for (int i = 0; i < at.size(); i++) {
            String v = body.substring(at.get(i)[1], i + 1 < at.size() ? at.get(i + 1)[0] : body.length()).trim();
            boolean quoted = v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"");
            if (!quoted) v = decode(v);
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            if (!m.containsKey(names.get(i))) m.put(names.get(i), v);
        }
        return m;
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else if (c == '+') {
                b.write(' ');
                i++;
            } else {
                int j = i + 1;
                while (j < s.length() && s.charAt(j) != '%' && s.charAt(j) != '+') j++;
                byte[] u = s.substring(i, j).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
                i = j;
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int port(URI u) {
        return u.getPort() != -1 ? u.getPort() : "https".equalsIgnoreCase(u.getScheme()) || "wss".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    private static String resource(String xml, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">\\s*([^<]*?)\\s*</string>").matcher(xml);
        if (!m.find()) throw new IllegalArgumentException("No string " + name);
        return m.group(1).replace("&amp;", "&");
    }

    /** A grayscale PNG whose pixels the function gives (0 black .. 255 white). */
    static byte[] png(int w, int h, IntBinaryOperator grey) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                rows.write(0);
                for (int x = 0; x < w; x++) rows.write(grey.applyAsInt(x, y));
            }
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                rows.writeTo(d);
            }
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put(new byte[4]).array());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------------------------------ WebSockets

    /** A location frame as UserRealTimeTrackActivity parses it: bare members, wrapped in braces by the app. */
    private static String frame(JSONObject r) throws JSONException {
        String s = new JSONObject().put("val", new JSONObject()
                .put("Location", new JSONObject().put("Latitude", r.getDouble("latitude")).put("Longitude", r.getDouble("longitude")))
                .put("TimeStamp", new JSONObject().put("EpochTime", r.getLong("t") + WS_TIME_SHIFT_MS))).toString();
        return s.substring(1, s.length() - 1);
    }

    private synchronized void socketMessage(WebSocket c, String service, String m) {
        received.add(new Received(service, "WS", "", m, m.getBytes(StandardCharsets.UTF_8)));
        try {
            int end = m.lastIndexOf(" CACHE ");
            if ("CcxRealTimeService".equalsIgnoreCase(service) && m.startsWith("READEXISTINGKEYS ")) {
                String keys = m.substring(17, end > 17 ? end : m.length()).trim();
                int comma = keys.indexOf(',');
                Map<String, String> q = new HashMap<>();
                q.put("userid", comma < 0 ? keys : keys.substring(0, comma));
                if (comma >= 0) q.put("deviceid", keys.substring(comma + 1));
                String uid = member(q);
                if (uid == null) return;
                ws.watching.put(c, uid);
                List<JSONObject> today = new ArrayList<>();
                for (JSONObject r : select("trail", uid, new HashMap<String, String>()))
                    if (r.getLong("t") >= midnight(System.currentTimeMillis())) today.add(r);
                if (today.isEmpty() && latest("trail", uid) != null) today.add(latest("trail", uid));
                for (JSONObject r : today) c.send(frame(r));
            } else if ("CcxRealTimeHealthDataService".equalsIgnoreCase(service) && m.startsWith("REPLACEKEY ")) {
                int v = m.indexOf(" VALUE ");
                if (v < 0) return;
                JSONObject last = null;
                for (String snap : m.substring(v + 7, end > v ? end : m.length()).split("\\|")) {
                    if (snap.trim().isEmpty()) continue;
                    last = new JSONObject();
                    for (String kv : snap.split(",")) {
                        int e = kv.indexOf('=');
                        if (e > 0) last.put(kv.substring(0, e).trim(), kv.substring(e + 1).trim());
                    }
                }
                if (last != null) live.put(m.substring(11, v).trim(), last);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** One server for both sockets, told apart by the handshake's resource path. */
    private final class Ws extends WebSocketServer {
        final Map<WebSocket, String> path = new ConcurrentHashMap<>(), watching = new ConcurrentHashMap<>();

        Ws(InetSocketAddress at) {
            super(at);
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake h) {
            String r = h.getResourceDescriptor();
            r = r.indexOf('?') < 0 ? r : r.substring(0, r.indexOf('?'));
            path.put(c, r.substring(r.lastIndexOf('/') + 1));
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
            path.remove(c);
            watching.remove(c);
        }

        @Override
        public void onMessage(WebSocket c, String m) {
            socketMessage(c, path.containsKey(c) ? path.get(c) : "", m);
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            if (c == null) System.err.println("Backend stand-in WebSockets: " + e);
        }
    }
}
