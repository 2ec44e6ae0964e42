/*
 * Stand-in for the live stream's station, an external stream server that is no part of this app.
 * It serves an endless 440 Hz WAV tone at /stream and the station's status page at /7.html: one
 * line "current,status,peak,max,unique,bitrate,song title", counted from the listeners really
 * connected. Run from the project root:
 * java stubs/com/quavebex/stubs/StationServer.java [port=8000] [song title] [max listeners=32]
 */
package com.quavebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer {
	static final int RATE = 8000;   // 8-bit mono samples a second: 64 kbps

	public volatile String songTitle;
	public final int maxListeners;
	private final HttpServer server;
	private final List<String> listeners = new ArrayList<>();   // address of each connected listener
	private int peak;

	public StationServer(int port, String songTitle, int maxListeners) throws IOException {
		this.songTitle = songTitle;
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (listeners) {
			line = listeners.size() + ",1," + peak + "," + maxListeners + "," + new HashSet<>(listeners).size()
					+ "," + RATE * 8 / 1000 + "," + songTitle;
		}
		byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (listeners) {
			if (listeners.size() >= maxListeners) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners.add(address);
			peak = Math.max(peak, listeners.size());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			byte[] tone = new byte[RATE / 4];
			for (int i = 0; i < tone.length; i++) {
				tone[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
			}
			while (true) {   // a quarter second of tone every quarter second, until the listener leaves
				out.write(tone);
				out.flush();
				Thread.sleep(250);
			}
		}
		catch (IOException | InterruptedException e) {
			// The listener left.
		}
		finally {
			synchronized (listeners) {
				listeners.remove(address);
			}
			exchange.close();
		}
	}

	/** A RIFF header whose sizes claim the most data, as streams of unknown length do. */
	private static byte[] wavHeader() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
				.putInt(RATE).putInt(RATE).putShort((short)1).putShort((short)8).put("data".getBytes()).putInt(-1);
		return b.array();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		StationServer station = new StationServer(port, args.length > 1 ? args[1] : "Test Tone - 440 Hz",
				args.length > 2 ? Integer.parseInt(args[2]) : 32);
		System.out.println("Station on http://localhost:" + station.port() + "/stream, status at /7.html");
	}
}
