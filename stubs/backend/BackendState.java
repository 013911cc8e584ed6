// Replacement for the app's backend server (which can't be had here), written from the app's calls.
// This part holds what the server knows: accounts and sessions, licences and the licence batches
// handed to each device, the catalogue (documents, collections, categories, banners), messages and
// the reading states stored per user. The JSON built here has the fields the app parses
// (UserJsonMapper, LicenseManager2, DocumentParser, CollectionHelper, DocumentInfoHelper,
// HeaderBanner, NotificationMessageParser).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class BackendState {

    static final long DAY = 24L * 3600 * 1000;
    /** Licence type ids as this server hands them out. */
    static final int TYPE_PURCHASE = 1, TYPE_SAMPLE = 2, TYPE_FREE = 3, TYPE_CONTRACT = 4, TYPE_CODE = 5, TYPE_YM = 6;
    /** How many contract (aycr) licences a user holds at once before a slot must be freed. */
    static final int CONTRACT_SLOTS = 1;
    static final int PAGE_SIZE = 20;

    static final class Person {
        final String id;
        final String name;

        Person(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Doc {
        String uid, title, ean, fileType, language = "en", description;
        Person publisher;
        List<Person> authors = new ArrayList<>();
        int documentType, pages, color, version = 1;
        double price;
        boolean aycr, preview, fixedLayout;
        long publishDate;
        int[] categories;
        String[] chapters;
        byte[] zip, sampleZip;

        String authorNames() {
            StringBuilder sb = new StringBuilder();
            for (Person p : authors) {
                sb.append(sb.length() > 0 ? ", " : "").append(p.name);
            }
            return sb.toString();
        }
    }

    static final class Account {
        String id, name, password, accountType = "tablisto", device, agreement, fname, lname, gender, birthday, interests;
        String contractType, fbToken, pushToken, family;
        long contractStart, contractEnd;
        boolean guest, ym;
        final Set<String> wishlist = new HashSet<>(), notify = new HashSet<>(), done = new HashSet<>(), viewed = new HashSet<>(),
                redeemed = new HashSet<>();
        final Map<String, Integer> ratings = new HashMap<>();

        boolean hasActiveContract(long now) {
            return contractType != null && contractStart <= now && now < contractEnd;
        }
    }

    static final class Licence {
        String id, user, doc, contractType;
        int type, rev = 1;
        boolean preview, hidden, removed;
        long created, end;
        int downloads;
    }

    static final class BatchEntry {
        final String licence, status;
        final int rev;

        BatchEntry(String licence, String status, int rev) {
            this.licence = licence;
            this.status = status;
            this.rev = rev;
        }
    }

    static final class Batch {
        String id, user, device;
        boolean reset;
        final List<BatchEntry> entries = new ArrayList<>();
    }

    static final class Message {
        String id, title, text, ean, imageUrl, link;
        long send;
    }

    static final class Collection {
        String uid, title, subtitle, description;
        final List<String> docs = new ArrayList<>();
        final List<Collection> children = new ArrayList<>();

        Collection(String uid, String title, String subtitle) {
            this.uid = uid;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    static final class SyncObject {
        String uid, createdDevice, updatedDevice;
        int status = 1;
        long created, updated;
        JsonObject data;
    }

    final String base;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> deviceGuests = new HashMap<>();
    final Map<String, Licence> licences = new LinkedHashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>();
    final Map<String, Map<String, Integer>> delivered = new HashMap<>();
    final Map<String, String[]> downloads = new HashMap<>();
    final Map<String, Doc> docs = new LinkedHashMap<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    final Map<Integer, String> interestCategories = new LinkedHashMap<>();
    final List<Collection> collections = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, List<String>> codes = new HashMap<>();
    final Map<String, Map<String, SyncObject>> syncObjects = new HashMap<>();
    final List<String> contactMessages = new ArrayList<>();
    final List<String> crashReports = new ArrayList<>();
    int behaviourRecords;
    private final SecureRandom random = new SecureRandom();
    private int counter = 1000;
    private long lastTimestamp;

    BackendState(String base) throws Exception {
        this.base = base;
        seed();
    }

    // ---------------------------------------------------------------------------------------------
    // seed data

    private void seed() throws Exception {
        long now = System.currentTimeMillis();
        Person northwind = new Person("pub-01", "Northwind Press");
        Person kite = new Person("pub-02", "Kite Books");
        Person jansen = new Person("aut-01", "Mira Jansen");
        Person verhoeven = new Person("aut-02", "Tom Verhoeven");
        Person devries = new Person("aut-03", "Anna de Vries");
        categories.put(1, "Fiction");
        categories.put(2, "Children");
        categories.put(3, "Magazines");
        categories.put(4, "Travel");
        interestCategories.put(11, "Novels");
        interestCategories.put(12, "Thrillers");
        interestCategories.put(13, "Children's books");
        interestCategories.put(14, "Travel");
        interestCategories.put(15, "History");

        addDoc("doc-pdf-001", "Harbour Monthly", "9780000000011", "pdf", 2, 0.0, false, false, false, northwind, jansen,
                new int[]{3, 4}, 0x2E7D9A, now - 20 * DAY, "The harbour magazine: tides, boats and the people of the quay.",
                new String[]{"Tides of the season", "The boatyard", "Quay life", "Calendar"});
        addDoc("doc-epub-002", "Letters from the Lighthouse", "9780000000028", "epub", 1, 4.99, true, true, false, northwind, verhoeven,
                new int[]{1}, 0x8E3B2F, now - 10 * DAY, "A lighthouse keeper writes to the mainland, one letter a week.",
                new String[]{"The first letter", "Winter storms"});
        addDoc("doc-epub-003", "Pip the Little Boat", "9780000000035", "epub", 1, 0.0, false, true, true, kite, devries,
                new int[]{1, 2}, 0xE0A030, now - 5 * DAY, "A picture book with read-aloud: Pip sails out of the harbour.",
                new String[]{"Pip wakes up", "Pip sets sail", "Pip comes home"});
        addDoc("doc-audio-004", "Night Train Stories", "9780000000042", "audio", 1, 7.99, true, true, false, kite, verhoeven,
                new int[]{1, 4}, 0x3A3F7A, now - 2 * DAY, "Three short stories told on the night train south.",
                new String[]{"Departure", "The border", "Arrival"});

        Collection fresh = new Collection("col-new", "New this week", "Just arrived in the store");
        fresh.docs.add("doc-audio-004");
        fresh.docs.add("doc-epub-003");
        fresh.docs.add("doc-epub-002");
        fresh.docs.add("doc-pdf-001");
        Collection free = new Collection("col-free", "Free to read", "No cost, just start reading");
        free.docs.add("doc-pdf-001");
        free.docs.add("doc-epub-003");
        Collection genres = new Collection("col-genres", "Browse by genre", null);
        Collection fiction = new Collection("col-genre-fiction", "Fiction", null);
        fiction.docs.add("doc-epub-002");
        fiction.docs.add("doc-epub-003");
        fiction.docs.add("doc-audio-004");
        Collection magazines = new Collection("col-genre-magazines", "Magazines", null);
        magazines.docs.add("doc-pdf-001");
        genres.children.add(fiction);
        genres.children.add(magazines);
        collections.add(fresh);
        collections.add(free);
        collections.add(genres);

        Message welcome = new Message();
        welcome.id = "msg-1";
        welcome.title = "Welcome to Tablisto";
        welcome.text = "Your library is ready. Free titles are waiting in the store.";
        welcome.link = base + "/kiosk/store.php";
        // the app's message list looks every image up in its memory cache, so each message has one
        welcome.imageUrl = base + "/kiosk/banner/welcome.png";
        welcome.send = (now - DAY) / 1000;
        messages.add(welcome);
        Message audio = new Message();
        audio.id = "msg-2";
        audio.title = "New audiobook";
        audio.text = "Night Train Stories is now in the store.";
        audio.ean = "9780000000042";
        audio.imageUrl = base + "/kiosk/cover/s/doc-audio-004.png";
        audio.send = (now - 3600 * 1000L) / 1000;
        messages.add(audio);

        codes.put("GIFT-2024-READ", java.util.Arrays.asList("doc-epub-002", "doc-audio-004"));

        Account reader = new Account();
        reader.id = "usr-1001";
        reader.name = "reader@example.com";
        reader.password = "secret";
        reader.fname = "Rita";
        reader.lname = "Reader";
        reader.gender = "f";
        reader.birthday = "1990-04-12";
        reader.interests = "11,14";
        reader.agreement = dateTime(now - 30 * DAY);
        reader.contractType = "aycr";
        reader.contractStart = now - 30 * DAY;
        reader.contractEnd = now + 335 * DAY;
        accounts.put(reader.id, reader);
        grant(reader, "doc-pdf-001", TYPE_FREE, false, null);

        Account friend = new Account();
        friend.id = "usr-1002";
        friend.name = "friend@example.com";
        friend.password = "secret2";
        friend.fname = "Frank";
        friend.lname = "Friend";
        friend.gender = "m";
        friend.birthday = "1985-09-01";
        friend.agreement = dateTime(now - 60 * DAY);
        friend.fbToken = "fb-token-frank";
        friend.ratings.put("doc-epub-002", 4);
        accounts.put(friend.id, friend);
        grant(friend, "doc-epub-002", TYPE_PURCHASE, false, null);
        grant(friend, "doc-audio-004", TYPE_PURCHASE, false, null);

        // a family account: parent@example.com/secret3 with the members kid@example.com/secret3 and
        // bruna@example.com/secret3, the last migrated from the "bruna" account type (asked to reset its password)
        for (String[] m : new String[][]{{"usr-1003", "parent@example.com", "tablisto"}, {"usr-1004", "kid@example.com", "tablisto"},
                {"usr-1005", "bruna@example.com", "bruna"}}) {
            Account member = new Account();
            member.id = m[0];
            member.name = m[1];
            member.accountType = m[2];
            member.password = "secret3";
            member.family = "fam-1";
            // the kid has given no personal details yet
            member.gender = m[0].equals("usr-1004") ? null : "f";
            member.birthday = m[0].equals("usr-1004") ? null : "1980-02-02";
            member.agreement = dateTime(now - 90 * DAY);
            accounts.put(member.id, member);
        }
        // new@example.com/secret4 has not agreed to the terms yet and has given no personal details
        Account fresh2 = new Account();
        fresh2.id = "usr-1006";
        fresh2.name = "new@example.com";
        fresh2.password = "secret4";
        accounts.put(fresh2.id, fresh2);
        // expired@example.com/secret5: the reading subscription ended ten days ago
        Account expired = new Account();
        expired.id = "usr-1007";
        expired.name = "expired@example.com";
        expired.password = "secret5";
        expired.gender = "m";
        expired.birthday = "1970-07-07";
        expired.agreement = dateTime(now - 400 * DAY);
        expired.contractType = "aycr";
        expired.contractStart = now - 375 * DAY;
        expired.contractEnd = now - 10 * DAY;
        accounts.put(expired.id, expired);
    }

    private void addDoc(String uid, String title, String ean, String fileType, int documentType, double price, boolean aycr,
            boolean preview, boolean fixedLayout, Person publisher, Person author, int[] categories, int color, long published,
            String description, String[] chapters) throws Exception {
        Doc d = new Doc();
        d.uid = uid;
        d.title = title;
        d.ean = ean;
        d.fileType = fileType;
        d.documentType = documentType;
        d.price = price;
        d.aycr = aycr;
        d.preview = preview;
        d.fixedLayout = fixedLayout;
        d.publisher = publisher;
        d.authors.add(author);
        d.categories = categories;
        d.color = color;
        d.publishDate = published / 1000;
        d.description = description;
        d.chapters = chapters;
        d.pages = chapters.length;
        String link = base + "/kiosk/moreinfo.php?ean=" + ean;
        d.zip = DocumentFiles.documentZip(d, false, link);
        d.sampleZip = preview ? DocumentFiles.documentZip(d, true, link) : null;
        docs.put(uid, d);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    String newId(String prefix) {
        return prefix + (++counter);
    }

    String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Server timestamps for reading-state sync: milliseconds, strictly increasing. */
    long nextTimestamp() {
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
        return lastTimestamp;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app reads licence and document dates as "yyyy-MM-dd HH:mm:ss" in GMT+1 (DateUtils2). */
    static String dateTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        return f.format(new Date(millis));
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        return f.format(new Date(millis));
    }

    Account findByName(String name) {
        for (Account a : accounts.values()) {
            if (!a.guest && a.name != null && a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    Doc findByEan(String ean) {
        for (Doc d : docs.values()) {
            if (d.ean.equals(ean)) {
                return d;
            }
        }
        return null;
    }

    List<Licence> licencesOf(String user, String doc) {
        List<Licence> list = new ArrayList<>();
        for (Licence l : licences.values()) {
            if (l.user.equals(user) && !l.removed && (doc == null || l.doc.equals(doc))) {
                list.add(l);
            }
        }
        return list;
    }

    /** Grants a licence, or returns the one of that kind the user already holds. */
    Licence grant(Account a, String doc, int type, boolean preview, String contractType) {
        for (Licence l : licencesOf(a.id, doc)) {
            if (l.preview == preview && (contractType == null) == (l.contractType == null)) {
                return l;
            }
        }
        Licence l = new Licence();
        l.id = newId("lic-");
        l.user = a.id;
        l.doc = doc;
        l.type = type;
        l.preview = preview;
        l.contractType = contractType;
        l.created = System.currentTimeMillis() / 1000 * 1000;
        l.end = contractType != null ? a.contractEnd : 0;
        licences.put(l.id, l);
        return l;
    }

    int unviewed(Account a) {
        int n = 0;
        for (Message m : messages) {
            if (!a.viewed.contains(m.id)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON the app parses

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v == null) {
                o.add(k, JsonNull.INSTANCE);
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    /** The login message (UserJsonMapper.applyUserJson, syncContracts). */
    JsonObject userJson(Account a, String lh) {
        JsonObject m = obj("id", a.id, "lh", lh, "u", a.name, "sw_ym", a.ym, "aycrPrimary", a.contractType != null,
                "agreement", a.agreement, "sw_userinfo", !a.guest && (a.gender == null || a.birthday == null),
                "notifyUnviewed", unviewed(a), "notifyTotal", messages.size(), "brunaUser", "bruna".equals(a.accountType));
        if (a.gender != null) {
            m.addProperty("gender", a.gender);
        }
        if (a.birthday != null) {
            m.addProperty("birthday", a.birthday);
        }
        if (a.interests != null) {
            JsonArray ids = new JsonArray();
            for (String id : a.interests.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
            m.add("interestCategories", obj("91", ids));
        }
        JsonArray con = new JsonArray();
        if (a.contractType != null) {
            con.add(obj("type", a.contractType, "active", a.hasActiveContract(System.currentTimeMillis()),
                    "start_date", a.contractStart / 1000, "end_date", a.contractEnd / 1000));
        }
        m.add("con", con);
        if (a.family != null) {
            JsonArray members = new JsonArray();
            for (Account o : accounts.values()) {
                if (a.family.equals(o.family)) {
                    members.add(obj("u", o.name, "rt", o.accountType));
                }
            }
            m.add("familyaccount", obj("id", a.family, "members", members));
        }
        return m;
    }

    /** One entry of get_licenses (LicenseManager2.parseLicense). */
    JsonObject licenceJson(Licence l, String status) {
        if ("delete".equals(status)) {
            return obj("status", status, "IDkey", l.id);
        }
        JsonObject o = obj("status", status, "IDkey", l.id, "Doc_IDkey", l.doc, "licenseStart", dateTime(l.created),
                "licenseEnd", l.end > 0 ? dateTime(l.end) : "2099-01-01 00:00:00", "creationdatetime", dateTime(l.created),
                "licenseType", l.type, "shopID", 1, "doc_version", docs.get(l.doc).version, "forceUpdate", 0,
                "hideFromCoffeeTable", l.hidden);
        if (l.contractType != null) {
            o.addProperty("contractType", l.contractType);
        }
        return o;
    }

    /** One entry of sync_documents (DocumentParser.parseDocument). */
    JsonObject documentJson(Licence l) {
        Doc d = docs.get(l.doc);
        JsonArray cats = new JsonArray();
        for (int c : d.categories) {
            cats.add(categories.get(c));
        }
        return obj("Doc_IDkey", d.uid, "licenseID", l.id, "version", String.valueOf(d.version), "title", d.title,
                "author", d.authorNames(), "EAN", d.ean, "extension", d.fileType, "creationdatetime", dateTime(d.publishDate * 1000),
                "documentType", String.valueOf(d.documentType), "preview", l.preview ? "1" : "0", "commercial", false,
                "publicationStart", date(d.publishDate * 1000), "documentCategories", cats,
                "facebookAppLink", base + "/kiosk/moreinfo.php?ean=" + d.ean, "pages", d.pages, "subscription", null);
    }

    String coverUrl(Doc d, String size) {
        return base + ("audio".equals(d.fileType) ? "/kiosk/audiocover/" : "/kiosk/cover/") + size + "/" + d.uid + ".png";
    }

    /** A catalogue item with the extended fields (DocumentInfoHelper.parseDocumentInfo/parseExtendedInfo). */
    JsonObject docJson(Doc d, Account user) {
        long now = System.currentTimeMillis();
        boolean full = false, sample = false, contract = false;
        if (user != null) {
            for (Licence l : licencesOf(user.id, d.uid)) {
                if (l.preview) {
                    sample = true;
                } else if (l.contractType != null) {
                    contract = true;
                } else {
                    full = true;
                }
            }
        }
        JsonArray authors = new JsonArray();
        for (Person p : d.authors) {
            authors.add(obj("id", p.id, "name", p.name, "notify", user != null && (user.notify.contains(p.id) || user.notify.contains(d.uid)) ? "push" : ""));
        }
        int count = 0, sum = 0, friends = 0;
        for (Account a : accounts.values()) {
            Integer r = a.ratings.get(d.uid);
            if (r != null) {
                count++;
                sum += r;
            }
            if (user != null && user.fbToken != null && a != user && a.fbToken != null && !licencesOf(a.id, d.uid).isEmpty()) {
                friends++;
            }
        }
        Integer mine = user == null ? null : user.ratings.get(d.uid);
        boolean canAccess = d.aycr && user != null && user.hasActiveContract(now);
        JsonArray previews = new JsonArray(); // two pages shown "in this book", none for an audiobook
        for (int i = 1; i <= 2 && !"audio".equals(d.fileType); i++) {
            previews.add(obj("image_url", base + "/kiosk/preview/" + d.uid + "/" + i + ".png"));
        }
        JsonObject ebook = obj("label", "E-book", "price1", d.price, "price2", d.price, "sw_license", full,
                "sw_license_sample", sample, "sw_license_aycr", contract);
        return obj("item_type", "doc", "uid", d.uid, "title", d.title, "price", d.price, "page_count", d.pages,
                "document_type", d.documentType, "ean", d.ean, "sw_buy", d.price > 0, "sw_aycr", d.aycr, "language", d.language,
                "file_type", d.fileType, "publish_date", d.publishDate, "cover_url", coverUrl(d, "m"),
                "publisher", obj("id", d.publisher.id, "name", d.publisher.name), "authors", authors,
                "description", d.description,
                "buy_options", obj("store", obj("label", "Web shop", "url", base + "/kiosk/moreinfo.php?ean=" + d.ean),
                        "ebook", ebook, "code", obj("label", "Redeem a code")),
                "filesizes", d.sampleZip != null ? obj("normal", d.zip.length, "preview", d.sampleZip.length) : obj("normal", d.zip.length),
                "rating", obj("count", count, "average", count == 0 ? 0.0 : (double) sum / count, "mine", mine == null ? 0 : mine),
                "cover_url_full", coverUrl(d, "l"), "wishlist", user != null && user.wishlist.contains(d.uid),
                "donereading", user != null && user.done.contains(d.uid), "facebookFriends", friends,
                "facebookAppLink", base + "/kiosk/moreinfo.php?ean=" + d.ean, "user_page_count", -1,
                "sw_preview", d.preview, "sw_commercial", false,
                "aycr", obj("notice", d.aycr ? (canAccess ? "Included in your subscription" : "Read it with a subscription") : null,
                        "sw_aycr", d.aycr, "sw_access", canAccess),
                "content_info", previews);
    }

    /** A collection with one page of its items (CollectionHelper.parseCollectionInfo + "items"). */
    JsonObject collectionJson(Collection c, Account user, int page) {
        JsonArray items = new JsonArray();
        int total = c.children.isEmpty() ? c.docs.size() : c.children.size();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(total, page * PAGE_SIZE); i++) {
            if (c.children.isEmpty()) {
                items.add(docJson(docs.get(c.docs.get(i)), user));
            } else {
                JsonObject child = collectionJson(c.children.get(i), user, 1);
                child.addProperty("item_type", "col");
                items.add(child);
            }
        }
        String image = c.docs.isEmpty() ? null : coverUrl(docs.get(c.docs.get(0)), "s");
        return obj("uid", c.uid, "title", c.title, "subtitle", c.subtitle, "description", c.description, "image_url", image,
                "extra_params", null, "items_total", total, "items", items);
    }

    Collection findCollection(String uid) {
        List<Collection> todo = new ArrayList<>(collections);
        while (!todo.isEmpty()) {
            Collection c = todo.remove(0);
            if (c.uid.equals(uid)) {
                return c;
            }
            todo.addAll(c.children);
        }
        return null;
    }

    /** The related-documents overview of a document: more by its authors, more in its categories. */
    List<Collection> relatedCollections(Doc d) {
        List<Collection> list = new ArrayList<>();
        for (Person p : d.authors) {
            Collection c = new Collection("rel.author." + p.id + "." + d.uid, "More by " + p.name, null);
            for (Doc o : docs.values()) {
                if (o != d && o.authors.contains(p)) {
                    c.docs.add(o.uid);
                }
            }
            list.add(c);
        }
        for (int cat : d.categories) {
            Collection c = new Collection("rel.cat." + cat + "." + d.uid, "More in " + categories.get(cat), null);
            for (Doc o : docs.values()) {
                if (o != d && contains(o.categories, cat)) {
                    c.docs.add(o.uid);
                }
            }
            list.add(c);
        }
        return list;
    }

    static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    JsonObject messageJson(Message m, Account a) {
        return obj("id", m.id, "title", m.title, "message", m.text, "ean", m.ean, "ean_extra", null, "image_url", m.imageUrl,
                "link", m.link, "send", m.send, "viewed", a.viewed.contains(m.id));
    }

    /** Header banners (HeaderBanner.populateFromJson, HeaderBannerItem.loadFromJson). */
    JsonArray bannersJson() {
        JsonArray result = new JsonArray();
        String[][] banners = {
                {"ban-1", "Welcome", base + "/kiosk/store.php", "Welcome to Tablisto", "Free titles to start with", "Open the store"},
                {"ban-2", "Night Train Stories", base + "/kiosk/moreinfo.php?ean=9780000000042", "Night Train Stories",
                        "A new audiobook by Tom Verhoeven", "Listen now"}};
        for (String[] b : banners) {
            JsonObject banner = obj("uuid", b[0], "label", b[1], "link", b[2], "timestamp", 1700000000L);
            for (String orientation : new String[]{"portrait", "landscape"}) {
                banner.add(orientation, obj("title", b[3], "titleDisplay", 1, "titleColor", "#ffffff", "subtitle", b[4],
                        "subtitleDisplay", 1, "subtitleColor", "#eeeeee", "button", b[5], "buttonColor", "#ffb300",
                        "buttonTextColor", "#202020", "logoDisplay", 0, "buttonPosition", "bottom-right",
                        "background", base + "/kiosk/banner/" + b[0] + "-" + orientation + ".png", "backgroundAlign", "scale"));
            }
            result.add(banner);
        }
        return result;
    }

    /** A stored reading state as the app's fromSyncJson reads it. */
    static JsonObject syncJson(SyncObject s, String user) {
        JsonObject o = s.data.deepCopy();
        o.addProperty("syncObjectUID", s.uid);
        o.addProperty("syncUserUID", user);
        o.addProperty("syncStatus", s.status);
        o.addProperty("syncCreatedTimestamp", s.created);
        o.addProperty("syncUpdatedTimestamp", s.updated);
        o.addProperty("syncCreatedDeviceUID", s.createdDevice);
        o.addProperty("syncUpdatedDeviceUID", s.updatedDevice);
        return o;
    }

    /** The sync state alone (SyncState.fromJson), for deletions. */
    static JsonObject syncStateJson(SyncObject s) {
        return obj("syncObjectUID", s.uid, "syncStatus", s.status, "syncUpdatedTimestamp", s.updated,
                "syncCreatedDeviceUID", s.createdDevice, "syncUpdatedDeviceUID", s.updatedDevice);
    }
}
