package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's file service: file contents kept in memory by path.
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(String path, byte[] content) {
        files.put(path, content.clone());
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            throw new IllegalStateException("文件不存在：" + path);
        }
        return new ByteArrayInputStream(content);
    }
}
