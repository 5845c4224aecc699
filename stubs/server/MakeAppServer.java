package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the MakeApp backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * does the work the app asks of PageHolder.regServer.
 * <ul>
 * <li>reg.php: POST {emailadd, pwd, imei}; registers a new address, or checks a known one's password;
 * answers {stat, reguser, regpwd, regid} or {stat:false, msg}.</li>
 * <li>uploadpage.php, uploadapptemplate.php: multipart page-file / app-file; kept under a new id,
 * answered as {pageid} / {appid}; GET pagetemplates/ID.page and apptemplates/ID.app give them back.</li>
 * <li>remote.php: POST {parName, sql}; runs the SQL on that app's database here (SQLite);
 * a SELECT answers {data: rows}.</li>
 * <li>records.php: POST {table, Records}; keeps the records posted for a table and answers
 * {TABLE: its records}.</li>
 * </ul>
 * Run alone: java server.MakeAppServer PORT DIR (classpath: org.json and sqlite-jdbc).
 */
public class MakeAppServer {
    private final HttpServer http;
    private final File dir;
    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final Map<String, JSONArray> records = new HashMap<String, JSONArray>();

    public MakeAppServer(int port, File dir) throws IOException {
        this.dir = dir;
        new File(dir, "pagetemplates").mkdirs();
        new File(dir, "apptemplates").mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the app's regServer points at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/"); // the app asks for //reg.php
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (ex.getRequestMethod().equals("GET")) {
                File f = new File(dir, path);
                boolean served = path.matches("/(pagetemplates/[\\w-]+\\.page|apptemplates/[\\w-]+\\.app)") && f.isFile();
                send(ex, served ? 200 : 404, served ? Files.readAllBytes(f.toPath()) : new byte[0]);
            } else if (path.equals("/reg.php")) {
                send(ex, 200, register(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("/uploadpage.php")) {
                send(ex, 200, keep(ex, body, "page-file", "pagetemplates", ".page", "pageid"));
            } else if (path.equals("/uploadapptemplate.php")) {
                send(ex, 200, keep(ex, body, "app-file", "apptemplates", ".app", "appid"));
            } else if (path.equals("/remote.php")) {
                send(ex, 200, runSql(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("/records.php")) {
                send(ex, 200, records(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "{\"stat\":false,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private synchronized String register(JSONObject req) throws Exception {
        String email = req.getString("emailadd"), pwd = req.getString("pwd");
        String[] user = users.get(email);
        if (user == null) {
            user = new String[] { pwd, UUID.randomUUID().toString() };
            users.put(email, user);
        } else if (!user[0].equals(pwd)) {
            return new JSONObject().put("stat", false).put("msg", "Wrong password").toString();
        }
        return new JSONObject().put("stat", true).put("reguser", email).put("regpwd", pwd).put("regid", user[1]).toString();
    }

    /** Keeps the multipart part named field under a new id; answers {idName: id}. */
    private String keep(HttpExchange ex, byte[] body, String field, String folder, String ext, String idName) throws Exception {
        byte[] file = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get(field);
        if (file == null) return new JSONObject().put("stat", false).put("msg", "No " + field).toString();
        String id = UUID.randomUUID().toString();
        Files.write(new File(dir, folder + "/" + id + ext).toPath(), file);
        return new JSONObject().put(idName, id).toString();
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private synchronized String runSql(JSONObject req) throws Exception {
        String app = req.getString("parName").replaceAll("[^\\w-]", "_");
        String sql = req.getString("sql");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, app + ".db").getPath());
             Statement st = db.createStatement()) {
            if (!st.execute(sql)) return new JSONObject().put("stat", true).put("updated", st.getUpdateCount()).toString();
            JSONArray rows = new JSONArray();
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
                    rows.put(row);
                }
            }
            return new JSONObject().put("data", rows).toString();
        }
    }

    private synchronized String records(JSONObject req) throws Exception {
        String table = req.getString("table");
        if (!records.containsKey(table)) records.put(table, new JSONArray());
        JSONArray kept = records.get(table);
        if (req.has("Records")) {
            JSONArray posted = new JSONArray(req.get("Records").toString());
            for (int i = 0; i < posted.length(); i++) kept.put(posted.get(i));
        }
        return new JSONObject().put(table, kept).toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        MakeAppServer s = new MakeAppServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("MakeApp server stand-in at " + s.url());
    }
}
