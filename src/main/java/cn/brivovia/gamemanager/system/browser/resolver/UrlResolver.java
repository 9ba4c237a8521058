package cn.brivovia.gamemanager.system.browser.resolver;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps a template URL under the web root to the file that serves it: the downloaded template
 * when it exists, else the copy bundled in the assets under "html/". Other URLs pass unchanged.
 */
public class UrlResolver {

    private final String webRoot;
    private final AssetManager assets;

    public UrlResolver(String webRoot, AssetManager assets) {
        this.webRoot = webRoot;
        this.assets = assets;
    }

    public String resolve(String url) {
        if (url == null || webRoot == null) {
            return url;
        }
        String path = url.startsWith("file://") ? url.substring(7) : url;
        // The added slash stops a sibling directory whose name starts with the root's name from
        // matching.
        if (!path.startsWith(webRoot + "/")) {
            return url;
        }
        int end = path.length();
        int q = path.indexOf('?');
        int h = path.indexOf('#');
        if (q != -1) end = q;
        // Example: /root/a.html?x=1#top ends at the '?', so the file is /root/a.html. When '#'
        // comes before '?', the fragment start wins.
        if (h != -1 && h < end) end = h;
        String file = path.substring(0, end);
        // Without an AssetManager there is nothing to fall back to, so the URL is returned as
        // given.
        if (new File(file).exists() || assets == null) {
            return url;
        }
        String asset = "html" + file.substring(webRoot.length());
        try {
            // The asset is opened only to check that it exists, then closed at once.
            InputStream in = assets.open(asset);
            in.close();
            return "file:///android_asset/" + asset + path.substring(end);
        } catch (IOException e) {
            return url;
        }
    }
}
