/*
 * Runs the system ping command against a host on a small thread pool, parses its packet counts and
 * round-trip times from the text output, and reports any loss to Firebase. pingDomain queues a
 * task that calls performPing, which runs ping with an argument array, reads its standard output
 * line by line and returns a map of results. The task logs a summary and, when loss is not "0%",
 * passes those fields to reportErrorToFirebase. That method adds the network type, Wi-Fi signal
 * level and an error category, writes a record under "ping_errors" in the Realtime Database, and
 * logs an Analytics event. Calls return at once, so results appear only in logs and Firebase;
 * shutdown stops the shared pool.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtility {
    private static final String TAG = "PingUtility";
    /**
     * Passed to ping's -s option as the payload size, and also stored in each database record.
     */
    private static final int PACKET_SIZE = 64;
    /**
     * Formatted with Locale.US and one decimal, so the -i argument is always "0.5" and never
     * "0,5".
     */
    private static final float INTERVAL = 0.5f;
    /**
     * Fallback count used when a caller passes a packet count below 1.
     */
    private static final int NUMBER_OF_PACKETS = 4;
    private static final int MAX_RETRIES = 1;
    private static final int READ_TIMEOUT_MS = 10000;
    private final Context context;
    private final DatabaseReference databaseReference;
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * One pool serves every pingDomain call on this instance; tasks run concurrently, not in
     * submission order.
     */
    private final ExecutorService executorService;

    public PingUtility(Context context, FirebaseAnalytics firebaseAnalytics) {
        this.context = context;
        this.firebaseAnalytics = firebaseAnalytics;
        // All reports go to auto-keyed children of the fixed "ping_errors" node; getInstance needs
        // the default FirebaseApp to be initialized first.
        this.databaseReference = FirebaseDatabase.getInstance().getReference("ping_errors");
        // Two core threads, up to four threads, and a queue of ten; extra threads start only once
        // the queue is full, and with every thread busy and ten queued, the default abort policy
        // makes submit throw RejectedExecutionException to the caller.
        this.executorService = new ThreadPoolExecutor(
                2,
                4,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(10)
        );
    }

    public void pingDomain(String domain, int packetCount) {
        // For example, 0 or -3 becomes 4, while 3 stays 3.
        int actualPacketCount = packetCount < 1 ? NUMBER_OF_PACKETS : packetCount;
        executorService.submit(() -> {
            Map<String, Object> result = performPing(domain, actualPacketCount);
            if (result == null) {
                Log.e(TAG, "Ping 结果为空: " + domain);
                return;
            }
            
            // These casts must match the boxed types performPing puts into the map (String,
            // Integer, Double, Long); any other type would throw ClassCastException inside the
            // task.
            String packetLoss = (String) result.getOrDefault("packetLoss", "0%");
            int transmitted = (Integer) result.getOrDefault("transmitted", 0);
            int received = (Integer) result.getOrDefault("received", 0);
            // Lost packet count from the parsed statistics, e.g. 4 sent and 3 received gives 1.
            int packetLossCount = transmitted - received;
            
            double minRtt = (Double) result.getOrDefault("minRtt", 0.0);
            double maxRtt = (Double) result.getOrDefault("maxRtt", 0.0);
            double avgRtt = (Double) result.getOrDefault("avgRtt", 0.0);
            
            // 格式化输出Windows风格的Ping结果
            String windowsStyleOutput = String.format(
                "%s 的 Ping 统计信息:\n" +
                "    数据包: 已发送 = %d，已接收 = %d，丢失 = %d (%s 丢失)，\n" +
                "往返行程的估计时间(以毫秒为单位):\n" +
                "    最短 = %.0fms，最长 = %.0fms，平均 = %.0fms",
                (String) result.getOrDefault("domain", domain), transmitted, received, packetLossCount, packetLoss,
                minRtt, maxRtt, avgRtt
            );
            
            // The %.0f fields round RTTs to whole milliseconds, so a 0.045 ms average logs as 0ms.
            Log.d(TAG, windowsStyleOutput);

            // Only the exact string "0%" skips reporting; a nonzero exit code with 0% loss is not
            // reported, while the exception path, which keeps "100%", is.
            if (!packetLoss.equals("0%")) {
                reportErrorToFirebase(
                    (String) result.getOrDefault("domain", domain),
                    (String) result.getOrDefault("pingError", "未知错误"),
                    packetLoss,
                    avgRtt,
                    minRtt,
                    maxRtt,
                    (String) result.getOrDefault("rawOutput", ""),
                    (Integer) result.getOrDefault("retryCount", 0),
                    (Long) result.getOrDefault("duration", 0L),
                    (Integer) result.getOrDefault("packetCount", actualPacketCount)
                );
            }
        });
    }

    /**
     * Always returns a map with the same twelve keys, on both success and exception, so callers
     * can read any key with a typed default.
     */
    private Map<String, Object> performPing(String domain, int packetCount) {
        Map<String, Object> result = new HashMap<>();
        long startTime = System.currentTimeMillis();
        String pingError = null;
        double avgRtt = 0.0;
        double minRtt = 0.0;
        double maxRtt = 0.0;
        // Stays "100%" unless a statistics line is parsed, so a run that prints no summary counts
        // as total loss.
        String packetLoss = "100%";
        // 用于存储统计信息
        int transmitted = packetCount;
        int received = 0;
        String line;
        StringBuilder output = new StringBuilder();
        Process process = null;
        try {
            // 构造Ping命令，指定数据包数量、大小和间隔0.5秒
            String command = String.format(Locale.US,
                "ping -c %d -s %d -i %.1f -W 2 %s",
                packetCount,  // 实际的 packetCount
                PACKET_SIZE, // 每个数据包64字节
                INTERVAL,    // 间隔0.5秒
                domain
            );
            Log.d(TAG, "执行命令: " + command);

            // Checked before exec; a leading "-" is rejected so the host cannot be read as a ping
            // option, and the IOException goes to the catch block below.
            if (domain == null || domain.isEmpty() || domain.startsWith("-")) {
                throw new IOException("无效的域名: " + domain);
            }
            // Each array element reaches ping as one argument without a shell; -c sets the count,
            // -s the size, -i the interval and -W the reply wait in seconds.
            String[] commandArgs = {
                "ping",
                "-c", String.valueOf(packetCount),
                "-s", String.valueOf(PACKET_SIZE),
                "-i", String.format(Locale.US, "%.1f", INTERVAL),
                "-W", "2",
                domain
            };
            
            process = Runtime.getRuntime().exec(commandArgs);
            // Only standard output is read, so messages ping writes to standard error do not reach
            // rawOutput.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            
            // Blocks until ping closes its output, which takes at least (count - 1) intervals,
            // e.g. about 1.5 s for 4 packets.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                Log.d(TAG, "Ping输出: " + line);
                
                // 处理统计行，示例: "4 packets transmitted, 4 received, 0% packet loss"
                if (line.contains("packets transmitted") && line.contains("received") && line.contains("packet loss")) {
                    // Traced on "4 packets transmitted, 3 received, 25% packet loss": group 1 is
                    // 4, group 2 is 3, group 3 is 25, giving "25%".
                    Pattern statsPattern = Pattern.compile("(\\d+).*packets.*transmitted.*?(\\d+).*received.*?(\\d+)%.*packet.*loss");
                    Matcher statsMatcher = statsPattern.matcher(line);
                    
                    if (statsMatcher.find()) {
                        transmitted = Integer.parseInt(statsMatcher.group(1));
                        received = Integer.parseInt(statsMatcher.group(2));
                        packetLoss = statsMatcher.group(3) + "%";
                        
                        Log.d(TAG, "解析成功: 发送=" + transmitted + ", 接收=" + received + ", 丢包率=" + packetLoss);
                    }
                }
                
                // 处理RTT统计行，示例: "rtt min/avg/max/mdev = 0.034/0.045/0.064/0.012 ms"
                if (line.contains("rtt min/avg/max/mdev") || line.contains("round-trip min/avg/max")) {
                    // The first slash-separated numeric triple is min/avg/max, e.g.
                    // "0.034/0.045/0.064/0.012" gives min 0.034, avg 0.045 and max 0.064; the mdev
                    // value is ignored.
                    Pattern rttPattern = Pattern.compile("([\\d.]+)/([\\d.]+)/([\\d.]+)");
                    Matcher rttMatcher = rttPattern.matcher(line);
                    
                    if (rttMatcher.find()) {
                        minRtt = Double.parseDouble(rttMatcher.group(1));
                        avgRtt = Double.parseDouble(rttMatcher.group(2));
                        maxRtt = Double.parseDouble(rttMatcher.group(3));
                        Log.d(TAG, "解析RTT: min=" + minRtt + ", avg=" + avgRtt + ", max=" + maxRtt);
                    }
                }
            }
            
            String rawOutput = output.toString();
            // Called only after standard output reaches end-of-stream, so it returns once ping has
            // exited.
            int exitCode = process.waitFor();
            Log.d(TAG, "Ping进程退出码: " + exitCode);
            
            // 丢包率仍为100%但有接收到的数据包时，手动计算
            if (packetLoss.equals("100%") && received > 0) {
                int lost = transmitted - received;
                packetLoss = (int)(((double)lost * 100) / transmitted) + "%";
                Log.d(TAG, "手动计算丢包率: " + packetLoss);
            }
            
            // 检查丢包率并确定最终错误消息
            if (exitCode != 0) {
                pingError = "Ping失败，退出码: " + exitCode;
            } else if (received == 0) {
                // 100%丢包，检查是否是DNS解析问题
                try {
                    // Blocking lookup run on the pool thread only to tell a name that will not
                    // resolve apart from an unreachable host.
                    InetAddress.getByName(domain);
                    // DNS解析成功，可能是其他网络问题
                    pingError = "100% 数据包丢失" + "; DNS解析成功";
                } catch (UnknownHostException e) {
                    // DNS解析失败
                    pingError = "100% 数据包丢失; DNS解析失败: " + e.getMessage();
                }
            } else if (!packetLoss.equals("0%")) {
                // 部分丢包
                pingError = "数据包丢失: " + packetLoss + " (发送=" + transmitted + ", 接收=" + received + ")";
            }

            // Covers process start, the full output read and any DNS lookup above.
            long duration = System.currentTimeMillis() - startTime;
            result.put("domain", domain);
            result.put("pingError", pingError);
            result.put("packetLoss", packetLoss);
            result.put("avgRtt", avgRtt);
            result.put("minRtt", minRtt);
            result.put("maxRtt", maxRtt);
            result.put("rawOutput", rawOutput);
            result.put("retryCount", 0);
            result.put("duration", duration);
            result.put("packetCount", packetCount);
            result.put("transmitted", transmitted);
            result.put("received", received);
            
            return result;
        } catch (IOException | InterruptedException e) {
            // packetLoss and the counters keep whatever was parsed before the exception, usually
            // "100%", so pingDomain still reports it; rawOutput holds only the exception message,
            // which may be null.
            pingError = "异常: " + e.getMessage();
            String errorOutput = e.getMessage();
            Log.e(TAG, "Ping异常", e);

            long duration = System.currentTimeMillis() - startTime;
            result.put("domain", domain);
            result.put("pingError", pingError);
            result.put("packetLoss", packetLoss);
            result.put("avgRtt", avgRtt);
            result.put("minRtt", minRtt);
            result.put("maxRtt", maxRtt);
            result.put("rawOutput", errorOutput);
            result.put("retryCount", 0);
            result.put("duration", duration);
            result.put("packetCount", packetCount);
            result.put("transmitted", transmitted);
            result.put("received", received);
            
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared by waitFor's exception so the pool thread
                // can still see it.
                Thread.currentThread().interrupt();
            }
            return result;
        } finally {
            // Ends the process and closes its streams, after a normal run or an exception.
            if (process != null) {
                // Runs on every path, including an early IOException, where process is still null.
                process.destroy();
            }
        }
    }

    /**
     * Called on the pool thread; it blocks for DNS when loss is "100%" and only enqueues the
     * database write.
     */
    private void reportErrorToFirebase(String domain, String error, String packetLoss, double avgRtt, 
                                      double minRtt, double maxRtt, String rawOutput, int retryCount, 
                                      long duration, int packetCount) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network, reported as "No Network" with signal "Unknown".
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        String networkType = networkInfo != null ? networkInfo.getTypeName() : "No Network";

        String signalStrength = "Unknown";
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int rssi = wifiManager.getConnectionInfo().getRssi();
                // calculateSignalLevel returns 0 to 4 for 5 levels, so the text ranges from "0/5"
                // to "4/5"; non-Wi-Fi networks keep "Unknown".
                signalStrength = WifiManager.calculateSignalLevel(rssi, 5) + "/5";
            }
        }

        String errorType = "UNKNOWN";
        // Exact string matches decide the category; "0%" would stay UNKNOWN, but pingDomain does
        // not call this method for "0%".
        if (packetLoss.equals("100%")) {
            errorType = "FULL_PACKET_LOSS";
            // A name that does not resolve turns FULL_PACKET_LOSS into DNS_FAILURE.
            try {
                InetAddress.getByName(domain);
            } catch (UnknownHostException e) {
                errorType = "DNS_FAILURE";
            }
        } else if (!packetLoss.equals("0%")) {
            errorType = "PARTIAL_PACKET_LOSS";
        }

        Map<String, Object> firebaseData = new HashMap<>();
        firebaseData.put("device_model", Build.MODEL);
        firebaseData.put("os_version", Build.VERSION.RELEASE);
        firebaseData.put("domain", domain);
        firebaseData.put("error_message", error);
        firebaseData.put("error_type", errorType);
        firebaseData.put("packet_loss", packetLoss);
        firebaseData.put("avg_rtt", avgRtt);
        firebaseData.put("min_rtt", minRtt);
        firebaseData.put("max_rtt", maxRtt);
        firebaseData.put("network_type", networkType);
        firebaseData.put("signal_strength", signalStrength);
        firebaseData.put("packet_count", packetCount);
        firebaseData.put("packet_size", PACKET_SIZE);
        firebaseData.put("interval", INTERVAL);
        firebaseData.put("retry_count", retryCount);
        firebaseData.put("duration_ms", duration);
        // Device clock at report time, after the ping and any DNS lookups, not when the ping
        // started.
        firebaseData.put("timestamp", System.currentTimeMillis());
        firebaseData.put("raw_output", rawOutput);

        StringBuilder databaseLog = new StringBuilder();
        databaseLog.append("Firebase Realtime Database Upload:\n");
        for (Map.Entry<String, Object> entry : firebaseData.entrySet()) {
            databaseLog.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        Log.d(TAG, databaseLog.toString());

        // push() makes a new unique child key on the client; setValue is asynchronous and its
        // listeners only log the outcome.
        String key = databaseReference.push().getKey();
        if (key != null) {
            databaseReference.child(key).setValue(firebaseData)
                    .addOnSuccessListener(aVoid -> Log.d(TAG, "Error reported to Firebase: " + domain))
                    .addOnFailureListener(e -> Log.e(TAG, "Failed to report error: " + e.getMessage()));
        }

        // The Analytics event carries only these four string fields; RTTs, counts and raw output
        // go only to the database.
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("error_message", error);
        bundle.putString("packet_loss", packetLoss);
        bundle.putString("error_type", errorType);

        StringBuilder analyticsLog = new StringBuilder();
        analyticsLog.append("Firebase Analytics Event:\n");
        analyticsLog.append("Event: ").append("ping_error").append("\n");
        for (String bundleKey : bundle.keySet()) {
            analyticsLog.append(bundleKey).append(": ").append(bundle.get(bundleKey)).append("\n");
        }
        Log.d(TAG, analyticsLog.toString());
        firebaseAnalytics.logEvent("ping_error", bundle);
    }

    /**
     * Lets queued pings finish for up to 60 seconds, then interrupts them; a ping still reading
     * its output is not stopped by this.
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the pool is stopped at once and the flag is
            // set again for the caller.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
