/*
 * Turns a requested path into a file path: an existing absolute path is kept, and anything else is
 * joined to rootPath with exactly one slash between them.
 */
package cn.brivovia.gamemanager.api.bridge.filecache;

import java.io.File;

/**
 * Finds the local file behind a page's file request (XMLHttpRequest on a file: URL): an existing
 * absolute path as it is, any other path under the template root.
 */
public class LocalFileManager {

    private final String rootPath;

    public LocalFileManager(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getFullPath(String path) {
        if (path.startsWith("/") && new File(path).exists()) {
            return path;
        }
        // For example, with root /data/html, both "js/a.js" and a nonexistent "/js/a.js" give
        // /data/html/js/a.js.
        return rootPath + (path.startsWith("/") ? path : "/" + path);
    }
}
