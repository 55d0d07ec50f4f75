// Stand-in for the host platform's attachment file service: files held in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), TempFileCache.readAll(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return new ByteArrayInputStream(bytes);
    }

    /** The download url of a stored path, relative to the file server. */
    public String getDownloadUrl(String path) {
        return "/attachment/download.do?path=" + path;
    }
}
