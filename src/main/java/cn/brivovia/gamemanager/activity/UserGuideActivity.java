/*
 * Serves as the entry screen that shows a dated splash image and, once per guide version, a set of
 * swipeable guide pages before starting MainActivity. When MainActivity.mainReady is set, it skips
 * its layout and runs GuideRedirectTask on a worker. Otherwise it loads the splash from stored
 * preferences, starts GuideInitTask on a worker, and posts SplashTimeoutTask after 2000 ms.
 * showSplashOrGuide pads the splash to 500 ms, then either posts GuideDisplayTask (which leads to
 * setupGuidePages) or runs GuideRedirectTask. The Go button, or a left swipe on the last page,
 * calls finishGuideDelayed, which leads to enterMain.
 */
package cn.brivovia.gamemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.touch.TouchConsumer;
import cn.brivovia.gamemanager.system.ui.SlideShowPageIndicator;
import cn.brivovia.gamemanager.util.BitmapUtil;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.ShortcutUtil;
import cn.brivovia.gamemanager.util.WindowStyleUtil;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserGuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnTouchListener {

    /**
     * Set only when the layout branch of onCreate runs.
     */
    BrivoViaClientApplication app;

    View userGuideFrame;

    ImageButton goButton;
    SlideShowPageIndicator pageIndicator;
    private ViewPager viewPager;
    List<View> guidePages;

    /**
     * X position of the last ACTION_DOWN on the pager; onTouch uses it to measure a left swipe.
     */
    private int touchStartX = 0;

    View splashView;
    private ImageView splashImage;

    private String htmlDir;

    /**
     * Static forwarders that let other classes in the package reach the private enterMain and
     * setupGuidePages.
     */
    static void callEnterMain(UserGuideActivity activity, Intent intent, boolean isFromGuide) {
        activity.enterMain(intent, isFromGuide);
    }

    static void callSetupGuidePages(UserGuideActivity activity, String htmlDir, String[] imageFiles) {
        activity.setupGuidePages(htmlDir, imageFiles);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowStyleUtil.apply(getWindow().getDecorView());

        // When main is already ready, no layout is set, and app and the view fields stay null.
        if (MainActivity.mainReady) {
            AppExecutor.runOnWorker(new GuideRedirectTask(this));
        } else {
            setContentView(R.layout.user_guide);
            app = (BrivoViaClientApplication) getApplication();
            userGuideFrame = findViewById(R.id.user_guide_frame);

            pageIndicator = (SlideShowPageIndicator) userGuideFrame.findViewById(R.id.pageIndicator);

            goButton = (ImageButton) userGuideFrame.findViewById(R.id.btnGo);
            goButton.setOnClickListener(this);

            splashView = findViewById(R.id.splash);
            splashImage = (ImageView) findViewById(R.id.splash_image);
            splashView.setOnTouchListener(TouchConsumer.getInstance());

            htmlDir = getFilesDir().getAbsolutePath() + "/html";
            // Must follow the assignments of app and splashView above, since it reads preferences
            // and sets the splash background.
            loadSplashImages();

            AppExecutor.runOnWorker(new GuideInitTask(this, savedInstanceState));

            scheduleAutoAdvance();
        }
    }

    private void scheduleAutoAdvance() {
        // Posts SplashTimeoutTask to the main thread after 2000 ms.
        AppExecutor.postToMainDelayed(2000L, new SplashTimeoutTask(this));
    }

    /**
     * Counts existing shortcuts by name and package, and creates each one only when its count is
     * 0, so repeated calls add no duplicates.
     */
    final void createShortcuts() {
        int appShortcut = ShortcutUtil.countShortcuts(this, getResources().getString(R.string.app_name), getPackageName());
        int mygameShortcut = ShortcutUtil.countShortcuts(this, getString(R.string.mygame_name), getPackageName());

        if (appShortcut == 0) {
            ShortcutUtil.createAppShortcut(this, getResources().getString(R.string.app_name), R.drawable.icon);
        }

        if (mygameShortcut == 0) {
            ShortcutUtil.createMyGameShortcut(this, getResources().getString(R.string.mygame_name),
                    R.drawable.icon_mygame);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 不显示导航图了
        enterMain(intent, false);
    }

    /**
     * Hides the splash, drops its background, and recycles the splash bitmap. It nulls both splash
     * fields, so a second call would dereference null.
     */
    final void releaseSplash() {
        splashView.setVisibility(View.GONE);
        splashView.setBackgroundDrawable(null);
        splashView = null;

        BitmapDrawable bitmapDrawable = (BitmapDrawable) splashImage.getDrawable();
        splashImage.setImageDrawable(null);
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        splashImage = null;
    }

    /**
     * The time is taken just before the wait, so elapsed time is about zero and the calling thread
     * sleeps for roughly 500 ms. If no guide is shown, GuideRedirectTask runs on that same thread.
     */
    final void showSplashOrGuide() {
        long time = System.currentTimeMillis();
        waitMinimumSplash(time);
        if (!showGuideImages()) {
            new GuideRedirectTask(this).run();
        }
    }

    /**
     * 显示引导图，如果没有则返回false
     */
    private boolean showGuideImages() {
        // 检查更新引导图文件夹
        Integer guideVersion = null;
        int versionCode = findLatestGuideVersion();
        int lastVersionCode = app.getPreferences().getInt("tiro_guide_images", -1);
        // With a directory version of 3: a stored value of 2 shows the guide, while a stored 3 or
        // a missing directory (-1) skips it.
        if (versionCode != -1 && versionCode > lastVersionCode) {
            guideVersion = versionCode;
        }

        if (guideVersion != null) {
            // For example, htmlDir + "/tiro_guide_images-3/"; the trailing slash matters because
            // file names are appended directly.
            String guideImageDir = htmlDir + "/tiro_guide_images-" + guideVersion + "/";
            String[] imageFiles = listGuideImages(guideImageDir);
            if (imageFiles != null && imageFiles.length > 0) {

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inTargetDensity = 240;
                    // Equal source and target densities mean the images are decoded without
                    // density scaling.
                    opts.inDensity = 240;

                    final Bitmap startBitmap = BitmapFactory.decodeFile(guideImageDir + "btn_start.png", opts);

                    final String off = guideImageDir + "page_indicator_off.png", on = guideImageDir
                            + "page_indicator_on.png";
                    // The indicator images are optional and stay null when their files are
                    // missing.
                    BitmapDrawable indicatorOff = null, indicatorOn = null;
                    if (NativeUtil.fileExists(off)) {
                        indicatorOff = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(off, opts));
                    }
                    if (NativeUtil.fileExists(on)) {
                        indicatorOn = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(on, opts));
                    }

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(guideImageDir
                            + "bg.png", opts));
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    // View work is posted to the main thread; the display itself happens after
                    // this method returns true.
                    AppExecutor.postToMain(new GuideDisplayTask(this, startBitmap, bitmapDrawable, indicatorOff,
                            indicatorOn, imageFiles, guideImageDir));

                    // 更新最后保存的tiro_guide_images版本号
                    app.getPreferences().edit().putInt("tiro_guide_images", versionCode).commit();

                    return true;
                } catch (Exception e) {
                    // A decode failure falls through to false, and the caller then redirects.
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * 闪屏至少保持500毫秒
     * 
     * @param time
     */
    private void waitMinimumSplash(long time) {
        // For example, 120 ms elapsed gives a 380 ms sleep; 500 ms or more skips sleeping.
        int duration = 500 - (int) (System.currentTimeMillis() - time);
        if (duration > 0) {
            try {
                Thread.sleep(duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在有效期内从文件加载闪屏图
     */
    private void loadSplashImages() {
        Resources resources = getResources();

        SharedPreferences sharedPreferences = app.getPreferences();

        // Both times default to 0, so with nothing stored the expiry check fails and no splash
        // image is loaded.
        long imgStartTime = sharedPreferences.getLong("pref_splash_img_start_time", 0L);
        long imgExpireTime = sharedPreferences.getLong("pref_splash_img_expire_time", 0L);
        long currentTime = System.currentTimeMillis();
        // Valid window: start <= now < expire.
        if (imgStartTime <= currentTime && imgExpireTime > currentTime) {
            String imgFilePath = sharedPreferences.getString("pref_splash_img_path", null);
            String bgImgFilePath = sharedPreferences.getString("pref_splash_img_bg_path", null);
            // Both the image and background paths are required; if either is missing, the splash
            // keeps its layout defaults.
            if (imgFilePath != null && bgImgFilePath != null) {
                FileInputStream imgFileStream = null;
                FileInputStream bgImgFileStream = null;
                try {
                    imgFileStream = new FileInputStream(imgFilePath);
                    bgImgFileStream = new FileInputStream(bgImgFilePath);
                    showSplashImages(imgFileStream, bgImgFileStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Closing here also covers failure while opening the second stream or inside
                    // showSplashImages.
                    IoUtils.closeQuietly(imgFileStream);
                    IoUtils.closeQuietly(bgImgFileStream);
                }
            }
        }
    }

    /**
     * 显示站图
     * 
     * @param imgFileStream 图片
     * @param bgImgFileStream 背景图
     */
    private void showSplashImages(InputStream imgFileStream, InputStream bgImgFileStream) {
        Bitmap bgImg = BitmapFactory.decodeStream(bgImgFileStream);
        BitmapDrawable bgImgDrawable = new BitmapDrawable(bgImg);
        // The background bitmap is tiled in both directions to fill the splash view.
        bgImgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        splashView.setBackgroundDrawable(bgImgDrawable);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The splash image is fitted to the window's visible display frame.
        Bitmap image = BitmapUtil.fitToFrame(frame, BitmapFactory.decodeStream(imgFileStream), true, true);
        splashImage.setImageBitmap(image);

        IoUtils.closeQuietly(imgFileStream);
        IoUtils.closeQuietly(bgImgFileStream);
    }

    /**
     * The htmlDir parameter hides the field and must be the guide directory with a trailing slash,
     * e.g. ".../tiro_guide_images-3/" + "01.png". One page is inflated per image, in array order.
     */
    private void setupGuidePages(String htmlDir, String[] imageFiles) {
        userGuideFrame.setVisibility(View.VISIBLE);

        viewPager = (ViewPager) userGuideFrame.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setOnTouchListener(this);

        LayoutInflater inflater = getLayoutInflater();
        guidePages = new ArrayList<View>(imageFiles.length);
        for (int i = 0; i < imageFiles.length; i++) {
            View view = inflater.inflate(R.layout.user_guide_items, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageBitmap(BitmapFactory.decodeFile(htmlDir + imageFiles[i]));

            guidePages.add(view);
        }

        // Set after guidePages is fully built, since the adapter reads that list.
        viewPager.setAdapter(new GuidePagerAdapter(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGo:
                finishGuideDelayed(null, true);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {
        // The indicator follows the pager only when scrolling settles, not during a drag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pageIndicator.setCurrentItem(viewPager.getCurrentItem());
        }
    }

    /**
     * Set by enterMain; it keeps further swipe moves from starting another exit.
     */
    private boolean finishing = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = (int) event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // For example, a press at x=400 that moves to x=250 is a 150 px left swipe; on
                    // the last page this exits. There is no break, but the fall-through only
                    // reaches default.
                    if (touchStartX - event.getX() > 100 && ((ViewPager) v).getCurrentItem() == guidePages.size() - 1
                            && !finishing) {
                        finishGuideDelayed(null, true);
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false lets the pager still handle every event.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed, including back, so the user can leave only through the guide or a
        // redirect.
        return true;
    }

    /**
     * 返回引导图目录的版本号，没有则返回-1
     */
    public int findLatestGuideVersion() {
        // Returns the number after the last '-' of the first directory that starts with
        // "tiro_guide_images", in whatever order File.list yields names. For example,
        // "tiro_guide_images-7" gives 7. A name without '-', an unparsable number, or a missing
        // htmlDir throws, and the catch then gives -1.
        try {
            File file = new File(htmlDir);
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                String filename = files[i];
                if (filename.startsWith("tiro_guide_images") && new File(file, filename).isDirectory()) {
                    int start = filename.lastIndexOf("-");
                    return Integer.parseInt(filename.substring(start + 1));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String[] listGuideImages(String dir) {
        File file = new File(dir);
        if (file.exists() && file.isDirectory()) {
            String[] paths = file.list(new GuideImageFilter(this));
            // Names are sorted as strings, so "10.png" comes before "2.png".
            Arrays.sort(paths);
            return paths;
        }
        return null;
    }

    private void enterMain(Intent intent, boolean isFromGuide) {
        if (isFromGuide && viewPager != null) {
            int finish = 1;
            // Stat value 0 means the user left from the last page and 1 means earlier, e.g.
            // "guide`0``".
            if ((viewPager.getCurrentItem() + 1) == guidePages.size()) {
                finish = 0;
            }
            BrivoViaClientApplication.getInstance().getStatReporter().countKey("guide`" + finish + "``");
        }

        Intent it = new Intent(this, MainActivity.class);

        if (intent == null) {
            // A null intent falls back to the activity's own launch intent.
            intent = getIntent();
        }

        // Extras are copied only when the activity was not launched from history.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            // 加上extras参数
            it.putExtras(intent);
        }
        startActivity(it);
        // Set before finish so onTouch will not start a second exit.
        finishing = true;
        finish();
    }

    private void finishGuideDelayed(final Intent intent, final boolean isFromGuide) {
        // GuideFinishTask is posted 5000 ms ahead, and enterMain then starts MainActivity and
        // finishes at once.
        AppExecutor.postToMainDelayed(5000L, new GuideFinishTask(this));
        enterMain(intent, isFromGuide);
    }
}
