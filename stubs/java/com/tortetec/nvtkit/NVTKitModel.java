/*
 * Replacement of the camera SDK's NVTKitModel (the vendor SDK is not served by any registry): the
 * members the app calls, each an HTTP GET of http://<Util.getDeciceIP()>/?custom=1&cmd=NNNN with
 * &par= or &str= for its argument, read from the camera's XML reply. The video members stand in for
 * the SDK's renderer: they draw nothing, but keep the file's length and a running play position.
 */
package com.tortetec.nvtkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.tortetec.gps.NVTKitGPSFile;
import com.tortetec.msg.PrivateMsg;
import com.tortetec.util.FileItem;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NVTKitModel {

    // ---- the camera's commands ----

    public static String setMovieDate(String year, String month, String day) {
        return set(3005, "str", year + "-" + month + "-" + day);
    }

    public static String setMovieTime(String hour, String minute, String second) {
        return set(3006, "str", hour + ":" + minute + ":" + second);
    }

    public static String setPowerOffTime(String index) { return set(3007, "par", index); }

    public static String setDeviceLanguage(String index) { return set(3008, "par", index); }

    public static String setTVFormat(String index) { return set(3009, "par", index); }

    public static String devFormatStorage(String type) { return set(3010, "par", type); }

    public static String devSysReset() { return set(3011, null, null); }

    public static String setMoviePipStyle(int style) { return set(3028, "par", "" + style); }

    public static String qryFWVersion() { return value(3012); }

    public static String getVersion() { return value(3027); }

    public static String qryBatteryStatus() { return value(3019); }

    public static String qryCardStatus() { return value(3024); }

    public static String qryDiskSpace() { return value(3017); }

    public static String qryMode() { return value(3037); }

    public static String qryDeviceCapForTVOut() { return value(3022); }

    public static String devHeartBeat() { return set(3016, null, null); }

    public static String devSaveAllSettings() { return set(3021, null, null); }

    public static String devQryFWUploadURL() { return value(3026); }

    public static String devExeFWUpdate() { return set(3013, null, null); }

    /** Sends arg as the command itself, e.g. "3016" or "2001&par=1". */
    public static String customFunctionForCommand(String arg) {
        return status(get("custom=1&cmd=" + arg));
    }

    public static String send_hotspot_ssid_pwd(String ssid, String password) {
        return set(3032, "str", ssid + ":" + password);
    }

    public static String set_station_mode(boolean station) { return set(3033, "par", station ? "1" : "0"); }

    public static String netSetSSID(String ssid) { return set(3003, "str", ssid); }

    public static String netSetPassword(String password) { return set(3004, "str", password); }

    public static void netReConnect() { set(3018, null, null); }

    public static String netRemoveLast() { return set(3023, null, null); }

    public static boolean qryDeviceCapForSocketHB() { return "1".equals(value(3034)); }

    public static void startSocketHB() { set(3035, "par", "1"); }

    public static boolean devAPPSessionFuncEnabled() { return "1".equals(value(3036)); }

    public static String devAPPSessionOpen() { return set(3036, "par", "1"); }

    public static String devAPPSessionClose() { return set(3036, "par", "0"); }

    public static String setDevAutoGPSIntervalLevel(int level) { return set(3038, "par", "" + level); }

    public static String setPhotoSize(String index) { return set(1002, "par", index); }

    public static String qryMaxPhotoNum() { return value(1003); }

    public static String setMovieEV(String index) { return set(2005, "par", index); }

    public static String changeMode(int mode) { return set(3001, "par", "" + mode); }

    public static String recordStart() { return set(2001, "par", "1"); }

    public static String recordStop() { return set(2001, "par", "0"); }

    public static String setMovieRecordSize(String index) { return set(2002, "par", index); }

    public static String setMovieCyclicRec(String index) { return set(2003, "par", index); }

    public static String setMovieWDR(boolean on) { return set(2004, "par", on ? "1" : "0"); }

    public static String setMovieMotionDet(boolean on) { return set(2006, "par", on ? "1" : "0"); }

    public static String setMovieAudio(boolean on) { return set(2007, "par", on ? "1" : "0"); }

    public static String setMovieDTOSD(boolean on) { return set(2008, "par", on ? "1" : "0"); }

    public static String qryMaxRecSec() { return value(2009); }

    public static String setMovieGSensorSens(String index) { return set(2011, "par", index); }

    public static String setMovieRecOnConnect(boolean on) { return set(2012, "par", on ? "1" : "0"); }

    public static String setMovieBRCLevel(int level) { return set(2013, "par", "" + level); }

    public static String setMovieBRCEnableFWAdjust(boolean on) { return set(2014, "par", on ? "1" : "0"); }

    public static String qryRecTime() { return value(2016); }

    /** The picture taken while recording, as the camera sends it; null when it does not answer. */
    public static InputStream takePicOnrecord() {
        byte[] bytes = getBytes(base() + "/?custom=1&cmd=2017");
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** Each leaf element of the reply (Cmd, Status, NAME, FPATH, FREEPICNUM…) by name. */
    public static Map takePhoto() {
        Document dom = get("custom=1&cmd=1001");
        if (dom == null) return null;
        Map<String, String> map = new LinkedHashMap<>();
        NodeList all = dom.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getElementsByTagName("*").getLength() == 0) map.put(e.getTagName(), e.getTextContent());
        }
        return map;
    }

    /** "ssid" and "passphrase"; null when the camera does not answer. */
    public static Map qrySSID() {
        Document dom = get("custom=1&cmd=3029");
        if (dom == null) return null;
        Map<String, String> map = new HashMap<>();
        map.put("ssid", text(dom, "SSID"));
        map.put("passphrase", text(dom, "PASSPHRASE"));
        return map;
    }

    /** Each command number of the reply to its current value, from its Cmd and Status pairs. */
    public static Map qryDeviceStatus() {
        Document dom = get("custom=1&cmd=3014");
        if (dom == null) return null;
        Map<String, String> map = new HashMap<>();
        String cmd = null;
        NodeList nodes = dom.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if ("Cmd".equals(n.getNodeName())) {
                cmd = n.getTextContent();
            } else if ("Status".equals(n.getNodeName()) && cmd != null) {
                map.put(cmd, n.getTextContent());
                cmd = null;
            }
        }
        return map;
    }

    public static ParseResult getFileList() {
        Document dom = get("custom=1&cmd=3015");
        if (dom == null) return null;
        List<FileItem> list = new ArrayList<>();
        NodeList files = dom.getElementsByTagName("File");
        for (int i = 0; i < files.getLength(); i++) {
            Element f = (Element) files.item(i);
            list.add(new FileItem(text(f, "NAME"), text(f, "FPATH"), text(f, "SIZE"),
                    text(f, "TIMECODE"), text(f, "TIME"), text(f, "ATTR")));
        }
        return new ParseResult(list);
    }

    /** The movie sizes the camera offers, as items named by their menu Ids. */
    public static ParseResult qryDeviceRecSizeList() {
        Document dom = get("custom=1&cmd=3030");
        if (dom == null) return null;
        List<FileItem> list = new ArrayList<>();
        NodeList ids = dom.getElementsByTagName("Id");
        for (int i = 0; i < ids.getLength(); i++) {
            list.add(new FileItem(ids.item(i).getTextContent(), "", "", "", "", ""));
        }
        return new ParseResult(list);
    }

    public static Bitmap getThumbnailImageFromURL(String url) { return image(url + "?custom=1&cmd=4001"); }

    public static Bitmap getScreenImageFromURL(String url) { return image(url + "?custom=1&cmd=4002"); }

    /** url is a file's download address; the camera is told its A:\ path. */
    public static String delFileFromUrl(String url) {
        return set(4003, "str", toCameraPath(url));
    }

    public static String delAllDeviceFile() { return set(4004, null, null); }

    /** The bytes of the GPS file at the camera's url; null when it does not answer. */
    public static NVTKitGPSFile GetGpsFile(String url) {
        byte[] bytes = getBytes(url);
        return bytes == null ? null : new NVTKitGPSFile(bytes);
    }

    public static void saveGPSFile(NVTKitGPSFile file, String path) throws Exception {
        Files.write(new File(path).toPath(), file.data);
    }

    public static NVTKitGPSFile loadGPSFile(String path) throws Exception {
        return new NVTKitGPSFile(Files.readAllBytes(new File(path).toPath()));
    }

    // ---- the camera's notices ----

    /** Handlers in the order they were set; each removal takes the oldest, since screens set theirs before the one they replace is destroyed. */
    private static final ArrayDeque<Handler> wifiEventHandlers = new ArrayDeque<>();
    private static final ArrayDeque<Handler> gpsHandlers = new ArrayDeque<>();
    private static Thread noticeThread;
    private static Socket noticeSocket;
    private static DatagramSocket gpsSocket;

    /** Keeps a connection to the camera's notice channel and posts each notice code, as text, to the newest handler. */
    public static synchronized void setWifiEventListener(Handler handler) {
        wifiEventHandlers.add(handler);
        if (noticeThread != null) return;
        noticeThread = new Thread("camera-notices") {
            @Override
            public void run() {
                while (noticeThread == this) {
                    try (Socket socket = new Socket(Util.getDeviceHost(), Util.getPort("camera.notice.port", 3333))) {
                        noticeSocket = socket;
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        String line;
                        while ((line = in.readLine()) != null) {
                            post(wifiEventHandlers, 0, line.trim());
                        }
                    } catch (Exception e) {
                        // The camera is not there (yet): try again in a second.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        };
        noticeThread.setDaemon(true);
        noticeThread.start();
    }

    public static synchronized void removeWifiEventListener() {
        wifiEventHandlers.poll();
        if (!wifiEventHandlers.isEmpty() || noticeThread == null) return;
        noticeThread = null;
        closeQuietly(noticeSocket);
    }

    /** Takes the camera's GPS datagrams on a UDP port and posts each, as text with what 1, to the newest handler. */
    public static synchronized void openUdpGpsListener(Handler handler) {
        gpsHandlers.add(handler);
        if (gpsSocket != null) return;
        try {
            final DatagramSocket socket = new DatagramSocket(Util.getPort("camera.gps.port", 3334));
            gpsSocket = socket;
            Thread thread = new Thread("camera-gps") {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    while (!socket.isClosed()) {
                        try {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            post(gpsHandlers, 1, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
                        } catch (Exception e) {
                            // closed
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void closeUdpGpsListener() {
        gpsHandlers.poll();
        if (!gpsHandlers.isEmpty() || gpsSocket == null) return;
        gpsSocket.close();
        gpsSocket = null;
    }

    private static synchronized void post(ArrayDeque<Handler> handlers, int what, String text) {
        Handler handler = handlers.peekLast();
        if (handler != null && !text.isEmpty()) handler.obtainMessage(what, text).sendToTarget();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    // ---- the video renderer's stand-in ----

    private static int videoLength = 0;
    private static long videoPosition = 0;
    private static long videoStartedAt = -1;

    /** Takes the file's length from its MP4/MOV header and starts the play position; tells handler once it runs. */
    public static void videoPlayForFile(String path, Context context, ViewGroup layout, Handler handler,
                                        TextureView textureView, View.OnLayoutChangeListener listener) {
        videoLength = movieLength(path);
        videoPosition = 0;
        videoStartedAt = SystemClock.uptimeMillis();
        handler.sendEmptyMessage(1);
    }

    public static int videoQryLenth() { return videoLength; }

    public static synchronized int videoQryCurtime() {
        long position = videoPosition + (videoStartedAt < 0 ? 0 : SystemClock.uptimeMillis() - videoStartedAt);
        return (int) Math.min(position, videoLength);
    }

    public static synchronized void videoPause() {
        videoPosition = videoQryCurtime();
        videoStartedAt = -1;
    }

    public static synchronized void videoResumePlay() {
        if (videoStartedAt < 0) videoStartedAt = SystemClock.uptimeMillis();
    }

    public static synchronized void videoSetPosition(int ms) {
        videoPosition = ms;
        if (videoStartedAt >= 0) videoStartedAt = SystemClock.uptimeMillis();
    }

    public static synchronized void videoStop() {
        videoPosition = 0;
        videoStartedAt = -1;
    }

    /** The stand-in draws nothing, so there is no picture to fit. */
    public static void setVideoAspectRatio(int ratio) {
    }

    /** Duration in ms from the moov/mvhd box; 0 when the file has none. */
    static int movieLength(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            long end = f.length();
            long pos = 0;
            while (pos + 8 <= end) {
                f.seek(pos);
                long size = f.readInt() & 0xffffffffL;
                String type = new String(new byte[]{f.readByte(), f.readByte(), f.readByte(), f.readByte()}, StandardCharsets.US_ASCII);
                long header = 8;
                if (size == 1) {
                    size = f.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if ("moov".equals(type)) {
                    end = pos + size;
                    pos += header;
                    continue;
                }
                if ("mvhd".equals(type)) {
                    int version = f.readByte();
                    f.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = f.readInt() & 0xffffffffL;
                    long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
                }
                if (size < header) break;
                pos += size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // ---- HTTP and XML ----

    private static String base() {
        return "http://" + Util.getDeciceIP();
    }

    /** A set command: "success" for Status 0, else "failure". */
    private static String set(int cmd, String argName, String arg) {
        String query = "custom=1&cmd=" + cmd;
        if (argName != null) query += "&" + argName + "=" + encode(arg);
        return status(get(query));
    }

    private static String status(Document dom) {
        return dom != null && "0".equals(text(dom, "Status")) ? "success" : "failure";
    }

    /** A query: the reply's Value (or String); null when the camera does not answer. */
    private static String value(int cmd) {
        Document dom = get("custom=1&cmd=" + cmd);
        if (dom == null) return null;
        String value = text(dom, "Value");
        return value != null ? value : text(dom, "String");
    }

    private static Document get(String query) {
        return PrivateMsg.parse(query);
    }

    private static String text(Document dom, String tag) {
        return text(dom.getDocumentElement(), tag);
    }

    private static String text(Element element, String tag) {
        NodeList list = element.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : null;
    }

    private static String encode(String arg) {
        try {
            return URLEncoder.encode(arg, "UTF-8");
        } catch (Exception e) {
            return arg;
        }
    }

    private static Bitmap image(String url) {
        byte[] bytes = getBytes(url);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] getBytes(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** http://host/DIR/NAME back to the camera's A:\DIR\NAME. */
    private static String toCameraPath(String url) {
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        return "A:" + path.replace("/", "\\");
    }
}
