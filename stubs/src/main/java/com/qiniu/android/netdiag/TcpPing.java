// Stand-in for the network diagnostics of com.qiniu.android.netdiag, which no registry serves: only what the app calls.
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** "Pings" a host by opening TCP connections to a port, on a thread of its own, and reports the times and the drops. */
public final class TcpPing implements Runnable {
    public interface Callback {
        void complete(Result r);
    }

    public static final class Result {
        public final String ip;
        public final int maxTime;
        public final int minTime;
        public final int avgTime;
        public final int count;
        public final int dropped;

        Result(String ip, int maxTime, int minTime, int avgTime, int count, int dropped) {
            this.ip = ip;
            this.maxTime = maxTime;
            this.minTime = minTime;
            this.avgTime = avgTime;
            this.count = count;
            this.dropped = dropped;
        }
    }

    static final int TIMEOUT_MILLIS = 3000;

    private final String host;
    private final int port;
    private final int count;
    private final Output out;
    private final Callback callback;

    private TcpPing(String host, int port, int count, Output out, Callback callback) {
        this.host = host;
        this.port = port;
        this.count = count;
        this.out = out;
        this.callback = callback;
    }

    public static void start(String host, Output out, Callback callback) {
        start(host, 80, 3, out, callback);
    }

    public static void start(String host, int port, int count, Output out, Callback callback) {
        new Thread(new TcpPing(host, port, count, out, callback), "TcpPing").start();
    }

    @Override
    public void run() {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            out.write("Unknown host " + host);
            callback.complete(new Result("", 0, 0, 0, count, count));
            return;
        }
        String ip = address.getHostAddress();
        out.write("connect to " + ip + ":" + port);
        int max = 0, min = Integer.MAX_VALUE, total = 0, dropped = 0;
        for (int i = 0; i < count; i++) {
            long begin = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), TIMEOUT_MILLIS);
                int t = (int) (System.currentTimeMillis() - begin);
                out.write("connected to " + ip + ":" + port + ", " + t + "ms");
                max = Math.max(max, t);
                min = Math.min(min, t);
                total += t;
            } catch (IOException e) {
                out.write("connect failed to " + ip + ":" + port + ": " + e.getMessage());
                dropped++;
            }
        }
        int ok = count - dropped;
        callback.complete(new Result(ip, max, ok == 0 ? 0 : min, ok == 0 ? 0 : total / ok, count, dropped));
    }
}
