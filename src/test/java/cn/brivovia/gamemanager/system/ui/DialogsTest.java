package cn.brivovia.gamemanager.system.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void confirmDialogAnswersRightWithConfirmLeftWithCancelAndHandsOnTheCheckbox() {
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCallback(new ConfirmCallback() {
            public void onConfirm(boolean alwaysConfirm) {
                calls.add("confirm " + alwaysConfirm);
            }

            public void onCancel(boolean alwaysConfirm) {
                calls.add("cancel " + alwaysConfirm);
            }
        });
        dialog.display(true, true);
        ((CheckBox) dialog.findViewById(R.id.cbConfirmCheckbox)).setChecked(true);
        dialog.findViewById(R.id.btnConfirmRight).performClick();
        assertFalse(dialog.isShowing());

        // Shown again without the checkbox: its old tick is not handed on.
        dialog.display(true, false);
        dialog.findViewById(R.id.btnConfirmLeft).performClick();
        assertEquals("[confirm true, cancel false]", calls.toString());
    }

    @Test
    public void reportDialogGivesButtonsToItsListenerAndTellsTheChosenType() {
        ReportDialog dialog = new ReportDialog(activity, new View.OnClickListener() {
            public void onClick(View v) {
                calls.add(v.getId() == R.id.reportButton02 ? "submit" : "cancel");
            }
        });
        dialog.show();
        assertEquals("", dialog.getSelectedContent());
        RadioGroup types = (RadioGroup) dialog.findViewById(R.id.rgReportTypes);
        types.getChildAt(1).performClick();
        dialog.findViewById(R.id.reportButton02).performClick();
        assertEquals(activity.getResources().getStringArray(R.array.report_types)[1], dialog.getSelectedContent());

        dialog.findViewById(R.id.reportButton01).performClick();
        dialog.resetSelection();
        assertEquals("", dialog.getSelectedContent());
        assertEquals("[submit, cancel]", calls.toString());
    }

    @Test
    public void messageDialogClosesOnlyWhenItsButtonListenerSaysSo() {
        MessageDialog dialog = new MessageDialog(activity);
        final boolean[] answer = { false };
        dialog.setButtonListener(new DialogButtonListener() {
            public boolean onButtonClick(MessageDialog d) {
                return answer[0];
            }
        });
        dialog.show();
        dialog.findViewById(R.id.btnMessageButton).performClick();
        assertTrue(dialog.isShowing());
        answer[0] = true;
        dialog.findViewById(R.id.btnMessageButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
