/*
 * setArguments turns the JSON into a list of non-empty urls, builds one ImageView per url up front
 * and hands them to a ViewPager through a fixed-array adapter. The indicator mirrors the current
 * page. For each url, load either decodes a local path at once, reuses a cached download, or
 * fetches on a worker and decodes back on the main thread.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.ui.SlideShowPageIndicator;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen pictures (PAGE_ID_SLIDE_SHOW) from a page script's showSlideShow JSON:
 * {"images": [url or {"url": url}, ...], "index": first shown}. Local files (path or file: URL)
 * are shown at once; http pictures are fetched into the web images folder first. A tap closes the
 * page.
 */
public class SlideShowPage extends BasePage implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Kept in input order; page i of the pager shows urls[i].
     */
    final List<String> urls = new ArrayList<String>();
    private final ViewPager pager;
    private final SlideShowPageIndicator indicator;

    public SlideShowPage(Context context) {
        super(context, R.layout.native_slide_show_page);
        pager = (ViewPager) findView(R.id.vpSlideShow);
        indicator = (SlideShowPageIndicator) findView(R.id.slideShowIndicator);
    }

    @Override
    public void setArguments(Object args) {
        // Any argument that is not a JSONObject, null included, becomes an empty object and yields
        // zero pages.
        JSONObject json = args instanceof JSONObject ? (JSONObject) args : new JSONObject();
        JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject o = images.optJSONObject(i);
            // An object element contributes its url field, and any other element is read as a
            // string. Empty results are dropped, so positions in urls can differ from positions in
            // images.
            String url = o != null ? o.optString("url") : images.optString(i);
            if (url != null && url.length() > 0) {
                urls.add(url);
            }
        }
        // All views are created now and kept. The adapter only adds them to the container and
        // removes them, so a loaded image survives being scrolled off.
        final ImageView[] pages = new ImageView[urls.size()];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new ImageView(context);
            pages[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            pages[i].setOnClickListener(this);
            load(urls.get(i), pages[i]);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(this);
        indicator.setCount(pages.length);
        // Clamps the index to [0, count-1]. Example: with 3 pictures, 7 becomes 2 and -1 becomes
        // 0. With no pictures, min gives -1 and max then gives 0.
        int index = Math.max(0, Math.min(json.optInt("index", 0), pages.length - 1));
        pager.setCurrentItem(index);
        indicator.setCurrentItem(index);
    }

    private void load(final String url, final ImageView view) {
        if (!url.startsWith("http")) {
            show(view, url.startsWith("file://") ? url.substring("file://".length()) : url);
            return;
        }
        // The name is built from the url's hashCode in hex, so the same url maps to the same cache
        // file on every call.
        final File file = new File(AppHelper.getWebImagesDir(context),
                "slide_" + Integer.toHexString(url.hashCode()) + ".img");
        // A file already downloaded is shown without any network call.
        if (file.isFile()) {
            show(view, file.getPath());
            return;
        }
        AppExecutor.runOnWorker(new Runnable() {
            @Override
            public void run() {
                // If the download fails, nothing is posted and the view stays blank. On success
                // the decode is posted to the main thread, because views may only be touched
                // there.
                if (ApiUrls.downloadFile(url, file, null)) {
                    AppExecutor.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            show(view, file.getPath());
                        }
                    });
                }
            }
        });
    }

    private void show(ImageView view, String path) {
        // A file that cannot be decoded leaves the view as it is rather than clearing it.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Every picture uses this page as its click listener, so a tap on any picture closes the
        // slide show.
        messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator in step with swipes; setArguments set the starting position.
        indicator.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
