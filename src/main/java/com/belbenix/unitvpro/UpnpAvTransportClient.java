/*
 * Finds DLNA media renderers on the local network and makes one of them play a URL. discover sends
 * a single SSDP M-SEARCH over UDP, gathers the LOCATION header of each reply until its timeout,
 * then fetches each location's device description over HTTP and keeps the devices that list an
 * AVTransport service, together with their resolved control URL. playOnDevice then posts two SOAP
 * actions to that control URL, SetAVTransportURI and then Play. Nothing is kept between calls, and
 * I/O failures end as a shorter device list or as false rather than as an exception.
 */
package com.belbenix.unitvpro;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** UPnP AVTransport: acha TVs DLNA (SSDP) e manda a URL tocar (SetAVTransportURI + Play). */
public final class UpnpAvTransportClient {

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * "host:port" the M-SEARCH goes to instead of the SSDP multicast group; unset on devices, set
     * only where a renderer must be reached by unicast.
     */
    static final String TARGET_PROPERTY = "unitv.ssdp.target";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private UpnpAvTransportClient() {
    }

    /**
     * Sends one M-SEARCH for media renderers and collects the answers until timeoutMs has passed,
     * then reads each answering device's description. Devices without an AVTransport service are
     * left out; a network error ends the search with what was found so far.
     */
    public static List<DlnaDevice> discover(int timeoutMs) {
        // Locations go into a LinkedHashSet, so a device that answers more than once is described
        // only once, in order of its first reply.
        Set<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // ST limits replies to MediaRenderer devices, and MX: 3 lets responders spread their
            // answers over up to three seconds, so a timeoutMs well below 3000 may miss late
            // replies.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + ":" + SSDP_PORT
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: " + RENDERER + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(search, search.length, target()));
            long end = System.currentTimeMillis() + timeoutMs;
            // One 2048-byte buffer is reused for every reply; each reply is turned into a String
            // before the next receive overwrites it, and a longer datagram is cut to the buffer
            // size.
            byte[] buf = new byte[2048];
            // The time left is recomputed after each packet and handed to setSoTimeout, so the
            // whole wait stays within timeoutMs: with 3000 and a reply after 1200 ms, the next
            // receive waits at most about 1800 ms. A timeoutMs of 0 or less skips receiving
            // entirely.
            for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
                socket.setSoTimeout((int) left);
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8), "LOCATION");
                if (location != null && !location.isEmpty()) {
                    locations.add(location);
                }
            }
        } catch (IOException ignored) {
        }
        // Descriptions are fetched one after another once the socket is closed, each with 4 s
        // connect and read timeouts, so the call can run well past timeoutMs when several devices
        // answer.
        List<DlnaDevice> devices = new ArrayList<>();
        for (String location : locations) {
            DlnaDevice device = describe(location);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** SetAVTransportURI with the media URL, then Play; true only when the TV accepted both. */
    public static boolean playOnDevice(DlnaDevice device, String mediaUrl) {
        // A blank media URL, or a device without a control URL, gives false before any request is
        // made.
        if (device == null || device.controlUrl == null || mediaUrl == null || mediaUrl.trim().isEmpty()) {
            return false;
        }
        // Because of the &&, Play is sent only after SetAVTransportURI got HTTP 200; the URL goes
        // out trimmed and escaped, with InstanceID 0 and an empty metadata element.
        return soap(device.controlUrl, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>"
                + escape(mediaUrl.trim()) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
                && soap(device.controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
    }

    private static InetSocketAddress target() {
        String t = System.getProperty(TARGET_PROPERTY, "");
        int colon = t.lastIndexOf(':');
        if (colon > 0) {
            return new InetSocketAddress(t.substring(0, colon), Integer.parseInt(t.substring(colon + 1)));
        }
        return new InetSocketAddress(SSDP_GROUP, SSDP_PORT);
    }

    private static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Reads friendlyName and the AVTransport controlURL (resolved against URLBase or the location). */
    private static DlnaDevice describe(String location) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(location).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            Document doc;
            try (InputStream in = c.getInputStream()) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // Namespace awareness lets the wildcard lookups in text match service, URLBase and
                // friendlyName whatever namespace the description declares.
                f.setNamespaceAware(true);
                try {
                    // A DOCTYPE is still read, but no entity or DTD outside the document is loaded.
                    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException e) {
                    // If any of the features above is refused, entity references are left
                    // unexpanded instead.
                    f.setExpandEntityReferences(false);
                }
                doc = f.newDocumentBuilder().parse(in);
            }
            NodeList services = doc.getElementsByTagNameNS("*", "service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                // The first service whose type contains :AVTransport: is taken, so any version of
                // that service matches.
                if (!text(service, "serviceType").contains(":AVTransport:")) {
                    continue;
                }
                String base = text(doc.getDocumentElement(), "URLBase");
                URL control = new URL(new URL(base.isEmpty() ? location : base), text(service, "controlURL"));
                // This is the first friendlyName in document order, which can belong to a nested
                // device; an empty one becomes null.
                String name = text(doc.getDocumentElement(), "friendlyName");
                return new DlnaDevice(name.isEmpty() ? null : name, location, control.toString());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        // Malformed XML, an HTTP error or a description without an AVTransport service all end
        // here with null, which discover drops.
        return null;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagNameNS("*", tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static boolean soap(String controlUrl, String action, String args) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\">" + args + "</u:" + action + ">"
                + "</s:Body></s:Envelope>";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(controlUrl).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Only HTTP 200 counts as success; a SOAP fault answered with 500 gives false.
            return c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private static String escape(String s) {
        // The & is replaced first so that the ampersands of the entities added after it are not
        // escaped again: a?x=1&y=2 becomes a?x=1&amp;y=2.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
