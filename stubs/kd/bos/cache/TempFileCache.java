// Stand-in for the host platform's temp file cache: uploaded files held in memory under a url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        String url = "tempfile/download.do?id=" + sequence.incrementAndGet() + "&name=" + name;
        files.put(url, readAll(in));
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("no temp file at " + url);
        }
        return new ByteArrayInputStream(bytes);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
