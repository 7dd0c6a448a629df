/*
 * Stand-in for the label cloud server, which can't be had: a small local HTTP server
 * (com.sun.net.httpserver) on a loopback port, answering the endpoints that the app's cloud code
 * calls. Everything it answers comes from what it stores: accounts, verification codes, templates,
 * catalogs (fonts, logos, borders, shop/industry entries, printer models), crash reports and
 * plain files (font zips, images, the update page and APK, help pages) are files in its data
 * folder. Data gets in through the app's own uploads and registrations, or through the publish*
 * methods, which write the same files. Verification codes are not mailed: they go to
 * outbox.json (and the log). OCR answers are a plain stand-in: a token that it issued, and an
 * empty word list with the image size.
 * The app reaches it through its settings: cloud_url (http://localhost:36436), the update page
 * dzview_check_update_url (<cloud_url>/update/) and dz_help_url (<cloud_url>/help); start() takes
 * the host and port from cloud_url. seedFromAppAssets() fills a new data folder with what the
 * app ships in its assets.
 */
package com.syrovia.cloudserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudServer {
    public static final int OK = 0, ERROR_PARAM = 2, WRONG_PASSWORD = 10, NEED_FACTORY = 11, INVALID_OBJ = 20,
            PHONE_NOT_CHANGED = 24, SAME_PASSWORD = 31, PHONE_REGISTERED = 33, EMAIL_REGISTERED = 34,
            INVALID_PHONE = 61, CODE_TIMEOUT = 68, BAD_CODE = 69, OTHER = 99;
    /** 验证码有效期与两次发送的最小间隔（毫秒） */
    static final long CODE_LIFE = 10 * 60 * 1000, CODE_INTERVAL = 60 * 1000;

    private static CloudServer sRunning;

    private final File mDir;
    private final String mBaseUrl;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();

    private CloudServer(String baseUrl, File dataDir) throws IOException {
        URI uri = URI.create(baseUrl);
        mDir = dataDir;
        mDir.mkdirs();
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
        HttpServer server = null;
        // Another process may hold the port for a while (e.g. a test run beside this one): wait.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(address, 16);
            } catch (BindException e) {
                if (i >= 240) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        mServer = server;
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /**
     * Starts the server at the host and port of baseUrl (the app's cloud_url setting), keeping
     * its data in dataDir; a server already running in this process is returned as it is.
     */
    public static synchronized CloudServer start(String baseUrl, File dataDir) throws IOException {
        if (sRunning == null) {
            stopOther();
            sRunning = new CloudServer(baseUrl, dataDir);
            System.getProperties().put(RUNNING_KEY, sRunning.mServer);
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
        stopOther();
    }

    /** Where the process keeps its running server, seen by every class loader (test sandboxes). */
    private static final String RUNNING_KEY = "com.syrovia.cloudserver.running";

    /** Stops a server that another class loader of this process left running. */
    private static void stopOther() {
        Object other = System.getProperties().remove(RUNNING_KEY);
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public File getDataDir() {
        return mDir;
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "http://localhost:36436";
        File dir = new File(args.length > 1 ? args[1] : "cloudserver-data");
        start(url, dir).seedFromAppAssets(new File(args.length > 2 ? args[2] : "src/main/assets"));
        System.out.println("Cloud stand-in at " + url + ", data in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ storage

    private File file(String relative) {
        return new File(mDir, relative);
    }

    synchronized JSONObject loadJson(String relative) {
        File f = file(relative);
        try {
            if (f.exists()) {
                JSONObject o = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (o != null) {
                    return o;
                }
            }
        } catch (Exception e) {
            log("cannot read " + f + ": " + e);
        }
        return new JSONObject(true);
    }

    synchronized void saveJson(String relative, JSONObject o) {
        writeFile(relative, JSON.toJSONString(o, true).getBytes(StandardCharsets.UTF_8));
    }

    synchronized void writeFile(String relative, byte[] data) {
        File f = file(relative);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String key(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String safeName(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("*", "%2A");
        } catch (Exception e) {
            return String.valueOf(s);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private String newHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** 计数器：保存在 counters.json 中，每次调用加一 */
    synchronized String nextCounter(String name) {
        JSONObject c = loadJson("counters.json");
        int v = c.getIntValue(name) + 1;
        c.put(name, v);
        saveJson("counters.json", c);
        return String.valueOf(v);
    }

    synchronized String counter(String name) {
        return String.valueOf(loadJson("counters.json").getIntValue(name));
    }

    private static void log(String s) {
        System.out.println("[cloud stand-in] " + s);
    }

    // ------------------------------------------------------------------ catalogs
    // A catalog (fonts, logos, borders, shop entries, models) is catalogs/<name>/<language>.json,
    // {version, items}; "_all" holds the entries of every language.

    private static String catalogFile(String catalog, String language) {
        return "catalogs/" + safeName(catalog) + "/" + (language == null || language.isEmpty() ? "_all" : safeName(language)) + ".json";
    }

    synchronized JSONObject catalog(String catalog, String language) {
        JSONObject o = loadJson(catalogFile(catalog, language));
        if (!o.containsKey("items") && language != null) {
            o = loadJson(catalogFile(catalog, null));
        }
        if (!o.containsKey("items")) {
            o.put("version", "0");
            o.put("items", new JSONArray());
        }
        o.put("language", language);
        return o;
    }

    /**
     * Adds or replaces (by nameField) an entry of a catalog and raises the catalog's version.
     */
    public synchronized void publish(String catalog, String language, String nameField, Map<String, Object> item) {
        String rel = catalogFile(catalog, language);
        JSONObject o = loadJson(rel);
        JSONArray items = o.getJSONArray("items");
        if (items == null) {
            items = new JSONArray();
        }
        JSONObject entry = new JSONObject(true);
        entry.putAll(item);
        int at = items.size();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (key(items.getJSONObject(i).getString(nameField)).equals(key(String.valueOf(item.get(nameField))))) {
                items.remove(i);
                at = i;
            }
        }
        items.add(at, entry);
        o.put("items", items);
        o.put("version", nextCounter("catalog:" + catalog));
        saveJson(rel, o);
    }

    /** 字库：字库文件打包为 font/<字库名>.zip */
    public void publishFont(String fontLoginID, String language, String fontName, String groupName, String ext, byte[] fontFile, int fontFlag) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry(fontName + "." + ext));
            zip.write(fontFile);
            zip.closeEntry();
        }
        writeFile("files/font/" + fontName + ".zip", bos.toByteArray());
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("fontName", fontName);
        item.put("fontNameL", fontName);
        item.put("fontNameF", fontName);
        item.put("groupName", groupName);
        item.put("fontVersion", nextCounter("font:" + fontName));
        item.put("fontFlag", String.valueOf(fontFlag));
        publish("font/" + fontLoginID, language, "fontName", item);
    }

    /** 图标：文件保存在 logo/<loginID>/ 下，downloadURL 为相对地址 */
    public void publishLogo(String logoLoginID, String language, String groupName, String logoName, String ext, byte[] data, int sortIndex, int logoFlag) {
        publishPicture("logo", logoLoginID, language, groupName, logoName, ext, data, sortIndex, logoFlag);
    }

    /** 边框：与图标同一接口，字段名不同 */
    public void publishBorder(String borderLoginID, String language, String groupName, String borderName, String ext, byte[] data, int sortIndex, int borderFlag) {
        publishPicture("border", borderLoginID, language, groupName, borderName, ext, data, sortIndex, borderFlag);
    }

    /** 图标与边框：字段名以 kind（logo / border）开头，都发布在 logo 接口下 */
    private void publishPicture(String kind, String loginID, String language, String groupName, String name, String ext, byte[] data, int sortIndex, int flag) {
        String url = kind + "/" + loginID.replace(',', '_') + "/" + name + "." + ext;
        writeFile("files/" + url, data);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("sortIndex", sortIndex);
        item.put("groupName", groupName);
        item.put("groupNameF", groupName);
        item.put(kind + "Name", name);
        item.put(kind + "NameF", name);
        item.put(kind + "Flag", flag);
        item.put(kind + "Version", nextCounter(kind + ":" + url));
        item.put("downloadURL", url);
        publish("logo/" + loginID, language, "downloadURL", item);
    }

    /**
     * 商店、行业条目（/api/shop）：图片保存在 shop/ 下；shopURL 对行业而言是其在线模板的用户ID。
     */
    public void publishShop(String shopLoginID, String category, String language, String shopName, String describe, String shopURL, byte[] image, int shopFlag) {
        String imageUrl = "shop/" + safeName(shopLoginID) + "/" + safeName(category) + "/" + safeName(shopName) + ".png";
        writeFile("files/" + imageUrl, image);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("shopName", shopName);
        item.put("shopNameF", shopName);
        item.put("groupNameF", category);
        item.put("describe", describe);
        item.put("shopURL", shopURL);
        item.put("imageURL", imageUrl);
        item.put("shopVersion", nextCounter("shop:" + imageUrl));
        item.put("shopFlag", shopFlag);
        publish("shop/" + shopLoginID + "/" + category, language, "shopName", item);
    }

    public void publishModel(String factoryID, String modelName, String modelSeries) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("modelName", modelName);
        item.put("modelSeries", modelSeries);
        publish("model/" + factoryID, null, "modelName", item);
    }

    /** 在线模板：属于 owner（用户ID 或登录ID）的模板 */
    public synchronized String publishTemplate(String owner, String templateID, String templateName, String content) {
        return storeTemplate(owner, templateID, templateName, content, null);
    }

    /** 升级页面 <appName>_V.html 及安装包 <appName>.apk */
    public void publishUpdate(String appName, int versionCode, String versionName, String description, byte[] apk) {
        JSONObject v = new JSONObject(true);
        v.put("versionCode", versionCode);
        v.put("versionName", versionName);
        v.put("description", description);
        writeFile("files/update/" + appName + "_V.html", JSON.toJSONString(v).getBytes(StandardCharsets.UTF_8));
        writeFile("files/update/" + appName + ".apk", apk);
    }

    /** 帮助页面：help/<language>.html */
    public void publishHelp(String language, String html) {
        writeFile("files/help/" + language + ".html", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills an empty server with what the app ships in its assets (Shops.zip, OnlineLabels.zip,
     * Fonts.zip, Logos.zip, Borders.zip), so a first start finds industries, their templates,
     * fonts, logos and borders on the server.
     */
    public synchronized void seedFromAppAssets(File assetsDir) throws IOException {
        if (file("counters.json").exists()) {
            return;
        }
        Map<String, byte[]> shops = unzip(new File(assetsDir, "Shops.zip"));
        Map<String, byte[]> labels = unzip(new File(assetsDir, "OnlineLabels.zip"));
        Map<String, byte[]> fonts = unzip(new File(assetsDir, "Fonts.zip"));
        Map<String, byte[]> logos = unzip(new File(assetsDir, "Logos.zip"));
        Map<String, byte[]> borders = unzip(new File(assetsDir, "Borders.zip"));
        // The editor's logo panel asks under its own type, the library's logo list under the
        // app's webapi_logo_type setting.
        String[] logoTypes = {"inniFun,svg", appString(assetsDir, "webapi_logo_type")};
        for (Map.Entry<String, byte[]> e : shops.entrySet()) {
            String lang = languageOf(e.getKey(), "Shops/Industrys.");
            if (lang == null) {
                continue;
            }
            for (Object o : JSON.parseObject(new String(e.getValue(), StandardCharsets.UTF_8)).getJSONArray("items")) {
                JSONObject i = (JSONObject) o;
                byte[] image = shops.get("Shops/" + i.getString("shopName") + ".png_shop");
                publishShop("inniFun", "Label", lang, i.getString("shopName"), i.getString("describe"), i.getString("shopURL"), image == null ? new byte[0] : image, i.getIntValue("shopFlag"));
            }
        }
        for (Map.Entry<String, byte[]> e : labels.entrySet()) {
            String[] parts = e.getKey().split("/");
            if (parts.length == 3 && parts[2].endsWith(".wdfx")) {
                String content = new String(e.getValue(), StandardCharsets.UTF_8);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<labelName>([^<]*)</labelName>").matcher(content);
                publishTemplate(parts[1], parts[2].substring(0, parts[2].length() - 5), m.find() ? m.group(1) : parts[2], content);
            }
        }
        for (Map.Entry<String, byte[]> e : fonts.entrySet()) {
            String lang = languageOf(e.getKey(), "Fonts/Fonts.");
            if (lang == null) {
                continue;
            }
            for (Object o : JSON.parseObject(new String(e.getValue(), StandardCharsets.UTF_8)).getJSONArray("items")) {
                JSONObject i = (JSONObject) o;
                for (String ext : new String[]{"ttf", "otf", "ttc"}) {
                    byte[] data = fonts.get("Fonts/" + i.getString("fontName") + "." + ext);
                    if (data != null) {
                        publishFont("Label", lang, i.getString("fontName"), i.getString("groupName"), ext, data, 0);
                    }
                }
            }
        }
        for (Map.Entry<String, byte[]> e : logos.entrySet()) {
            String lang = languageOf(e.getKey(), "Logos/Logos.");
            if (lang == null) {
                continue;
            }
            for (Object o : JSON.parseObject(new String(e.getValue(), StandardCharsets.UTF_8)).getJSONArray("items")) {
                JSONObject i = (JSONObject) o;
                byte[] data = logos.get("Logos/" + i.getString("downloadURL").replace('/', '_') + "_dtmp");
                for (String type : logoTypes) {
                    if (data != null && type != null) {
                        publishLogo(type, lang, i.getString("groupName"), i.getString("logoName"), "png", data, i.getIntValue("sortIndex"), i.getIntValue("logoFlag"));
                    }
                }
            }
        }
        for (Map.Entry<String, byte[]> e : borders.entrySet()) {
            String lang = languageOf(e.getKey(), "Borders/Borders.");
            if (lang == null) {
                continue;
            }
            for (Object o : JSON.parseObject(new String(e.getValue(), StandardCharsets.UTF_8)).getJSONArray("items")) {
                JSONObject i = (JSONObject) o;
                String url = i.getString("downloadURL");
                byte[] data = borders.get("Borders/" + url.replace('/', '_') + "_dtmp");
                if (data != null) {
                    String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
                    publishBorder("inniFunBorder,svg", lang, i.getString("groupName"), name, "png", data, i.getIntValue("sortIndex"), i.getIntValue("borderFlag"));
                }
            }
        }
    }

    /** A string setting of the app, from its resource values beside the assets (res/values/strings.xml). */
    private static String appString(File assetsDir, String name) throws IOException {
        File values = new File(assetsDir.getParentFile(), "res/values/strings.xml");
        if (!values.isFile()) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>")
                .matcher(new String(Files.readAllBytes(values.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    private static String languageOf(String entry, String prefix) {
        return entry.startsWith(prefix) && entry.endsWith(".bin") ? entry.substring(prefix.length(), entry.length() - 4) : null;
    }

    private static Map<String, byte[]> unzip(File zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (!zip.isFile()) {
            return entries;
        }
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(Files.newInputStream(zip.toPath()), StandardCharsets.UTF_8)) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), readAll(in));
                }
            }
        }
        return entries;
    }

    /** 发给手机或邮箱的最后一个验证码（服务器不发短信、邮件，只记在 outbox.json 中） */
    public synchronized String lastCodeSentTo(String target) {
        JSONObject o = loadJson("outbox.json").getJSONObject(key(target));
        return o == null ? null : o.getString("verifyCode");
    }

    public synchronized JSONArray crashReports() {
        JSONArray list = new JSONArray();
        File[] files = file("crashes").listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                list.add(loadJson("crashes/" + f.getName()));
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ HTTP

    static final class Answer {
        final int status;
        final Object result;

        Answer(int status, Object result) {
            this.status = status;
            this.result = result;
        }
    }

    static Answer ok(Object result) {
        return new Answer(OK, result);
    }

    static Answer fail(int status, String message) {
        return new Answer(status, message);
    }

    private static Map<String, String> parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return into;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            into.put(k, v);
        }
        return into;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseQuery(new String(body, StandardCharsets.UTF_8), p);
            }
            log(method + " " + path + " " + p.keySet());
            String clientIp = ex.getRemoteAddress().getAddress().getHostAddress();
            String api = path.replaceAll("/+$", "").toLowerCase(Locale.ROOT);
            if (api.startsWith("/api/")) {
                Answer a;
                synchronized (this) {
                    a = "/api/login/hello".equals(api) ? hello(p, clientIp) : api(method, api, p);
                }
                JSONObject envelope = new JSONObject(true);
                envelope.put("statusCode", a.status);
                envelope.put("resultInfo", a.result);
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8));
            } else if (api.startsWith("/oauth/2.0/token")) {
                sendJson(ex, ocrToken(p));
            } else if (api.startsWith("/rest/2.0/ocr/v1/")) {
                sendJson(ex, ocrRecognize(p));
            } else if (api.equals("/help")) {
                File f = file("files/help/" + safeName(p.get("language")) + ".html");
                sendFile(ex, f.exists() ? f : file("files/help/en.html"));
            } else {
                File f = file("files" + path);
                if (!f.getCanonicalPath().startsWith(file("files").getCanonicalPath())) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    sendFile(ex, f);
                }
            }
        } catch (Throwable e) {
            log("error: " + e);
            JSONObject envelope = new JSONObject(true);
            envelope.put("statusCode", 1);
            JSONObject info = new JSONObject(true);
            info.put("message", String.valueOf(e.getMessage()));
            info.put("stackTrace", e.toString());
            envelope.put("resultInfo", info);
            send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", ("Not found: " + f.getName()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private Answer api(String method, String api, Map<String, String> p) {
        switch (api) {
        case "/api/login":
            return login(p);
        case "/api/version":
            return versions(p.get("loginID"));
        case "/api/crash":
            return crash(p);
        case "/api/user":
            return user(method, p);
        case "/api/wdregistercode":
            return registerCode(p);
        case "/api/factory/model":
            return models(p);
        case "/api/version/template":
            return templateList(p);
        case "/api/template":
            return template(method, p);
        case "/api/version/font":
            return version(catalog("font/" + p.get("loginID"), p.get("language")));
        case "/api/font":
            return ok(catalog("font/" + p.get("loginID"), p.get("language")));
        case "/api/version/logo":
            return version(catalog("logo/" + p.get("loginID"), p.get("language")));
        case "/api/logo":
            return ok(catalog("logo/" + p.get("loginID"), p.get("language")));
        case "/api/shop":
            return shop(p);
        default:
            return fail(ERROR_PARAM, "Unknown API " + api);
        }
    }

    private static Answer version(JSONObject catalog) {
        JSONObject v = new JSONObject(true);
        v.put("version", catalog.getString("version"));
        return ok(v);
    }

    private Answer shop(Map<String, String> p) {
        JSONObject c = catalog("shop/" + p.get("loginID") + "/" + p.get("category"), p.get("language"));
        for (Object o : c.getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            String image = item.getString("imageURL");
            if (image != null && !image.contains("://")) {
                item.put("imageURL", mBaseUrl + "/" + image);
            }
        }
        return ok(c);
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject users() {
        return loadJson("users.json");
    }

    /** 按登录ID、用户ID、手机、邮箱或用户名查找用户 */
    private JSONObject findUser(JSONObject users, String who) {
        if (who == null || who.isEmpty()) {
            return null;
        }
        for (String id : users.keySet()) {
            JSONObject u = users.getJSONObject(id);
            if (key(who).equals(key(u.getString("loginID"))) || key(who).equals(key(u.getString("userID")))
                    || key(who).equals(key(u.getString("userPhone"))) || key(who).equals(key(u.getString("userEmail")))) {
                return u;
            }
        }
        for (String id : users.keySet()) {
            JSONObject u = users.getJSONObject(id);
            if (key(who).equals(key(u.getString("username")))) {
                return u;
            }
        }
        return null;
    }

    /** 用户对外的信息（FactoryUserInfo），不含密码 */
    private static JSONObject publicInfo(JSONObject u) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"userID", "userFlag", "username", "usernameF", "userPhone", "userEmail", "groupName", "groupNameF",
                "factoryName", "factoryNameF", "factoryID", "factoryFlag", "factoryPhone", "defaultUser", "loginID"}) {
            if (u.containsKey(k)) {
                o.put(k, u.get(k));
            }
        }
        o.put("hasManagePassword", u.getString("managePassword") != null && !u.getString("managePassword").isEmpty());
        return o;
    }

    private JSONObject userVersions(JSONObject u) {
        JSONObject v = new JSONObject(true);
        String factory = u == null ? "" : u.getString("factoryID");
        v.put("userVersion", counter("users:" + factory));
        v.put("modelVersion", catalog("model/" + factory, null).getString("version"));
        v.put("templateVersion", counter("templates"));
        return v;
    }

    private Answer versions(String loginID) {
        return ok(userVersions(findUser(users(), loginID)));
    }

    private Answer hello(Map<String, String> p, String clientIp) {
        JSONObject u = findUser(users(), p.get("loginID"));
        JSONObject h = userVersions(u);
        h.put("helloToken", newHex(16));
        h.put("helloTime", now());
        h.put("loginToken", newHex(16));
        h.put("loginID", u == null ? "" : u.getString("loginID"));
        h.put("clientIp", clientIp);
        h.put("locateAreaName", p.get("locateAreaName"));
        JSONObject clients = loadJson("clients.json");
        JSONObject c = new JSONObject(true);
        c.putAll(p);
        c.put("helloTime", h.getString("helloTime"));
        c.put("helloToken", h.getString("helloToken"));
        clients.put(String.valueOf(p.get("clientID")), c);
        saveJson("clients.json", clients);
        return ok(h);
    }

    private Answer login(Map<String, String> p) {
        JSONObject users = users();
        String factory = p.get("factoryName");
        JSONObject u = findUser(users, p.get("username"));
        if (u != null && factory != null && !factory.isEmpty() && !key(factory).equals(key(u.getString("factoryName")))) {
            u = null;
        }
        if (u == null) {
            return fail(WRONG_PASSWORD, "Unknown user");
        }
        String pwd = p.get("password");
        int loginType;
        if (pwd != null && pwd.equals(u.getString("managePassword"))) {
            loginType = 3;
        } else if (pwd != null && pwd.equals(u.getString("userPassword"))) {
            loginType = 4;
        } else {
            return fail(WRONG_PASSWORD, "Wrong password");
        }
        JSONObject r = publicInfo(u);
        r.putAll(userVersions(u));
        r.put("loginType", loginType);
        r.put("loginTime", now());
        u.put("lastLogin", r.getString("loginTime"));
        u.put("uniDevID", p.get("uniDevID"));
        saveJson("users.json", users);
        return ok(r);
    }

    private Answer crash(Map<String, String> p) {
        JSONObject c = new JSONObject(true);
        c.putAll(p);
        c.put("receivedTime", now());
        String id = nextCounter("crash");
        saveJson(String.format(Locale.ROOT, "crashes/%08d.json", Integer.parseInt(id)), c);
        JSONObject r = new JSONObject(true);
        r.put("crashID", id);
        return ok(r);
    }

    private Answer registerCode(Map<String, String> p) {
        String target = p.containsKey("mobile") ? p.get("mobile") : p.get("email");
        boolean isEmail = !p.containsKey("mobile");
        if (target == null || target.isEmpty() || (isEmail ? !target.contains("@") : !target.matches("\\+?[0-9]{5,15}"))) {
            return fail(isEmail ? 63 : INVALID_PHONE, "Invalid " + (isEmail ? "email" : "phone number"));
        }
        String templateCode = p.get("templateCode") == null ? "0" : p.get("templateCode");
        if ("0".equals(templateCode) && findUser(users(), target) != null) {
            return fail(isEmail ? EMAIL_REGISTERED : PHONE_REGISTERED, "Already registered");
        }
        JSONObject outbox = loadJson("outbox.json");
        JSONObject last = outbox.getJSONObject(key(target));
        long now = System.currentTimeMillis();
        if (last != null && now - last.getLongValue("sentAt") < CODE_INTERVAL) {
            return fail(OTHER, "Sending too frequently");
        }
        String code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        JSONObject sent = new JSONObject(true);
        sent.put("verifyCode", code);
        sent.put("templateCode", templateCode);
        sent.put("sentAt", now);
        outbox.put(key(target), sent);
        saveJson("outbox.json", outbox);
        log("verification code for " + target + ": " + code);
        JSONObject r = new JSONObject(true);
        r.put("mobile", target);
        r.put("signName", p.get("displayName"));
        r.put("templateCode", Integer.parseInt(templateCode));
        r.put("serverTime", now());
        r.put("timeoutTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now + CODE_LIFE)));
        return ok(r);
    }

    /** 校验并用掉验证码；返回 0 或错误码 */
    private int useCode(String target, String code) {
        JSONObject outbox = loadJson("outbox.json");
        JSONObject sent = outbox.getJSONObject(key(target));
        if (sent == null || code == null || !code.equals(sent.getString("verifyCode"))) {
            return BAD_CODE;
        }
        if (System.currentTimeMillis() - sent.getLongValue("sentAt") > CODE_LIFE) {
            return CODE_TIMEOUT;
        }
        // A used code also ends the wait before the next send (e.g. register, then reset).
        outbox.remove(key(target));
        saveJson("outbox.json", outbox);
        return OK;
    }

    private void touchUsers(JSONObject u) {
        nextCounter("users:" + u.getString("factoryID"));
    }

    private Answer user(String method, Map<String, String> p) {
        JSONObject users = users();
        if ("GET".equals(method)) {
            JSONObject me = findUser(users, p.get("loginID"));
            String factory = me != null ? me.getString("factoryID") : p.get("loginID");
            JSONObject r = new JSONObject(true);
            JSONArray items = new JSONArray();
            for (String id : users.keySet()) {
                JSONObject u = users.getJSONObject(id);
                if (key(factory).equals(key(u.getString("factoryID"))) || key(factory).equals(key(u.getString("factoryName")))) {
                    items.add(publicInfo(u));
                }
            }
            r.put("version", counter("users:" + factory));
            r.put("language", p.get("language"));
            r.put("factoryID", factory);
            r.put("items", items);
            return ok(r);
        }
        if ("POST".equals(method) && p.containsKey("uniDevID") && p.containsKey("verifyCode")) {
            return register(users, p);
        }
        if ("PUT".equals(method) && p.containsKey("uniDevID") && p.containsKey("verifyCode")) {
            JSONObject u = findUser(users, p.get("userPhone"));
            if (u == null) {
                return fail(INVALID_PHONE, "Unknown phone number or email");
            }
            int c = useCode(p.get("userPhone"), p.get("verifyCode"));
            if (c != OK) {
                return fail(c, "Bad verification code");
            }
            u.put("2".equals(p.get("passwordType")) ? "managePassword" : "userPassword", p.get("newPassword"));
            saveJson("users.json", users);
            JSONObject r = publicInfo(u);
            r.put("userToken", newHex(16));
            r.put("uniDevID", p.get("uniDevID"));
            r.put("userState", "0");
            return ok(r);
        }
        JSONObject me = findUser(users, p.get("loginID"));
        if (me == null) {
            return fail(19, "Please log in again");
        }
        if ("POST".equals(method)) {
            if (findUser(users, p.get("username")) != null || (p.get("userPhone") != null && !p.get("userPhone").isEmpty() && findUser(users, p.get("userPhone")) != null)) {
                return fail(30, "Duplicate name");
            }
            JSONObject u = new JSONObject(true);
            u.put("userID", "U" + nextCounter("user"));
            u.put("loginID", p.get("username"));
            u.put("username", p.get("username"));
            u.put("usernameF", p.get("username"));
            u.put("userPhone", p.get("userPhone"));
            u.put("groupName", p.get("groupName"));
            u.put("groupNameF", p.get("groupName"));
            u.put("userPassword", p.get("userPassword"));
            u.put("managePassword", p.get("managePassword"));
            u.put("userFlag", parseInt(p.get("userFlag")));
            for (String k : new String[]{"factoryID", "factoryName", "factoryNameF", "factoryFlag"}) {
                u.put(k, me.get(k));
            }
            users.put(u.getString("userID"), u);
            saveJson("users.json", users);
            touchUsers(u);
            return ok(publicInfo(u));
        }
        JSONObject u = p.containsKey("userID") ? findUser(users, p.get("userID")) : me;
        if (u == null || !key(u.getString("factoryID")).equals(key(me.getString("factoryID")))) {
            return fail(INVALID_OBJ, "Unknown user");
        }
        if ("DELETE".equals(method)) {
            users.remove(u.getString("userID"));
            saveJson("users.json", users);
            touchUsers(u);
            return ok(publicInfo(u));
        }
        // PUT: the parameters present tell the change apart.
        if (p.containsKey("verifyCode")) {
            String field = p.containsKey("userEmail") ? "userEmail" : "userPhone";
            String value = p.get(field);
            if (key(value).equals(key(u.getString(field)))) {
                return fail(PHONE_NOT_CHANGED, "Not changed");
            }
            JSONObject other = findUser(users, value);
            if (other != null && other != u) {
                return fail("userEmail".equals(field) ? EMAIL_REGISTERED : PHONE_REGISTERED, "Already registered");
            }
            int c = useCode(value, p.get("verifyCode"));
            if (c != OK) {
                return fail(c, "Bad verification code");
            }
            // The loginID stays: the app keeps using it after the change (UserManager.resetEmail/
            // resetPhoneNumberByVerifyCode update only the address in the login result).
            u.put(field, value);
        } else if (p.containsKey("newPassword")) {
            String field = "3".equals(p.get("passwordType")) ? "userPassword" : "managePassword";
            String old = u.getString(field);
            if (old != null && !old.isEmpty() && !old.equals(p.get("oldPassword"))) {
                return fail(WRONG_PASSWORD, "Wrong old password");
            }
            if (p.get("newPassword").equals(old)) {
                return fail(SAME_PASSWORD, "Same password");
            }
            u.put(field, p.get("newPassword"));
        } else if (p.containsKey("addFactoryFlag") || p.containsKey("delFactoryFlag")) {
            int flag = (u.getIntValue("factoryFlag") | parseInt(p.get("addFactoryFlag"))) & ~parseInt(p.get("delFactoryFlag"));
            for (String id : users.keySet()) {
                JSONObject x = users.getJSONObject(id);
                if (key(x.getString("factoryID")).equals(key(u.getString("factoryID")))) {
                    x.put("factoryFlag", flag);
                }
            }
        } else if (p.containsKey("addUserFlag") || p.containsKey("delUserFlag")) {
            u.put("userFlag", (u.getIntValue("userFlag") | parseInt(p.get("addUserFlag"))) & ~parseInt(p.get("delUserFlag")));
        } else if (p.containsKey("defaultUser")) {
            for (String id : users.keySet()) {
                JSONObject x = users.getJSONObject(id);
                if (key(x.getString("factoryID")).equals(key(u.getString("factoryID")))) {
                    x.put("defaultUser", p.get("defaultUser"));
                }
            }
        } else {
            for (String k : new String[]{"username", "userPhone", "userEmail", "groupName"}) {
                if (p.containsKey(k)) {
                    u.put(k, p.get(k));
                }
            }
            u.put("usernameF", u.getString("username"));
            u.put("groupNameF", u.getString("groupName"));
        }
        saveJson("users.json", users);
        touchUsers(u);
        return ok(publicInfo(u));
    }

    private static int parseInt(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 手机或邮箱注册：自行注册的用户自成一个厂商 */
    private Answer register(JSONObject users, Map<String, String> p) {
        boolean isEmail = p.containsKey("userEmail");
        String target = isEmail ? p.get("userEmail") : p.get("userPhone");
        if (target == null || target.isEmpty()) {
            return fail(ERROR_PARAM, "No phone number or email");
        }
        if (findUser(users, target) != null) {
            return fail(isEmail ? EMAIL_REGISTERED : PHONE_REGISTERED, "Already registered");
        }
        int c = useCode(target, p.get("verifyCode"));
        if (c != OK) {
            return fail(c, "Bad verification code");
        }
        JSONObject u = new JSONObject(true);
        String id = nextCounter("user");
        u.put("userID", "U" + id);
        u.put("loginID", target);
        u.put(isEmail ? "userEmail" : "userPhone", target);
        // Every account has a user name: the one sent, else the phone number or email.
        String name = p.get("username") == null || p.get("username").isEmpty() ? target : p.get("username");
        u.put("username", name);
        u.put("usernameF", name);
        u.put("managePassword", p.get("managePassword"));
        u.put("userFlag", 0x40);
        u.put("factoryID", "F" + id);
        u.put("factoryName", target);
        u.put("factoryNameF", target);
        u.put("factoryFlag", 0);
        u.put("uniDevID", p.get("uniDevID"));
        users.put(u.getString("userID"), u);
        saveJson("users.json", users);
        touchUsers(u);
        return ok(publicInfo(u));
    }

    private Answer models(Map<String, String> p) {
        JSONObject u = findUser(users(), p.get("loginID"));
        String factory = u == null ? p.get("loginID") : u.getString("factoryID");
        JSONObject c = catalog("model/" + factory, null);
        c.put("factoryID", factory);
        return ok(c);
    }

    // ------------------------------------------------------------------ templates
    // templates.json maps templateID -> {fields of TemplateInfo, owner, userIDs}; the content is
    // templates/<templateID>.wdfx.

    private String storeTemplate(String owner, String templateID, String templateName, String content, String userIDs) {
        JSONObject all = loadJson("templates.json");
        if (templateID == null || templateID.isEmpty()) {
            templateID = java.util.UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        }
        JSONObject t = all.getJSONObject(templateID);
        if (t == null) {
            t = new JSONObject(true);
            t.put("templateID", templateID);
            t.put("templateState", 0);
            t.put("templateFlag", 0);
            t.put("userTemplateFlag", 0);
        }
        t.put("templateName", templateName);
        t.put("templateNameF", templateName);
        t.put("templateVersion", nextCounter("template:" + templateID));
        t.put("owner", owner);
        t.put("userIDs", userIDs);
        all.put(templateID, t);
        saveJson("templates.json", all);
        writeFile("templates/" + templateID + ".wdfx", content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        nextCounter("templates");
        return templateID;
    }

    private boolean belongsTo(JSONObject t, String loginID, JSONObject user) {
        java.util.Set<String> who = new java.util.HashSet<>();
        who.add(key(loginID));
        if (user != null) {
            who.add(key(user.getString("loginID")));
            who.add(key(user.getString("userID")));
        }
        if (who.contains(key(t.getString("owner")))) {
            return true;
        }
        String ids = t.getString("userIDs");
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (who.contains(key(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject templateInfo(JSONObject t) {
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"templateID", "templateName", "templateNameF", "internationalName", "templateVersion", "templateState", "templateFlag", "userTemplateFlag"}) {
            if (t.containsKey(k)) {
                o.put(k, t.get(k));
            }
        }
        return o;
    }

    private Answer templateList(Map<String, String> p) {
        String loginID = p.get("loginID");
        JSONObject user = findUser(users(), loginID);
        JSONArray items = new JSONArray();
        JSONObject all = loadJson("templates.json");
        for (String id : all.keySet()) {
            JSONObject t = all.getJSONObject(id);
            if (belongsTo(t, loginID, user)) {
                items.add(templateInfo(t));
            }
        }
        JSONObject r = new JSONObject(true);
        r.put("version", counter("templates"));
        r.put("items", items);
        return ok(r);
    }

    private JSONObject findTemplate(JSONObject all, String templateID) {
        for (String id : all.keySet()) {
            if (key(id).equals(key(templateID))) {
                return all.getJSONObject(id);
            }
        }
        return null;
    }

    private Answer template(String method, Map<String, String> p) {
        JSONObject all = loadJson("templates.json");
        if ("GET".equals(method)) {
            JSONObject t = findTemplate(all, p.get("templateID"));
            if (t == null) {
                return fail(INVALID_OBJ, "No such template");
            }
            JSONObject r = new JSONObject(true);
            r.put("templateID", t.getString("templateID"));
            r.put("templateVersion", t.getString("templateVersion"));
            try {
                r.put("templateContent", new String(Files.readAllBytes(file("templates/" + t.getString("templateID") + ".wdfx").toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return fail(21, "Template file missing");
            }
            return ok(r);
        }
        JSONObject user = findUser(users(), p.get("loginID"));
        if (user == null) {
            return fail(19, "Please log in again");
        }
        if ("DELETE".equals(method)) {
            JSONObject t = findTemplate(all, p.get("templateID"));
            if (t == null || !belongsTo(t, p.get("loginID"), user)) {
                return fail(INVALID_OBJ, "No such template");
            }
            all.remove(t.getString("templateID"));
            saveJson("templates.json", all);
            file("templates/" + t.getString("templateID") + ".wdfx").delete();
            nextCounter("templates");
            return ok(new JSONObject());
        }
        if (p.containsKey("app") || p.containsKey("type")) {
            return share(p, all);
        }
        String content = p.get("templateContent");
        if (content == null || content.isEmpty()) {
            return fail(21, "No template content");
        }
        String id = storeTemplate(user.getString("userID"), p.get("templateID"), p.get("templateName"), content, p.get("userIDs"));
        JSONObject r = templateInfo(loadJson("templates.json").getJSONObject(id));
        r.put("userIDs", p.get("userIDs"));
        return ok(r);
    }

    /** 分享模板：记下分享，返回扫描地址与下载地址 */
    private Answer share(Map<String, String> p, JSONObject all) {
        JSONObject t = findTemplate(all, p.get("templateID"));
        if (t == null) {
            return fail(INVALID_OBJ, "No such template");
        }
        String rid = nextCounter("share");
        String path = "share/" + rid + ".wdfx";
        try {
            writeFile("files/" + path, Files.readAllBytes(file("templates/" + t.getString("templateID") + ".wdfx").toPath()));
        } catch (IOException e) {
            return fail(21, "Template file missing");
        }
        JSONObject r = new JSONObject(true);
        r.put("type", parseInt(p.get("type")));
        r.put("app", p.get("app"));
        r.put("category", p.get("app"));
        r.put("globalID", t.getString("templateID"));
        r.put("rid", rid);
        r.put("downloadURL", mBaseUrl + "/" + path);
        r.put("scanURL", mBaseUrl + "/" + path);
        JSONObject shares = loadJson("shares.json");
        shares.put(rid, r);
        saveJson("shares.json", shares);
        return ok(r);
    }

    // ------------------------------------------------------------------ OCR (plain stand-in)

    private synchronized JSONObject ocrToken(Map<String, String> p) {
        JSONObject r = new JSONObject(true);
        // Only the presence of client_id is checked here; client_secret and grant_type are
        // ignored, so any non-empty id gets a token. A client-credentials token endpoint of a
        // public OCR service checks the key pair and the grant type before it issues a token.
        if (p.get("client_id") == null || p.get("client_id").isEmpty()) {
            r.put("error", "invalid_client");
            r.put("error_description", "unknown client id");
            return r;
        }
        String token = newHex(24);
        JSONObject tokens = loadJson("ocr_tokens.json");
        tokens.put(token, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        saveJson("ocr_tokens.json", tokens);
        r.put("access_token", token);
        r.put("expires_in", 30L * 24 * 3600);
        return r;
    }

    private synchronized JSONObject ocrRecognize(Map<String, String> p) {
        JSONObject r = new JSONObject(true);
        r.put("log_id", Long.parseLong(nextCounter("ocr")));
        Long expires = loadJson("ocr_tokens.json").getLong(String.valueOf(p.get("access_token")));
        if (expires == null || expires < System.currentTimeMillis()) {
            r.put("error_code", 110);
            r.put("error_msg", "Access token invalid or no longer valid");
            return r;
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(String.valueOf(p.get("image")).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        int[] size = imageSize(image);
        if (size == null) {
            r.put("error_code", 216201);
            r.put("error_msg", "image format error");
            return r;
        }
        r.put("direction", 0);
        r.put("image_width", size[0]);
        r.put("image_height", size[1]);
        r.put("words_result_num", 0);
        r.put("words_result", new JSONArray());
        return r;
    }

    /** PNG 或 JPEG 的宽高 */
    static int[] imageSize(byte[] b) {
        try {
            if (b.length > 24 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
                return new int[]{bb.getInt(16), bb.getInt(20)};
            }
            if (b.length > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
                java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(b, 2, b.length - 2));
                while (true) {
                    int marker = in.readUnsignedShort();
                    int len = in.readUnsignedShort();
                    if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8 && marker != 0xFFCC) {
                        in.readUnsignedByte();
                        int h = in.readUnsignedShort();
                        int w = in.readUnsignedShort();
                        return new int[]{w, h};
                    }
                    in.skipBytes(len - 2);
                }
            }
        } catch (Exception e) {
            // not an image
        }
        return null;
    }
}
