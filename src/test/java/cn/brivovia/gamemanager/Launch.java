/*
 * Runs the app in Robolectric the way a user would start it. It starts the stub server, points the
 * API host at it, fakes a Wi-Fi network and a mounted external storage with free space, and wires
 * the download service into the same JVM. It then builds the first activity from a launcher
 * intent, or from a market URI given with -Duri. After that it lets time pass up to three times,
 * follows each activity started in that time, and for each screen prints the visible text and
 * writes a 480x800 PNG.
 */
package cn.brivovia.gamemanager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanager.activity.UserGuideActivity;
import cn.brivovia.gamemanager.activity.LaunchMarketActivity;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.system.monitor.ReceiverRegistrar;
import cn.brivovia.gamemanager.system.service.DownloadService;
import cn.brivovia.stub.StubServer;

/**
 * The start command (see README): starts the app in Robolectric from its launcher intent (or a market URI),
 * with the stub server running, prints what each screen shows and saves screenshots under target/.
 * Not a test: run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the screen the screenshots show, so the pages lay out for it
public class Launch {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        // start returns the server's base URL, which is stored as the API host so every request
        // the app builds goes to the stub.
        String base = server.start();
        try {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, base).commit();
            app.setNetworkType(NetworkType.WIFI);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The storage directory is given 100000 blocks, all free and available, so free-space
            // checks before a download pass.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
            // The host's part: the download process and its receivers run in this JVM.
            DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
            // The app's message sender is bound straight to the service's binder, so messages to
            // the download process reach this in-JVM service.
            app.getMessageSender().setMessenger(new Messenger(service.onBind(null)));
            // Registers the app's broadcast receivers, which would otherwise be missing because no
            // manifest-driven process start takes place here.
            new ReceiverRegistrar().registerReceivers();
            String uri = System.getProperty("uri", "");
            Intent intent;
            Class<? extends Activity> first;
            // A -Duri value opens LaunchMarketActivity with an ACTION_VIEW intent; otherwise the
            // run starts from the launcher intent at UserGuideActivity.
            if (uri.length() > 0) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                first = LaunchMarketActivity.class;
            } else {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                first = UserGuideActivity.class;
            }
            String request = System.getProperty("request", "");
            if (request.length() > 0) {
                // A -Drequest value travels as the "request" extra on the first intent.
                intent.putExtra("request", request);
            }
            Activity activity = Robolectric.buildActivity(first, intent).setup().get();
            show(activity, "1");
            // Screens 2 to 4 are each tried once; a round that starts no activity is skipped, so
            // screenshot numbers can have gaps, e.g. screen-1 and screen-3 only.
            for (int i = 2; i <= 4; i++) {
                // The guide's worker really sleeps before it moves on; the looper's clock is fake.
                Thread.sleep(1500);
                // Runs the main looper's delayed tasks up to 3 seconds ahead, after the real sleep
                // has let the worker post them.
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    continue;
                }
                // The started activity's class comes from the intent's component name, so the next
                // screen is whatever the app started, not a fixed list.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
                show(activity, String.valueOf(i));
            }
        } finally {
            // The server is stopped even when a screen fails to build or draw.
            server.stop();
        }
    }

    private static void show(Activity activity, String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + step + ": " + activity.getClass().getSimpleName());
        print(root, "  ");
        // The bitmap size matches the w480dp-h800dp qualifier set on the class.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The view is measured and laid out at exactly 480x800 before drawing, so the picture
        // fills the bitmap whatever state the window is in.
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist or
        // FileOutputStream throws.
        File file = new File("target/screen-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The same indent is passed down, so nested text prints as a flat list in tree
                // order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
