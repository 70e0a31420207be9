// Stand-in for the app's provisioning and auth servers, which can't be had here.
// One process on 127.0.0.1 serves the provisioning API, the auth API, the notices page and the
// check-in/out websocket, all computed from a seed file (see stubs/server/seed.json).
// Every API answer is HTTP 200 with {"header":{"resultCode","resultMessage"},"body":[{...}]};
// failures are told in header.resultCode ("100", or "101" for an unregistered phone on QR).
package stubserver;

import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads companies, people, places, policies and notices from the seed, then answers form-encoded
 * requests under /api/ through handle, which runs under the same object lock as the websocket
 * callbacks and the public query methods. A phone first calls smsAuth2, which issues a six-digit
 * code written to stdout, then smsAuth, which binds the phone's uuid to that person. qr then gives
 * an OTP that is valid for the company's timeoutSec. passReader checks that OTP, the gate's
 * company and the decrypted position against the place's radius, then toggles the phone's latest
 * record between check-in and check-out. It queues a message for every websocket that sent that
 * OTP, and the message is sent after the lock is released.
 */
public class StubServer extends NanoWSD {

    static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static class Person { String company, name, phone, grade, code; LocalDateTime issued; List<String> memos = new ArrayList<>(); }
    static class Device { Person person; String pushToken, pushYn, alias, type; }
    static class Otp { String uuid; long expires; }
    static class Rec { String uuid, place; LocalDateTime in, out; }

    private final SecureRandom rnd = new SecureRandom();
    private final String secret = random(16);              // key of getEncryptFromPsvr values
    private final Map<String, JSONObject> companies = new HashMap<>();
    private final List<Person> people = new ArrayList<>();
    private final List<JSONObject> places, policies, notices;
    private final Map<String, Device> devices = new HashMap<>();     // uuid -> registered phone
    private final Map<String, Otp> otps = new HashMap<>();           // every OTP issued -> its phone
    private final List<Rec> records = new ArrayList<>();
    private final Map<String, Set<Ws>> sockets = new HashMap<>();    // uuid -> sockets that sent its OTP
    private String lastPassLocation = null;                           // the position text of the latest pass, decrypted

    private StubServer(int port, String seedPath) throws IOException, JSONException {
        super("127.0.0.1", port);
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        for (JSONObject o : objects(seed, "companies")) companies.put(o.getString("code").toUpperCase(), o);
        for (JSONObject o : objects(seed, "people")) {
            Person p = new Person();
            p.company = o.getString("company"); p.name = o.getString("name");
            p.phone = digits(o.getString("phone")); p.grade = o.getString("grade");
            people.add(p);
            if (o.has("code")) {
                p.code = o.getString("code");
                p.issued = o.has("codeIssuedAt") ? LocalDateTime.parse(o.getString("codeIssuedAt")) : LocalDateTime.now();
                log("code " + p.company + " " + p.name + " " + p.phone + " -> " + p.code
                        + (o.has("codeIssuedAt") ? " (issued " + p.issued + ")" : ""));
            } else {
                issueCode(p);
            }
        }
        places = objects(seed, "places");
        policies = objects(seed, "policies");
        notices = objects(seed, "notices");
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the given seed file. */
    public static StubServer start(int port, String seedPath) throws IOException, JSONException {
        StubServer s = new StubServer(port, seedPath);
        s.start(0, true);   // no read timeout: websockets stay open while idle
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + getListeningPort(); }

    // stop() is NanoHTTPD's own: it closes the port and every open connection, websockets included.

    /** Current certification code of that person (phone digits only), or null. */
    public synchronized String codeFor(String company, String phone) {
        Person p = person(company, null, digits(phone));
        return p == null ? null : p.code;
    }

    /** The decrypted position text ("lat,lng" or "lat,lng,lat,lng") of the latest pass, or null. */
    public synchronized String lastPassLocation() { return lastPassLocation; }

    /** The phone with this uuid is removed on the server (its next QR request gets 101). */
    public synchronized void removeDevice(String uuid) { devices.remove(uuid); }

    /** The push flag ("Y" or "N") last registered for the phone with this uuid, or null. */
    public synchronized String pushYn(String uuid) { Device d = devices.get(uuid); return d == null ? null : d.pushYn; }

    /** The modify requests (careMemo) that person has sent. */
    public synchronized List<String> memos(String company, String phone) { return new ArrayList<>(person(company, null, digits(phone)).memos); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088, args.length > 1 ? args[1] : "stubs/server/seed.json");
        log("stub server at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    @Override public Response serve(IHTTPSession s) {
        if (isWebsocketRequested(s) && !s.getUri().equals("/websocket"))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=UTF-8", "not found");
        return super.serve(s);
    }

    @Override protected Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        if (uri.equals("/jsp/api/IFENOGATE005.jsp"))
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", noticePage(s.getQueryParameterString()));
        if (!uri.startsWith("/api/"))
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=UTF-8", "not found");
        List<Runnable> after = new ArrayList<>();
        JSONObject answer;
        try {
            answer = handle(uri, form(s), after);
        } catch (Exception e) {
            answer = fail("100", "요청을 처리할 수 없습니다.", null);
        }
        after.forEach(Runnable::run);   // websocket sends, outside the lock
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
    }

    private synchronized JSONObject handle(String uri, Map<String, String> p, List<Runnable> after) throws Exception {
        switch (uri) {
            case "/api/IFENO700501/": {
                String auth = p.getOrDefault("authCode", "");
                String[] f = auth.split("\\|", -1);
                String rest = auth.substring(auth.indexOf('|') + 1);
                switch (f[0]) {
                    case "getProvisioningFromPsvr": return provisioning(rest);
                    case "getEncryptFromPsvr": return ok("정상 처리되었습니다.", new JSONObject().put("result", aes(rest, secret, true)));
                    case "smsAuth": if (f.length >= 3) return smsAuth(auth.substring(auth.indexOf('|') + 1, auth.lastIndexOf('|')), f[f.length - 1], p); break;
                    case "smsAuth2": if (f.length >= 4) return smsAuth2(URLDecoder.decode(f[1], "UTF-8"), f[2], f[f.length - 1]); break;
                    case "passReader": if (f.length >= 4) return passReader(String.join("|", Arrays.copyOfRange(f, 1, f.length - 2)), f[f.length - 2], f[f.length - 1], p.get("qrCode"), after); break;
                }
                return fail("100", "지원하지 않는 요청입니다.", null);
            }
            case "/api/IFENO700504/": return pushRegistration(p);
            case "/api/IFENO700506/": return qr(p);
            case "/api/IFENO700508/": return information(p);
            case "/api/IFENO700509/": return api509(p);
        }
        return fail("100", "지원하지 않는 요청입니다.", null);
    }

    private JSONObject provisioning(String serviceId) throws JSONException {
        JSONObject c = serviceId.startsWith("qrpass.") ? company(serviceId.substring(7)) : null;
        if (c == null) return fail("100", "등록되지 않은 서비스 코드입니다.", null);
        JSONObject r = new JSONObject().put("authsvrURL", baseUrl()).put("ANDROID", c.getString("storeVersion"))
                .put("ANDROIDforceUpdateYn", "N")
                .put("regExpHour", c.isNull("regExpHour") ? JSONObject.NULL : c.get("regExpHour").toString());
        return ok("정상 처리되었습니다.", new JSONObject().put("result", r.toString()));
    }

    private JSONObject smsAuth(String code, String cust, Map<String, String> p) throws JSONException {
        JSONObject c = company(cust);
        if (c == null) return fail("100", "등록되지 않은 서비스 코드입니다.", null);
        String[] d = device(p);
        if (d == null) return fail("100", "기기 정보를 확인할 수 없습니다.", null);
        Person who = byCode(c.getString("code"), code);
        if (who == null) return ok("인증번호가 일치하지 않습니다.", new JSONObject().put("result", "A11"));
        long hours = c.isNull("regExpHour") ? 24 : c.getLong("regExpHour");
        if (who.issued.plusHours(hours).isBefore(LocalDateTime.now()))
            return ok("인증번호가 만료되었습니다. 인증번호를 다시 요청해 주세요.", new JSONObject().put("result", "A12"));
        Device dv = new Device();
        dv.person = who; dv.pushToken = d[1]; dv.pushYn = p.get("pushYn");
        dv.alias = p.get("deviceAlias"); dv.type = p.get("deviceType");
        devices.put(d[0], dv);
        return ok("인증이 완료되었습니다.", new JSONObject().put("result", "A2")
                .put("custId", who.company + "|" + c.getString("alias") + "|" + who.name + "|" + who.grade));
    }

    private JSONObject smsAuth2(String name, String phone, String cust) throws JSONException {
        JSONObject c = company(cust);
        if (c == null) return fail("100", "등록되지 않은 서비스 코드입니다.", null);
        Person who = person(c.getString("code"), name.trim(), digits(phone));
        if (who == null) return ok("등록된 사용자 정보가 없습니다. 이름과 전화번호를 확인해 주세요.", new JSONObject().put("result", "A14"));
        issueCode(who);
        return ok("인증번호가 발송되었습니다.", new JSONObject().put("result", "A3"));
    }

    private JSONObject passReader(String gate, String encLocation, String cust, String qrCode, List<Runnable> after) throws JSONException {
        String msg = "출입 처리에 실패했습니다.";
        Otp otp = qrCode == null ? null : otps.get(qrCode);
        Device dv = otp == null ? null : devices.get(otp.uuid);
        if (otp == null || otp.expires < System.currentTimeMillis())
            return fail("100", msg, "E1:OTP가 만료되었습니다.");
        if (dv == null) return fail("100", msg, "E5:등록되지 않은 기기입니다.");
        JSONObject place = null;
        for (JSONObject pl : places) {
            JSONArray g = pl.getJSONArray("gates");
            for (int i = 0; i < g.length(); i++) if (g.getString(i).equals(gate)) place = pl;
        }
        if (place == null) return fail("100", msg, "E2:등록되지 않은 게이트입니다.");
        if (!place.getString("company").equalsIgnoreCase(cust) || !place.getString("company").equals(dv.person.company))
            return fail("100", msg, "E2:출입 권한이 없는 게이트입니다.");
        String loc = lastPassLocation = aes(encLocation, qrCode, false);
        double[] at = latLng(loc);
        if (at == null) return fail("100", msg, "E4:위치 정보를 확인할 수 없습니다.");
        if (place.has("gpsLocation")) {
            double[] pl = latLng(place.getString("gpsLocation"));
            if (metres(at[0], at[1], pl[0], pl[1]) > place.getDouble("radius"))
                return fail("100", msg, "E3:출입 가능 위치가 아닙니다.");
        }
        LocalDateTime now = LocalDateTime.now();
        Rec last = lastRecord(otp.uuid);
        boolean out = last != null && last.out == null;
        if (out) {
            last.out = now;
        } else {
            Rec r = new Rec();
            r.uuid = otp.uuid; r.place = place.getString("name"); r.in = now;
            records.add(r);
        }
        String text = new JSONObject().put("gateKindCode", out ? "out" : "in").put("YYYYMMDDHHMI", now.format(MIN))
                .put("TYPE", out ? "CHECK_OUT" : "CHECK_IN").toString();
        List<Ws> to = new ArrayList<>(sockets.getOrDefault(otp.uuid, new HashSet<>()));
        after.add(() -> { for (Ws w : to) try { w.send(text); } catch (IOException ignored) { } });
        log((out ? "check out " : "check in ") + dv.person.company + " " + dv.person.name + " at " + place.getString("name"));
        return ok(out ? "퇴근 처리되었습니다." : "출근 처리되었습니다.", new JSONObject().put("result", out ? "CHECK_OUT" : "CHECK_IN"));
    }

    private JSONObject qr(Map<String, String> p) throws JSONException {
        String[] d = device(p);
        if (d == null) return fail("100", "기기 정보를 확인할 수 없습니다.", null);
        Device dv = devices.get(d[0]);
        if (dv == null || !dv.person.company.equalsIgnoreCase(p.getOrDefault("custId", "")))
            return fail("101", "등록되지 않은 기기입니다. 다시 인증해 주세요.", null);
        int timeout = companies.get(dv.person.company.toUpperCase()).getInt("timeoutSec");
        String code = random(16);
        Otp o = new Otp();
        o.uuid = d[0]; o.expires = System.currentTimeMillis() + timeout * 1000L;
        otps.put(code, o);
        Rec last = lastRecord(d[0]);
        JSONObject gate = new JSONObject().put("OTP", code).put("timeoutSec", String.valueOf(timeout))
                .put("lastGateKindCode", last == null ? "" : last.out == null ? "in" : "out");
        return ok("정상 처리되었습니다.", new JSONObject().put("resultGate", gate.toString()));
    }

    private JSONObject information(Map<String, String> p) throws JSONException {
        Device dv = registered(p);
        if (dv == null) return fail("100", "등록되지 않은 기기입니다.", null);
        JSONArray noticeList = new JSONArray(), policyList = new JSONArray();
        for (JSONObject n : noticesOf(dv.person.company))
            noticeList.put(new JSONObject().put("SUBJECT", n.getString("SUBJECT")).put("CONTENTS", n.getString("CONTENTS"))
                    .put("YYYYMMDDHHMI", n.getString("YYYYMMDDHHMI")));
        for (JSONObject po : policies) {
            if (!po.getString("company").equals(dv.person.company) || !digits(po.getString("phone")).equals(dv.person.phone)) continue;
            JSONObject r = new JSONObject();
            for (String k : new String[] {"ACCESS_POLICY", "ACCESS_PLACE", "ETC_INFO", "START_DT_DATE", "END_DT_DATE", "START_DT_TIME", "END_DT_TIME", "DAY_OF_WEEK"})
                r.put(k, po.getString(k));
            for (JSONObject pl : places)
                if (pl.getString("company").equals(dv.person.company) && pl.getString("name").equals(po.getString("ACCESS_PLACE")) && pl.has("gpsLocation"))
                    r.put("gpsLocation", pl.getString("gpsLocation"));
            policyList.put(r);
        }
        return ok("정상 처리되었습니다.", new JSONObject().put("result",
                new JSONObject().put("noticeList", noticeList).put("policyList", policyList).toString()));
    }

    private JSONObject api509(Map<String, String> p) throws JSONException {
        Device dv = registered(p);
        if (dv == null) return fail("100", "등록되지 않은 기기입니다.", null);
        String uuid = device(p)[0];
        String req = aes(p.getOrDefault("reqJson", ""), uuid, false);
        JSONObject rq;
        try { rq = new JSONObject(req == null ? "" : req); } catch (JSONException e) { rq = null; }
        if (rq == null) return fail("100", "요청 정보를 확인할 수 없습니다.", null);
        if (rq.optString("apiNm").equals("API001")) {
            dv.person.memos.add(rq.optString("careMemo"));
            log("memo " + dv.person.company + " " + dv.person.name + ": " + rq.optString("careMemo"));
            return ok("수정 요청이 접수되었습니다.", new JSONObject().put("result", "API001"));
        }
        if (!rq.optString("apiNm").equals("API002")) return fail("100", "지원하지 않는 요청입니다.", null);
        LocalDateTime weekStart = LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay();
        JSONArray list = new JSONArray();
        for (Rec r : records) {
            if (!r.uuid.equals(uuid) || r.in.isBefore(weekStart)) continue;
            String work = null;
            if (r.out != null) {
                long s = Duration.between(r.in, r.out).getSeconds();
                work = String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
            }
            list.put(new JSONObject().put("accessPlace", r.place).put("checkInDt", r.in.format(SEC))
                    .put("checkOutDt", r.out == null ? JSONObject.NULL : r.out.format(SEC))
                    .put("workTime", work == null ? JSONObject.NULL : work));
        }
        return ok("정상 처리되었습니다.", new JSONObject().put("resJson", aes(new JSONObject().put("checkList", list).toString(), uuid, true)));
    }

    private JSONObject pushRegistration(Map<String, String> p) throws JSONException {
        String[] d = device(p);
        Device dv = d == null ? null : devices.get(d[0]);
        if (dv == null) return fail("100", "등록되지 않은 기기입니다.", null);
        dv.pushToken = d[1];
        dv.pushYn = p.get("pushYn");
        return ok("알림 설정이 변경되었습니다.", new JSONObject().put("result", "Y".equals(dv.pushYn) ? "Y" : "N"));
    }

    private String noticePage(String query) {
        String key = null;
        for (String kv : query == null ? new String[0] : query.split("&"))
            if (kv.startsWith("key=")) key = kv.substring(4);
        String title = "공지사항", body;
        synchronized (this) {
            String plain = key == null ? null : aes(urlDecode(key.replace("+", "%2B")), secret, false);
            String[] f = plain == null ? new String[0] : plain.split("\t");
            Device dv = f.length == 2 ? devices.get(f[0]) : null;
            if (dv == null || !dv.person.company.equalsIgnoreCase(f[1])) {
                title = "오류";
                body = "<p class=\"error\">잘못된 접근입니다. 앱을 다시 실행해 주세요.</p>";
            } else {
                StringBuilder b = new StringBuilder();
                List<JSONObject> list = noticesOf(dv.person.company);
                for (JSONObject n : list) {
                    String t = n.optString("YYYYMMDDHHMI") + "000000000000";
                    b.append("<div class=\"notice\"><h3>").append(html(n.optString("SUBJECT"))).append("</h3><p class=\"date\">")
                            .append(t, 0, 4).append('.').append(t, 4, 6).append('.').append(t, 6, 8).append(' ')
                            .append(t, 8, 10).append(':').append(t, 10, 12).append("</p><p>")
                            .append(html(n.optString("CONTENTS")).replace("\n", "<br>")).append("</p></div>\n");
                }
                body = list.isEmpty() ? "<p>등록된 공지사항이 없습니다.</p>" : b.toString();
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n<h2>"
                + title + "</h2>\n" + body + "</body></html>\n";
    }

    // ---------------------------------------------------------------- websocket

    @Override protected WebSocket openWebSocket(IHTTPSession handshake) { return new Ws(handshake); }

    /** A socket is tied to the phone of every OTP it sends; a pass by that phone is told to it. */
    class Ws extends WebSocket {
        Ws(IHTTPSession h) { super(h); }
        @Override protected void onOpen() { }
        @Override protected void onMessage(WebSocketFrame f) {
            if (f.getTextPayload() == null) return;
            synchronized (StubServer.this) {
                Otp o = otps.get(f.getTextPayload().trim());
                if (o != null) sockets.computeIfAbsent(o.uuid, k -> new HashSet<>()).add(this);
            }
        }
        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (StubServer.this) { sockets.values().forEach(set -> set.remove(this)); }
        }
        @Override protected void onPong(WebSocketFrame f) { }
        @Override protected void onException(IOException e) { }
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject company(String code) { return code == null ? null : companies.get(code.toUpperCase()); }

    private Person person(String company, String name, String phone) {
        for (Person p : people)
            if (p.company.equalsIgnoreCase(company) && p.phone.equals(phone) && (name == null || p.name.equals(name))) return p;
        return null;
    }

    private void issueCode(Person p) {
        String code;
        do code = String.format("%06d", rnd.nextInt(1_000_000));
        while (byCode(p.company, code) != null);
        p.code = code;
        p.issued = LocalDateTime.now();
        log("code " + p.company + " " + p.name + " " + p.phone + " -> " + code);
    }

    /** The person of this company holding this certification code, or null. */
    private Person byCode(String company, String code) {
        for (Person x : people) if (x.company.equals(company) && code.equals(x.code)) return x;
        return null;
    }

    /** The company's notices, newest first. */
    private List<JSONObject> noticesOf(String company) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : notices) if (n.optString("company").equals(company)) list.add(n);
        list.sort((x, y) -> y.optString("YYYYMMDDHHMI").compareTo(x.optString("YYYYMMDDHHMI")));
        return list;
    }

    private Rec lastRecord(String uuid) {
        Rec last = null;
        for (Rec r : records) if (r.uuid.equals(uuid)) last = r;
        return last;
    }

    /** The phone of this request, registered to a person of the request's custId, or null. */
    private Device registered(Map<String, String> p) {
        String[] d = device(p);
        Device dv = d == null ? null : devices.get(d[0]);
        return dv != null && dv.person.company.equalsIgnoreCase(p.getOrDefault("custId", "")) ? dv : null;
    }

    /**
     * {uuid, pushToken or null} from deviceIdAndEtc (server-encrypted "uuid\tpushToken"), or from
     * deviceId: AES(uuid, key from pushToken) when pushToken is sent, else server-encrypted uuid.
     */
    private String[] device(Map<String, String> p) {
        String text = null, token = p.get("pushToken");
        if (p.containsKey("deviceIdAndEtc")) {
            text = aes(p.get("deviceIdAndEtc"), secret, false);
        } else if (p.containsKey("deviceId")) {
            if (token != null && token.length() >= 36)
                text = aes(p.get("deviceId"), token.substring(20, 30) + token.substring(35, 36) + token.substring(31, 35) + token.substring(30, 31), false);
            if (!printable(text)) { text = aes(p.get("deviceId"), secret, false); token = null; }
        }
        if (!printable(text)) return null;
        String[] f = text.split("\t", 2);
        return new String[] {f[0], f.length > 1 ? f[1] : token};
    }

    private static boolean printable(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(c -> c == '\t' || (c >= 0x20 && c < 0x7f));
    }

    /** AES/CBC/PKCS5Padding, key = IV = first 16 UTF-8 bytes of the key text (zero-padded), Base64. Null on failure. */
    static String aes(String text, String key, boolean encrypt) {
        try {
            byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
            if (encrypt) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The objects of one of the seed's lists. */
    private static List<JSONObject> objects(JSONObject seed, String name) throws JSONException {
        JSONArray a = seed.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    /** The first "lat,lng" pair of "lat,lng" or "lat,lng,lat,lng" (the second is the map centre). */
    private static double[] latLng(String s) {
        try {
            String[] f = s.split(",");
            return f.length == 2 || f.length == 4 ? new double[] {Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, String> form(IHTTPSession s) throws IOException {
        Map<String, String> m = new HashMap<>();
        String len = s.getHeaders().get("content-length");
        if (len == null) return m;
        byte[] b = new byte[Integer.parseInt(len.trim())];
        new DataInputStream(s.getInputStream()).readFully(b);
        for (String kv : new String(b, StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(urlDecode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : urlDecode(kv.substring(i + 1)));
        }
        return m;
    }

    private static String urlDecode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static JSONObject ok(String message, JSONObject body) throws JSONException {
        return new JSONObject().put("header", new JSONObject().put("resultCode", "200").put("resultMessage", message))
                .put("body", new JSONArray().put(body));
    }

    private static JSONObject fail(String code, String message, String result) {
        try {
            return new JSONObject().put("header", new JSONObject().put("resultCode", code).put("resultMessage", message))
                    .put("body", new JSONArray().put(result == null ? new JSONObject() : new JSONObject().put("result", result)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String random(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(ALNUM.charAt(rnd.nextInt(ALNUM.length())));
        return b.toString();
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** One line on stdout, UTF-8 (issued codes stand in for the SMS). */
    static void log(String line) {
        byte[] b = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        System.out.write(b, 0, b.length);
        System.out.flush();
    }
}
