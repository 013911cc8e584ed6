// Replacement for the app's backend server (which can't be had here), written from the app's calls:
// the form posts of ApiRequestTask/ServerRequest (UserAuthenticator, SyncManager, DownloadHandler,
// DocumentDownloadTask, CollectionSyncManager, HeaderBannerLoader, SyncOrchestrator, OutgoingSyncer,
// ...), the Retrofit GETs of ApiClientYmExchange/ApiClientYmKiosk, the file downloads (DownloadTask,
// CoverLoader, the image loader) and the pages the app opens in its web views. It serves on loopback
// at the port config_release.properties names (18080) and works from its own state (BackendState).
// Start: BackendServer.start(18080) in-process, or `java backend.BackendServer [port]`.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.BackendState.Account;
import backend.BackendState.Batch;
import backend.BackendState.BatchEntry;
import backend.BackendState.Collection;
import backend.BackendState.Doc;
import backend.BackendState.Licence;
import backend.BackendState.Message;
import backend.BackendState.SyncObject;

import static backend.BackendState.obj;

public final class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendState state;

    private BackendServer(HttpServer server, ExecutorService executor) throws Exception {
        this.server = server;
        this.executor = executor;
        this.state = new BackendState("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one, see port()). */
    public static BackendServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            });
            BackendServer backend = new BackendServer(http, executor);
            http.createContext("/", backend::handle);
            http.setExecutor(executor);
            http.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("backend listening on http://127.0.0.1:" + backend.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    static final class Req {
        final String method, path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            body = readAll(ex.getRequestBody());
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        /** The app sends a missing value as the text "null" (TaskManager.buildQueryString). */
        String get(String key) {
            List<String> values = params.get(key);
            String v = values == null ? null : values.get(values.size() - 1);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        int getInt(String key, int fallback) {
            try {
                return get(key) == null ? fallback : (int) Double.parseDouble(get(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (state) {
                reply = route(r);
            }
        } catch (Exception e) {
            reply = json(error(-5, "Server error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String type, String s) {
        return new Reply(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject ok(JsonElement message) {
        return obj("status", "OK", "message", message);
    }

    private static JsonObject okList(int total, JsonElement result) {
        return obj("status", "OK", "total", total, "result", result);
    }

    /** The app's error shape: {"status":"ERROR","message":{"err_code":..,"err_mes":..}}. */
    private static JsonObject error(int code, String message) {
        return obj("status", "ERROR", "message", obj("err_code", code, "err_mes", message));
    }

    private static final JsonObject NOT_LOGGED_IN = error(10, "Please log in again");

    // ---------------------------------------------------------------------------------------------
    // routing

    private Reply route(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/exchange/")) {
            return exchange(r, p.substring("/exchange".length()));
        } else if (p.startsWith("/kiosk/")) {
            return kiosk(r, p.substring("/kiosk".length()));
        } else if (p.startsWith("/api/")) {
            return api(r, p.substring("/api".length()));
        } else if (p.startsWith("/pages/")) {
            return pages(p.substring("/pages".length()));
        } else if (p.startsWith("/crashes/") && "POST".equals(r.method)) {
            state.crashReports.add(new String(r.body, StandardCharsets.UTF_8));
            return new Reply(201, "application/json", obj("status", "OK").toString().getBytes(StandardCharsets.UTF_8));
        }
        return notFound();
    }

    private static Reply notFound() {
        return text(404, "application/json", error(404, "Not found").toString());
    }

    private Reply exchange(Req r, String p) throws Exception {
        switch (p) {
            case "/login.php": return json(login(r));
            case "/createguest.php": return json(createGuest(r));
            case "/logout.php": return json(logout(r));
            case "/subscribe.php": return json(subscribe(r));
            case "/resetpassword.php": return json(resetPassword(r));
            case "/exchangecode.php": return json(exchangeCode(r));
            case "/requestbatch.php": return json(requestBatch(r));
            case "/getlicenses.php": return json(getLicenses(r));
            case "/syncdocuments.php": return json(syncDocuments(r));
            case "/clearbatch.php": return json(clearBatch(r));
            case "/requestlicense.php": return json(requestLicense(r));
            case "/requestdownload.php": return json(requestDownload(r));
            case "/downloaded.php": return json(downloaded(r));
            case "/removeslot.php": return json(removeSlot(r));
            case "/geteanextras.php": return json(eanExtras(r));
            case "/requesttemplate.php": return mailTemplate(r);
            case "/facebook/friends.php": return json(friendsCollections(r));
            case "/behaviour.php": return json(behaviour(r));
            case "/redirectmedia.php": return page("Media", "<p>Media item " + esc(r.get("i")) + "</p>");
            case "/updateuser.php": return json(updateUser(r));
            case "/updatelicenseTable.php": return json(updateLicenceTable(r));
            case "/updateprogressstate.php": return json(rating(r));
            case "/facebook/document.php": return json(friendsWithDocument(r));
            case "/facebook/token.php": return json(facebookToken(r));
            case "/getmessages.php": return json(getMessages(r));
            case "/viewedmessages.php": return json(viewedMessage(r));
            case "/wishlist.php": return json(wishlist(r));
            case "/aycrnotify.php": return json(notifySubscription(r));
            default:
                if (p.startsWith("/download/")) {
                    return downloadZip(p.substring("/download/".length()));
                } else if (p.startsWith("/sync/")) {
                    String[] parts = p.split("/");
                    if (parts.length == 4) {
                        return json(syncObjects(r, parts[2], parts[3]));
                    }
                }
                return notFound();
        }
    }

    private Reply kiosk(Req r, String p) throws Exception {
        Account user = auth(r);
        switch (p) {
            case "/collections.php": return json(collections(r, user));
            case "/collection.php": return json(collection(r, user));
            case "/search.php": return json(search(r, user));
            case "/document.php": return json(document(r, user));
            case "/related.php": return json(related(r, user));
            case "/relatedoverview.php": return json(relatedOverview(r, user));
            case "/header.php": return json(obj("status", "OK", "result", state.bannersJson()));
            case "/categories.php": return json(categories(r));
            case "/facebook.php": return json(shareUrl(r));
            case "/store.php": return storePage(user);
            case "/moreinfo.php": return moreInfoPage(r.get("ean"));
            case "/commercial.php": return page("Offer", "<p>Offers for " + esc(title(r.get("doc"))) + " will appear here.</p>");
            case "/subscriptionform.php": return page("Subscription", "<p>Subscribe to read every title marked 'subscription'.</p>");
            default:
                String[] parts = p.split("/");
                if (parts.length == 4 && (parts[1].equals("cover") || parts[1].equals("audiocover"))) {
                    Doc d = state.docs.get(parts[3].replace(".png", ""));
                    if (d == null) {
                        return notFound();
                    }
                    int w = "s".equals(parts[2]) ? 120 : "m".equals(parts[2]) ? 240 : 480;
                    int h = parts[1].equals("audiocover") ? w : w * 3 / 2;
                    return new Reply(200, "image/png", DocumentFiles.cover(d, w, h));
                } else if (parts.length == 4 && parts[1].equals("preview") && state.docs.containsKey(parts[2])) {
                    return new Reply(200, "image/png", DocumentFiles.picture(new Color(state.docs.get(parts[2]).color).brighter(), parts[3].hashCode() & 3));
                } else if (parts.length == 3 && parts[1].equals("banner")) {
                    boolean portrait = parts[2].contains("portrait");
                    return new Reply(200, "image/png", DocumentFiles.picture(new Color(0x2E7D9A), parts[2].hashCode() & 3,
                            portrait ? 600 : 1024, portrait ? 400 : 300, null, null));
                } else if (parts.length == 3 && parts[1].equals("avatar")) {
                    return new Reply(200, "image/png", DocumentFiles.picture(new Color(0x8E3B2F), parts[2].hashCode() & 3, 96, 96, null, null));
                }
                return notFound();
        }
    }

    private Reply api(Req r, String p) throws Exception {
        switch (p) {
            case "/contact.php": return json(contact(r));
            case "/iap/verifydocument.php": return json(verifyDocument(r));
            case "/iap/verifypayment.php":
                // a shop that never saw a payment: no receipt is known to it
                return json(error(60, "No payment found for this receipt"));
            case "/whatsnew.php": return page("What's new", "<p>Version " + esc(r.get("v")) + ": audiobooks, read-aloud picture books and a new store.</p>");
            case "/registerform.php": return registerForm(r);
            default: return notFound();
        }
    }

    private Reply pages(String p) throws Exception {
        if (p.endsWith(".pdf")) {
            String name = p.substring(p.lastIndexOf('/') + 1, p.length() - 4).replace('_', ' ');
            return new Reply(200, "application/pdf", DocumentFiles.pdf("Tablisto - " + name, "Tablisto",
                    new String[]{"About " + name, "Getting started", "Questions"}, 3, state.base + "/pages/help.html"));
        }
        String name = p.substring(p.lastIndexOf('/') + 1).replaceAll("\\..*", "");
        if (name.startsWith("privacy")) {
            return page("Privacy statement", "<p>We keep your account, your library and your reading positions to offer this service. Nothing else.</p>");
        } else if (name.startsWith("terms")) {
            return page("Terms of use", "<p>Titles in your library are for your own use on your own devices.</p>");
        } else if (name.startsWith("myaccount")) {
            return page("My account", "<p>Your account details and subscription.</p>");
        }
        return page("Help", "<p>Help and manuals for the Tablisto reader.</p>");
    }

    // ---------------------------------------------------------------------------------------------
    // accounts

    /** The session of the login hash; when "u" is sent it must be that user. */
    private Account auth(Req r) {
        String lh = r.get("lh");
        Account a = lh == null ? null : state.accounts.get(state.sessions.get(lh));
        String u = r.get("u");
        return a == null || (u != null && !u.equals(a.id)) ? null : a;
    }

    /** Passwords are held as given; the app may send them as stored or md5-hashed. */
    private static boolean passwordMatches(Account a, String p) {
        return p != null && a.password != null && (a.password.equals(p) || BackendState.md5(a.password).equalsIgnoreCase(p));
    }

    private JsonObject login(Req r) {
        String u = r.get("u");
        String p = r.get("p");
        Account a = null;
        if ("guest".equals(p)) {
            a = state.accounts.get(state.deviceGuests.get(String.valueOf(u)));
        }
        if (a == null) {
            a = state.findByName(u);
        }
        if (a == null) {
            return error(11, "Unknown user");
        }
        if (!passwordMatches(a, p)) {
            return error(12, "Bad password");
        }
        if ("1".equals(r.get("terms")) && a.agreement == null) {
            a.agreement = BackendState.dateTime(System.currentTimeMillis());
        }
        a.device = r.get("d");
        a.pushToken = r.get("dt");
        String lh = state.newSecret();
        state.sessions.put(lh, a.id);
        return ok(state.userJson(a, lh));
    }

    /** Each call issues a new guest id; the guest logs in with the device id and "guest". */
    private JsonObject createGuest(Req r) {
        Account g = new Account();
        g.id = state.newId("gst-");
        g.guest = true;
        g.name = String.valueOf(r.get("d"));
        g.password = "guest";
        g.device = r.get("d");
        // guests read the free titles without an account, so no terms agreement is asked of them
        g.agreement = BackendState.dateTime(System.currentTimeMillis());
        state.accounts.put(g.id, g);
        state.deviceGuests.put(g.name, g.id);
        return ok(obj("id", g.id));
    }

    /** The logout carries only the device: the device's push registration ends. */
    private JsonObject logout(Req r) {
        String d = r.get("d");
        for (Account a : state.accounts.values()) {
            if (d != null && d.equals(a.device)) {
                a.device = null;
                a.pushToken = null;
            }
        }
        return obj("status", "OK");
    }

    /** Register or log in, and start the 30-day reading subscription. */
    private JsonObject subscribe(Req r) {
        if (!"1".equals(r.get("privacy"))) {
            return error(20, "Please accept the privacy statement");
        }
        Account caller = auth(r);
        String action = String.valueOf(r.get("action"));
        Account a;
        if ("login_subscribe".equals(action)) {
            a = state.findByName(r.get("u"));
            if (a == null || !passwordMatches(a, r.get("p"))) {
                return error(12, "Wrong e-mail address or password");
            }
        } else if ("register_subscribe".equals(action) && (caller == null || caller.guest)) {
            JsonObject registered = register(r);
            if (!"OK".equals(registered.get("status").getAsString())) {
                return registered;
            }
            a = state.findByName(r.get("email").trim());
            // the guest of this device hands its titles to the new account
            Account guest = state.accounts.get(state.deviceGuests.get(String.valueOf(r.get("d"))));
            for (Licence l : state.licences.values()) {
                if (guest != null && l.user.equals(guest.id)) {
                    l.user = a.id;
                    l.rev++;
                }
            }
        } else if ("register_subscribe".equals(action) || "subscribe".equals(action)) {
            if (caller == null || caller.guest) {
                return error(10, "Please log in first");
            }
            a = caller;
        } else {
            return error(20, "Unknown action");
        }
        if (a.agreement == null) {
            a.agreement = BackendState.dateTime(System.currentTimeMillis());
        }
        long now = System.currentTimeMillis();
        if (!a.hasActiveContract(now)) {
            a.contractType = "aycr";
            a.contractStart = now;
            a.contractEnd = now + 30 * BackendState.DAY;
        }
        return ok(obj("u", a.name, "pw", a.password));
    }

    /** A new account for the posted name and e-mail address (fname, lname, email), its password made here: {u, pw}, or the error. */
    private JsonObject register(Req r) {
        String email = r.get("email");
        if (email == null || !email.contains("@") || r.get("fname") == null || r.get("lname") == null) {
            return error(20, "Please fill in your name and a valid e-mail address");
        }
        if (state.findByName(email) != null) {
            return error(21, "This e-mail address is already registered");
        }
        Account a = new Account();
        do { // not one of the seeded accounts' ids
            a.id = state.newId("usr-");
        } while (state.accounts.containsKey(a.id));
        a.name = email.trim();
        a.password = state.newSecret().substring(0, 10);
        a.fname = r.get("fname");
        a.lname = r.get("lname");
        state.accounts.put(a.id, a);
        return ok(obj("u", a.name, "pw", a.password));
    }

    /** The drawer's register form (WebViewActivity): its post registers, and the app logs in by the authenticate link (SyncWebViewClient). */
    private Reply registerForm(Req r) {
        JsonObject done = !"POST".equals(r.method) ? null : !"1".equals(r.get("privacy")) ? error(20, "Please accept the privacy statement") : register(r);
        if (done != null && "OK".equals(done.get("status").getAsString())) {
            Account a = state.findByName(r.get("email").trim());
            a.agreement = BackendState.dateTime(System.currentTimeMillis());
            String link = esc("tablisto://authenticate/" + a.name + "/" + a.password);
            return page("Welcome", "<meta http-equiv=\"refresh\" content=\"0; url=" + link + "\"><p><a href=\"" + link + "\">Continue in the app</a></p>");
        }
        StringBuilder form = new StringBuilder(done == null ? "" : "<p style=\"color:#b00020\">" + esc(done.getAsJsonObject("message").get("err_mes").getAsString()) + "</p>");
        form.append("<form method=\"post\">");
        for (String[] field : new String[][]{{"fname", "First name"}, {"lname", "Last name"}, {"email", "E-mail address"}}) {
            form.append("<p>").append(field[1]).append("<br><input name=\"").append(field[0]).append("\" value=\"").append(esc(r.get(field[0]))).append("\"></p>");
        }
        return page("Create an account", form.append("<p><label><input type=\"checkbox\" name=\"privacy\" value=\"1\"> I accept the <a href=\"")
                .append(state.base).append("/pages/privacy.html\">privacy statement</a></label></p><p><input type=\"submit\" value=\"Create account\"></p></form>").toString());
    }

    private JsonObject resetPassword(Req r) {
        Account a = auth(r);
        if (a == null || a.guest) {
            return NOT_LOGGED_IN;
        }
        String p = r.get("p");
        if (p == null || p.length() < 4) {
            return error(20, "The password is too short");
        }
        a.password = p;
        if ("true".equals(r.get("agreement")) && a.agreement == null) {
            a.agreement = BackendState.dateTime(System.currentTimeMillis());
        }
        return obj("status", "OK");
    }

    private JsonObject updateUser(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        a.gender = r.get("gender");
        a.birthday = r.get("birthday");
        a.interests = r.get("interestCategories");
        return obj("status", "OK");
    }

    // ---------------------------------------------------------------------------------------------
    // licences

    private JsonObject requestBatch(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        String device = String.valueOf(r.get("d"));
        boolean reset = "y".equals(r.get("r"));
        int period = r.getInt("period", -1); // none sent: everything
        long since = System.currentTimeMillis() - period * BackendState.DAY;
        Map<String, Integer> known = reset ? new HashMap<>() : state.delivered.getOrDefault(a.id + "|" + device, new HashMap<>());
        Batch b = new Batch();
        b.user = a.id;
        b.device = device;
        b.reset = reset;
        for (Licence l : state.licences.values()) {
            Integer rev = known.get(l.id);
            if (!l.user.equals(a.id)) {
                if (rev != null) {
                    b.entries.add(new BatchEntry(l.id, "delete", l.rev));
                }
            } else if (l.removed) {
                if (rev != null || reset) {
                    b.entries.add(new BatchEntry(l.id, "delete", l.rev));
                }
            } else if (rev == null) {
                if (period < 0 || l.created >= since) {
                    b.entries.add(new BatchEntry(l.id, "new", l.rev));
                }
            } else if (rev < l.rev) {
                b.entries.add(new BatchEntry(l.id, "update", l.rev));
            }
        }
        if (b.entries.isEmpty()) {
            if (reset) {
                state.delivered.remove(a.id + "|" + device);
            }
            return ok(obj("batch_id", "0"));
        }
        b.id = state.newId("batch-");
        state.batches.put(b.id, b);
        return ok(obj("batch_id", b.id));
    }

    private JsonObject getLicenses(Req r) {
        Account a = auth(r);
        Batch b = state.batches.get(r.get("b"));
        if (a == null || b == null || !b.user.equals(a.id)) {
            return a == null ? NOT_LOGGED_IN : error(30, "Unknown batch");
        }
        JsonArray list = new JsonArray();
        for (BatchEntry e : b.entries) {
            list.add(state.licenceJson(state.licences.get(e.licence), e.status));
        }
        return ok(obj("licenses", list));
    }

    /** The documents of the licences in the device's open batch (or all the user holds) for the asked ids. */
    private JsonObject syncDocuments(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        List<String> asked = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(String.valueOf(r.get("da"))).getAsJsonArray()) {
            asked.add(e.getAsString());
        }
        Batch open = null;
        for (Batch b : state.batches.values()) {
            if (b.user.equals(a.id) && b.device.equals(String.valueOf(r.get("d")))) {
                open = b;
            }
        }
        List<Licence> list = new ArrayList<>();
        if (open != null) {
            for (BatchEntry e : open.entries) {
                Licence l = state.licences.get(e.licence);
                if (!"delete".equals(e.status) && asked.contains(l.doc)) {
                    list.add(l);
                }
            }
        } else {
            for (Licence l : state.licencesOf(a.id, null)) {
                if (asked.contains(l.doc)) {
                    list.add(l);
                }
            }
        }
        JsonArray documents = new JsonArray();
        for (Licence l : list) {
            documents.add(state.documentJson(l));
        }
        return ok(obj("documents", documents));
    }

    /** The device has the batch: what it lists counts as delivered from now on. */
    private JsonObject clearBatch(Req r) {
        Account a = auth(r);
        Batch b = state.batches.get(r.get("b"));
        if (a == null || b == null || !b.user.equals(a.id)) {
            return a == null ? NOT_LOGGED_IN : error(30, "Unknown batch");
        }
        String key = b.user + "|" + b.device;
        Map<String, Integer> known = b.reset ? new HashMap<>() : state.delivered.computeIfAbsent(key, k -> new HashMap<>());
        for (BatchEntry e : b.entries) {
            if ("delete".equals(e.status)) {
                known.remove(e.licence);
            } else {
                known.put(e.licence, e.rev);
            }
        }
        state.delivered.put(key, known);
        state.batches.values().removeIf(x -> x.user.equals(b.user) && x.device.equals(b.device));
        return obj("status", "OK");
    }

    private JsonObject requestLicense(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        Doc d = state.docs.get(r.get("doc"));
        if (d == null) {
            return error(30, "Unknown document");
        }
        Licence l;
        switch (String.valueOf(r.get("req"))) {
            case "sample":
                if (!d.preview) {
                    return error(31, "There is no sample of this title");
                }
                l = state.grant(a, d.uid, BackendState.TYPE_SAMPLE, true, null);
                break;
            case "iap":
                if (d.price > 0) {
                    return ok(obj("iap_pid", "tablisto.doc." + d.uid, "ticket", state.newSecret()));
                }
                l = state.grant(a, d.uid, BackendState.TYPE_FREE, false, null);
                break;
            case "ym":
                if (!a.ym) {
                    return error(31, "Your account has no access to this title");
                }
                l = state.grant(a, d.uid, BackendState.TYPE_YM, false, null);
                break;
            case "aycr":
                if (!d.aycr) {
                    return error(31, "This title is not part of the subscription");
                }
                if (!a.hasActiveContract(System.currentTimeMillis())) {
                    return error(32, "You have no active subscription");
                }
                JsonArray held = new JsonArray();
                for (Licence x : state.licencesOf(a.id, null)) {
                    if (x.contractType != null && !x.doc.equals(d.uid)) {
                        held.add(state.docJson(state.docs.get(x.doc), a));
                    }
                }
                if (state.licencesOf(a.id, d.uid).stream().noneMatch(x -> x.contractType != null)
                        && held.size() >= BackendState.CONTRACT_SLOTS) {
                    // all slots taken: the user picks a title to give back (remove_slot), then asks again
                    return ok(obj("items", held));
                }
                l = state.grant(a, d.uid, BackendState.TYPE_CONTRACT, false, a.contractType);
                break;
            default:
                return error(20, "Unknown request type");
        }
        return ok(obj("licenseUid", l.id));
    }

    private JsonObject removeSlot(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        for (Licence l : state.licencesOf(a.id, r.get("doc"))) {
            if (l.contractType != null) {
                l.removed = true;
                l.rev++;
                return obj("status", "OK");
            }
        }
        return error(30, "No subscription title to give back");
    }

    private JsonObject exchangeCode(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        String code = String.valueOf(r.get("code")).trim().toUpperCase();
        List<String> granted = state.codes.get(code);
        if (granted == null) {
            return error(50, "This code is not known");
        }
        if (a.redeemed.contains(code)) {
            return error(51, "This code has already been used");
        }
        if (r.get("doc") != null && !granted.contains(r.get("doc"))) {
            return error(52, "This code is not valid for this title");
        }
        StringBuilder titles = new StringBuilder();
        for (String doc : granted) {
            state.grant(a, doc, BackendState.TYPE_CODE, false, null);
            titles.append(titles.length() > 0 ? ", " : "").append(state.docs.get(doc).title);
        }
        a.redeemed.add(code);
        return obj("status", "OK", "message", "Code accepted: " + titles + " added to your library.", "refreshUser", true);
    }

    private JsonObject updateLicenceTable(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        String table = String.valueOf(r.get("table"));
        List<String> ids = r.params.getOrDefault("l[]", Collections.emptyList());
        for (String id : ids) {
            Licence l = state.licences.get(id);
            if (l != null && l.user.equals(a.id) && !l.removed) {
                if ("remove".equals(table)) {
                    l.removed = true;
                } else {
                    l.hidden = "library".equals(table);
                }
                l.rev++;
            }
        }
        return obj("status", "OK");
    }

    private JsonObject requestDownload(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        Licence l = state.licences.get(r.get("l"));
        if (l == null || !l.user.equals(a.id) || l.removed) {
            return error(30, "Unknown licence");
        }
        String token = state.newSecret();
        state.downloads.put(token, new String[]{l.id});
        return ok(obj("url", state.base + "/exchange/download/" + token + "/document.zip",
                "retrieved", state.base + "/exchange/downloaded.php?t=" + token));
    }

    private Reply downloadZip(String rest) {
        String[] t = state.downloads.get(rest.split("/")[0]);
        Licence l = t == null ? null : state.licences.get(t[0]);
        if (l == null || l.removed) {
            return notFound();
        }
        Doc d = state.docs.get(l.doc);
        return new Reply(200, "application/zip", l.preview && d.sampleZip != null ? d.sampleZip : d.zip);
    }

    private JsonObject downloaded(Req r) {
        String[] t = state.downloads.get(r.get("t"));
        if (t == null) {
            return error(30, "Unknown download");
        }
        state.licences.get(t[0]).downloads++;
        return obj("status", "OK");
    }

    private JsonObject eanExtras(Req r) {
        JsonArray result = new JsonArray();
        for (JsonElement e : JsonParser.parseString(String.valueOf(r.get("docUIDs"))).getAsJsonArray()) {
            if (state.docs.containsKey(e.getAsString())) {
                result.add(obj("d", e.getAsString(), "ex", null));
            }
        }
        return ok(result);
    }

    private JsonObject verifyDocument(Req r) {
        Doc d = state.docs.get(r.get("doc"));
        if (auth(r) == null || d == null) {
            return d == null ? error(30, "Unknown document") : NOT_LOGGED_IN;
        }
        if (d.price <= 0) {
            return error(31, "This title is free");
        }
        return ok(obj("iap_pid", "tablisto.doc." + d.uid, "ticket", state.newSecret()));
    }

    // ---------------------------------------------------------------------------------------------
    // reading-state sync

    private JsonObject syncObjects(Req r, String objectName, String op) {
        Account a = auth(r);
        if (a == null || !a.id.equals(r.get("uid"))) {
            return NOT_LOGGED_IN;
        }
        Map<String, SyncObject> store = state.syncObjects.computeIfAbsent(a.id + "|" + objectName, k -> new LinkedHashMap<>());
        String device = r.get("duid");
        if ("fetch.php".equals(op)) {
            boolean deleted = "1".equals(r.get("deleted"));
            long since = r.get("ts") == null ? -1 : Long.parseLong(r.get("ts"));
            List<SyncObject> list = new ArrayList<>();
            for (SyncObject s : store.values()) {
                if ((s.status == 3) == deleted && s.updated > since) {
                    list.add(s);
                }
            }
            list.sort(Comparator.comparingLong(s -> s.updated));
            int from = r.getInt("bi", 0) * 50;
            JsonArray results = new JsonArray();
            for (int i = from; i < Math.min(list.size(), from + 50); i++) {
                results.add(deleted ? BackendState.syncStateJson(list.get(i)) : BackendState.syncJson(list.get(i), a.id));
            }
            return obj("status", "OK", "returned", results.size(), "hasMore", from + 50 < list.size(), "results", results);
        }
        boolean delete = "delete.php".equals(op);
        if (!delete && !"update.php".equals(op)) {
            return error(20, "Unknown operation");
        }
        long ts = state.nextTimestamp();
        JsonArray results = new JsonArray();
        for (JsonElement e : JsonParser.parseString(String.valueOf(r.get("objects"))).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String uid = o.get("syncObjectUID").getAsString();
            long clientTs = o.has("syncUpdatedTimestamp") ? o.get("syncUpdatedTimestamp").getAsLong() : 0;
            SyncObject s = store.get(uid);
            if (s != null && s.status == 3) {
                // deleted here already
                results.add(obj("status", delete ? "OK" : "CONFLICT", "conflictType", 3, "object", BackendState.syncStateJson(s)));
            } else if (s != null && clientTs != s.updated) {
                // the post is based on an older version than the one held here
                results.add(obj("status", "CONFLICT", "conflictType", clientTs == 0 ? 0 : 2, "object", BackendState.syncJson(s, a.id)));
            } else if (delete) {
                if (s != null) {
                    s.status = 3;
                    s.updated = ts;
                    s.updatedDevice = device;
                }
                results.add(obj("status", "OK", "object", obj("syncObjectUID", uid)));
            } else {
                if (s == null) {
                    s = new SyncObject();
                    s.uid = uid;
                    s.created = ts;
                    s.createdDevice = device;
                    store.put(uid, s);
                }
                JsonObject data = o.deepCopy();
                for (String k : new String[]{"syncObjectUID", "syncUserUID", "syncStatus", "syncUpdatedTimestamp", "syncCreatedTimestamp"}) {
                    data.remove(k);
                }
                s.data = data;
                s.updated = ts;
                s.updatedDevice = device;
                results.add(obj("status", "OK", "object", BackendState.syncJson(s, a.id)));
            }
        }
        return obj("status", "OK", "syncTimestamp", ts, "results", results);
    }

    // ---------------------------------------------------------------------------------------------
    // catalogue

    private int page(Req r) {
        return Math.max(1, r.getInt("p", 1));
    }

    private JsonObject collections(Req r, Account user) {
        JsonArray result = new JsonArray();
        int page = page(r);
        for (int i = (page - 1) * BackendState.PAGE_SIZE; i < Math.min(state.collections.size(), page * BackendState.PAGE_SIZE); i++) {
            result.add(state.collectionJson(state.collections.get(i), user, 1));
        }
        return okList(state.collections.size(), result);
    }

    private JsonObject collection(Req r, Account user) {
        String uid = String.valueOf(r.get("col"));
        Collection c = state.findCollection(uid);
        if (c == null && uid.startsWith("rel.")) {
            Doc d = state.docs.get(uid.substring(uid.lastIndexOf(".doc-") + 1));
            for (Collection x : d == null ? new ArrayList<Collection>() : state.relatedCollections(d)) {
                if (x.uid.equals(uid)) {
                    c = x;
                }
            }
        }
        if (c == null) {
            return error(30, "Unknown collection");
        }
        JsonObject col = state.collectionJson(c, user, page(r));
        JsonArray result = new JsonArray();
        result.add(col);
        return okList(col.get("items_total").getAsInt(), result);
    }

    private JsonObject pageOf(List<Doc> found, Req r, Account user) {
        JsonArray result = new JsonArray();
        int page = page(r);
        for (int i = (page - 1) * BackendState.PAGE_SIZE; i < Math.min(found.size(), page * BackendState.PAGE_SIZE); i++) {
            result.add(state.docJson(found.get(i), user));
        }
        return okList(found.size(), result);
    }

    /** Search and the filtered lists: keyword, author, publisher, category, owned, wishlist, notify list, ids. */
    private JsonObject search(Req r, Account user) {
        String keyword = r.get("keyword") == null ? null : r.get("keyword").toLowerCase();
        List<String> ids = r.params.get("documentUid[]");
        List<Doc> found = new ArrayList<>();
        for (Doc d : state.docs.values()) {
            boolean owned = user != null && !state.licencesOf(user.id, d.uid).isEmpty();
            // the app's scopes (SearchSettingsDialogFragment): title, author, or "" for everything
            String scoped = "title".equals(r.get("scope")) ? d.title : "author".equals(r.get("scope")) ? d.authorNames()
                    : d.title + " " + d.authorNames() + " " + d.description + " " + d.ean;
            boolean match = (keyword == null || scoped.toLowerCase().contains(keyword))
                    && (r.get("authorId") == null || d.authors.stream().anyMatch(p -> p.id.equals(r.get("authorId"))))
                    && (r.get("publisherId") == null || d.publisher.id.equals(r.get("publisherId")))
                    && (r.get("categoryId") == null || BackendState.contains(d.categories, r.getInt("categoryId", -1)))
                    && (r.get("typeId") == null || r.getInt("typeId", 0) <= 0 || d.documentType == r.getInt("typeId", 0))
                    && (r.get("extension") == null || d.fileType.equals(r.get("extension")))
                    && (r.get("owned") == null || owned == "1".equals(r.get("owned")))
                    && (!"1".equals(r.get("wishlist")) || (user != null && user.wishlist.contains(d.uid)))
                    && (!"1".equals(r.get("notifylist")) || (user != null && (user.notify.contains(d.uid)
                            || d.authors.stream().anyMatch(p -> user.notify.contains(p.id)))))
                    && (ids == null || ids.contains(d.uid)) && (!"1".equals(r.get("aycr")) || d.aycr)
                    && r.get("subscriptionUid") == null && r.get("bundleUid") == null;
            // a product link or push names the product by its EAN (EanUriHelper): that product, whatever the other filters say
            if (r.get("ean") != null ? r.get("ean").equals(d.ean) : match) {
                found.add(d);
            }
        }
        // the app's sort ids (SearchSettingsDialogFragment): titlea, titlez, and the others by date
        if (String.valueOf(r.get("sort")).startsWith("title")) {
            found.sort("titlez".equals(r.get("sort")) ? Comparator.comparing((Doc d) -> d.title).reversed() : Comparator.comparing(d -> d.title));
        } else if (r.get("sort") != null) {
            found.sort(Comparator.comparingLong((Doc d) -> d.publishDate).reversed());
        }
        return pageOf(found, r, user);
    }

    private JsonObject document(Req r, Account user) {
        Doc d = state.docs.get(r.get("doc"));
        if (d == null) {
            return error(30, "Unknown document");
        }
        JsonArray result = new JsonArray();
        result.add(state.docJson(d, user));
        return okList(1, result);
    }

    private JsonObject related(Req r, Account user) {
        Doc d = state.docs.get(r.get("doc"));
        if (d == null) {
            return error(30, "Unknown document");
        }
        List<Doc> found = new ArrayList<>();
        for (Doc o : state.docs.values()) {
            boolean shared = o.authors.stream().anyMatch(d.authors::contains);
            for (int c : o.categories) {
                shared |= BackendState.contains(d.categories, c);
            }
            if (o != d && shared) {
                found.add(o);
            }
        }
        return pageOf(found, r, user);
    }

    private JsonObject relatedOverview(Req r, Account user) {
        Doc d = state.docs.get(r.get("doc"));
        if (d == null) {
            return error(30, "Unknown document");
        }
        JsonArray result = new JsonArray();
        for (Collection c : state.relatedCollections(d)) {
            if (!c.docs.isEmpty()) {
                result.add(state.collectionJson(c, user, 1));
            }
        }
        return okList(result.size(), result);
    }

    /** typeId 90 lists the interest categories (personal details); other ids list the store categories with titles of that type. */
    private JsonObject categories(Req r) {
        int typeId = r.getInt("typeId", 0);
        JsonArray result = new JsonArray();
        if (typeId == 90) {
            state.interestCategories.forEach((id, value) -> result.add(obj("id", id, "value", value)));
        } else {
            for (Map.Entry<Integer, String> c : state.categories.entrySet()) {
                boolean used = false;
                for (Doc d : state.docs.values()) {
                    used |= BackendState.contains(d.categories, c.getKey()) && (typeId <= 0 || d.documentType == typeId)
                            && (r.get("extension") == null || d.fileType.equals(r.get("extension")));
                }
                if (used) {
                    result.add(obj("id", c.getKey(), "value", c.getValue()));
                }
            }
        }
        return obj("status", "OK", "result", result);
    }

    private JsonObject shareUrl(Req r) {
        Doc d = state.docs.get(String.valueOf(r.get("doc")));
        d = d != null ? d : state.findByEan(String.valueOf(r.get("doc")));
        return d == null ? error(30, "Unknown document") : obj("status", "OK", "result", state.base + "/kiosk/moreinfo.php?ean=" + d.ean);
    }

    // ---------------------------------------------------------------------------------------------
    // personal: wishlist, notify, rating, messages, social

    private JsonObject wishlist(Req r) {
        Account a = auth(r);
        if (a == null || r.get("doc") == null) {
            return a == null ? NOT_LOGGED_IN : error(20, "No document");
        }
        if ("add".equals(r.get("action"))) {
            a.wishlist.add(r.get("doc"));
        } else {
            a.wishlist.remove(r.get("doc"));
        }
        return obj("status", "OK");
    }

    private JsonObject notifySubscription(Req r) {
        Account a = auth(r);
        if (a == null || r.get("doc") == null) {
            return a == null ? NOT_LOGGED_IN : error(20, "No document");
        }
        if ("add".equals(r.get("action"))) {
            a.notify.add(r.get("doc"));
        } else {
            a.notify.remove(r.get("doc"));
        }
        return obj("status", "OK");
    }

    private JsonObject rating(Req r) {
        Account a = auth(r);
        Doc d = state.findByEan(String.valueOf(r.get("ean")));
        if (a == null || d == null) {
            return a == null ? NOT_LOGGED_IN : error(30, "Unknown document");
        }
        int rating = Math.round(Float.parseFloat(r.get("rating") == null ? "0" : r.get("rating")));
        if (rating > 0) {
            a.ratings.put(d.uid, Math.min(5, rating));
        }
        if ("1".equals(r.get("done"))) {
            a.done.add(d.uid);
        } else {
            a.done.remove(d.uid);
        }
        return obj("status", "OK");
    }

    private JsonObject getMessages(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        JsonArray items = new JsonArray();
        for (Message m : state.messages) {
            items.add(state.messageJson(m, a));
        }
        return ok(obj("total", state.messages.size(), "unviewed", state.unviewed(a), "items", items));
    }

    private JsonObject viewedMessage(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        for (Message m : state.messages) {
            if (m.id.equals(r.get("mid"))) { // read up to this one, as the app counts
                state.messages.stream().filter(o -> o.send <= m.send).forEach(o -> a.viewed.add(o.id));
                return obj("status", "OK");
            }
        }
        return error(30, "Unknown message");
    }

    /** Friends are the other accounts that linked Facebook too; none while the caller has not. */
    private List<Account> friends(Account a) {
        List<Account> list = new ArrayList<>();
        for (Account o : state.accounts.values()) {
            if (a.fbToken != null && o != a && o.fbToken != null) {
                list.add(o);
            }
        }
        return list;
    }

    private JsonObject friendsWithDocument(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        if (a.fbToken == null) {
            return obj("status", "OK", "result", null);
        }
        JsonObject result = new JsonObject();
        int rank = 1;
        for (Account f : friends(a)) {
            if (!state.licencesOf(f.id, r.get("doc")).isEmpty()) {
                result.add("fb-" + f.id, obj("name", f.fname + " " + f.lname, "picture", state.base + "/kiosk/avatar/" + f.id + ".png", "rang", rank++));
            }
        }
        return obj("status", "OK", "result", result);
    }

    private JsonObject friendsCollections(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        JsonObject result = new JsonObject();
        for (Account f : friends(a)) {
            JsonArray items = new JsonArray();
            for (Licence l : state.licencesOf(f.id, null)) {
                if (!l.preview) {
                    items.add(state.docJson(state.docs.get(l.doc), a));
                }
            }
            result.add(f.id, obj("uid", f.id, "name", f.fname + " " + f.lname, "picture", state.base + "/kiosk/avatar/" + f.id + ".png",
                    "total", items.size(), "result", items));
        }
        return okList(result.size(), result);
    }

    private JsonObject facebookToken(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        String action = String.valueOf(r.get("action"));
        if ("set".equals(action)) {
            a.fbToken = r.get("token");
        } else if ("delete".equals(action)) {
            a.fbToken = null;
        }
        return obj("status", "OK", "message", obj("token", a.fbToken, "err_code", 0, "err_mes", null));
    }

    // ---------------------------------------------------------------------------------------------
    // mail template, reading behaviour, contact

    private Reply mailTemplate(Req r) {
        String te = String.valueOf(r.get("te"));
        String intro = "sharequote-mail".equals(te) ? "<p>A passage from <b>[book_title]</b>, which I am reading in [app_name] on my [device_model]:</p><blockquote>[social_data]</blockquote>"
                : "currentlyreading-mail".equals(te) ? "<p>I am reading <b>[book_title]</b> in [app_name] on my [device_model].</p>" : null;
        if (intro == null || auth(r) == null) {
            return text(404, "text/plain", "No template");
        }
        return text(200, "text/html", "<html><body>" + intro + "<p><a href=\"[more_info_href]\">More about this book</a></p></body></html>");
    }

    private JsonObject behaviour(Req r) {
        JsonArray records = JsonParser.parseString(String.valueOf(r.get("rb"))).getAsJsonArray();
        state.behaviourRecords += records.size();
        return obj("status", "OK");
    }

    private JsonObject contact(Req r) {
        Account a = auth(r);
        if (a == null) {
            return NOT_LOGGED_IN;
        }
        if (!BackendState.md5("YOUR_CSRF_SALT" + a.id).equals(r.get("csrftoken"))) {
            return error(40, "The form has expired, please try again");
        }
        if (r.get("email") == null || r.get("bericht") == null) {
            return error(20, "Please fill in your e-mail address and your message");
        }
        state.contactMessages.add(r.get("msgType") + " from " + r.get("email") + ": " + r.get("bericht"));
        return obj("status", "OK", "message", "Thank you, we will answer within two working days.");
    }

    // ---------------------------------------------------------------------------------------------
    // pages

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String title(String uid) {
        Doc d = uid == null ? null : state.docs.get(uid);
        return d == null ? "this title" : d.title;
    }

    private static Reply page(String title, String body) {
        return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif\"><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private Reply storePage(Account user) {
        StringBuilder body = new StringBuilder();
        for (Doc d : state.docs.values()) {
            boolean owned = user != null && !state.licencesOf(user.id, d.uid).isEmpty();
            body.append("<div style=\"margin:8px 0\"><img src=\"").append(state.coverUrl(d, "s")).append("\" style=\"float:left;margin-right:8px\">")
                    .append("<a href=\"").append(state.base).append("/kiosk/moreinfo.php?ean=").append(d.ean).append("\">").append(esc(d.title))
                    .append("</a><br>").append(esc(d.authorNames())).append("<br>")
                    .append(d.price > 0 ? String.format("EUR %.2f", d.price) : "Free").append(owned ? " - in your library" : "")
                    .append("<div style=\"clear:both\"></div></div>");
        }
        body.append("<p><a href=\"tablisto://synchronize\">Update my library</a></p>");
        return page("Store", body.toString());
    }

    private Reply moreInfoPage(String ean) {
        Doc d = ean == null ? null : state.findByEan(ean);
        if (d == null) {
            return page("Not found", "<p>No title with this number.</p>");
        }
        return page(d.title, "<img src=\"" + state.coverUrl(d, "m") + "\"><p>" + esc(d.authorNames()) + " - " + esc(d.publisher.name)
                + "</p><p>" + esc(d.description) + "</p><p>" + (d.price > 0 ? String.format("EUR %.2f", d.price) : "Free") + "</p>");
    }
}
