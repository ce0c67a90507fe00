/*
 * Stand-in for the DRM SDK's native core (JNI layer), which cannot be had: the core's local web
 * server. It listens on this machine and serves each item added for playback under
 * http://127.0.0.1:port/<n>/<name>: a file, or a remote URL (and the files next to it, for
 * playlists) fetched on request. Range requests are answered. The stand-in grants no license, so
 * no byte of protected content is served: a file carrying the content header, or a part of a
 * playlist whose key file carries it, is refused (403).
 */
package com.privofen.ncg.jni;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LocalPlaybackServer {
	private static class Item {
		String source;
		long offset;
		int connections;
	}

	private final NcgCoreWrapper core;
	private final Map<String, Item> items = new ConcurrentHashMap<String, Item>();
	private ServerSocket serverSocket;
	private int nextItem = 1;

	OnNcgLocalWebServerListener listener;
	int chunkSize = 64 * 1024;
	boolean cookieChecking;
	String cookie;
	boolean denyMultipleConnections;
	boolean userAgentChecking;

	LocalPlaybackServer(NcgCoreWrapper core) {
		this.core = core;
	}

	synchronized boolean start(int port) {
		stop();
		try {
			serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return false;
		}
		final ServerSocket socket = serverSocket;
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "ncg-http-client").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "ncg-http");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return true;
	}

	synchronized int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// already closed
			}
			serverSocket = null;
		}
		items.clear();
	}

	void clear() {
		items.clear();
	}

	synchronized String add(String source, long offset) {
		if (serverSocket == null) {
			core.fail(Ncg2CoreErrorCode.INVALID_PARAMETER, "The local web server is not running.");
			return null;
		}
		Item item = new Item();
		item.source = source;
		item.offset = offset;
		String id = String.valueOf(nextItem++);
		items.put(id, item);
		String name = source.substring(source.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + id + "/" + (query == -1 ? name : name.substring(0, query));
	}

	/** The key file a playlist names, resolved; "" when it names none, null when it cannot be read. */
	static String keyUrl(String playlistUrl) {
		String playlist = Util.readFile(playlistUrl, 64 * 1024);
		if (playlist == null) {
			return null;
		}
		int uri = playlist.indexOf("URI=\"");
		return uri == -1 ? "" : resolve(playlistUrl, playlist.substring(uri + 5, playlist.indexOf('"', uri + 5)));
	}

	static String resolve(String base, String relative) {
		if (relative.startsWith("http://") || relative.startsWith("https://")) {
			return relative;
		}
		return base.substring(0, base.lastIndexOf('/') + 1) + relative;
	}

	private void serve(Socket client) {
		Item item = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = reader.readLine();
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
			}
			OutputStream out = client.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			String[] segments = path.substring(1).split("/", 2);
			item = items.get(segments[0]);
			if (item == null) {
				respond(out, 404, "Not Found");
				return;
			}
			OnNcgLocalWebServerListener events = listener != null ? listener : OnNcgLocalWebServerListener.mRegisteredListener;
			synchronized (item) {
				if ((cookieChecking && cookie != null && !String.valueOf(headers.get("cookie")).contains(cookie))
						|| (userAgentChecking && !headers.containsKey("user-agent"))
						|| (denyMultipleConnections && item.connections > 0)
						|| (events != null && !events.onCheckPlayerStatus(item.source))) {
					item = null;
					respond(out, 403, "Forbidden");
					return;
				}
				item.connections++;
			}
			String rest = segments.length > 1 ? segments[1] : "";
			boolean main = rest.length() == 0 || item.source.endsWith(rest);
			String target = main ? item.source : resolve(item.source, rest);
			if (core.isNcgFile(target) == 1 || (!main && core.isNcgFile(keyUrl(item.source)) == 1)) {
				respond(out, 403, "Forbidden");
				return;
			}
			sendContent(out, target, main ? item.offset : 0, headers.get("range"));
		} catch (Exception e) {
			OnNcgLocalWebServerListener events = listener != null ? listener : OnNcgLocalWebServerListener.mRegisteredListener;
			if (events != null) {
				events.onError(-1, String.valueOf(e.getMessage()));
			}
		} finally {
			if (item != null) {
				synchronized (item) {
					item.connections--;
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void respond(OutputStream out, int code, String message) throws IOException {
		out.write(("HTTP/1.1 " + code + " " + message + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private void sendContent(OutputStream out, String target, long offset, String range) throws IOException {
		long start = 0;
		long end = -1;
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0].trim());
			if (bounds.length > 1 && bounds[1].trim().length() > 0) {
				end = Long.parseLong(bounds[1].trim());
			}
		}
		InputStream in;
		long total;
		HttpURLConnection connection = null;
		if (Util.isHttp(target)) {
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setRequestProperty("Range", "bytes=" + (offset + start) + "-" + (end < 0 ? "" : String.valueOf(offset + end)));
			if (connection.getResponseCode() >= 400) {
				respond(out, 502, "Bad Gateway");
				connection.disconnect();
				return;
			}
			String contentRange = connection.getHeaderField("Content-Range");
			total = contentRange != null && contentRange.contains("/")
					? Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1)) - offset
					: connection.getContentLengthLong() - offset;
			in = connection.getInputStream();
		} else {
			final RandomAccessFile file = new RandomAccessFile(target, "r");
			total = file.length() - offset;
			file.seek(offset + start);
			in = new InputStream() {
				@Override
				public int read() throws IOException {
					return file.read();
				}

				@Override
				public int read(byte[] buffer, int off, int len) throws IOException {
					return file.read(buffer, off, len);
				}

				@Override
				public void close() throws IOException {
					file.close();
				}
			};
		}
		try {
			if (end < 0 || end >= total) {
				end = total - 1;
			}
			long length = Math.max(0, end - start + 1);
			String status = range != null ? "206 Partial Content" : "200 OK";
			String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nAccept-Ranges: bytes\r\n"
					+ (range != null ? "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n" : "")
					+ "Content-Type: " + contentType(target) + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			byte[] buffer = new byte[chunkSize];
			long left = length;
			int read;
			while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, read);
				left -= read;
			}
			out.flush();
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String contentType(String target) {
		String lower = target.toLowerCase(Locale.US);
		if (lower.contains(".m3u8")) {
			return "application/vnd.apple.mpegurl";
		}
		return lower.contains(".ts") ? "video/mp2t" : "video/mp4";
	}
}
