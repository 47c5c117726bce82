package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the web hosts that the app's track arrays point at, served on this machine:
 * a podcast feed (/podcast.xml) with its episode files (/episodes/N.mp3), and a SHOUTcast v1
 * station whose audio stream is /stream and whose /7.html reports the numbers of its own state:
 * listeners connected now, the peak, its configured maximum and bitrate, and the title it plays.
 * The audio is silent MPEG frames. Run it alone with: java stubserver.MediaServer [port]
 */
public final class MediaServer {

    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String[] SONG_TITLES = { "Stand-in Band - Morning Tune", "Stand-in Band - Evening Tune" };
    static final long SONG_MILLIS = 180000L;
    static final int EPISODES = 2;
    /**
     * One MPEG-1 layer III frame at 128 kbps and 44.1 kHz, mono: a header and silence.
     */
    static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private static MediaServer running;

    private final HttpServer server;
    private final int port;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(int port) throws IOException {
        this.port = port;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    /**
     * Starts the server on the default port once per process.
     */
    public static synchronized MediaServer ensureRunning() throws IOException {
        if (running == null) {
            try {
                running = new MediaServer(DEFAULT_PORT);
            } catch (BindException inUse) {
                // Another class loader of this process, or another process, serves the port already.
                return null;
            }
        }

        return running;
    }

    public static void main(String[] args) throws IOException {
        new MediaServer((args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("media server on http://localhost:" + ((args.length > 0) ? args[0] : DEFAULT_PORT) + "/");
    }

    String currentTitle() {
        return SONG_TITLES[(int) (((System.currentTimeMillis() - this.startedAt) / SONG_MILLIS) % SONG_TITLES.length)];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();

        try {
            if (path.equals("/podcast.xml")) {
                send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/episodes/[0-9]+\\.mp3") && (episodeNumber(path) >= 1) && (episodeNumber(path) <= EPISODES)) {
                send(exchange, 200, "audio/mpeg", episode(episodeNumber(path)));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", sevenHtml().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static int episodeNumber(String path) {
        return Integer.parseInt(path.substring("/episodes/".length(), path.length() - ".mp3".length()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String feed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><link>http://localhost:" + this.port + "/</link>"
                + "<description>Episodes served by the stand-in media server</description>");

        for (int n = EPISODES; n >= 1; n--) {
            xml.append("<item><title>Episode ").append(n).append("</title>")
               .append("<description>Episode ").append(n).append(" of the stand-in podcast</description>")
               .append("<enclosure url=\"http://localhost:").append(this.port).append("/episodes/").append(n)
               .append(".mp3\" length=\"").append(episode(n).length).append("\" type=\"audio/mpeg\"/></item>");
        }

        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * Episode n lasts n times five seconds.
     */
    private static byte[] episode(int n) {
        int frames = n * 5 * 38;
        byte[] audio = new byte[frames * FRAME.length];

        for (int x = 0; x < frames; x++) {
            System.arraycopy(FRAME, 0, audio, x * FRAME.length, FRAME.length);
        }

        return audio;
    }

    /**
     * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, title.
     */
    private synchronized String sevenHtml() {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + this.currentListeners + ",1,"
                + this.peakListeners + "," + MAX_LISTENERS + "," + this.listeners.size() + "," + BITRATE + ","
                + currentTitle() + "</body></html>";
    }

    /**
     * Sends audio at the station's bitrate until the listener goes away; a full station refuses.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();

        synchronized (this) {
            if (this.currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }

            this.currentListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
            this.listeners.merge(address, 1, Integer::sum);
        }

        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);

            OutputStream out = exchange.getResponseBody();

            // 38 frames are about one second of audio.
            while (true) {
                for (int x = 0; x < 38; x++) {
                    out.write(FRAME);
                }

                out.flush();
                Thread.sleep(1000L);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener went away.
        } finally {
            synchronized (this) {
                this.currentListeners--;
                this.listeners.merge(address, -1, Integer::sum);
                this.listeners.remove(address, 0);
            }
        }
    }
}
