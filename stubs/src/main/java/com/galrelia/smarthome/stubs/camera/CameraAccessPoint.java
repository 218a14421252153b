/*
 * Stand-in for a camera's access point during onboarding, a device that can't be had here. The app
 * joins the camera's Wi-Fi and writes the settings it is to use over TCP to the camera's fixed
 * address (a setting, smarthome.camera.host, on port 5000):
 * "POST <data><ssid>...</ssid><password>...</password>...</data><signature>...</signature>".
 * This server on 127.0.0.1 reads one such message a connection, keeps its fields as the camera
 * would, and answers "HTTP/1.1 200 OK" and an empty line, or "400 Bad Request" for a message
 * without a Wi-Fi name field (a camera on a cable is sent an empty one).
 * Run: java -cp <stubs classes> com.galrelia.smarthome.stubs.camera.CameraAccessPoint [port]
 */
package com.galrelia.smarthome.stubs.camera;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CameraAccessPoint implements Closeable {
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    private final ServerSocket server;
    private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();

    public CameraAccessPoint(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "camera-access-point");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                StringBuilder message = new StringBuilder();
                char[] buffer = new char[1024];
                int n;
                while (message.indexOf("</signature>") < 0 && (n = reader.read(buffer)) > 0) {
                    message.append(buffer, 0, n);
                }
                Map<String, String> config = new LinkedHashMap<>();
                Matcher field = FIELD.matcher(message);
                while (field.find()) {
                    config.put(field.group(1), field.group(2));
                }
                boolean accepted = message.toString().startsWith("POST ") && config.containsKey("ssid");
                OutputStream out = socket.getOutputStream();
                out.write((accepted ? "HTTP/1.1 200 OK\r\n\r\n" : "HTTP/1.1 400 Bad Request\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (accepted) {
                    received.add(config);
                }
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /** The next settings a client wrote and the camera accepted, or null after timeoutMs. */
    public Map<String, String> nextConfig(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        CameraAccessPoint accessPoint = new CameraAccessPoint(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        while (true) {
            Map<String, String> config = accessPoint.nextConfig(Long.MAX_VALUE);
            System.out.println("camera joins Wi-Fi " + config.get("ssid") + ", cloud " + config.get("cloud_ip"));
        }
    }
}
