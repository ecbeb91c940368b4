package com.elvevik.fenvolin.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 磁盘LRU缓存：每个key的第i个值存为目录下的文件"key.i"，最近使用顺序记在文件的修改时间上
 */
public final class LruDiskCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size;
    private boolean closed;
    // key -> 所有值文件的总大小，按最近使用排序
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(0, 0.75f, true);

    private LruDiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static LruDiskCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("can't create cache dir " + directory);
        }
        LruDiskCache cache = new LruDiskCache(directory, valueCount, maxSize);
        File[] files = directory.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".0")) {
                String key = name.substring(0, name.length() - 2);
                if (cache.allValuesExist(key)) {
                    long length = cache.valuesLength(key);
                    cache.entries.put(key, length);
                    cache.size += length;
                }
            }
        }
        return cache;
    }

    private File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private boolean allValuesExist(String key) {
        for (int i = 0; i < valueCount; i++) {
            if (!valueFile(key, i).exists()) {
                return false;
            }
        }
        return true;
    }

    private long valuesLength(String key) {
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            length += valueFile(key, i).length();
        }
        return length;
    }

    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        if (entries.get(key) == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).setLastModified(now);
        }
        return new Snapshot(key);
    }

    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Long length = entries.remove(key);
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).delete();
        }
        if (length != null) {
            size -= length;
        }
        return length != null;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() throws IOException {
        closed = true;
        entries.clear();
    }

    /**
     * 值文件在commit时已写入磁盘，这里检查缓存是否可用
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
    }

    /**
     * 返回最久未使用的key，去掉它们后缓存不超过ratio*maxSize；不删除
     */
    public synchronized List<String> trimToSize(float ratio) {
        List<String> keys = new ArrayList<String>();
        long target = (long) (maxSize * ratio);
        long remaining = size;
        for (Map.Entry<String, Long> entry : entries.entrySet()) {
            if (remaining <= target) {
                break;
            }
            keys.add(entry.getKey());
            remaining -= entry.getValue();
        }
        return keys;
    }

    private synchronized void completeEdit(String key, File[] tmpFiles) throws IOException {
        checkNotClosed();
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }
        for (int i = 0; i < valueCount; i++) {
            File target = valueFile(key, i);
            target.delete();
            if (tmpFiles[i] != null && !tmpFiles[i].renameTo(target)) {
                throw new IOException("can't commit " + target);
            }
        }
        if (allValuesExist(key)) {
            long length = valuesLength(key);
            entries.put(key, length);
            size += length;
        }
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            it.remove();
            size -= eldest.getValue();
            for (int i = 0; i < valueCount; i++) {
                valueFile(eldest.getKey(), i).delete();
            }
        }
    }

    private void checkNotClosed() throws IOException {
        if (closed) {
            throw new IOException("cache is closed");
        }
    }

    public final class Snapshot {
        private final String key;

        private Snapshot(String key) {
            this.key = key;
        }

        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(valueFile(key, index));
        }
    }

    public final class Editor {
        private final String key;
        private final File[] tmpFiles = new File[valueCount];

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            tmpFiles[index] = new File(directory, key + "." + index + ".tmp");
            return new FileOutputStream(tmpFiles[index]);
        }

        public void commit() throws IOException {
            completeEdit(key, tmpFiles);
        }
    }
}
