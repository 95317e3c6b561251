package com.dradato.components.mediagallery;

import android.webkit.WebResourceResponse;

import com.dradato.baselibrary.EncryptDecryptUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 that streams the player's tracks to MediaPlayer. A track that
 * EncryptDecryptUtils encrypted on the device is decrypted while it is sent, so the plain audio
 * never lands on disk. Only the files handed to getUrl are served, each under a random name.
 * Range requests (MediaPlayer seeks with them) are answered with the asked part.
 */
public class AudioServer implements Runnable {

    private static final String HOST = "127.0.0.1";

    private ServerSocket serverSocket;
    private Thread serverThread;
    private volatile boolean running = false;

    /** Served name to file path. */
    private final Map<String, String> files = new ConcurrentHashMap<String, String>();
    /** Served name to the length of the (decrypted) content, counted once. */
    private final Map<String, Long> lengths = new ConcurrentHashMap<String, Long>();

    private final EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils();

    /**
     * Opens the server socket on a free port of 127.0.0.1 and starts answering on a thread of its
     * own.
     */
    public void start() {
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(HOST));
            running = true;
            serverThread = new Thread(this, "AudioServer");
            // Daemon threads do not keep the process alive if stop() is never called.
            serverThread.setDaemon(true);
            serverThread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the server socket; the thread then ends, and connections being served end with it.
     */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (serverThread != null) {
            serverThread.interrupt();
        }
        // After stop() every earlier address answers 404, even if the server is started again.
        files.clear();
        lengths.clear();
    }

    /**
     * The address at which this server streams the file at filePath.
     */
    public String getUrl(String filePath) {
        String name = UUID.randomUUID().toString();
        files.put(name, filePath);
        // Before start(), or if it failed, the address carries port 0.
        int port = serverSocket != null ? serverSocket.getLocalPort() : 0;
        return "http://" + HOST + ":" + port + "/" + name;
    }

    @Override
    public void run() {
        // accept() throws once stop() closes the socket; running is then false and the loop ends.
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                // MediaPlayer may open a new connection (to seek) before it drops the last one.
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "AudioServer-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // The socket was closed by stop().
            }
        }
    }

    private void serve(Socket socket) {
        InputStream content = null;
        try {
            // ISO-8859-1 maps each byte to one char, so the request and header lines read as they
            // were sent.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null)
                return;
            String range = null;
            String header;
            // Headers end at the first empty line; only Range is kept, and a repeated Range keeps
            // the last.
            while ((header = reader.readLine()) != null && header.length() > 0) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = header.substring(colon + 1).trim();
                }
            }

            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            // The path after the leading "/" is the random name getUrl handed out; a name never
            // handed out gets 404.
            String name = parts.length > 1 ? parts[1].substring(1) : "";
            String path = files.get(name);
            if (path == null || !new File(path).isFile()) {
                writeStatus(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            // Only GET and HEAD are answered; HEAD gets the same headers as GET without the body.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                writeStatus(out, "405 Method Not Allowed", "text/plain", 0, null);
                return;
            }

            File file = new File(path);
            long total = getLength(name, file);
            long start = 0;
            long end = total - 1;
            boolean partial = false;
            // Worked example with total 1000: "bytes=200-" sends 200 to 999, "bytes=200-299" sends
            // 100 bytes, "bytes=-100" sends 900 to 999, "bytes=1000-" answers 416.
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                try {
                    if (bounds[0].length() > 0) {
                        start = Long.parseLong(bounds[0].trim());
                        if (bounds.length > 1 && bounds[1].trim().length() > 0) {
                            // An end past the content is cut to the last byte.
                            end = Math.min(Long.parseLong(bounds[1].trim()), total - 1);
                        }
                    } else if (bounds.length > 1 && bounds[1].trim().length() > 0) {
                        // "bytes=-n": the last n bytes.
                        start = Math.max(0, total - Long.parseLong(bounds[1].trim()));
                    }
                    partial = true;
                } catch (NumberFormatException e) {
                    // A range that is not a number falls back to sending the whole content with
                    // 200.
                    partial = false;
                    start = 0;
                    end = total - 1;
                }
                if (partial && (start >= total || start > end)) {
                    writeStatus(out, "416 Range Not Satisfiable", "text/plain", 0, "bytes */" + total);
                    return;
                }
            }

            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null)
                mimeType = "application/octet-stream";
            // Content-Length is the size of the part sent, not of the whole track.
            long length = end - start + 1;
            writeStatus(out, partial ? "206 Partial Content" : "200 OK", mimeType, length,
                    partial ? "bytes " + start + "-" + end + "/" + total : null);
            if (method.equals("HEAD"))
                return;

            content = openContent(file);
            // Decryption only runs forward, so the content is read from its start up to the
            // range's first byte.
            skipFully(content, start);
            byte[] buffer = new byte[16 * 1024];
            long remaining = length;
            while (remaining > 0) {
                // Never reads past the promised length; the int cast holds because the value is at
                // most the buffer size.
                int count = content.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // A stream shorter than the counted length ends the body early.
                if (count < 0)
                    break;
                out.write(buffer, 0, count);
                remaining -= count;
            }
            out.flush();
        } catch (IOException e) {
            // The player closed the connection (it does so when it seeks or stops).
        } finally {
            try {
                if (content != null)
                    content.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeStatus(OutputStream out, String status, String mimeType, long length,
                                    String contentRange) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Content-Type: ").append(mimeType).append("\r\n");
        head.append("Content-Length: ").append(length).append("\r\n");
        // Telling the player ranges are accepted lets it seek with Range requests.
        head.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null)
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        // Each connection serves one request; the socket is closed in serve's finally block.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.flush();
    }

    /**
     * The track's plain content: decrypted when the file is encrypted, the file itself otherwise.
     */
    private InputStream openContent(File file) throws IOException {
        WebResourceResponse decrypted = encryptDecryptUtils.concealDecryptData(file);
        // A file that cannot be decrypted is served as it is stored.
        if (decrypted != null && decrypted.getData() != null)
            return decrypted.getData();
        return new FileInputStream(file);
    }

    /**
     * The length of the plain content: a plain file's own length; an encrypted file's is counted
     * by decrypting it once.
     */
    private long getLength(String name, File file) throws IOException {
        // Counting decrypts the whole track, so the result is kept per served name and later
        // requests, such as each seek, reuse it.
        Long length = lengths.get(name);
        if (length == null) {
            WebResourceResponse decrypted = encryptDecryptUtils.concealDecryptData(file);
            if (decrypted == null || decrypted.getData() == null)
                return file.length();
            InputStream in = decrypted.getData();
            try {
                long count = 0;
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    count += read;
                }
                length = count;
            } finally {
                in.close();
            }
            // A plain file's length is not cached; file.length() is read again each time.
            lengths.put(name, length);
        }
        return length;
    }

    /**
     * Reads past count bytes; a decrypting stream's skip does not go past what it has decrypted.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            // A stream that ends early stops the skip; the body then holds fewer bytes than
            // Content-Length says.
            if (read < 0)
                break;
            count -= read;
        }
    }
}
