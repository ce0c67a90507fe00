// Stand-in for the DRM maker's license server, which can't be had. Plain HTTP on 127.0.0.1. It
// refuses every request (a POST: license, secure-time and app ID, serial authentication), answering
// <response result="5003" message="..."/> (Ncg2ServerResponseErrorException.ERROR_CANNOT_ISSUE_LICENSE);
// it never issues a license. A GET is answered with the file of that name from the folder it
// serves, with Range support, so content can be fetched over HTTP from this machine too.
package com.privofen.ncg.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LicenseServerStub {
    public static final int REFUSAL_CODE = 5003;

    private final HttpServer server;
    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Listens on port (0: a free one) and serves GETs from folder. */
    public LicenseServerStub(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "METHOD path body" of each request so far. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        if ("POST".equals(exchange.getRequestMethod())) {
            String answer = "<response result=\"" + REFUSAL_CODE + "\" message=\"Cannot issue license\"/>";
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0], null);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, data, null);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        send(exchange, 206, Arrays.copyOfRange(data, start, end + 1), "bytes " + start + "-" + end + "/" + data.length);
    }

    private static void send(HttpExchange exchange, int code, byte[] data, String contentRange) throws IOException {
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            data.write(buffer, 0, read);
        }
        return data.toByteArray();
    }
}
