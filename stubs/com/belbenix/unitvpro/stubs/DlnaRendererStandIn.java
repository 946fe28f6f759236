/*
 * Starts an HTTP server on a free port, plus a daemon UDP thread on port 1900 whose replies carry
 * that server's description URL. SOAP calls to the control path change the static uri and state
 * fields that the two getters read.
 */
package com.belbenix.unitvpro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a UPnP/DLNA media renderer (a Smart TV) that the casting screen finds and sends to. It answers SSDP
 * M-SEARCH by unicast UDP on port 1900 of the stand-ins' address (the loopback here carries no multicast) when the
 * search target is ssdp:all, upnp:rootdevice, its uuid, MediaRenderer:1 or AVTransport:1, with the LOCATION of its
 * device description (plain HTTP on a free port), which names one AVTransport:1 service and its controlURL. The
 * control URL takes the SOAP actions SetAVTransportURI, Play (fault 701 with no URI set) and Stop; others fault 401.
 * {@link #uri()} and {@link #state()} tell what it was last told to play and whether it plays.
 */
public final class DlnaRendererStandIn {

    public static final int SSDP_PORT = 1900;
    private static final String UUID = "uuid:5f1c0c52-0d4e-4c7a-9a51-000000001900";
    private static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
    private static volatile String uri;
    private static volatile String state = "NO_MEDIA_PRESENT";

    private DlnaRendererStandIn() {
    }

    /** The URI of the last SetAVTransportURI, or null. */
    public static String uri() {
        return uri;
    }

    /** The transport state: NO_MEDIA_PRESENT, STOPPED or PLAYING. */
    public static String state() {
        return state;
    }

    static void start(String ip) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        http.createContext("/dlna/", DlnaRendererStandIn::http);
        http.start();
        String location = "http://" + ip + ":" + http.getAddress().getPort() + "/dlna/description.xml";
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, SSDP_PORT));
        Thread t = new Thread(() -> ssdp(udp, location), "ssdp stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void ssdp(DatagramSocket udp, String location) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String st = header(msg, "ST");
                if (!msg.startsWith("M-SEARCH * HTTP/1.1") || !"\"ssdp:discover\"".equals(header(msg, "MAN"))
                        || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(UUID)
                        || st.equals(DEVICE) || st.equals(SERVICE))) continue;
                // For ssdp:all, a UPnP device sends one response for each target (root device,
                // uuid, device type and service type); this stub sends only one, with the
                // MediaRenderer type.
                String answerSt = st.equals("ssdp:all") ? DEVICE : st;
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nSERVER: Linux/6 UPnP/1.0 stand-in/1\r\nST: " + answerSt + "\r\nUSN: "
                        + (answerSt.equals(UUID) ? UUID : UUID + "::" + answerSt) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                // The reply goes out at once, whereas UPnP has a device wait a random delay of up
                // to the request's MX seconds; this stub ignores MX.
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    private static void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/dlna/description.xml")) {
            StandIns.send(ex, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>" + DEVICE + "</deviceType><friendlyName>TV da Sala</friendlyName>"
                    + "<manufacturer>stand-in</manufacturer><modelName>DLNA renderer</modelName><UDN>" + UUID + "</UDN>"
                    + "<serviceList><service><serviceType>" + SERVICE + "</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/dlna/AVTransport.xml</SCPDURL>"
                    + "<controlURL>/dlna/AVTransport/control</controlURL><eventSubURL>/dlna/AVTransport/event</eventSubURL>"
                    + "</service></serviceList></device></root>");
        } else if (path.equals("/dlna/AVTransport/control") && "POST".equals(ex.getRequestMethod())) {
            control(ex);
        } else {
            // The advertised SCPDURL and eventSubURL end here with a 404, whereas a UPnP device
            // serves its service description there and accepts SUBSCRIBE requests for events.
            StandIns.send(ex, 404, "text/plain", "");
        }
    }

    private static void control(HttpExchange ex) throws IOException {
        Node action;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node body = f.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            action = body.getFirstChild();
            while (!(action instanceof Element)) action = action.getNextSibling();
        } catch (Exception e) {
            fault(ex, 402, "Invalid Args");
            return;
        }
        String name = action.getLocalName();
        if (name.equals("SetAVTransportURI")) {
            NodeList u = ((Element) action).getElementsByTagNameNS("*", "CurrentURI");
            String given = u.getLength() > 0 ? u.item(0).getTextContent().trim() : "";
            if (given.isEmpty()) {
                fault(ex, 402, "Invalid Args");
                return;
            }
            uri = given;
            state = "STOPPED";
        } else if (name.equals("Play") && uri != null) {
            state = "PLAYING";
        } else if (name.equals("Play")) {
            fault(ex, 701, "Transition not available");
            return;
        } else if (name.equals("Stop")) {
            if (uri != null) state = "STOPPED";
        } else {
            fault(ex, 401, "Invalid Action");
            return;
        }
        StandIns.send(ex, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + name + "Response xmlns:u=\"" + SERVICE + "\"/>"));
    }

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        StandIns.send(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description
                + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }
}
