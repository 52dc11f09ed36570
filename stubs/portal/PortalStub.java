/*
 * PortalStub: a plain stand-in for the portal server, NOT the real one. It runs on this machine
 * only (bound to 127.0.0.1) so the app and its tests have a portal to talk to.
 *
 *   java stubs/portal/PortalStub.java [port [data file]]
 *
 * Settings (argument, else system property, else default):
 *   port       first argument or -Dport=...       default 8089 (0 = any free port)
 *   data file  second argument or -Ddata=...      default stubs/portal/desktops.txt
 *   -Dlandscape=true|false  -Dportrait=true|false  (screenPattern answer; default true / false)
 *
 * Routes (GET and HEAD; anything else 405, unknown paths 404):
 *   /  and /home                                  portal page listing the desktops of the data file
 *   /launch/<desktopId>.ivy                       launch file (Java properties, UTF-8) as a download
 *   /vPortal/V1.0/userportal/login/screenPattern  {"landscape":..,"portrait":..}
 *   /vPortal/userportal/login.html                forgot-password page
 *   /watermark.png                                translucent PNG drawn at start
 * Each request is logged to stdout as "<method> <path>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PortalStub {
    static final String SCREEN_PATTERN = "/vPortal/V1.0/userportal/login/screenPattern";
    static final String FORGOT_PASSWORD = "/vPortal/userportal/login.html";
    static final String WATERMARK = "/watermark.png";
    static final String HTML = "text/html; charset=utf-8";

    record Desktop(String title, String id, String host, String user, String pass,
                   String remoteApp, boolean watermark) {}

    static Map<String, Desktop> desktops;
    static boolean landscape, portrait;
    static byte[] watermarkPng;
    static String base; // http://127.0.0.1:<port>, for waterMarkPath

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8089"));
        Path data = Path.of(args.length > 1 ? args[1] : System.getProperty("data", "stubs/portal/desktops.txt"));
        landscape = bool("landscape", true);
        portrait = bool("portrait", false);
        desktops = load(data);
        watermarkPng = drawWatermark();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", PortalStub::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("PortalStub (stand-in portal) listening on " + base + ", "
                + desktops.size() + " desktops from " + data);
    }

    static boolean bool(String name, boolean dflt) {
        String v = System.getProperty(name, Boolean.toString(dflt)).trim();
        if (!v.equals("true") && !v.equals("false"))
            throw new IllegalArgumentException("-D" + name + " must be true or false, not " + v);
        return Boolean.parseBoolean(v);
    }

    /** Reads the data file: title | desktopId | host | username | userpass | remoteapp | watermark. */
    static Map<String, Desktop> load(Path file) throws IOException {
        Map<String, Desktop> map = new LinkedHashMap<>();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] raw = line.split("\\|", -1);
            if (raw.length < 3 || raw.length > 7)
                throw new IllegalArgumentException(file + ":" + n + ": expected 3 to 7 fields separated by '|'");
            String[] f = new String[7];
            for (int i = 0; i < 7; i++) {
                String v = i < raw.length ? raw[i].trim() : "";
                f[i] = v.equals("-") ? "" : v;
            }
            if (f[0].isEmpty() || f[2].isEmpty())
                throw new IllegalArgumentException(file + ":" + n + ": title and host are required");
            if (!f[1].matches("[A-Za-z0-9._-]+"))
                throw new IllegalArgumentException(file + ":" + n + ": bad desktopId '" + f[1] + "'");
            if (!f[6].isEmpty() && !f[6].equals(WATERMARK))
                throw new IllegalArgumentException(file + ":" + n + ": watermark must be '-' or " + WATERMARK);
            if (map.put(f[1], new Desktop(f[0], f[1], f[2], f[3], f[4], f[5], !f[6].isEmpty())) != null)
                throw new IllegalArgumentException(file + ":" + n + ": duplicate desktopId " + f[1]);
        }
        return map;
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        System.out.println(method + " " + path);
        try {
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n");
            } else if (path.equals("/") || path.equals("/home")) {
                send(ex, 200, HTML, portalPage());
            } else if (path.equals(SCREEN_PATTERN)) {
                send(ex, 200, "application/json; charset=utf-8",
                        "{\"landscape\":" + landscape + ",\"portrait\":" + portrait + "}");
            } else if (path.equals(FORGOT_PASSWORD)) {
                send(ex, 200, HTML, page("Forgot password",
                        "<p>This stand-in portal cannot reset passwords. Ask your administrator.</p>"
                        + "<p><a href=\"/\">Back to the portal</a></p>"));
            } else if (path.equals(WATERMARK)) {
                send(ex, 200, "image/png", watermarkPng);
            } else if (path.startsWith("/launch/") && path.endsWith(".ivy")
                    && desktops.containsKey(path.substring(8, path.length() - 4))) {
                Desktop d = desktops.get(path.substring(8, path.length() - 4));
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + d.id() + ".ivy\"");
                send(ex, 200, "application/octet-stream", launchFile(d));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    static String portalPage() {
        StringBuilder sb = new StringBuilder("<h1>Desktops</h1>\n<ul>\n");
        for (Desktop d : desktops.values()) {
            sb.append("<li><a href=\"/launch/").append(d.id()).append(".ivy\">").append(esc(d.title()))
              .append("</a>").append(d.remoteApp().isEmpty() ? "" : " (app)").append("</li>\n");
        }
        sb.append("</ul>\n<p><a href=\"").append(FORGOT_PASSWORD).append("\">Forgot password</a></p>\n");
        return page("Portal (stand-in)", sb.toString());
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    /** The launch file: Java properties that WeiXunProperties.LoadData reads (as UTF-8). */
    static String launchFile(Desktop d) {
        StringBuilder sb = new StringBuilder();
        prop(sb, "title", d.title());
        prop(sb, "desktopId", d.id());
        prop(sb, "ip", d.host());
        prop(sb, "username", d.user());
        prop(sb, "userpass", d.pass());
        if (!d.remoteApp().isEmpty()) prop(sb, "remoteapp", d.remoteApp());
        if (d.watermark()) prop(sb, "waterMarkPath", base + WATERMARK);
        return sb.toString();
    }

    static void prop(StringBuilder sb, String key, String value) {
        String v = value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        if (v.startsWith(" ")) v = "\\" + v;
        sb.append(key).append('=').append(v).append('\n');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small translucent shape, no text (so no fonts are needed), drawn in memory. */
    static byte[] drawWatermark() throws IOException {
        BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(128, 128, 128, 60));
        g.fillRoundRect(4, 4, 152, 72, 24, 24);
        g.setColor(new Color(80, 80, 80, 110));
        g.setStroke(new BasicStroke(4f));
        g.drawLine(24, 60, 136, 20);
        g.drawOval(60, 20, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
