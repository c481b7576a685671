/*
 * Stand-in camera (a device, not rebuilt): a small server on 127.0.0.1 that answers the commands of
 * the camera SDK replacement and of PrivateMsg (GET /?custom=1&cmd=NNNN, XML replies), keeps the
 * values it is set to, lists, serves (with Range), thumbnails and deletes the files of its media
 * folder under A:\ paths, streams plain H.264 units to an RTSP DESCRIBE/PLAY on the same port,
 * sends a notice line on its notice port when a value changes, and sends its GPS position as UDP
 * datagrams to the phone that last asked it something.
 * Settings (system properties): camera.address (host:port it listens on), camera.notice.port,
 * camera.gps.port, camera.position ("lat,lng").
 * Run alone: java -cp target/classes standin.StandInCamera <media folder>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCamera {

    /** The camera's menus: command to its options, Index order. */
    static final Map<String, List<String>> MENUS = new LinkedHashMap<>();

    static {
        MENUS.put("1002", Arrays.asList("12M", "8M", "5M", "3M"));
        MENUS.put("3007", Arrays.asList("OFF", "1 min", "3 min", "5 min"));
        MENUS.put("3008", Arrays.asList("English", "Chinese", "French"));
        MENUS.put("3009", Arrays.asList("NTSC", "PAL"));
        MENUS.put("3042", Arrays.asList("Colour", "Black and white", "Night"));
        MENUS.put("3043", Arrays.asList("1x", "2x", "4x"));
        MENUS.put("3044", Arrays.asList("Cross", "Dot", "Circle"));
        MENUS.put("3045", Arrays.asList("Red", "Green", "White"));
    }

    static final List<String> REC_SIZES = Arrays.asList("1080P", "720P", "WVGA");
    static final int WIDTH = 640, HEIGHT = 360;

    /** Current values by command number; rotation (3039) as "pitch;roll;yaw", reticle (3041) as "x:y". */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    private final File mediaDir;
    private final ServerSocket server;
    private final ServerSocket noticeServer;
    private final DatagramSocket gpsSocket;
    private final List<Socket> noticeClients = new CopyOnWriteArrayList<>();
    private volatile InetAddress phone;
    private volatile boolean running = true;

    public StandInCamera(File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        mediaDir.mkdirs();
        reset();
        String address = System.getProperty("camera.address", "127.0.0.1:18254");
        int colon = address.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(address.substring(0, colon));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1))));
        noticeServer = new ServerSocket();
        noticeServer.setReuseAddress(true);
        noticeServer.bind(new InetSocketAddress(host, Integer.getInteger("camera.notice.port", 3333)));
        gpsSocket = new DatagramSocket();
        daemon(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon(() -> {
            while (running) {
                try {
                    Socket s = noticeServer.accept();
                    noticeClients.add(s);
                    // Accepted while closing: close() may have gone through the list already.
                    if (!running) s.close();
                } catch (IOException e) {
                    return;
                }
            }
        });
        daemon(this::sendPositions);
    }

    public static void main(String[] args) throws Exception {
        new StandInCamera(new File(args.length > 0 ? args[0] : "camera-media"));
        System.out.println("stand-in camera on " + System.getProperty("camera.address", "127.0.0.1:18254"));
        Thread.currentThread().join();
    }

    public void close() throws IOException {
        running = false;
        server.close();
        noticeServer.close();
        for (Socket s : noticeClients) s.close();
        gpsSocket.close();
    }

    private void reset() {
        for (String cmd : MENUS.keySet()) values.put(cmd, "0");
        values.put("3007", "1");
        values.put("3001", "1");
        values.put("3019", "2");
        values.put("3024", "1");
        values.put("3028", "0");
        values.put("2001", "0");
        values.put("3039", "12;-3;250");
        values.put("3041", "100:55");
        values.put("3003", "CAMERA-STANDIN");
        values.put("3004", "12345678");
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-camera");
        t.setDaemon(true);
        t.start();
    }

    // ---- requests ----

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            String line = readHead(in, headers);
            if (line == null) return;
            String[] request = line.split(" ");
            if (request.length < 3) return;
            if (request[2].startsWith("RTSP")) {
                stream(request, headers, in, out);
                return;
            }
            phone = s.getInetAddress();
            String target = request[1];
            int q = target.indexOf('?');
            String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String p : target.substring(q + 1).split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) params.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
            }
            String cmd = params.get("cmd");
            if ("2017".equals(cmd)) {
                reply(out, 200, "image/jpeg", picture());
            } else if (!"/".equals(path)) {
                serveFile(path.substring(1), cmd, headers.get("range"), out);
            } else if (cmd != null) {
                reply(out, 200, "text/xml", command(cmd, params.get("par"), params.get("str")).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(out, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            // the phone went away
        }
    }

    private static String readHead(InputStream in, Map<String, String> headers) throws IOException {
        String first = null;
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r') continue;
            if (c != '\n') {
                sb.append((char) c);
                continue;
            }
            if (sb.length() == 0) return first;
            if (first == null) {
                first = sb.toString();
            } else {
                int colon = sb.indexOf(":");
                if (colon > 0) headers.put(sb.substring(0, colon).trim().toLowerCase(Locale.ROOT), sb.substring(colon + 1).trim());
            }
            sb.setLength(0);
        }
        return null;
    }

    private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // ---- commands ----

    public String command(String cmd, String par, String str) {
        StringBuilder x = new StringBuilder();
        String status = "0";
        switch (cmd) {
            case "3012": x.append(tag("String", "STANDIN-FW-1.0")); break;
            case "3027": x.append(tag("String", "STANDIN-SDK-1.0")); break;
            case "3019": case "3024": x.append(tag("Value", values.get(cmd))); break;
            case "3037": x.append(tag("Value", values.get("3001"))); break;
            case "3017": x.append(tag("Value", "" + mediaDir.getUsableSpace())); break;
            case "3022": x.append(tag("Value", "11")); break;
            case "3034": case "3036":
                if (par == null) x.append(tag("Value", "1"));
                break;
            case "1003": x.append(tag("Value", "" + mediaDir.getUsableSpace() / 4_000_000)); break;
            case "2009": x.append(tag("Value", "" + mediaDir.getUsableSpace() / 2_000_000)); break;
            case "2016": x.append(tag("Value", "0")); break;
            case "3026": x.append(tag("String", "/FW96660A.bin")); break;
            case "3029":
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>" + tag("SSID", values.get("3003"))
                        + tag("PASSPHRASE", values.get("3004")) + "</LIST>";
            case "3014":
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (e.getKey().matches("\\d+") && !e.getKey().equals("3039") && !e.getKey().equals("3041")) {
                        x.append(tag("Cmd", e.getKey())).append(tag("Status", e.getValue()));
                    }
                }
                return function(x.toString());
            case "3015": return fileList();
            case "3030": return menu("2002", REC_SIZES);
            case "3031": {
                StringBuilder list = new StringBuilder();
                for (Map.Entry<String, List<String>> e : MENUS.entrySet()) list.append(menu(e.getKey(), e.getValue()));
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>" + list + "</LIST>";
            }
            case "3039": {
                String[] r = values.get("3039").split(";");
                x.append(tag("PITCH", r[0])).append(tag("ROLL", r[1])).append(tag("YAW", r[2]));
                break;
            }
            case "3041": {
                String[] r = values.get("3041").split(":");
                x.append(tag("XX", r[0])).append(tag("YY", r[1]));
                break;
            }
            case "3040": {
                String[] r = str == null ? new String[0] : str.split(":");
                if (r.length < 2) {
                    status = "-1";
                } else {
                    change("3041", r[0] + ":" + r[1]);
                }
                break;
            }
            case "1001": {
                String name = new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.ROOT).format(new Date()) + "_" + System.nanoTime() % 1000 + ".jpg";
                try {
                    java.nio.file.Files.write(new File(mediaDir, name).toPath(), picture());
                    notice("5");
                    x.append("<File>").append(tag("NAME", name)).append(tag("FPATH", "A:\\" + name)).append("</File>");
                } catch (IOException e) {
                    status = "-5";
                }
                break;
            }
            case "3010": case "4004":
                for (File f : files()) f.delete();
                notice("5");
                break;
            case "4003": {
                File f = str == null || !str.startsWith("A:\\") ? null : new File(mediaDir, str.substring(3).replace('\\', '/'));
                if (f == null || !f.isFile() || !f.getParentFile().equals(mediaDir) || !f.delete()) {
                    status = "-1";
                } else {
                    notice("5");
                }
                break;
            }
            case "3011": reset(); notice("4"); break;
            default:
                // A set command: keep the value; one with neither argument is an action.
                if (!cmd.matches("[1-4]\\d{3}")) {
                    status = "-256";
                } else if (MENUS.containsKey(cmd) && (par == null || !par.matches("\\d+") || Integer.parseInt(par) >= MENUS.get(cmd).size())) {
                    status = "-1";
                } else if (par != null || str != null) {
                    change(cmd, par != null ? par : str);
                }
        }
        return function(tag("Cmd", cmd) + tag("Status", status) + x);
    }

    private void change(String cmd, String value) {
        if (value.equals(values.put(cmd, value))) return;
        notice(cmd.equals("2001") ? ("1".equals(value) ? "1" : "2") : cmd.equals("3001") ? "3" : "4");
    }

    private static String function(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>" + body + "</Function>";
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String menu(String cmd, List<String> options) {
        StringBuilder x = new StringBuilder("<Item>" + tag("Cmd", cmd) + "<MenuList>");
        for (int i = 0; i < options.size(); i++) {
            x.append("<Option>").append(tag("Index", "" + i)).append(tag("Id", options.get(i))).append("</Option>");
        }
        return x.append("</MenuList></Item>").toString();
    }

    private File[] files() {
        File[] files = mediaDir.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private String fileList() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>");
        SimpleDateFormat time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT);
        for (File f : files()) {
            x.append("<ALLFile><File>").append(tag("NAME", f.getName())).append(tag("FPATH", "A:\\" + f.getName()))
                    .append(tag("SIZE", "" + f.length())).append(tag("TIMECODE", "" + f.lastModified() / 1000))
                    .append(tag("TIME", time.format(new Date(f.lastModified())))).append(tag("ATTR", "32"))
                    .append("</File></ALLFile>");
        }
        return x.append("</LIST>").toString();
    }

    /** A small picture as the camera's sensor would give it: a grey frame in JPEG. */
    private static byte[] picture() {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(WIDTH / 4, HEIGHT / 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int xx = 0; xx < image.getWidth(); xx++) image.setRGB(xx, y, 0x808080);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ---- files ----

    private void serveFile(String name, String cmd, String range, OutputStream out) throws IOException {
        File f = new File(mediaDir, name);
        if (name.contains("/") || name.contains("\\") || !f.isFile()) {
            reply(out, 404, "text/plain", new byte[0]);
            return;
        }
        if ("4001".equals(cmd) || "4002".equals(cmd)) {
            byte[] image = name.toUpperCase(Locale.ROOT).endsWith(".JPG") ? java.nio.file.Files.readAllBytes(f.toPath()) : picture();
            reply(out, 200, "image/jpeg", image);
            return;
        }
        long start = 0;
        if (range != null && range.startsWith("bytes=")) {
            String from = range.substring(6, range.indexOf('-'));
            start = Math.min(from.isEmpty() ? 0 : Long.parseLong(from), f.length());
        }
        long length = f.length() - start;
        String head = "HTTP/1.1 " + (range != null ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: application/octet-stream"
                + "\r\nContent-Length: " + length + (range != null ? "\r\nContent-Range: bytes " + start + "-" + (f.length() - 1) + "/" + f.length() : "")
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = raf.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        out.flush();
    }

    // ---- live view ----

    /** DESCRIBE gives the SDP with the picture size; PLAY is followed by H.264 units with start codes. */
    private void stream(String[] request, Map<String, String> headers, InputStream in, OutputStream out) throws Exception {
        while (request != null) {
            String cseq = headers.getOrDefault("cseq", "1");
            if ("DESCRIBE".equals(request[0])) {
                String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=framesize:96 " + WIDTH + "-" + HEIGHT + "\r\n";
                out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Type: application/sdp\r\nContent-Length: "
                        + sdp.length() + "\r\n\r\n" + sdp).getBytes(StandardCharsets.US_ASCII));
            } else if ("PLAY".equals(request[0])) {
                out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                byte[][] units = {{0x67, 0x42, 0x00, 0x1e}, {0x68, (byte) 0xce, 0x3c, (byte) 0x80}, {0x65, (byte) 0x88, (byte) 0x84, 0x00}};
                for (int frame = 0; running && frame < 25 * 120; frame++) {
                    if (frame % 25 == 0) {
                        for (byte[] unit : units) writeUnit(out, unit);
                    } else {
                        writeUnit(out, new byte[]{0x41, (byte) 0x9a, (byte) frame, 0x00});
                    }
                    out.flush();
                    Thread.sleep(40);
                }
                return;
            } else {
                out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
            headers.clear();
            String line = readHead(in, headers);
            request = line == null ? null : line.split(" ");
        }
    }

    private static void writeUnit(OutputStream out, byte[] unit) throws IOException {
        out.write(new byte[]{0, 0, 0, 1});
        out.write(unit);
    }

    // ---- notices and position ----

    private void notice(String code) {
        for (Socket s : noticeClients) {
            try {
                s.getOutputStream().write((code + "\n").getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
            } catch (IOException e) {
                noticeClients.remove(s);
            }
        }
    }

    private void sendPositions() {
        String[] position = System.getProperty("camera.position", "22.5431,113.9365").split(",");
        byte[] text = ("lat:" + position[0] + ",lng:" + position[1]).getBytes(StandardCharsets.US_ASCII);
        while (running) {
            try {
                InetAddress to = phone;
                if (to != null) gpsSocket.send(new DatagramPacket(text, text.length, to, Integer.getInteger("camera.gps.port", 3334)));
                Thread.sleep(1000);
            } catch (Exception e) {
                return;
            }
        }
    }
}
