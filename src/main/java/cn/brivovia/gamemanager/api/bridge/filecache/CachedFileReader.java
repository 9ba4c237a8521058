/*
 * Reads a whole file into a string once and serves later reads of the same path from a
 * process-wide cache. A lock per path makes concurrent first reads of one path wait, so the file
 * is read and decoded only once, while other paths proceed in parallel. Empty or unreadable files
 * are not cached and give null, so the next call tries again.
 */
package cn.brivovia.gamemanager.api.bridge.filecache;

import cn.brivovia.gamemanager.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CachedFileReader {

	/**
	 * Maps path to decoded content. Nothing here removes entries, so a file that changes keeps the
	 * content of its first read.
	 */
	private static final Map contentCache = new ConcurrentHashMap(16, 0.9F, 1);
	
	/**
	 * One lock per path, created on first use. Access is guarded by the map's own monitor because
	 * HashMap is not thread-safe.
	 */
	private static final Map fileLocks = new HashMap(0);
	
    
    private static Lock getFileLock(String path) {
        synchronized (fileLocks) {
            Lock l = (Lock) fileLocks.get(path);
            if (l == null) {
                l = new ReentrantLock();
                fileLocks.put(path, l);
            }
            return l;
        }
    }
	
	public static String readFile(String path, String charset) {
		Lock lock = getFileLock(path);
		lock.lock();
		FileInputStream fis = null;
		try {
			// Checked while holding the path's lock, so a caller that waited on the first read
			// finds the content here.
			if(contentCache.containsKey(path)) {
				return (String) contentCache.get(path);
			}
			fis = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];  
		    int len = 0;
		    while((len = fis.read(bytes)) != -1) {
		        bos.write(bytes, 0, len);
		    }
		    // An empty file falls through to return null and is not cached.
		    if(bos.size() > 0) {
			    String content = bos.toString(charset);
			    contentCache.put(path, content);
			    return content;
		    }
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
			IoUtils.closeQuietly(fis);
		}
		return null;
	}
}
