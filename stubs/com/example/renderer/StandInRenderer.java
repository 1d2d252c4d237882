// A plain stand-in for a DLNA media renderer (a TV) on 127.0.0.1, plain JDK only: it answers SSDP
// M-SEARCH, serves its description, answers AVTransport, RenderingControl and SUBSCRIBE from its
// own state and prints one line per action it handles.
package com.example.renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRenderer {
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final String name;
    private final long durationSeconds;
    private final String udn = "uuid:" + UUID.randomUUID();
    private DatagramSocket ssdp;
    private HttpServer http;
    private String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    /** The position when playback last started or changed; it runs on from playingSince while playing. */
    private long positionMillis;
    private long playingSince;
    private int volume = 50;

    public StandInRenderer(String name, long durationSeconds) {
        this.name = name;
        this.durationSeconds = durationSeconds;
    }

    /** Listens on 127.0.0.1; a port 0 takes any free one. */
    public void start(int ssdpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        Thread thread = new Thread(this::answerSearches, name + " SSDP");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getTransportState() {
        return state;
    }

    public synchronized long getPositionSeconds() {
        return position() / 1000;
    }

    public synchronized int getVolume() {
        return volume;
    }

    private long position() {
        long running = "PLAYING".equals(state) ? System.currentTimeMillis() - playingSince : 0;
        return Math.min(positionMillis + running, durationSeconds * 1000);
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(message, "ST");
                // Only ssdp:all and the MediaRenderer type are answered here, with ST echoed in a
                // single reply, and no NOTIFY advertisements are ever sent. A UPnP device also
                // answers upnp:rootdevice, its uuid and its service types, and for ssdp:all sends
                // one reply per type.
                if (message.startsWith("M-SEARCH") && ("ssdp:all".equals(st) || MEDIA_RENDERER.equals(st))) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                            + http.getAddress().getPort() + "/description.xml\r\nSERVER: Java UPnP/1.0 StandInRenderer/1.0\r\nST: "
                            + st + "\r\nUSN: " + udn + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    System.out.println(name + ": M-SEARCH from " + packet.getSocketAddress() + " answered");
                }
            }
        } catch (IOException e) {
            // stop() closed the socket.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int code = 200;
        String body = "";
        // GET serves only the description here; the SCPD URLs it lists answer 404, while a real
        // renderer serves them.
        if (method.equals("GET") && path.equals("/description.xml")) {
            body = description();
        } else if (method.equals("SUBSCRIBE")) {
            // A SID and timeout come back but no event is ever sent to the subscriber, unlike UPnP
            // eventing, which sends an initial event after subscribing.
            String sid = "uuid:" + UUID.randomUUID();
            exchange.getResponseHeaders().add("SID", sid);
            exchange.getResponseHeaders().add("TIMEOUT", "Second-1800");
            System.out.println(name + ": SUBSCRIBE " + path + " -> SID " + sid);
        } else if (method.equals("POST")) {
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
            String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
            String service = path.startsWith("/AVTransport/") ? AV_TRANSPORT : RENDERING_CONTROL;
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                answer = "<u:" + action + "Response xmlns:u=\"" + service + "\">" + act(action, in) + "</u:" + action + "Response>";
            } catch (UpnpError e) {
                code = 500;
                answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
                        + "</errorCode><errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>";
            }
            body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + answer + "</s:Body></s:Envelope>";
            synchronized (this) {
                System.out.println(name + ": " + action + (code == 200 ? "" : " refused (" + code + ")") + " -> " + state
                        + " " + time(position() / 1000) + "/" + time(durationSeconds) + " volume " + volume + " uri " + uri);
            }
        } else {
            code = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs one action on this TV's state and gives its out arguments. */
    private synchronized String act(String action, String in) throws UpnpError {
        long now = System.currentTimeMillis();
        switch (action) {
            case "SetAVTransportURI":
                uri = argument(in, "CurrentURI");
                state = "STOPPED";
                positionMillis = 0;
                return "";
            case "Play":
                positionMillis = position();
                playingSince = now;
                state = "PLAYING";
                return "";
            case "Pause":
                positionMillis = position();
                state = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                positionMillis = 0;
                state = "STOPPED";
                return "";
            case "Seek":
                // Seek ignores Unit here and reads Target only as whole H:MM:SS.
                String[] fields = argument(in, "Target").split(":");
                long target = Long.parseLong(fields[0]) * 3600 + Long.parseLong(fields[1]) * 60 + Long.parseLong(fields[2]);
                if (target > durationSeconds) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                positionMillis = target * 1000;
                playingSince = now;
                return "";
            case "GetPositionInfo":
                String relTime = time(position() / 1000);
                return "<Track>1</Track><TrackDuration>" + time(durationSeconds) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                        + "<TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + relTime + "</RelTime><AbsTime>" + relTime
                        + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "SetVolume":
                volume = Integer.parseInt(argument(in, "DesiredVolume"));
                return "";
            default:
                // Any other action, such as GetTransportInfo or GetMediaInfo, which a real
                // AVTransport service answers, gets 401 here.
                throw new UpnpError(401, "Invalid Action");
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1"
                + "</major><minor>0</minor></specVersion><device><deviceType>" + MEDIA_RENDERER + "</deviceType><friendlyName>"
                + escape(name) + "</friendlyName><manufacturer>Stand-in</manufacturer><modelName>StandInRenderer</modelName><UDN>"
                + udn + "</UDN><serviceList>" + service(AV_TRANSPORT, "AVTransport") + service(RENDERING_CONTROL, "RenderingControl")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId><SCPDURL>/"
                + id + "/scpd.xml</SCPDURL><controlURL>/" + id + "/control</controlURL><eventSubURL>/" + id
                + "/event</eventSubURL></service>";
    }

    private static String argument(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : "";
    }

    private static String header(String message, String name) {
        Matcher matcher = Pattern.compile("(?im)^" + name + ":[ \t]*(.*?)[ \t]*$").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String time(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    /** --name NAME --ssdp-port PORT --http-port PORT --duration SECONDS */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        StandInRenderer tv = new StandInRenderer(options.getOrDefault("--name", "Stand-in TV"),
                Long.parseLong(options.getOrDefault("--duration", "600")));
        tv.start(Integer.parseInt(options.getOrDefault("--ssdp-port", "1900")),
                Integer.parseInt(options.getOrDefault("--http-port", "0")));
        System.out.println(tv.name + ": M-SEARCH on 127.0.0.1:" + tv.getSsdpPort() + ", description at http://127.0.0.1:"
                + tv.http.getAddress().getPort() + "/description.xml, duration " + time(tv.durationSeconds));
        Thread.currentThread().join();
    }
}
