/*
 * Stand-in for the two outside servers the app talks to, the sync server (kb.cookbook-sync.example)
 * and the feedback server (www.recipe-maker.example). Written from the app's callers (SyncClient,
 * About); it keeps accounts, recipes, categories and pictures in memory and feedback messages in
 * its data folder. Every account is unpaid: pushes and uploads are refused. Not part of the app.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class KochbuchServers {
    static class Entry {
        long uid;
        long version;
        boolean deleted;
        Map<String, String> attributes = new LinkedHashMap<>();
        String ingredients = "";
        String preparation = "";
        final List<Entry> history = new ArrayList<>();

        Entry copy() {
            Entry e = new Entry();
            e.uid = uid;
            e.version = version;
            e.deleted = deleted;
            e.attributes.putAll(attributes);
            e.ingredients = ingredients;
            e.preparation = preparation;
            return e;
        }
    }

    static class Picture {
        String hash = "";
        byte[] data;
        boolean thumb;
        long pixels;
    }

    public static class Account {
        final String email;
        final String token;
        long version;
        final Map<Long, Entry> categories = new LinkedHashMap<>();
        final Map<Long, Entry> recipes = new LinkedHashMap<>();
        final Map<String, Picture> pictures = new HashMap<>();
        List<String> order = new ArrayList<>();

        Account(String email, String token) {
            this.email = email;
            this.token = token;
        }
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> csrfTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File dataDir;
    private long nextUid = 1;
    private HttpsServer server;

    public KochbuchServers(File dataDir) {
        this.dataDir = dataDir;
    }

    /** The one paid check: every account is unpaid. */
    protected boolean isPaid(Account account) {
        return false;
    }

    public void start(String address, int port, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "kochbuch".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "kochbuch".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = readBody(ex);
        if (path.equals("/en/json/impressum")) {
            feedback(ex, body);
            return;
        }
        if (path.equals("/users/register.json")) {
            Map<String, String> form = form(body);
            String email = form.getOrDefault("email", "");
            boolean known = accounts.values().stream().anyMatch(a -> a.email.equalsIgnoreCase(email));
            if (!known && "1".equals(form.get("agb")) && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                String token = newId(8);
                accounts.put(token, new Account(email, token));
                json(ex, "{\"registered\": true, \"token\": \"" + token + "\"}");
            } else {
                json(ex, "{\"registered\": false}");
            }
            return;
        }
        if (path.equals("/user/login") || path.equals("/users/loginToken.json")) {
            Map<String, String> form = form(body);
            Account account = accounts.get(form.getOrDefault("token", ""));
            if (account == null) {
                json(ex, "{\"loggedIn\": false}");
                return;
            }
            String session = newId(16);
            String csrf = newId(16);
            sessions.put(session, account);
            csrfTokens.put(session, csrf);
            ex.getResponseHeaders().add("Set-Cookie", "kb_SESSION=" + session + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "kb_CSRF=" + csrf + "; Path=/");
            boolean paid = isPaid(account);
            json(ex, "{\"loggedIn\": true, \"email\": \"" + account.email + "\", \"daysLeft\": " + (paid ? 30 : 0)
                    + ", \"maxImagePixels\": null, \"pushDisabled\": " + !paid + "}");
            return;
        }
        String session = cookie(ex, "kb_SESSION");
        Account account = session == null ? null : sessions.get(session);
        if (account == null) {
            respond(ex, 403, "text/plain", new byte[0]);
            return;
        }
        Matcher m;
        if (path.equals("/users/logout.json")) {
            if (!csrfOk(session, form(body).get("csrf"))) {
                respond(ex, 403, "text/plain", new byte[0]);
                return;
            }
            sessions.remove(session);
            json(ex, "{\"result\": true}");
        } else if ((m = Pattern.compile("/syncs/changed/(\\d+)").matcher(path)).matches()) {
            long since = Long.parseLong(m.group(1));
            if (account.version <= since) {
                respond(ex, 304, "text/xml", null);
                return;
            }
            respond(ex, 200, "text/xml", changedXml(account, since).getBytes(StandardCharsets.UTF_8));
        } else if ((m = Pattern.compile("/syncs/getRecipe/(\\d+)/(\\d+)").matcher(path)).matches()) {
            Entry recipe = account.recipes.get(Long.parseLong(m.group(1)));
            long version = Long.parseLong(m.group(2));
            StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><kochbuch version=\"" + version + "\"><rezepte>");
            Entry old = null;
            for (Entry e : recipe == null ? new ArrayList<Entry>() : recipe.history)
                if (e.version <= version)
                    old = e;
            if (old != null)
                appendRecipe(xml, old);
            respond(ex, 200, "text/xml", xml.append("</rezepte></kochbuch>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/user") && method.equals("POST")) {
            Map<String, Part> parts = multipart(ex, body);
            if (!csrfOk(session, text(parts.get("csrf")))) {
                respond(ex, 403, "text/plain", new byte[0]);
            } else if (!isPaid(account)) {
                json(ex, "{\"error\": \"push_disabled\"}");
            } else if (Long.parseLong(text(parts.get("version"))) != account.version) {
                json(ex, "{\"error\": \"newer_version_available\"}");
            } else {
                json(ex, push(account, parts.get("contentLegacyXML").data));
            }
        } else if ((m = Pattern.compile("/pictures/exists/([^/]+)/([^/]*)\\.json").matcher(path)).matches()) {
            Picture picture = account.pictures.get(m.group(1));
            StringBuilder result = new StringBuilder("{\"exists\": " + referenced(account, m.group(1))
                    + ", \"hash\": \"" + (picture == null ? "" : picture.hash) + "\"");
            if (picture != null && picture.data != null)
                result.append(", \"size\": ").append(picture.pixels).append(", \"isThumb\": ").append(picture.thumb);
            json(ex, result.append("}").toString());
        } else if (path.equals("/pictures/upload.json")) {
            Map<String, Part> parts = multipart(ex, body);
            Part file = parts.get("file");
            if (!csrfOk(session, text(parts.get("csrf")))) {
                respond(ex, 403, "text/plain", new byte[0]);
            } else if (!isPaid(account)) {
                json(ex, "{\"result\": false}");
            } else if (file == null || !referenced(account, file.filename)) {
                respond(ex, 404, "text/plain", new byte[0]);
            } else if (!sha1(file.data).equals(text(parts.get("hash")))) {
                respond(ex, 412, "text/plain", new byte[0]);
            } else {
                Picture picture = account.pictures.computeIfAbsent(file.filename, k -> new Picture());
                picture.hash = sha1(file.data);
                picture.data = file.data;
                picture.thumb = "true".equals(text(parts.get("isThumb")));
                picture.pixels = pixels(file.data);
                json(ex, "{\"result\": true}");
            }
        } else if ((m = Pattern.compile("/pictures/download/(thumb|original)/(\\d+)x(\\d+)/(.+)").matcher(path)).matches()) {
            Picture picture = account.pictures.get(m.group(4));
            if (picture == null || picture.data == null)
                respond(ex, 404, "text/plain", new byte[0]);
            else
                respond(ex, picture.thumb ? 203 : 200, "image/jpeg", picture.data);
        } else if (path.equals("/users/generateAutoLoginId.json")) {
            json(ex, "{\"id\": \"" + newId(12) + "\"}");
        } else {
            respond(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void feedback(HttpExchange ex, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        String email = jsonString(text, "email");
        String message = jsonString(text, "nachricht");
        if (email.isEmpty() || message.isEmpty()) {
            json(ex, "{\"result\": false}");
            return;
        }
        dataDir.mkdirs();
        Files.write(new File(dataDir, "feedback.txt").toPath(),
                (email + "\t" + message.replace("\n", "\\n") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        json(ex, "{\"result\": true}");
    }

    private static String jsonString(String json, String key) {
        try {
            return new org.json.JSONObject(json).optString(key);
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    private boolean referenced(Account account, String name) {
        for (Entry recipe : account.recipes.values())
            if (!recipe.deleted && ("/" + recipe.attributes.getOrDefault("bilder", "")).contains("/" + name + "/"))
                return true;
        return false;
    }

    private boolean csrfOk(String session, String csrf) {
        return csrf != null && csrf.equals(csrfTokens.get(session));
    }

    private String changedXml(Account account, long since) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><kochbuch version=\"" + account.version + "\">");
        xml.append("<kategorien reihenfolge=\"").append(String.join("", account.order.stream().map(u -> u + "|").toArray(String[]::new))).append("\">");
        for (Entry c : account.categories.values()) {
            if (c.version <= since)
                continue;
            xml.append("<kategorie uid=\"").append(c.uid).append('"');
            if (c.deleted)
                xml.append(" deleted=\"1\"");
            else
                xml.append(" name=\"").append(esc(c.attributes.get("name"))).append("\" beschreibung=\"")
                        .append(esc(c.attributes.get("beschreibung"))).append('"');
            xml.append("/>");
        }
        xml.append("</kategorien><rezepte>");
        List<String> pictures = new ArrayList<>();
        for (Entry r : account.recipes.values()) {
            if (r.version <= since)
                continue;
            appendRecipe(xml, r);
            for (String name : r.attributes.getOrDefault("bilder", "").split("/"))
                if (!name.isEmpty() && !pictures.contains(name))
                    pictures.add(name);
        }
        xml.append("</rezepte><bilder>");
        for (String name : pictures) {
            Picture picture = account.pictures.get(name);
            xml.append("<bild name=\"").append(esc(name)).append("\" hash=\"").append(picture == null ? "" : picture.hash).append("\"/>");
        }
        return xml.append("</bilder></kochbuch>").toString();
    }

    private void appendRecipe(StringBuilder xml, Entry r) {
        xml.append("<rezept uid=\"").append(r.uid).append('"');
        if (r.deleted) {
            xml.append(" deleted=\"1\"/>");
            return;
        }
        for (Map.Entry<String, String> a : r.attributes.entrySet())
            xml.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        xml.append("><zutaten>").append(esc(r.ingredients)).append("</zutaten><zubereitung>")
                .append(esc(r.preparation)).append("</zubereitung></rezept>");
    }

    private String push(Account account, byte[] content) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content));
        long version = account.version + 1;
        Map<String, Long> categoryKeys = new LinkedHashMap<>();
        Map<String, Long> recipeKeys = new LinkedHashMap<>();
        apply(account.categories, doc.getElementsByTagName("kategorie"), categoryKeys, version, (c, e) -> {
            c.attributes.put("name", e.getAttribute("name"));
            c.attributes.put("beschreibung", e.getAttribute("beschreibung"));
        });
        Element list = (Element) doc.getElementsByTagName("kategorien").item(0);
        account.order = new ArrayList<>();
        for (String ref : list.getAttribute("reihenfolge").split("\\|"))
            if (!ref.isEmpty())
                account.order.add(String.valueOf(uidOf(ref, categoryKeys)));
        apply(account.recipes, doc.getElementsByTagName("rezept"), recipeKeys, version, (r, e) -> {
            for (String name : new String[]{"name", "quelle", "anmerkung", "personenzahl", "bewertung",
                    "schwierigkeitsgrad", "zubereitungszeit", "kochzeit", "bilder"})
                r.attributes.put(name, e.getAttribute(name));
            StringBuilder refs = new StringBuilder();
            for (String ref : e.getAttribute("kategorien").split("\\|"))
                if (!ref.isEmpty())
                    refs.append(uidOf(ref, categoryKeys)).append('|');
            r.attributes.put("kategorien", refs.toString());
            r.ingredients = e.getElementsByTagName("zutaten").item(0).getTextContent();
            r.preparation = e.getElementsByTagName("zubereitung").item(0).getTextContent();
        });
        account.version = version;
        return "{\"version\": " + version + ", \"newCategoryIDs\": " + ids(categoryKeys) + ", \"newRecipeIDs\": " + ids(recipeKeys) + "}";
    }

    /** Stores the pushed entries under a new version; new ones get uids, deleted ones only the flag. */
    private void apply(Map<Long, Entry> entries, NodeList elements, Map<String, Long> newKeys, long version,
            java.util.function.BiConsumer<Entry, Element> fill) {
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            Entry entry = entry(entries, e, newKeys);
            entry.version = version;
            entry.deleted = "1".equals(e.getAttribute("deleted"));
            if (!entry.deleted)
                fill.accept(entry, e);
            entry.history.add(entry.copy());
        }
    }

    /** A category reference of a push: its uid, or "k" and the local key of a new one. */
    private static long uidOf(String ref, Map<String, Long> newKeys) {
        return ref.startsWith("k") ? newKeys.getOrDefault(ref.substring(1), 0L) : Long.parseLong(ref);
    }

    /** The entry named by uid, or a new one with a new uid for a local key. */
    private Entry entry(Map<Long, Entry> entries, Element e, Map<String, Long> newKeys) {
        if (!e.getAttribute("uid").isEmpty() && entries.containsKey(Long.parseLong(e.getAttribute("uid"))))
            return entries.get(Long.parseLong(e.getAttribute("uid")));
        Entry entry = new Entry();
        entry.uid = nextUid++;
        entries.put(entry.uid, entry);
        if (!e.getAttribute("key").isEmpty())
            newKeys.put(e.getAttribute("key"), entry.uid);
        return entry;
    }

    private static String ids(Map<String, Long> keys) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Long> e : keys.entrySet())
            json.append(json.length() > 1 ? ", " : "").append('"').append(e.getKey()).append("\": ").append(e.getValue());
        return json.append('}').toString();
    }

    static class Part {
        String filename;
        byte[] data;
    }

    private static String text(Part part) {
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
        Map<String, Part> parts = new HashMap<>();
        if (!bm.find())
            return parts;
        if ("deflate".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
            body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
        byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.filename = file.find() ? file.group(1).replaceAll("\\\\(.)", "$1") : null;
                part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                parts.put(name.group(1).replaceAll("\\\\(.)", "$1"), part);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name))
                    return kv[1].replace("\"", "");
            }
        return null;
    }

    /** Width times height read from a PNG or JPEG header; 0 when unknown. */
    private static long pixels(byte[] d) {
        if (d.length > 24 && d[0] == (byte) 0x89 && d[1] == 'P')
            return (long) java.nio.ByteBuffer.wrap(d, 16, 8).getInt() * java.nio.ByteBuffer.wrap(d, 20, 4).getInt();
        for (int i = 2; i + 9 < d.length; ) {
            int marker = d[i + 1] & 0xff;
            int length = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xc3)
                return (long) (((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff)) * (((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff));
            i += 2 + length;
        }
        return 0;
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b)
            hex.append(String.format("%02x", x));
        return hex.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        respond(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }
}
