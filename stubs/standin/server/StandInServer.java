// Stand-in for the app's server (every Constants.kRDC_S + "client_*.php" and "game_*.php"), which cannot be had.
// A small working server on the JDK's HTTP server, bound to 127.0.0.1 on a free port, with its state in memory
// and its seed data in seed.json beside it. Tests and the start set Constants.kRDC_S = server.url().
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    static final String TOKEN_HEADER = "X-Recargadobleacuba-Token";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    // A one-pixel PNG, the image of the seed promotions' share links
    static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    final Seed seed;
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();   // by identifier_for_vendor
    final Map<String, Device> tokens = new HashMap<String, Device>();
    final Map<String, String> codes = new HashMap<String, String>();          // mobile -> SMS code
    final Map<String, String> codeCountries = new HashMap<String, String>();  // mobile -> carrier_country of the request
    final Map<String, List<Map<String, String>>> calls = new HashMap<String, List<Map<String, String>>>();
    final Random random = new Random();
    boolean closed;
    int lastId = 1000;

    final Promos promos;
    final Recharges recharges;
    final Sms sms;
    final Games games;

    private HttpServer http;
    private ExecutorService executor;

    static class Device {
        String id;
        String token;
        String name = "";
        String mobile = "";
        String country = "";
        String pushToken;
        int saldo;
        int progress;
        boolean likeRequired;
        boolean granted;
        Map<String, String> info = new HashMap<String, String>();
        Map<String, Integer> counters = new HashMap<String, Integer>();
        Set<String> joined = new HashSet<String>();
        List<String> invites = new ArrayList<String>();
        List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

        String shownName() {
            return name.isEmpty() && info.get("name") != null ? info.get("name") : name;
        }
    }

    static class Req {
        String path;
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Device device;

        String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value.trim();
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StandInServer() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        seed = GSON.fromJson(new InputStreamReader(in, "UTF-8"), Seed.class);
        in.close();
        seed.load();
        for (Seed.Holder h : seed.devices) {
            Device d = new Device();
            d.id = h.id;
            d.name = h.name;
            d.mobile = h.mobile;
            d.country = h.country;
            d.saldo = h.saldo_sms;
            d.granted = true;
            devices.put(d.id, d);
        }
        promos = new Promos(this);
        recharges = new Recharges(this);
        sms = new Sms(this);
        games = new Games(this);
    }

    /** Starts a server on 127.0.0.1 at a free port, loaded with seed.json from the class path. */
    public static StandInServer start() throws IOException {
        final StandInServer server = new StandInServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>/": the value for Constants.kRDC_S. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- Calls for a test's own use ----

    /** Closes (true) or reopens (false) the service; while closed every client_ and game_ endpoint answers an error. */
    public synchronized void setClosed(boolean closed) {
        this.closed = closed;
    }

    /** Marks an order paid, as the payment gateway would after a payment: the order is done and the gateway returns r=OK. */
    public synchronized void markPaid(String orderId) {
        recharges.markPaid(orderId);
    }

    /** The code client_code_request.php made for a mobile (E.164), as the SMS would deliver it; null when none. */
    public synchronized String codeFor(String mobile) {
        return codes.get(phone(mobile));
    }

    /** The code client_moreinfo.php sent by email for an order's card-holder step; null when none. */
    public synchronized String orderCode(String orderId) {
        return recharges.codeOf(orderId);
    }

    /** Sets a device's free-recharge progress (0..100); a device is named by its identifier_for_vendor (ANDROID_ID). */
    public synchronized void setProgress(String deviceId, int progress) {
        device(deviceId).progress = Math.max(0, Math.min(100, progress));
    }

    /** Moves a seed promotion (by its id) to other start and end times. */
    public synchronized void setPromotionDates(String id, Date start, Date end) {
        for (Seed.Promo p : seed.promotions) {
            if (p.id.equals(id)) {
                p.start = start.getTime();
                p.end = end.getTime();
            }
        }
    }

    /** Sets whether a device must like the page before sending SMS (answered as like_required at init). */
    public synchronized void setLikeRequired(String deviceId, boolean required) {
        device(deviceId).likeRequired = required;
    }

    /** Delivers an SMS to a mobile, as the SMS gateway would from a phone outside the app; returns its id. */
    public synchronized String receiveSms(String fromName, String fromMobile, String toMobile, String text) {
        return sms.receive(fromName, phone(fromMobile), phone(toMobile), text);
    }

    /** The SMS balance of whoever holds a mobile (E.164); -1 when nobody holds it. */
    public synchronized int smsBalance(String mobile) {
        Device d = holderOf(phone(mobile));
        return d == null ? -1 : d.saldo;
    }

    /** The push token client_push.php keeps for a device; null when none. */
    public synchronized String pushTokenOf(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : d.pushToken;
    }

    /** The parameters of every request made to a path (e.g. "client_notif_read.php"), oldest first. */
    public synchronized List<Map<String, String>> calls(String path) {
        List<Map<String, String>> list = calls.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req r = read(exchange);
            synchronized (this) {
                reply = dispatch(r, exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", ("" + e).getBytes("UTF-8"));
        }
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private Reply dispatch(Req r, String token) throws IOException {
        List<Map<String, String>> list = calls.get(r.path);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            calls.put(r.path, list);
        }
        list.add(new LinkedHashMap<String, String>(r.params));

        if (r.path.startsWith("games/")) return games.zip(r.path.substring(6));
        if (r.path.equals("tpv.php")) return recharges.gateway(r);
        if (r.path.equals("tpv_return.php")) return recharges.back(r);
        if (r.path.equals("promo.php")) return promos.page(r);
        if (r.path.equals("icono.png")) return new Reply(200, "image/png", java.util.Base64.getDecoder().decode(ICON));
        if (!r.path.startsWith("client_") && !r.path.startsWith("game_")) return notFound();

        if (r.path.equals("client_file.php")) {
            for (String value : r.params.values()) {
                if (tokens.containsKey(value)) r.device = tokens.get(value);
            }
            if (closed || r.device == null) return new Reply(403, "text/plain", "Forbidden".getBytes("UTF-8"));
            return sms.file(r);
        }
        if (closed) return json(error("El servicio no está disponible en estos momentos. Inténtalo de nuevo más tarde."));
        if (r.path.equals("client_init.php")) return json(init(r));

        r.device = token == null ? null : tokens.get(token);
        if (r.device == null) return json(error("Tu sesión no es válida. Vuelve a abrir la aplicación."));
        Object answer = handle(r);
        return answer == null ? notFound() : json(answer);
    }

    private Object handle(Req r) {
        boolean promo = "1".equals(r.param("is_promo"));
        switch (r.path) {
            case "client_push.php": return push(r);
            case "client_notif_read.php": return map();
            case "client_update.php": return update(r);
            case "client_feedback.php": return feedback(r);
            case "client_like_required.php": return like(r);
            case "client_code_request.php": return codeRequest(r);
            case "client_code_validation.php": return codeValidation(r);
            case "client_balance_request.php": return balanceRequest(r);
            case "client_balance_share.php": return balanceShare(r);
            case "client_balance_send.php": return balanceSend(r);
            case "client_mispromociones.php": return promos.list();
            case "client_promo_join.php": return promos.join(r);
            case "client_progress.php": return promos.progress(r);
            case "client_share_request.php": return promo ? promos.videoRequest(r) : sms.shareRequest(r);
            case "client_share_video.php": return promo ? promos.videoSeen(r) : sms.videoSeen(r);
            case "client_prices.php": return recharges.prices(r);
            case "client_recharge_new.php": return recharges.create(r);
            case "client_moreinfo.php": return recharges.moreinfo(r);
            case "client_recharge_payment.php": return recharges.payment(r);
            case "client_misrecargas.php": return recharges.list(r);
            case "client_missms.php": return sms.list(r);
            case "client_new_sms.php": return sms.send(r);
            case "client_delete_sms.php": return sms.delete(r);
            case "client_share_fb.php": return sms.shareFb(r);
            case "game_init.php": return games.init(r);
            case "game_score.php": return games.score(r);
            case "game_ranking.php": return games.ranking(r);
            case "game_share_request.php": return games.shareRequest(r);
            case "game_share.php": return games.share(r);
            default: return null;
        }
    }

    // ---- Device and profile endpoints ----

    private Object init(Req r) {
        String id = r.param("identifier_for_vendor");
        if (id.isEmpty()) return error("No se puede identificar este celular.");
        Device d = device(id);
        if (d.token == null) {
            d.token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(d.token, d);
        }
        d.info.putAll(r.params);
        if (d.mobile.isEmpty()) d.country = r.param("carrier_country");
        return map("token", d.token, "name", d.name, "mobile", d.mobile, "like_required", d.likeRequired ? 1 : 0,
                "saldo_sms", d.saldo, "send_balance", d.country.toUpperCase());
    }

    private Object push(Req r) {
        if (r.param("push_token").isEmpty()) return error("Falta el token de notificaciones.");
        r.device.pushToken = r.param("push_token");
        return map();
    }

    private Object update(Req r) {
        if (r.param("name").isEmpty()) return error("Escribe tu nombre o apodo.");
        r.device.name = r.param("name");
        return map("name", r.device.name);
    }

    private Object feedback(Req r) {
        if (r.param("name").isEmpty() || r.param("email").isEmpty() || r.param("question").isEmpty()) {
            return error("Rellena tu nombre, tu email y tu consulta.");
        }
        r.device.feedback.add(new LinkedHashMap<String, String>(r.params));
        return map("msg", "Hemos recibido tu mensaje, " + r.param("name") + ". Te responderemos en breve a " + r.param("email") + ".");
    }

    private Object like(Req r) {
        r.device.likeRequired = "1".equals(r.param("like"));
        return map("msg", r.device.likeRequired ? "Recuerda darle a ME GUSTA para seguir enviando SMS." : "¡Gracias por tu ME GUSTA!");
    }

    private Object codeRequest(Req r) {
        String mobile = phone(r.param("mobile"));
        if (!mobile.startsWith("+" + r.param("carrier_prefix")) || mobile.length() < 8) {
            return error("El número " + mobile + " no es de tu país.");
        }
        Device holder = holderOf(mobile);
        if (holder != null && holder != r.device) return error("El número " + mobile + " ya está activado en otro celular.");
        codes.put(mobile, String.format(Locale.US, "%04d", random.nextInt(10000)));
        codeCountries.put(mobile, r.param("carrier_country"));
        return map("msg", "Te hemos enviado un SMS al " + mobile + " con tu código de activación.");
    }

    private Object codeValidation(Req r) {
        String mobile = phone(r.param("mobile"));
        if (mobile.isEmpty()) return error("Falta el número de celular.");
        String country = r.param("carrier_country");
        if (r.params.containsKey("code")) {
            if (!r.param("code").equals(codes.get(mobile))) return error("El código no es correcto.");
            codes.remove(mobile);
            country = codeCountries.remove(mobile);
        }
        Device holder = holderOf(mobile);
        if (holder != null && holder != r.device) return error("El número " + mobile + " ya está activado en otro celular.");
        Device d = r.device;
        d.mobile = mobile;
        if (country != null && !country.isEmpty()) d.country = country;
        if (!d.granted) {
            d.saldo += sms("start");
            d.granted = true;
        }
        return map("saldo_sms", d.saldo, "mobile", d.mobile, "msg", "Tu celular " + mobile + " está activado. Dispones de " + d.saldo + " SMS.");
    }

    private Object balanceRequest(Req r) {
        String mobile = phone(r.param("mobile"));
        if (r.device.mobile.isEmpty()) return error("Activa tu celular para traspasar saldo.");
        if (mobile.equals(r.device.mobile)) return error("No puedes traspasarte saldo a ti mismo.");
        if (holderOf(mobile) == null) {
            return map("share", "1", "title", "Invitación", "msg", "El número " + mobile + " todavía no usa Recargas Nauta. ¿Quieres enviarle una invitación?");
        }
        return map();
    }

    private Object balanceShare(Req r) {
        String mobile = phone(r.param("mobile"));
        if (mobile.isEmpty()) return error("Falta el número de celular.");
        r.device.invites.add(mobile);
        return map("saldo_sms", r.device.saldo, "msg", "Hemos enviado tu invitación al " + mobile + ".");
    }

    private Object balanceSend(Req r) {
        String mobile = phone(r.param("mobile"));
        int balance;
        try {
            balance = (int) Double.parseDouble(r.param("balance"));
        } catch (NumberFormatException e) {
            balance = 0;
        }
        Device d = r.device;
        Device holder = holderOf(mobile);
        if (balance <= 0) return error("Indica cuántos SMS quieres traspasar.");
        if (balance > d.saldo) return error("No tienes saldo suficiente: dispones de " + d.saldo + " SMS.");
        if (holder == null || holder == d) return error("El número " + mobile + " no puede recibir saldo.");
        d.saldo -= balance;
        holder.saldo += balance;
        return map("saldo_sms", d.saldo, "msg", "Has traspasado " + balance + " SMS al " + mobile + ".");
    }

    // ---- Helpers ----

    /** The device with that identifier_for_vendor, made when new (it gets its token at client_init.php). */
    Device device(String id) {
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            d.id = id;
            devices.put(id, d);
        }
        return d;
    }

    Device holderOf(String mobile) {
        if (mobile.isEmpty()) return null;
        for (Device d : devices.values()) {
            if (mobile.equals(d.mobile)) return d;
        }
        return null;
    }

    int sms(String key) {
        Integer value = seed.sms.get(key);
        return value == null ? 0 : value;
    }

    int count(Device d, String key) {
        Integer value = d.counters.get(key);
        return value == null ? 0 : value;
    }

    void bump(Device d, String key) {
        d.counters.put(key, count(d, key) + 1);
    }

    int nextId() {
        return ++lastId;
    }

    String withBase(String text) {
        return text == null ? null : text.replace("{base}", url());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    static String phone(String mobile) {
        return mobile == null ? "" : mobile.replaceAll("[\\s\\-()]", "");
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> error(String text) {
        return map("error", text);
    }

    static Reply json(Object answer) throws IOException {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes("UTF-8"));
    }

    static Reply html(String page) throws IOException {
        return new Reply(200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    static Reply notFound() throws IOException {
        return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes("UTF-8"));
    }

    // ---- Request parsing: query, form-urlencoded and multipart/form-data ----

    private static Req read(HttpExchange exchange) throws IOException {
        Req r = new Req();
        r.path = exchange.getRequestURI().getPath().substring(1);
        form(exchange.getRequestURI().getRawQuery(), r.params);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        byte[] body = bytes.toByteArray();

        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) multipart(body, m.group(1), r);
        } else if (body.length > 0) {
            form(new String(body, "ISO-8859-1"), r.params);
        }
        return r;
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, "ISO-8859-1");
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) {
                    r.files.put(name.group(1), data);
                } else {
                    Matcher charset = Pattern.compile("charset=([\\w\\-]+)").matcher(head);
                    r.params.put(name.group(1), new String(data, Charset.forName(charset.find() ? charset.group(1) : "UTF-8")));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
