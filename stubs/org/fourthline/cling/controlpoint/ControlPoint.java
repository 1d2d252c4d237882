// A small working replacement for Cling's control point (org.fourthline.cling, not served by any
// registry): SSDP search, device descriptions and UPnP's HTTP calls, all on background threads.
package org.fourthline.cling.controlpoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cling's ControlPoint is an interface whose search takes a UpnpHeader and whose execute runs
 * action and subscription callbacks; this stub is a class taking a raw ST string and plain
 * Runnables, and adds call and stop, which Cling's interface does not have.
 */
public class ControlPoint {
    /** Where M-SEARCH goes: a comma-separated list of host:port (default: the SSDP group). */
    public static final String TARGET_PROPERTY = "dlna.ssdp.target";
    private static final int MX = 3;

    private final Registry registry;
    private final OkHttpClient http = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "upnp");
        thread.setDaemon(true);
        return thread;
    });
    private volatile DatagramSocket searchSocket;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Sends M-SEARCH for st to every target, then for MX + 2 seconds reads the description behind
     * each answer's LOCATION and adds that device to the registry.
     */
    public void search(final String st) {
        executor.execute(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                searchSocket = socket;
                for (String target : System.getProperty(TARGET_PROPERTY, "239.255.255.250:1900").split(",")) {
                    String hostPort = target.trim();
                    int colon = hostPort.lastIndexOf(':');
                    byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + hostPort + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                            + MX + "\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(request, request.length, new InetSocketAddress(
                            hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)))));
                }
                // Answers are read only inside this window, and ssdp:alive announcements are never
                // heard. Cling's router keeps receiving both for as long as it runs, so a renderer
                // that appears later reaches the registry there but not here.
                long end = System.currentTimeMillis() + (MX + 2) * 1000L;
                byte[] buffer = new byte[4096];
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.setSoTimeout((int) left);
                    socket.receive(answer);
                    String location = header(new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8), "LOCATION");
                    try {
                        registry.addDevice(describe(new URL(location)));
                    } catch (Exception e) {
                        // An answer without a readable description adds no device.
                    }
                }
            } catch (IOException e) {
                // The search window ended, or stop() closed the socket.
            }
        });
    }

    /** Ends a running search. */
    public void stop() {
        DatagramSocket socket = searchSocket;
        if (socket != null) {
            socket.close();
        }
    }

    public void shutdown() {
        stop();
        executor.shutdownNow();
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** One HTTP exchange: the answer's body on 200, else an IOException (a SOAP fault comes as 500). */
    public String call(String method, URL url, RequestBody body, String... headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).method(method, body);
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            String answer = response.body().string();
            if (response.code() != 200) {
                throw new IOException("HTTP " + response.code() + " " + answer);
            }
            return answer;
        }
    }

    private Device<?, ?, ?> describe(URL location) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                call("GET", location, null).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String urlBase = text(root, "URLBase");
        URL base = urlBase.isEmpty() ? location : new URL(urlBase);
        Device<?, ?, ?> device = new Device<>(text(root, "UDN"), new DeviceDetails(text(root, "friendlyName")));
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            device.addService(new Service(text(service, "serviceType"),
                    new URL(base, text(service, "controlURL")), new URL(base, text(service, "eventSubURL"))));
        }
        return device;
    }

    private static String text(Element element, String tag) {
        NodeList found = element.getElementsByTagName(tag);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
