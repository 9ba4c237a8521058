/*
 * Shows a right-side assistant panel for one game, listing guide articles as grids of buttons, and
 * opens an article in a web page laid over that panel. onCreate reads saved state from
 * SharedPreferences and builds the panel. loadContent looks for the content JSON and posts the
 * result to the main thread, and renderCache parses that JSON into either collapsible group rows
 * or image-plus-grid blocks. Clicked articles, open groups and the open article URL are written
 * back to preferences as they change, so the next launch restores them. Because onPause finishes
 * the activity, that saved state and the TimedCache are all that outlast a visit.
 */
package cn.brivovia.gamemanager.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.common.message.MessageCallback;
import cn.brivovia.gamemanager.system.page.WebPage;
import cn.brivovia.gamemanager.system.ui.AssistantItemView;
import cn.brivovia.gamemanager.system.ui.BitmapHolder;
import cn.brivovia.gamemanager.system.ui.ConfirmDialog;
import cn.brivovia.gamemanager.system.ui.FixGridLayout;
import cn.brivovia.gamemanager.system.ui.ListViewItemButton;
import cn.brivovia.gamemanager.system.ui.RecyclingImageView;
import cn.brivovia.gamemanager.system.ui.SpinningWheel;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.BitmapUtil;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gameqq.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistantActivity
        extends Activity
        implements MessageCallback {
    /**
     * SharedPreferences keys for the stored JSON of clicked articles and open groups and for the
     * open article URL; keyPrefix is joined with gameId to form the TimedCache key.
     */
    private static String clickedObjKey;
    private static String keyPrefix;
    private static String openDetailObjKey;
    private static String openMenuObjKey;
    /**
     * Keys are article ids that have been tapped, and values are the gameId at that time;
     * addArticleButtons checks only the key to pick the clicked style.
     */
    JSONObject clickedObjects;
    int clickedSelector;
    ColorStateList clickedTextColor;
    private String cacheDir;
    private boolean landscape;
    private Resources resources;
    private int animationDuration;
    /**
     * Null until openArticle first runs, and set back to null when the article is hidden without
     * animation, so callers check it before use.
     */
    WebPage articlePage;
    /**
     * The three row background colours, used in turn by row index modulo 3 in setupGroupRow.
     */
    private int bgColor1;
    private int bgColor2;
    private int bgColor3;
    private Animation inAnimation;
    private LayoutInflater inflater;
    private Animation outAnimation;
    
    static {
        keyPrefix = "assistant_key_prefix=";
        clickedObjKey = "assistant_clicked_obj";
        openMenuObjKey = "assistant_open_menu_obj";
        openDetailObjKey = "assistant_open_detail_obj";
    }
    
    /**
     * Defaults that hold before onCreate: the grid maths divides by columnCount, an empty
     * cachedContent means nothing is loaded yet, and animationDuration is applied to both slide
     * animations.
     */
    public AssistantActivity() {
        columnCount = 2;
        cachedContent = "";
        landscape = false;
        animationDuration = 200;
    }
    
    /**
     * Never returns null: a missing, empty or unparseable stored value all give a new empty
     * object. prefs must already be assigned.
     */
    private JSONObject readClickedObjects() {
        JSONObject o = null;
        String s = prefs.getString(clickedObjKey, "");
        try {
            if (s != null && !"".equals(s)) {
                o = new JSONObject(s);
            } else {
                o = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        if (o == null) {
            o = new JSONObject();
        }
        return o;
    }
    
    /**
     * Same fallback as readClickedObjects, for the open-group key; the result is checked by group
     * type text in addGroupItems.
     */
    private JSONObject readOpenMenuObjects() {
        JSONObject o = null;
        String s = prefs.getString(openMenuObjKey, "");
        try {
            if (s != null && !"".equals(s)) {
                o = new JSONObject(s);
            } else {
                o = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        if (o == null) {
            o = new JSONObject();
        }
        return o;
    }
    
    /**
     * Returns "" when no article was open; addCloseButton treats empty as nothing to reopen.
     */
    private String readDetailUrl() {
        return prefs.getString(openDetailObjKey, "");
    }

    /**
     * commit writes synchronously; the empty string is the "no open article" marker that
     * readDetailUrl and addCloseButton rely on.
     */
    public void clearDetailUrl() {
        prefs.edit().putString(openDetailObjKey, "").commit();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        bgColor1 = resources.getColor(R.color.assistant_bg_color_1);
        bgColor2 = resources.getColor(R.color.assistant_bg_color_2);
        bgColor3 = resources.getColor(R.color.assistant_bg_color_3);
        buttonSelector1 = R.drawable.assistant_button_selector_1;
        buttonSelector2 = R.drawable.assistant_button_selector_2;
        buttonSelector3 = R.drawable.assistant_button_selector_3;
        clickedSelector = R.drawable.assistant_button_clicked_selector;
        textColor1 = resources.getColorStateList(R.color.assistant_button_text_color_selector_1);
        textColor2 = resources.getColorStateList(R.color.assistant_button_text_color_selector_2);
        textColor3 = resources.getColorStateList(R.color.assistant_button_text_color_selector_3);
        clickedTextColor = resources.getColorStateList(R.color.assistant_button_text_color_selector_clicked);
        topBarHeight = resources.getDimensionPixelOffset(R.dimen.top_bar_assistant_height);
        // prefs must be set here, before the three read calls below that use it.
        prefs = getSharedPreferences("BrivoViaClient_assistant", 0);
        // If the extra is missing, gameId is null, and string concatenation turns the cache key
        // into keyPrefix followed by "null".
        gameId = getIntent().getStringExtra("gameId");
        clickedObjects = readClickedObjects();
        openMenuObjects = readOpenMenuObjects();
        detailUrl = readDetailUrl();
        Logger.debug(">>>aaaonCreate");
        inflater = LayoutInflater.from(this);
        inAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
        outAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
        inAnimation.setDuration(animationDuration);
        outAnimation.setDuration(animationDuration);
        menuLayout = (FrameLayout) inflater.inflate(R.layout.assistant_layout_menu, null);
        noNetworkLayout = (LinearLayout) menuLayout.findViewById(R.id.llNetWorkUnavailableNotice);
        noNetworkLayout.setOnClickListener(new NoNetworkClickListener(this));
        loadingWheel = (SpinningWheel) menuLayout.findViewById(R.id.spinningWheel);
        ((Button) noNetworkLayout.findViewById(R.id.btnReload)).setOnClickListener(new ReloadClickListener(this));
        itemMarginLeft = resources.getDimensionPixelOffset(R.dimen.assistant_item_margin_left);
        llButtonWidth = resources.getDimensionPixelOffset(R.dimen.assistant_llbtn_width);
        Display display = getWindowManager().getDefaultDisplay();
        // Orientation picks the image width here, and the landscape flag later picks the row
        // layout in addGroupItems.
        if (!IoUtils.isLandscape(getWindowManager())) {
            imageWidth = resources.getDimensionPixelOffset(R.dimen.assistant_img_width_protrait);
            landscape = false;
        } else {
            imageWidth = resources.getDimensionPixelOffset(R.dimen.assistant_img_width_landspace);
            landscape = true;
        }
        // Derived widths, e.g. imageWidth 300 and llButtonWidth 60 give contentWidth 300 and
        // totalWidth 360.
        contentWidth = imageWidth;
        totalWidth = imageWidth + llButtonWidth;
        buttonHeight = resources.getDimensionPixelOffset(R.dimen.assistant_listview_item_btn_height);
        buttonPadding = resources.getDimensionPixelOffset(R.dimen.assistant_listview_item_btn_padding);
        itemHeight = resources.getDimensionPixelOffset(R.dimen.assistant_item_height);
        cacheDir = (new StringBuilder()).append(AppHelper.getWebImagesDir(this).getAbsolutePath()).append("/assistant/").toString();
        File cacheDirFile = new File(cacheDir);
        // mkdirs creates any missing parents; its result is ignored, and loadIcon simply finds no
        // cached files if creation failed.
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        // A full-screen blank view is the content root so taps outside the panel reach
        // CoverClickListener, the same listener the hide button gets; the tint is only applied
        // above SDK 10.
        View view = new View(this);
        if (Build.VERSION.SDK_INT > 10) {
            view.setBackgroundColor(resources.getColor(R.color.transparent_35));
        }
        view.setOnClickListener(new CoverClickListener(this));
        setContentView(view);
        ((RelativeLayout) menuLayout.findViewById(R.id.top_bar_linearlayout)).findViewById(R.id.btnHeaderBarBack).setVisibility(8);
        ((TextView) menuLayout.findViewById(R.id.tvHeaderBarTitle)).setText(R.string.assistant_text);
        Button hideButton = (Button) menuLayout.findViewById(R.id.hideBtn);
        hideButton.setText(resources.getText(R.string.assistant_hide_btn_text));
        hideButton.setVisibility(0);
        hideButton.setOnClickListener(new CoverClickListener(this));
        Button goButton = (Button) menuLayout.findViewById(R.id.goBtn);
        goButton.setVisibility(0);
        goButton.setText(resources.getText(R.string.assistant_go_btn_text));
        goButton.setOnClickListener(new GoClickListener(this));
        // Wrap width and match-parent height, then an explicit width: e.g. imageWidth 300,
        // llButtonWidth 60 and margin 10 give 380; on a display at most 340 px wide it becomes 370
        // with a 10 px left margin.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-2, -1);
        int panelWidth = imageWidth + llButtonWidth + itemMarginLeft * 2;
        if (display.getWidth() <= 340) {
            int margin = resources.getDimensionPixelOffset(R.dimen.assistant_item_margin_left);
            panelParams.width = panelWidth - margin;
            panelParams.leftMargin = margin;
        } else {
            panelParams.width = panelWidth;
        }
        // 53 is Gravity.TOP | Gravity.RIGHT, which pins the panel to the top-right corner.
        panelParams.gravity = 53;
        addContentView(menuLayout, panelParams);
        contentView = menuLayout.findViewById(R.id.contentScrollView);
        ((FrameLayout.LayoutParams) contentView.getLayoutParams()).topMargin = topBarHeight;
        // setAnimation plays the slide-in when the panel is first drawn, and MenuAnimationListener
        // receives its events.
        inAnimation.setAnimationListener(new MenuAnimationListener(this));
        menuLayout.setAnimation(inAnimation);
    }
    
    /**
     * Key code 4 is the back key. It closes a visible article first and only otherwise hides the
     * menu; the event is reported as consumed in both cases.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == 4) {
            if (articlePage == null || articlePage.getView().getVisibility() != 0) {
                hideMenu();
            } else {
                setArticleVisible(false, true);
                clearDetailUrl();
            }
        } else {
            flag = super.onKeyUp(keyCode, event);
        }
        return flag;
    }
    
    /**
     * outAnimation is shared with setArticleVisible, so the listener is set again here to make
     * HideAnimationListener the one that gets the end event.
     */
    final void hideMenu() {
        outAnimation.setAnimationListener(new HideAnimationListener(this));
        menuLayout.startAnimation(outAnimation);
    }
    
    /**
     * The second flag selects the animated path. Without animation, showing just makes the page
     * visible, while hiding also destroys the page, detaches it and nulls articlePage. articlePage
     * must be non-null on entry.
     */
    final void setArticleVisible(boolean visible, boolean clearPage) {
        if (clearPage) {
            Animation animation;
            if (visible) {
                animation = inAnimation;
            } else {
                animation = outAnimation;
            }
            // The same animation objects drive the panel, so this replaces whatever listener they
            // carried before.
            animation.setAnimationListener(new ShowAnimationListener(this, visible));
            articlePage.getView().startAnimation(animation);
        } else if (visible) {
            articlePage.getView().setVisibility(0);
        } else {
            articlePage.getView().setVisibility(8);
            articlePage.destroy();
            menuLayout.removeView(articlePage.getView());
            articlePage = null;
        }
    }
    
    /**
     * Content is drawn only when the JSON has "groupType". With a "strategy" array, groupType 1
     * builds group rows and 0 builds strategy blocks; any other value adds nothing but still swaps
     * the spinner for the content view. Parse and type errors are only logged, and the views are
     * left as they were.
     */
    final void renderCache() {
        boolean empty = isEmpty(cachedContent);
        try {
            if (!empty) {
                JSONObject cacheJSONObject = new JSONObject(cachedContent);
                Logger.debug(new StringBuilder().append("assistant>mCache>>>").append(cachedContent).toString());
                if (cacheJSONObject.has("groupType")) {
                    if (cacheJSONObject.has("strategy")) {
                        if (cacheJSONObject.getInt("groupType") == 1) {
                            addGroupItems(cacheJSONObject.getJSONArray("strategy"));
                        } else
                        if (cacheJSONObject.getInt("groupType") == 0) {
                            addStrategyItems(cacheJSONObject.getJSONArray("strategy"));
                        }
                    }
                    loadingWheel.setVisibility(8);
                    noNetworkLayout.setVisibility(8);
                    contentView.setVisibility(0);
                }
            }
        } catch (JSONException  e) {
            e.printStackTrace();
        }
    }
    
    protected void onStop() {
        Logger.debug(">>>aaaonStop");
        super.onStop();
    }
    
    /**
     * Finishing on pause means any interruption closes the assistant; the next launch rebuilds
     * from preferences and the cache.
     */
    protected void onPause() {
        Logger.debug(">>>aaaonPause");
        super.onPause();
        finish();
    }
    
    protected void onDestroy() {
        Logger.debug(">>>aaaonDestroy");
        super.onDestroy();
    }
    
    /**
     * Looks for the content in three places, in order: the in-memory cachedContent, then the
     * TimedCache entry for keyPrefix + gameId, then the network. The outcome is posted to the main
     * thread, so this method is expected to run off it; the caller shows the spinner first.
     */
    final void loadContent() {
        // Content already in memory skips both cache and network and goes straight to posting
        // ContentLoadedTask.
        if (isEmpty(cachedContent)) {
        	final BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        	final TimedCache timedCache = application.getTimedCache();
        	final String cacheKey = keyPrefix + gameId;
        	// With no TimedCache the in-memory value is the only cache, so a new activity fetches
        	// again.
        	if(timedCache != null)
        	{
        		cachedContent = timedCache.get(cacheKey);
        	}
        	
        	if(isEmpty(cachedContent))
        	{
        		  final NetworkType networkType = NetworkUtils.getNetworkType(this);
                  // With no network, only OfflineNoticeTask is posted, and the method returns before
                  // ContentLoadedTask runs.
                  if (networkType == NetworkType.UNAVAILABLE) {
                      AppExecutor.postToMain(new OfflineNoticeTask(this));
                      return;
                  }
                  cachedContent = ApiUrls.getAssistantContent(application, gameId);
                  // Only non-empty responses go into the TimedCache, so an empty reply is fetched
                  // again next time. An empty reply still reaches ContentLoadedTask below.
                  if(timedCache != null && !isEmpty(cachedContent))
                  {
                	  timedCache.put(cacheKey, cachedContent, 3600);
                  }
        	}
        }
        // Reached with content from memory, cache or network, or with an empty value if the fetch
        // returned nothing.
        AppExecutor.postToMain(new ContentLoadedTask(this));
    }
    
    /**
     * Only null and "" count as empty; whitespace or "{}" count as content.
     */
    final boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }
    
    /**
     * The url must contain '/', since lastIndexOf would return -1 and substring(-1) throws. The
     * name keeps its leading slash, e.g. ".../img/a.png" gives "/a.png", which is appended to
     * cacheDir.
     */
    private void loadIcon(String url, ImageView imageView, View defview) {
        String fileName = url.substring(url.lastIndexOf('/'));
        Logger.debug((new StringBuilder()).append("loadImg>1>").append(fileName).toString());
        File file = new File((new StringBuilder()).append(cacheDir).append("/").append(fileName).toString());
        // A cached file is decoded on the calling thread and shown at once, hiding the
        // placeholder; a missing one is handed to ImageLoadTask on a worker with the target file.
        if (file.exists()) {
            imageView.setBackgroundDrawable(loadBitmap(file.getAbsolutePath(), fileName));
            imageView.setVisibility(0);
            if (defview != null) {
                defview.setVisibility(8);
            }
        } else {
            AppExecutor.runOnWorker(new ImageLoadTask(this, url, file, fileName, imageView, defview));
        }
    }
    
    /**
     * Returns null when the path is null, the file is absent or decoding fails; decoding is
     * sampled against imageWidth by itemHeight to limit memory.
     */
    final BitmapDrawable loadBitmap(String path, String fileName) {
        BitmapDrawable result = null;
        if (path != null && NativeUtil.fileExists(path)) {
            Bitmap bitmap = BitmapUtil.decodeSampledBitmap(path, imageWidth, itemHeight);
            if (bitmap != null) {
                result = new BitmapHolder(resources, bitmap);
            }
        }
        return result;
    }
    
    /**
     * Cell width leaves padding on both outer edges and between columns: totalWidth 360, padding
     * 10 and 2 columns give (360 - 30) / 2 = 165. Each entry adds a full-width image and then a
     * grid, and the close button follows the last entry.
     */
    private void addStrategyItems(JSONArray entries) {
        int width = (totalWidth - (1 + columnCount) * buttonPadding) / columnCount;
        LinearLayout contextLL = (LinearLayout) findViewById(R.id.otherView);
        LinearLayout.LayoutParams contextLP = (LinearLayout.LayoutParams) contextLL.getLayoutParams();
        contextLP.leftMargin = itemMarginLeft;
        contextLP.rightMargin = itemMarginLeft;
        int tempWidth = totalWidth;
        LinearLayout imgView = (LinearLayout) findViewById(R.id.imgLl);
        resources.getDimensionPixelOffset(R.dimen.assistant_item_height);
        for (int i = 0; i < entries.length(); i++) {
            try {
                JSONObject entry = entries.getJSONObject(i);
                FrameLayout.LayoutParams imgLP = new FrameLayout.LayoutParams(-1, -2);
                imgLP.bottomMargin = itemMarginLeft;
                RecyclingImageView aimg = new RecyclingImageView(this);
                // The image is added before any field is read, so an entry whose later fields fail
                // to parse still leaves its image view in place.
                imgView.addView(aimg, imgLP);
                if (entry.has("iconUrl")) {
                    loadIcon(entry.getString("iconUrl"), aimg, null);
                }
                FixGridLayout fgl = new FixGridLayout(this);
                fgl.setCellHeight(buttonHeight);
                fgl.setCellWidth(width);
                fgl.setPadding(buttonPadding);
                fgl.setColumns(columnCount);
                // Grid height stays match-parent unless "level" is present, in which case it is
                // the computed height of the button rows.
                FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(tempWidth, -1);
                if (entry.has("level")) {
                    JSONArray childrens = entry.getJSONArray("level");
                    gridParams.height = addArticleButtons(childrens, fgl, width, buttonSelector3, textColor3);
                }
                contextLL.addView(fgl, gridParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addCloseButton(contextLL);
    }
    
    /**
     * Each entry becomes a row wrapped in an AssistantItemView, coloured by its index. Rows whose
     * type text was saved as open are reopened by a simulated tap without animation, which
     * restores the previous layout.
     */
    private void addGroupItems(JSONArray entries) {
        LinearLayout contextLL = (LinearLayout) findViewById(R.id.otherView);
        LinearLayout.LayoutParams contextLP = (LinearLayout.LayoutParams) contextLL.getLayoutParams();
        contextLP.leftMargin = itemMarginLeft;
        contextLP.rightMargin = itemMarginLeft;
        // Width passed to AssistantItemView: imageWidth 300 and llButtonWidth 60 give 660.
        int ww = imageWidth * 2 + llButtonWidth;
        for (int i = 0; i < entries.length(); i++) {
            LinearLayout item = null;
            try {
                JSONObject entry = entries.getJSONObject(i);
                if (landscape) {
                    item = (LinearLayout) inflater.inflate(R.layout.assistant_listview_item_landspace, null);
                } else {
                    item = (LinearLayout) inflater.inflate(R.layout.assistant_listview_item, null);
                }
                RecyclingImageView img = (RecyclingImageView) item.findViewById(R.id.ivIcon);
                View defView = item.findViewById(R.id.defultImgView);
                if (entry.has("iconUrl")) {
                    loadIcon(entry.getString("iconUrl"), img, defView);
                }
                LinearLayout rl = (LinearLayout) item.findViewById(R.id.llBtn);
                TextView type = (TextView) item.findViewById(R.id.tvText);
                // Entries without "type" keep "", so all of them share the same open-group key.
                String typeTxt = "";
                if (entry.has("type")) {
                    typeTxt = entry.getString("type");
                    type.setText(typeTxt);
                }
                FixGridLayout fgl = (FixGridLayout) item.findViewById(R.id.menuView);
                // A missing "level" becomes an empty array, and setupButtonGrid then still reports
                // at least itemHeight.
                int levelHeight = setupGroupRow(rl, fgl, entry.has("level") ? entry.getJSONArray("level") : new JSONArray(), i);
                AssistantItemView aiv = new AssistantItemView(this, rl,  item.findViewById(R.id.ivIcon), item.findViewById(R.id.menuView), (CheckBox) item.findViewById(R.id.checkbox_help), ww, itemHeight, contentWidth, levelHeight, typeTxt);
                aiv.setCallback(this);
                contextLL.addView(aiv);
                aiv.attachContent(item);
                if (openMenuObjects.has(typeTxt)) {
                	aiv.setNeedAnimation(false);
                    aiv.onClick(aiv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addCloseButton(contextLL);
    }
    
    /**
     * Index modulo 3 picks the palette: rows 0 to 4 get sets 1, 2, 3, 1, 2. The return value is
     * the grid height from setupButtonGrid.
     */
    private int setupGroupRow(LinearLayout rl, FixGridLayout fgl, JSONArray childrens, int i) {
        int bgColor = bgColor3;
        int btnSelector = buttonSelector3;
        ColorStateList colorStateList = textColor3;
        if (i % 3 == 0) {
            bgColor = bgColor1;
            btnSelector = buttonSelector1;
            colorStateList = textColor1;
        } else if (i % 3 == 1) {
            bgColor = bgColor2;
            btnSelector = buttonSelector2;
            colorStateList = textColor2;
        }
        rl.setBackgroundColor(bgColor);
        return setupButtonGrid(fgl, childrens, btnSelector, colorStateList);
    }
        
    /**
     * Appends the close button and a tip line below the list, then reopens the saved article
     * without animation. Both item builders call it, so the reopen happens once per render.
     */
    private void addCloseButton(LinearLayout contextLL) {
        int marginTop = resources.getDimensionPixelOffset(R.dimen.assistant_btn_margin_top);
        Button button = new Button(this);
        button.setBackgroundDrawable(resources.getDrawable(R.drawable.main_btn_bg_white_selector));
        button.setText(resources.getText(R.string.assistant_close_btn_text));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 12 dp.
        button.setTextSize(1, 12);
        contextLL.addView(button);
        button.setOnClickListener(new CloseButtonListener(this));
        // getLayoutParams returns the params LinearLayout generated in addView, so these edits
        // must come after the addView call above.
        LinearLayout.LayoutParams btnLP = (LinearLayout.LayoutParams) button.getLayoutParams();
        btnLP.topMargin = marginTop;
        btnLP.width = contentWidth;
        // 17 is Gravity.CENTER, which centres the contentWidth-wide button in the list.
        btnLP.gravity = 17;
        button.setLayoutParams(btnLP);
        TextView textView = new TextView(this);
        textView.setText(resources.getText(R.string.assistant_close_tips_text));
        textView.setGravity(17);
        textView.setTextSize(1, 12);
        contextLL.addView(textView);
        LinearLayout.LayoutParams textLP = (LinearLayout.LayoutParams) textView.getLayoutParams();
        textLP.bottomMargin = marginTop;
        textView.setLayoutParams(textLP);
        if (detailUrl != null && !"".equals(detailUrl)) {
            openArticle(detailUrl, false);
        }
    }
    
    /**
     * Unlike addStrategyItems, this subtracts only one padding per column: contentWidth 300,
     * padding 10 and 2 columns give (300 - 20) / 2 = 140. The height returned is never below
     * itemHeight.
     */
    private int setupButtonGrid(FixGridLayout gridView, JSONArray childrens, int btnSelector, ColorStateList colorStateList) {
        int widthDiff = columnCount * buttonPadding;
        int newItemWidth = (contentWidth - widthDiff) / columnCount;
        // Relies on the grid already having layout params from the inflated row layout it came
        // from.
        ViewGroup.LayoutParams gridParams = gridView.getLayoutParams();
        gridParams.width = contentWidth;
        gridView.setLayoutParams(gridParams);
        gridView.setCellHeight(buttonHeight);
        gridView.setCellWidth(newItemWidth);
        gridView.setPadding(buttonPadding);
        gridView.setColumns(columnCount);
        int realHeight = addArticleButtons(childrens, gridView, newItemWidth, btnSelector, colorStateList);
        return realHeight < this.itemHeight ? this.itemHeight : realHeight;
    }
    
    /**
     * Builds one button per child, which needs "article" and "name". The article id goes in the
     * tag for the click listener, and already-clicked ids get the clicked style. A child that
     * fails to parse is logged and leaves a null slot.
     */
    private int addArticleButtons(JSONArray childrens, FixGridLayout gridView, int newItemWidth, int btnSelector, ColorStateList colorStateList) {
        ListViewItemButton buttons[] = new ListViewItemButton[childrens.length()];
        for (int i = 0; i < buttons.length; i++) {
            try {
                JSONObject articleItem = childrens.getJSONObject(i);
                String articleId = articleItem.getString("article");
                buttons[i] = new ListViewItemButton(this, null);
                if (clickedObjects.has(articleId)) {
                    buttons[i].setBackgroundResource(clickedSelector);
                    buttons[i].setTextColor(clickedTextColor);
                } else {
                    buttons[i].setBackgroundResource(btnSelector);
                    buttons[i].setTextColor(colorStateList);
                }
                buttons[i].setFocusable(false);
                buttons[i].setId(i + 1008611);
                buttons[i].setText(articleItem.getString("name"));
                buttons[i].setTag(articleId);
                buttons[i].setEllipsize(TextUtils.TruncateAt.END);
                buttons[i].setSingleLine();
                buttons[i].setHeight(buttonHeight);
                buttons[i].setWidth(newItemWidth);
                gridView.addView(buttons[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Listeners are added in a second pass, skipping the null slots.
        for (int i = 0; i < buttons.length; i++) {
            // An entry that failed to parse above has no button.
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(new ArticleClickListener(this));
            }
        }
        // Height is ceil(count / columns) rows of buttonHeight plus buttonPadding each: 5 buttons,
        // 2 columns, 40 and 10 give 3 rows, so 150. Zero children give 0, and failed children
        // still count.
        int result;
        if (buttons.length % columnCount == 0) {
            result = (buttons.length / columnCount) * buttonHeight + buttonPadding * (buttons.length / columnCount);
        } else {
            result = (1 + buttons.length / columnCount) * buttonHeight + buttonPadding * (1 + buttons.length / columnCount);
        }
        return result;
    }

    final void openArticle(String url, boolean needAnimation) {
        detailUrl = url;
        saveDetailUrl(detailUrl);
        url = new StringBuilder().append(url).append("&action=detail_news&a1=glzs&a2=").append(url).append("&a3=").append(gameId).append("&from=client").toString();
        if (!url.startsWith("http://")) {
            url = (new StringBuilder()).append("file://").append(BrivoViaClientApplication.getInstance().getWebRootPath()).append("/article/detail.html?id=").append(url).toString();
        }
        Logger.debug((new StringBuilder()).append("assistant_url>>").append(url).toString());
        // The page is created once and reused. It is added to fill the panel, then re-pinned
        // top-right (53) at the same width as the panel itself.
        if (articlePage == null) {
            articlePage = new WebPage(this);
            articlePage.setCallback(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.gravity = 5;
            menuLayout.addView(articlePage.getView(), lp);
            lp = (FrameLayout.LayoutParams) articlePage.getView().getLayoutParams();
            lp.gravity = 53;
            lp.width = imageWidth + llButtonWidth + itemMarginLeft * 2;
            articlePage.getView().setLayoutParams(lp);
        }
        articlePage.loadData(url);
        // needAnimation false, as used by addCloseButton, makes the page appear at once without
        // sliding.
        setArticleVisible(true, needAnimation);
    }

    /**
     * Stores the raw url synchronously; readDetailUrl returns it on the next launch until
     * clearDetailUrl blanks it.
     */
    public void saveDetailUrl(String url) {
        prefs.edit().putString(openDetailObjKey, url).commit();
    }
    
    /*
     * 关闭确定框
     */
    final void showCloseDialog() {
        // The dialog is created lazily and reused, and its texts and callback are set again on
        // every call; DialogConfirmListener receives the result.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
        }
        confirmDialog.setTitleText("\u5173\u95ed\u52A9\u624B");
        confirmDialog.setLeftButtonText("\u53D6\u6D88");
        confirmDialog.setRightButtonText("\u786E\u5B9A");
        confirmDialog.setContent("\u786E\u5B9A\u5173\u95ED\uFF1F\n\u53EF\u5728\u7231\u73A9\u5BA2\u6237\u7AEF\uFF0D\u8BBE\u7F6E\u4E2D\u518D\u6B21\u5F00\u542F\u3002");
        confirmDialog.setCallback(new DialogConfirmListener(this));
        confirmDialog.display(true, false);
    }
    
    @Override
    public void onClose() {
        hideMenu();
    }
    
    @Override
    public void onBack() {
        if (articlePage != null && articlePage.getView().getVisibility() == 0) {
            setArticleVisible(false, true);
            clearDetailUrl();
        }
    }
    
    @Override
    public void onGroupOpened(String groupKey) {
        try {
            openMenuObjects.put(groupKey, gameId);
            prefs.edit().putString(openMenuObjKey, openMenuObjects.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onGroupClosed(String groupKey) {
        if (openMenuObjects.has(groupKey)) {
            openMenuObjects.remove(groupKey);
        }
        prefs.edit().putString(openMenuObjKey, openMenuObjects.toString()).commit();
    }
    
    /**
     * The clicked style comes from clickedObjects only when buttons are built, so a new record
     * shows on the next render.
     */
    public void recordClicked(String articleId) {
        try {
            clickedObjects.put(articleId, gameId);
            prefs.edit().putString(clickedObjKey, clickedObjects.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private int buttonPadding;
    SpinningWheel loadingWheel;
    private int llButtonWidth;
    FrameLayout menuLayout;
    View contentView;
    private int imageWidth;
    private ColorStateList textColor1;
    private ColorStateList textColor2;
    private ColorStateList textColor3;
    private int buttonSelector1;
    private int buttonSelector2;
    private int buttonSelector3;
    private SharedPreferences prefs;
    /**
     * Raw, undecorated url of the open article, or "" when none is open.
     */
    private String detailUrl;
    private ConfirmDialog confirmDialog;
    LinearLayout noNetworkLayout;
    /**
     * Set to 2 in the constructor; every cell-width and row-count calculation divides by it.
     */
    private int columnCount;
    private int itemHeight;
    private int totalWidth;
    private int contentWidth;
    private int buttonHeight;
    private int itemMarginLeft;
    /**
     * Raw content JSON; "" until loadContent fills it from the cache or network.
     */
    String cachedContent;
    String gameId;
    /**
     * Keys are group type texts of rows left expanded, read in onCreate and updated by
     * onGroupOpened and onGroupClosed.
     */
    private JSONObject openMenuObjects;
    private int topBarHeight;
}
