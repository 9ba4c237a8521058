/*
 * Robolectric tests for MainActivity jobs that reach the stub server or start other components:
 * the report dialog posting to the server, the update check handing a downloaded APK to the
 * installer through both the background and the forced path, and opening the games assistant until
 * the user switches it off. Each test starts from a fresh, resumed MainActivity with the guide
 * marked finished. Messages are sent in UI mode and the main looper is drained before the dialogs
 * are read. The helpers scan the application's started-intent queues for the one intent of
 * interest.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.service.UpgradeService;
import cn.brivovia.gamemanager.util.UpdateChecker;
import cn.brivovia.gameqq.R;

import java.io.FileInputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityServerJobsTest extends StubServerTestBase {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app.setGuideFinished(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the report dialog through SHOW_REPORT_DIALOG, with the game's id, name and version
     * under jsonObj, and idles so the dialog is showing when this returns.
     */
    private void report(String gameId) throws Exception {
        JSONObject game = new JSONObject().put("gameid", gameId).put("gamename", "星海远征").put("gameversion", "2.1");
        app.getMessageCenter().send(MessageType.SHOW_REPORT_DIALOG, new JSONObject().put("jsonObj", game), MessageCenter.MODE_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.reportDialog.isShowing());
    }

    @Test
    public void reportReachesTheServerAndTheDialogClosesWithItsToast() throws Exception {
        report("1001");
        // Submitting with no report type chosen only shows a toast and leaves the dialog open.
        activity.reportDialog.findViewById(R.id.reportButton02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请选择举报内容!", ShadowToast.getTextOfLatestToast());

        RadioButton first = (RadioButton) ((RadioGroup) activity.reportDialog.findViewById(R.id.rgReportTypes)).getChildAt(0);
        first.setChecked(true);
        ((EditText) activity.reportDialog.findViewById(R.id.etReportText)).setText("进不去");
        activity.reportDialog.findViewById(R.id.reportButton02).performClick();
        // A complete report is posted to /tclient/report.html. The dialog closes off the main
        // thread, so the test polls. The type sent is the chosen radio button's text.
        waitFor(() -> !activity.reportDialog.isShowing());
        assertEquals("举报成功,感谢您的反馈!", ShadowToast.getTextOfLatestToast());
        Map<String, String> posted = server.received("/tclient/report.html").get(0).params;
        assertEquals(first.getText().toString(), posted.get("type"));
        assertEquals("进不去", posted.get("info"));
        assertEquals("1001", posted.get("gameId"));
        assertEquals("2.1", posted.get("gameVersion"));

        // A status other than 000000 (unknown game) is a failed report; the dialog starts blank.
        report("999");
        // Reopened, the dialog has neither a selected type nor text, because their concatenation
        // is empty.
        assertEquals("", activity.reportDialog.getSelectedContent() + activity.reportDialog.getReportText());
        first.setChecked(true);
        activity.reportDialog.findViewById(R.id.reportButton02).performClick();
        waitFor(() -> !activity.reportDialog.isShowing());
        assertEquals("举报提交失败,请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes intents from the started-service or started-activity queue, discarding the others,
     * until it finds one for UpgradeService or one typed as an APK. It returns null once the queue
     * is empty, and the discarded intents are gone from the queue.
     */
    private Intent nextStarted(boolean service) {
        Intent intent;
        while ((intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
            if (service ? intent.getComponent().getClassName().equals(UpgradeService.class.getName())
                    : "application/vnd.android.package-archive".equals(intent.getType())) {
                return intent;
            }
        }
        return null;
    }

    /** The installer is opened on a whole APK (a zip) fetched from the server. */
    private void assertInstallerGetsTheApk() throws Exception {
        // Polls for the installer intent, checks that it is VIEW and reads the first two bytes of
        // the file at its data URI path, which must be the PK zip signature.
        final Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = nextStarted(false)) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(Uri.parse(installer[0].getDataString()).getPath())) {
            assertEquals(2, in.read(head));
        }
        assertEquals("PK", new String(head, "US-ASCII"));
    }

    @Test
    public void updateCheckShowsTheDialogAndBothDownloadsHandTheApkToTheInstaller() throws Exception {
        // The check's dialog appears asynchronously, so the test waits until upgradeDialog exists
        // and is showing.
        new UpdateChecker(activity).check(true);
        waitFor(() -> activity.upgradeDialog != null && activity.upgradeDialog.isShowing());

        // Normal upgrade, "更新": the background download in UpgradeService.
        activity.upgradeDialog.findViewById(R.id.btnConfirmRight).performClick();
        // Update starts UpgradeService with an appUrl under the server's /apk/ path. Robolectric
        // only records started services, so the service is built and given the start command by
        // hand.
        Intent start = nextStarted(true);
        String appUrl = start.getStringExtra("appUrl");
        assertTrue(appUrl, appUrl.startsWith(server.getBaseUrl() + "/apk/"));
        Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
        assertInstallerGetsTheApk();

        // Forced upgrade, "更新": the foreground download with its progress dialog.
        JSONObject offer = new JSONObject().put("description", "必须更新").put("appUrl", appUrl).put("force", true);
        app.getMessageCenter().send(MessageType.SHOW_UPGRADE_MESSAGE_BOX, offer, MessageCenter.MODE_UI);
        shadowOf(Looper.getMainLooper()).idle();
        activity.upgradeDialog.findViewById(R.id.btnConfirmRight).performClick();
        assertInstallerGetsTheApk();
        assertFalse(activity.isFinishing());
    }

    /**
     * Drains the started-activity queue until it finds an AssistantActivity intent. Intents
     * without a component are skipped, and null is returned once the queue is empty.
     */
    private Intent nextAssistant() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AssistantActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void openAssistantPageStartsTheGamesAssistantUntilTheUserSwitchesItOff() throws Exception {
        app.getMessageCenter().send(MessageType.OPEN_ASSISTANT_PAGE, "1001", MessageCenter.MODE_UI);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextAssistant();
        assertEquals("1001", start.getStringExtra("gameId"));

        AssistantActivity assistant = Robolectric.buildActivity(AssistantActivity.class, start).setup().get();
        // Confirming the close dialog switches the assistant off, so a later OPEN_ASSISTANT_PAGE
        // for the same game starts no assistant.
        assistant.showCloseDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmRight).performClick();
        app.getMessageCenter().send(MessageType.OPEN_ASSISTANT_PAGE, "1001", MessageCenter.MODE_UI);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, nextAssistant());
    }
}
