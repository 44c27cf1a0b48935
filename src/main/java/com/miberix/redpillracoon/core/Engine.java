/*
 * Runs one XMPP session over a WebSocket: login opens the socket, then drives the RFC 7395
 * handshake by sending a frame and blocking on a queue that StreamListener fills with each parsed
 * reply. Once binding succeeds the socket field is set, and from then on StreamListener passes
 * incoming chat messages to the EventListener instead of the queue; the check socket != ws is what
 * switches between the two paths. joinGroup, send and sendGroup all go through write, so they work
 * only between login and a disconnect or drop. Shared fields are volatile because the OkHttp
 * callbacks run on threads other than the callers'.
 */
package com.miberix.redpillracoon.core;

import go.Seq;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Engine implements Seq.Proxy {
    static {
        Core.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Engine() {
        // The refnum comes from the local counter rather than a native call, and is then
        // registered with Seq like any other proxy.
        this.refnum = __NewEngine();
        Seq.trackGoRef(refnum, this);
    }

    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Shared by all engines; incrementAndGet hands out 1, 2, 3 and so on.
     */
    private static final AtomicInteger refnums = new AtomicInteger();

    private static int __NewEngine() {
        return refnums.incrementAndGet();
    }

    private static final String FRAMING = "urn:ietf:params:xml:ns:xmpp-framing";
    private static final long TIMEOUT_SECONDS = 15;

    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a quiet bound stream stays open;
     * waits during the handshake are bounded by TIMEOUT_SECONDS instead.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build();
    private volatile EventListener listener;
    /**
     * login reads this once when it builds the request, so it must be set before login.
     */
    private volatile String webSocketURL = Core.DefaultXMPPWSURL;
    private volatile boolean signInTsnet;
    /**
     * Takes the values "idle", "xmpp:connecting" and "xmpp:ready".
     */
    private volatile String status = "idle";
    /** The open connection; null while signed out. */
    private volatile WebSocket socket;
    /** The bound full JID once signed in. */
    private volatile String boundJID = "";

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setWebSocketURL(String value) {
        webSocketURL = value;
    }

    public void setSignInTsnet(boolean value) {
        signInTsnet = value;
    }

    public String status() {
        return status;
    }

    public native void connectTailnet(String hostname, String authTicket, String controlURL) throws Exception;

    /**
     * Opens an XMPP stream over the WebSocket URL (RFC 7395), authenticates with SASL PLAIN, binds
     * the resource and sends presence. Returns once bound; throws the server's failure otherwise.
     */
    public void login(String jid, String password, String resource, boolean insecureSkipVerify) throws Exception {
        // Ends any earlier session first; clearing socket makes the old socket's callbacks stale,
        // so dropped() ignores them.
        disconnect();
        String bare = Core.normalizeJID(jid);
        // For "alice@host" the domain is "host".
        String domain = bare.substring(bare.indexOf('@') + 1);
        // A fresh queue for each login; it receives parsed Elements, or the Throwable from
        // onFailure.
        BlockingQueue<Object> handshake = new LinkedBlockingQueue<>();
        setStatus("xmpp:connecting");
        log("connecting to " + webSocketURL + " as " + bare);
        // RFC 7395 requires the "xmpp" WebSocket subprotocol.
        Request request = new Request.Builder().url(webSocketURL).header("Sec-WebSocket-Protocol", "xmpp").build();
        WebSocket ws = http.newWebSocket(request, new StreamListener(handshake));
        try {
            // OkHttp queues messages sent before the socket opens, so the first open can be sent
            // straight away.
            ws.send(open(domain));
            expect(handshake, "features");
            // The SASL PLAIN message is an empty authzid, the localpart and the password, each
            // preceded by a NUL; "alice" with "pw" gives "\0alice\0pw" before base64.
            String plain = "\0" + bare.substring(0, bare.indexOf('@')) + "\0" + password;
            ws.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>");
            Element auth = next(handshake);
            // Anything other than success counts as a failure, and the name of its first child is
            // reported as the reason.
            if (!"success".equals(auth.getLocalName())) {
                Node reason = auth.getFirstChild();
                throw new Exception("sasl failure: " + (reason == null ? auth.getLocalName() : reason.getLocalName()));
            }
            // After SASL succeeds the stream restarts, so a new open and a new features element
            // are required.
            ws.send(open(domain));
            expect(handshake, "features");
            ws.send("<iq xmlns='jabber:client' type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
                + escape(resource) + "</resource></bind></iq>");
            Element bound = expect(handshake, "iq");
            if (!"result".equals(bound.getAttribute("type"))) throw new Exception("bind failed");
            // The full JID assigned by the server, read from the first jid element in any
            // namespace.
            boundJID = bound.getElementsByTagNameNS("*", "jid").item(0).getTextContent();
            // Setting socket before presence goes out means every later frame goes to the listener
            // instead of the queue.
            socket = ws;
            ws.send("<presence xmlns='jabber:client'/>");
        } catch (Exception e) {
            // cancel drops the connection at once, without a closing handshake.
            ws.cancel();
            setStatus("idle");
            throw e;
        }
        log("bound as " + boundJID);
        setStatus("xmpp:ready");
    }

    /** Signs in on the XMPP server as the account's JID with the default resource. */
    public void signIn(String email, String password, String publicWebURL) throws Exception {
        login(email, password, Core.DefaultResource, Core.LabSkipTLS);
    }

    /** Joins the group's room, which creates it when it does not exist yet. */
    public void joinGroup(String room) throws Exception {
        // The nickname is the localpart of the bound JID: "alice@host/res" gives "alice"; with no
        // '@', Math.max gives 0 and the nickname is empty.
        String nick = boundJID.substring(0, Math.max(boundJID.indexOf('@'), 0));
        write("<presence xmlns='jabber:client' to='" + escape(roomJID(room) + "/" + nick)
            + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
    }

    public void createGroup(String room) throws Exception {
        joinGroup(room);
    }

    public void send(String peer, String body) throws Exception {
        // The peer is normalized, so a bare "bob" gets XMPPDomain added; the body is escaped for
        // XML.
        write("<message xmlns='jabber:client' type='chat' to='" + escape(Core.normalizeJID(peer)) + "'><body>" + escape(body) + "</body></message>");
    }

    public void sendGroup(String room, String body) throws Exception {
        write("<message xmlns='jabber:client' type='groupchat' to='" + escape(roomJID(room)) + "'><body>" + escape(body) + "</body></message>");
    }

    public native String snapshotJSON();

    /** Closes the stream and the socket; the status goes back to idle. */
    public void disconnect() throws Exception {
        // socket is cleared before closing, so onClosed's dropped() sees a stale socket and
        // reports no error.
        WebSocket ws = socket;
        socket = null;
        if (ws == null) return;
        // The framing close element is sent first, then WebSocket close code 1000 (normal
        // closure).
        ws.send("<close xmlns='" + FRAMING + "'/>");
        ws.close(1000, null);
        setStatus("idle");
    }

    private void write(String stanza) throws Exception {
        WebSocket ws = socket;
        // OkHttp's send returns false once the socket is closing or closed, and that case is
        // reported as "not connected" too.
        if (ws == null || !ws.send(stanza)) throw new Exception("not connected");
    }

    private static String roomJID(String room) {
        // "Night Crew" becomes "night-crew@conference." + XMPPDomain; only spaces are replaced.
        return room.trim().toLowerCase(Locale.ROOT).replace(' ', '-') + "@conference." + Core.XMPPDomain;
    }

    private static String open(String domain) {
        return "<open xmlns='" + FRAMING + "' to='" + escape(domain) + "' version='1.0'/>";
    }

    private static String escape(String s) {
        // '&' is replaced first, so the ampersands in the entities added after it are not escaped
        // again; "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** The next stanza of the handshake, or the connection's failure. */
    private static Element next(BlockingQueue<Object> handshake) throws Exception {
        // Each handshake step gets its own 15-second wait.
        Object o = handshake.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (o == null) throw new Exception("timed out waiting for the XMPP server");
        // A connection failure is rethrown with the original Throwable as its cause.
        if (o instanceof Throwable) throw new Exception(((Throwable) o).getMessage(), (Throwable) o);
        return (Element) o;
    }

    private static Element expect(BlockingQueue<Object> handshake, String name) throws Exception {
        Element e = next(handshake);
        // Expecting "features" but getting "failure" yields "unexpected failure from the XMPP
        // server".
        if (!name.equals(e.getLocalName())) throw new Exception("unexpected " + e.getLocalName() + " from the XMPP server");
        return e;
    }

    private void setStatus(String value) {
        status = value;
        // The volatile field is read once, so a concurrent setListener(null) cannot take effect
        // between the null check and the call.
        EventListener l = listener;
        if (l != null) l.onStatus(value);
    }

    private void log(String text) {
        EventListener l = listener;
        if (l != null) l.onLog(text);
    }

    /** Hands the handshake's stanzas to the queue, and the bound stream's to the listener. */
    private final class StreamListener extends WebSocketListener {
        private final BlockingQueue<Object> handshake;

        StreamListener(BlockingQueue<Object> handshake) {
            this.handshake = handshake;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            Element e;
            try {
                // A new factory for each frame; namespace awareness is needed, since getLocalName
                // returns null on a parser that is not namespace aware.
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                e = f.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
            } catch (Exception ex) {
                log("unreadable stanza: " + ex.getMessage());
                return;
            }
            // The server's open frames are skipped, so the handshake queue sees only features,
            // SASL results and the bind iq.
            if ("open".equals(e.getLocalName())) return;
            // Until login stores this socket, its frames belong to the handshake.
            if (socket != ws) {
                handshake.offer(e);
                return;
            }
            String type = e.getAttribute("type");
            Node body = e.getElementsByTagNameNS("*", "body").item(0);
            EventListener l = listener;
            // Passes on only messages that have a body and are not groupchat or error types; the
            // direction is always "in".
            if ("message".equals(e.getLocalName()) && body != null && l != null && !"groupchat".equals(type) && !"error".equals(type)) {
                l.onMessage(e.getAttribute("from"), "in", body.getTextContent());
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the server's close with a normal close to finish the closing handshake.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            dropped(ws, "connection closed");
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // Always offered, so a login blocked in next() fails at once instead of waiting out
            // the timeout; once bound, nothing reads the queue.
            handshake.offer(t);
            dropped(ws, t.getMessage() == null ? t.toString() : t.getMessage());
        }

        /**
         * Only the current socket reports a drop; stale sockets and sockets closed by disconnect
         * are ignored.
         */
        private void dropped(WebSocket ws, String message) {
            if (socket != ws) return;
            socket = null;
            EventListener l = listener;
            if (l != null) l.onError(message);
            setStatus("idle");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }
}
