/*
 * Robolectric tests that build the input widgets in a plain Activity and check what they display
 * or report. The card and expiry fields are checked by their formatted text. The password grid,
 * the wheel, the time-spent bar, the pickers and the menus are checked by what their listeners
 * collect in lists. The payment cell is checked by the amount it shows after being bound twice.
 */
package com.calberio.ai.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.widget.gridpassword.GridPasswordView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the inputs the jobs read their values from: card number and expiry formats, the
 * payment password's six digits, the homework-count wheel's offset, the time-spent bar's
 * listeners and range, the pickers' results, the menus' reported entries and a payment card's
 * amount.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a freshly set-up Activity to
     * host its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cardNumbersAreGroupedInFoursAndExpiryDatesReadMonthSlashYear() {
        EditText card = new EditText(activity);
        CardNumberWatcher.attach(card);
        card.setText("4242424242424242");
        // Sixteen digits come out as four groups of four, separated by single spaces.
        assertEquals("4242 4242 4242 4242", card.getText().toString());

        EditText expiry = new EditText(activity);
        ExpDateWatcher.attach(expiry);
        expiry.setText("12/2");
        expiry.append("7");
        expiry.append("9");
        // "12/2" plus "7" gives "12/27"; the "9" after it is not kept, so the field stays at five
        // characters.
        assertEquals("12/27", expiry.getText().toString());
    }

    @Test
    public void thePaymentPasswordIsReportedFinishedAtItsSixthDigitOnly() {
        GridPasswordView view = new GridPasswordView(activity);
        List<String> finished = new ArrayList<>();
        view.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            public void onTextChanged(String psw) {
            }

            public void onInputFinish(String psw) {
                finished.add(psw);
            }
        });
        view.setPassword("12345");
        // Five digits do not finish the password, so onInputFinish is not called.
        assertEquals(0, finished.size());
        view.setPassword("1234567");
        // Seven digits are cut to the first six, "123456", and the finish is reported once.
        assertEquals(Arrays.asList("123456"), finished);
        assertEquals("123456", view.getPassWord());
    }

    @Test
    public void theWheelReportsIndexesCountedWithItsOffset() {
        ScrollWheelView wheel = new ScrollWheelView(activity);
        List<String> reported = new ArrayList<>();
        wheel.setOffset(1);
        wheel.setItems(Arrays.asList("ignore", "1", "2", "3"));
        wheel.setOnWheelViewListener((index, item) -> reported.add(index + ":" + item));
        wheel.setSeletion(0);
        wheel.setSeletion(2);
        wheel.setSeletion(9);
        // Each index reported is the selection plus the offset of 1, paired with the item at the
        // selection. For example, 0 gives "1:ignore" and 2 gives "3:2". The out-of-range 9 reports
        // the last item, "3", at index 4.
        assertEquals(Arrays.asList("1:ignore", "3:2", "4:3"), reported);
    }

    @Test
    public void theTimeSpentBarStaysInItsRangeAndReachesEveryKindOfListener() {
        TimeSpentTypeView bar = new TimeSpentTypeView(activity);
        List<Integer> selected = new ArrayList<>();
        bar.setOnTimeSpentTypeChangeListener((TimeSpentTypeView.OnSpentTypeListener) selected::add);
        bar.setRange(1, 7);
        bar.selectPosition(activity, 0);
        bar.selectPosition(activity, 9);
        bar.setModeAndThreshold(1, 7);
        bar.setOnTimeSpentTypeChangeListener((TimeSpentTypeView.OnSpentTypeSelectedListener) selected::add);
        bar.selectPosition(activity, 9);
        // Within the range 1 to 7, position 0 reports 1 and position 9 reports 7. After
        // setModeAndThreshold(1, 7) and the second listener, 9 is reported as 9, and only one
        // entry is added for that pick.
        assertEquals(Arrays.asList(1, 7, 9), selected);
    }

    @Test
    public void thePickersReportTheDateTheSchoolYearAndTheListEntryChosen() {
        List<String> got = new ArrayList<>();
        DatePickerDialog2 date = new DatePickerDialog2(activity, DatePickerDialog2.TYPE_DATE);
        date.setOnDateSetListener((y, m, d) -> got.add(y + "-" + m + "-" + d));
        date.show();
        // The date is reported as 2024-2-29, so the 31st is held to the last day of month 2 in the
        // leap year 2024.
        date.setDate(2024, 2, 31);
        confirm(date);
        DatePickerDialog2 year = new DatePickerDialog2(activity, DatePickerDialog2.TYPE_YEAR_RANGE);
        year.setOnYearRangeSelectedListener((start, end) -> got.add(start + "~" + end));
        // A school year picked from 2023 is reported as "2023~2024".
        year.showYearPicker(2023);
        confirm(year);
        DatePickerDialog2 list = new DatePickerDialog2(activity, DatePickerDialog2.TYPE_LIST, new ArrayList<>(Arrays.asList("Chair", "Member")));
        list.setOnSelectListener(got::add);
        list.showDialog();
        list.setSelectedIndex(1);
        confirm(list);
        // The list picker reports the entry at index 1, "Member".
        assertEquals(Arrays.asList("2024-2-29", "2023~2024", "Member"), got);
    }

    /**
     * Clicks the second child of the dialog's first content layout, which these tests use as the
     * confirm control. The dialog must be shown first so that its views exist.
     */
    private static void confirm(DatePickerDialog2 dialog) {
        LinearLayout root = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
    }

    @Test
    public void menusReportTheEntryTappedAndRowsKeepTheirOwnHandlers() {
        List<Integer> ids = new ArrayList<>();
        PictureDialog pictures = new PictureDialog(activity);
        pictures.setOnPictureItemClickListener(new PictureDialog.OnPictureItemClickListener() {
            @Override
            public void onItemClick(int id) {
                ids.add(id);
            }
        });
        pictures.show();
        pictures.findViewById(R.id.dialog_item2).performClick();
        // The picture menu reports the view id of the entry tapped.
        assertEquals(Arrays.asList(R.id.dialog_item2), ids);

        List<Integer> rows = new ArrayList<>();
        CategoryPopup popup = new CategoryPopup(activity, new CategoryPopup.ItemAdapter() {
            @Override
            public int getItemCount() {
                return 3;
            }

            @Override
            public View getItemView(int position, View convertView) {
                // Rows 0 and 1 are plain items; only row 2 gets a click handler of its own.
                TextView row = (TextView) CategoryPopup.createItemView(activity);
                if (position == 2) {
                    row.setOnClickListener(v -> rows.add(-1));
                }
                return row;
            }
        });
        popup.setOnItemSelectListener(rows::add);
        popup.show();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The rows sit in the first child of the popup's content view.
        ViewGroup list = (ViewGroup) ((ViewGroup) window.getContentView()).getChildAt(0);
        list.getChildAt(1).performClick();
        list.getChildAt(2).performClick();
        // Row 1 reports its position 1 to the select listener. Row 2 runs only its own handler
        // (-1), so the select listener adds nothing for it.
        assertEquals(Arrays.asList(1, -1), rows);
    }

    @Test
    public void aPaymentCardShowsItsOwnRecordsAmount() throws Exception {
        // The MessageCellView holder is kept as the tag of the cell's view.
        MessageCellView cell = (MessageCellView) new MsgStuCell(activity, null, null, R.layout.listcell_msg_type1, null).getCellView().getTag();
        JSONObject first = payment("120.00");
        JSONObject second = payment("45.50");
        cell.bindItem(first, null, 0, true, true);
        assertEquals("HK$120.00", ((TextView) cell.getCellView().findViewById(R.id.pay_msg_bottom_button)).getText().toString());
        // the same holder bound to the next record, as the agenda's list binds it
        second.put("isFromAgenda", true);
        // Binding the same holder to the second record, with the first passed as the one before
        // it, must show 45.50 and not the 120.00 from the first bind.
        cell.bindItem(second, first, 1, true, true);
        assertEquals("HK$45.50", ((TextView) cell.getCellView().findViewById(R.id.pay_msg_bottom_button)).getText().toString());
    }

    /** A payment record to pay, with its amount in its push_ext. */
    private static JSONObject payment(String amount) throws Exception {
        return new JSONObject().put("data_type", 9).put("time", "2026-12-17 09:00:00")
                .put("item", new JSONObject().put("content", "School trip fee").put("pay_status", 0))
                .put("push_ext", new JSONObject().put("amount", amount).put("type_code", 105));
    }
}
