/*
 * Robolectric tests that open dialogs through the DialogUtils singleton on a freshly set-up
 * Activity and then drive them. Each test fetches the newest dialog with
 * ShadowDialog.getLatestDialog, presses its buttons or list items, and checks either the shared
 * answers counters, which the ResPonse callbacks increment, or the listeners' side effects. The
 * click helper drains the main looper after each press, so work the dialog posts (dismissal,
 * callbacks) has run before the assertions read isShowing or the counters.
 */
package zennezo.com.cn.manager.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import zennezo.com.cn.R;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * answers[0] counts success callbacks and answers[1] counts error callbacks. JUnit builds a
     * new test instance for each method, so every test starts at {0, 0}.
     * thirdLabelAddsANeutralButton reuses the same two slots from its own listeners.
     */
    private final int[] answers = new int[2];
    private final ResPonse resPonse = new ResPonse() {
        @Override
        public void doSuccessThing(Map<String, Object> paramMap) {
            answers[0]++;
        }

        @Override
        public void doErrorThing(Map<String, Object> paramMap) {
            answers[1]++;
        }
    };

    /**
     * Presses one button of the most recently shown dialog, then idles the main looper so that
     * anything the press posted has run. It returns the dialog so the caller can check whether it
     * closed.
     */
    private static AlertDialog click(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void tipDialogAnswersByButtonAndReplacesTheLastOne() {
        Activity act = Robolectric.setupActivity(Activity.class);
        DialogUtils du = DialogUtils.getIntance();
        du.openTipDialog(act, "旧提示");
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();

        // Opening a second tip dialog must close the first one, which the next assertion checks on
        // the earlier dialog.
        du.openTipDialog(act, "删除选中的物品?", resPonse);
        assertFalse(first.isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.app_name), shadowOf(d).getTitle());
        // The message is shown wrapped in a leading and a trailing newline, in the TextView that
        // serves as the dialog's view.
        assertEquals("\n删除选中的物品?\n", ((TextView) shadowOf(d).getView()).getText().toString());
        // Back does not dismiss the tip dialog, so the user has to answer with a button.
        d.onBackPressed();
        assertTrue(d.isShowing());

        // Positive closes the dialog and calls doSuccessThing once, giving {1, 0}.
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertArrayEquals(new int[]{1, 0}, answers);
        // The overload with an explicit title; negative calls doErrorThing, so the counters become
        // {1, 1}.
        du.openTipDialog(act, "提示", "取消?", resPonse);
        assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertArrayEquals(new int[]{1, 1}, answers);
    }

    @Test
    public void optionsDialogMarksTheGivenItemAndPassesToggles() {
        Activity act = Robolectric.setupActivity(Activity.class);
        boolean[] toggled = new boolean[3];
        // Item 1 ("耗材") is passed as the preselected item. The listener records each toggle into
        // toggled[which].
        DialogUtils.getIntance().openOptionsDialog(act, new String[]{"工具", "耗材", "电工器材"}, 1,
                (dialog, which, isChecked) -> toggled[which] = isChecked, resPonse);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idles the looper so the list's checked states are applied before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.getListView().isItemChecked(1));
        assertFalse(d.getListView().isItemChecked(0));
        // Clicking item 2 of the multi-choice list calls the listener with which = 2 and isChecked
        // = true.
        shadowOf(d).clickOnItem(2);
        assertTrue(toggled[2]);
        // Positive still reports through ResPonse.doSuccessThing, independent of which items were
        // toggled.
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertArrayEquals(new int[]{1, 0}, answers);
    }

    @Test
    public void thirdLabelAddsANeutralButton() {
        Activity act = Robolectric.setupActivity(Activity.class);
        // The three labels map to the positive, negative and neutral buttons in that order. The
        // negative button has a null listener.
        DialogUtils.getIntance().openTipDialog(act, "提示", "保存?", new String[]{"保存", "取消", "稍后"},
                new DialogInterface.OnClickListener[]{(d, w) -> answers[0]++, null, (d, w) -> answers[1]++});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("保存", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("稍后", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Only the third listener runs, incrementing answers[1], so the result is {0, 1}; the
        // positive listener is not touched.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertArrayEquals(new int[]{0, 1}, answers);
    }

    @Test
    public void setViewSizeResizesTheShownDialog() {
        Activity act = Robolectric.setupActivity(Activity.class);
        DialogUtils du = DialogUtils.getIntance();
        du.openTipDialog(act, "提示");
        // setViewSize is called after the dialog is shown. The expected decor width is half the
        // display width, for example 320 on a 640-pixel-wide display.
        du.setViewSize(act);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(act.getWindowManager().getDefaultDisplay().getWidth() / 2, decor.getWidth());
    }
}
