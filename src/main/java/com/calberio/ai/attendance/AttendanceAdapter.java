/*
 * Shows the activity's shownStudents JSON array as list rows of statusMode cells each, and turns
 * taps on a cell into attendance actions. getView hides every cell slot of a recycled row, then
 * has the row's AttendanceCellHolder bind each student present into its slot: avatar, class, name,
 * status label, colours and listeners. Click and long-press listeners record the student as
 * clickedItem, ask for confirmation first when its result is 43 or 53, then call reportResult,
 * which hands the submission to AttendanceActivity.callQueueSave. All student data and the mode,
 * tab and label state are read from the activity.
 */
package com.calberio.ai.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BlankActivity;
import com.calberio.ai.R;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.CustomerMsgDialog;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AttendanceAdapter extends BaseListAdapter
{
    /**
     * Owning screen; every read of student data, statusMode, tab position and tab labels goes
     * through it, so the adapter keeps no state of its own beyond the holders.
     */
    final AttendanceActivity activity;

    AttendanceAdapter(final AttendanceActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Row count is the ceiling of students over statusMode: 7 students with statusMode 3 give 7/3
     * = 2 full rows plus 1 for the remainder, so 3 rows; statusMode is assumed positive, as
     * integer division by 0 throws.
     */
    @Override
    public int getCount()
    {
        // A null list yields no rows, so getView is never asked to read shownStudents while it is
        // null.
        if (activity.shownStudents == null)
        {
            return 0;
        }
        // Each row holds statusMode cells; a partly filled last row still counts
        return activity.shownStudents.length() / activity.statusMode + (activity.shownStudents.length() % activity.statusMode > 0 ? 1 : 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A row is built only when there is none to recycle; the cast of view.getTag() further
        // down expects createView to have left the holder in the tag.
        if (view == null)
        {
            view = new AttendanceCellHolder(activity, R.layout.listcell_attend_tea).createView();
        }

        ViewGroup container = (LinearLayout) view.findViewById(R.id.container);
        // A recycled row may still show cells from a fuller row, so every slot is hidden first;
        // INVISIBLE rather than GONE keeps each empty slot's space in the layout.
        for (int i = 0; i < container.getChildCount(); i++)
        {
            container.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        // Slot i of row position shows student position*statusMode+i: with statusMode 3, row 2
        // covers indices 6, 7 and 8; optJSONObject returns null past the end, so the last row's
        // trailing slots stay hidden.
        for (int i = 0; i < activity.statusMode; i++)
        {
            JSONObject item = activity.shownStudents.optJSONObject(position * activity.statusMode + i);
            if (item != null)
            {
                ((AttendanceCellHolder) view.getTag()).bindItem(position * activity.statusMode + i, i, item);
            }
        }

        return view;
    }

    /**
     * One holder serves all slots of its row, so clickedItem ends up as whichever cell of that row
     * was last clicked or long-pressed.
     */
    class AttendanceCellHolder extends BaseCellHolder
    {
        /**
         * Set by the click and long-press listeners just before reportResult reads it; it is null
         * until a cell of this row has been pressed, so reportResult must not run earlier.
         */
        JSONObject clickedItem;

        public AttendanceCellHolder(final Context context, final int cellResourceId)
        {
            super(context, cellResourceId);
        }

        /**
         * Static route by which the listeners and dialog callbacks reach the private reportResult
         * of the holder they were built with.
         */
        static void submitResult(final AttendanceCellHolder holder, final String tabResult)
        {
            holder.reportResult(tabResult);
        }

        /**
         * index picks the child of rootView that shows this student, and binding makes it visible
         * again after getView hid it.
         */
        public void bindItem(final int position, final int index, final JSONObject item)
        {
            View children = ((ViewGroup) rootView).getChildAt(index);
            children.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) children.findViewById(R.id.imageView);
            ImageLoader2.loadImage(item.optString("head_img"), imageView, ImageLoader2.STYLE_HEAD);

            ImageView clockIcon = (ImageView) children.findViewById(R.id.icon_time);
            TextView timeText = (TextView) children.findViewById(R.id.text_time);
            TextView classText = (TextView) children.findViewById(R.id.text_class);
            TextView stuNameText = (TextView) children.findViewById(R.id.text_stu_name);

            classText.setText(item.optString("classno"));
            stuNameText.setText(item.optString("name"));
            TextView statusText = (TextView) children.findViewById(R.id.text_status);
            // The status comes from the integer result field; a missing result reads as 0, which
            // matches no case in applyStatusText, so the label text is not set for it.
            applyStatusStyle(children, statusText, timeText, clockIcon, item.optInt("result"));

            // The remark marker shows when either a remark or a session number is present; both
            // branches set visibility because the cell is reused for other students.
            if (!item.optString("remark").equalsIgnoreCase("") || !item.optString("session_num").equalsIgnoreCase(""))
            {
                View pointRemark = children.findViewById(R.id.view_point_remark);
                pointRemark.setVisibility(View.VISIBLE);
            } else
            {
                View pointRemark = children.findViewById(R.id.view_point_remark);
                pointRemark.setVisibility(View.INVISIBLE);
            }

            // With no check-in time, time and clock become GONE rather than INVISIBLE, freeing
            // their space in the cell.
            if (!TextUtils.isEmpty(item.optString("checkin_time")))
            {
                timeText.setText(item.optString("checkin_time"));
                timeText.setVisibility(View.VISIBLE);
                clockIcon.setVisibility(View.VISIBLE);
            } else
            {
                timeText.setVisibility(View.GONE);
                clockIcon.setVisibility(View.GONE);
            }

            boolean isCheckIn = item.optInt("checkin") == 1;
            children.findViewById(R.id.view_checkin).setVisibility(isCheckIn ? View.VISIBLE : View.GONE);

            View headerButton = children.findViewById(R.id.btn_header);
            // Listeners are recreated on each bind so they capture the student now in this slot,
            // not one from an earlier use of the row.
            headerButton.setOnClickListener(new OpenProfileListener(this, item));

            View progressView = children.findViewById(R.id.progress_view);
            // isLoading is the flag ItemClickListener puts on the item before
            // notifyDataSetChanged, so the spinner appears when the cell is bound again.
            progressView.setVisibility(item.optBoolean("isLoading") ? View.VISIBLE : View.INVISIBLE);

            children.setFocusable(true);
            children.setClickable(true);
            children.setLongClickable(true);

            View viewEdit = children.findViewById(R.id.view_edit);
            viewEdit.setOnClickListener(new EditAttendanceListener(this, item));

            children.setOnClickListener(new ItemClickListener(this, item));
            children.setOnLongClickListener(new ItemLongClickListener(this, item));
        }

        /**
         * Text and clock are styled first with the original result, and only then is colorResult
         * folded onto its base status for the gradient, so for 53 the label keeps the atte_sick
         * suffix while the background uses the colours of 13.
         */
        private void applyStatusStyle(View bg, TextView status, TextView time, ImageView clock, int colorResult)
        {
            applyStatusText(colorResult, status, time, clock);
            int[] colors;
            // Skipped, exempt and leave variants share the background of their base status
            switch (colorResult)
            {
                case 22:
                case 32:
                    colorResult = 12;
                    break;

                case 43:
                case 53:
                    colorResult = 13;
                    break;

                case 33:
                    colorResult = 13;
                    break;

                case 34:
                    colorResult = 14;
                    break;
            }
            // colors needs at least four entries: three gradient stops for the background and, at
            // index 3, the status text colour, which replaces the one applyStatusText set.
            colors = DiaryCellFactory.getCellGradientColors(colorResult);
            bg.setBackground(DrawableUtils.createGradientBackground(activity, colors[0], colors[1], colors[2]));
            status.setTextColor(colors[3]);
        }

        /**
         * Each case group sets the label to one of tabNames 1 to 4, appends a suffix string for
         * its variant codes, and takes text colour and clock icon from MOOD_COLORS and CLOCK_ICONS
         * at the group's position 0 to 3; other results keep the default clock icon and leave the
         * label text as it was.
         */
        private void applyStatusText(int result, TextView statusText, TextView timeText, ImageView clockIcon)
        {
            timeText.setTextColor(Color.parseColor(""));

            clockIcon.setImageResource(R.drawable.icon_clock_n);
            switch (result)
            {
                case 11:
                {
                    statusText.setText(activity.tabNames[1]);

                    int[] colors = DiaryCellFactory.MOOD_COLORS;

                    statusText.setTextColor(colors[0]);
                    timeText.setTextColor(colors[0]);

                    clockIcon.setImageResource(DiaryCellFactory.CLOCK_ICONS[0]);
                }
                break;

                case 22:
                case 32:
                case 12:
                {
                    statusText.setText(activity.tabNames[2]);
                    // Base label first, then suffix: 22 shows tabNames[2] followed by the
                    // atte_skipped string, 32 the same label followed by atte_exempt.
                    if (result == 22)
                    {
                        statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_skipped));
                    }
                    if (result == 32)
                    {
                        statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_exempt));
                    }

                    int[] colors = DiaryCellFactory.MOOD_COLORS;

                    statusText.setTextColor(colors[1]);
                    timeText.setTextColor(colors[1]);

                    clockIcon.setImageResource(DiaryCellFactory.CLOCK_ICONS[1]);
                }
                break;

                case 33:
                case 13:
                case 43:
                case 53:
                {
                    statusText.setText(activity.tabNames[3]);
                    // 13 keeps the bare label; 33, 43 and 53 append the exempt, personal or sick
                    // string to it.
                    switch (result)
                    {
                        case 13:
                            statusText.setText(activity.tabNames[3]);
                            break;

                        case 33:
                            statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_exempt));
                            break;

                        case 43:
                            statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_personal));
                            break;

                        case 53:
                            statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_sick));
                            break;
                    }

                    int[] colors = DiaryCellFactory.MOOD_COLORS;

                    statusText.setTextColor(colors[2]);
                    timeText.setTextColor(colors[2]);

                    clockIcon.setImageResource(DiaryCellFactory.CLOCK_ICONS[2]);
                }
                break;

                case 14:
                case 34:
                {
                    statusText.setText(activity.tabNames[4]);
                    if (result == 34)
                    {
                        statusText.setText(statusText.getText().toString() + activity.getString(R.string.atte_exempt));
                    }

                    int[] colors = DiaryCellFactory.MOOD_COLORS;

                    statusText.setTextColor(colors[3]);
                    timeText.setTextColor(colors[3]);

                    clockIcon.setImageResource(DiaryCellFactory.CLOCK_ICONS[3]);
                }
                break;
            }
        }

        /**
         * Sends the submission object both alone, under "item", and inside a one-element array,
         * under "array"; a failure while filling it is only printed, so the object is queued with
         * whatever fields were set.
         */
        private void reportResult(String tabResult)
        {
            JSONArray submitArray = new JSONArray();

            JSONObject submitItem = new JSONObject();
            try
            {
                submitItem.put("", clickedItem.optString(""));
                submitItem.put("result", tabResult);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            submitArray.put(submitItem);

            HashMap<String, Object> valueMap = new HashMap<>();
            valueMap.put("item", submitItem);
            valueMap.put("array", submitArray);
            AttendanceActivity.callQueueSave(activity, valueMap);
        }

        class ItemClickListener implements View.OnClickListener
        {
            final JSONObject item;
            final AttendanceCellHolder holder;

            ItemClickListener(final AttendanceCellHolder holder, final JSONObject item)
            {
                this.holder = holder;
                this.item = item;
            }

            @Override
            public void onClick(View v)
            {
                // While the sheet is not editable a click does nothing: no spinner and no
                // submission.
                if (AttendanceActivity.callIsNotEditable(activity))
                {
                    return;
                }
                // The flag goes on the same JSON object held in shownStudents, so the redraw from
                // notifyDataSetChanged shows progress on this cell before the save is queued.
                try
                {
                    item.put("isLoading", true);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                activity.listAdapter.notifyDataSetChanged();

                holder.clickedItem = item;
                String tabResult = "";
                // The submitted result follows the tab now selected; tabs 1 to 4 each pick one,
                // and any other position keeps the initial value.
                switch (activity.tabBar.getCurrentPosition())
                {
                    case 1:
                        tabResult = "";
                        break;

                    case 2:
                        tabResult = "";
                        break;

                    case 3:
                        tabResult = "";
                        break;

                    case 4:
                        tabResult = "";
                        break;
                }

                String holderResult = holder.clickedItem.optString("result");
                // For an item now at 43 or 53 the change waits for the dialog, and submission
                // happens only from its left-button listener.
                if (holderResult.equalsIgnoreCase("43") || holderResult.equalsIgnoreCase("53"))
                {
                    CustomerMsgDialog dialog = new CustomerMsgDialog(activity,
                            null,
                            activity.getString(R.string.confirm),
                            activity.getString(R.string.cancel), activity.getString(R.string.atte_change_status));
                    dialog.setLeftListener(new ConfirmChangeCallback(this, tabResult));
                    dialog.showCentered();
                } else
                {
                    submitResult(holder, tabResult);
                }
            }

            /**
             * Keeps the result chosen at click time, so the value submitted is that one even if
             * the tab changes while the dialog is open.
             */
            private class ConfirmChangeCallback implements CustomerMsgDialog.OnLeftClickListener
            {
                final String tabResult;
                final ItemClickListener listener;

                ConfirmChangeCallback(final ItemClickListener listener, final String tabResult)
                {
                    this.listener = listener;
                    this.tabResult = tabResult;
                }

                @Override
                public void onClick()
                {
                    submitResult(listener.holder, tabResult);
                }
            }
        }

        class ItemLongClickListener implements View.OnLongClickListener
        {
            final JSONObject item;
            final AttendanceCellHolder holder;

            ItemLongClickListener(final AttendanceCellHolder holder, final JSONObject item)
            {
                this.holder = holder;
                this.item = item;
            }

            @Override
            public boolean onLongClick(View view)
            {
                // Returning true still consumes the long press when editing is blocked; on tab 1
                // the method returns false, so Android goes on to deliver the click when the
                // finger lifts.
                if (AttendanceActivity.callIsNotEditable(activity))
                {
                    return true;
                }
                System.out.println("====onLongClick");
                // Unlike the click path, no isLoading flag is set here, so no spinner shows while
                // this save runs.
                holder.clickedItem = item;

                String tabResult = "";
                int position = activity.tabBar.getCurrentPosition();
                // Tab 1 leaves to the else branch below; tabs 2 to 4 each pick a result.
                if (position != 1) switch (position)
                {
                    case 2:
                        tabResult = "";
                        break;

                    case 3:
                        tabResult = "";
                        break;

                    case 4:
                        tabResult = "";
                        break;
                }
                else
                {
                    return false;
                }

                String holderResult = holder.clickedItem.optString("result");
                if (holderResult.equalsIgnoreCase("43") || holderResult.equalsIgnoreCase("53"))
                {
                    CustomerMsgDialog dialog = new CustomerMsgDialog(activity,
                            null,
                            activity.getString(R.string.confirm),
                            activity.getString(R.string.cancel), activity.getString(R.string.atte_change_status));
                    dialog.setLeftListener(new LongPressConfirmCallback(this, tabResult));
                    dialog.showCentered();
                } else
                {
                    submitResult(holder, tabResult);
                }
                return true;
            }

            /**
             * Same role as ConfirmChangeCallback for the long-press path, submitting the result
             * chosen when the press happened.
             */
            private class LongPressConfirmCallback implements CustomerMsgDialog.OnLeftClickListener
            {
                final String tabResult;
                final ItemLongClickListener listener;

                LongPressConfirmCallback(final ItemLongClickListener listener, final String tabResult)
                {
                    this.listener = listener;
                    this.tabResult = tabResult;
                }

                @Override
                public void onClick()
                {
                    submitResult(listener.holder, tabResult);
                }
            }
        }

        private class OpenProfileListener implements View.OnClickListener
        {
            final JSONObject item;
            final AttendanceCellHolder holder;

            OpenProfileListener(final AttendanceCellHolder holder, final JSONObject item)
            {
                this.holder = holder;
                this.item = item;
            }

            @Override
            public void onClick(View view)
            {
                // The whole student object is passed as a JSON string, so the profile screen
                // receives every field the cell was bound from.
                Intent intent = StudentProfileActivity.createIntent(holder.context, item.toString(), item.optString(""), 0);
                activity.startActivity(intent);
            }
        }

        private class EditAttendanceListener implements View.OnClickListener
        {
            final JSONObject item;
            final AttendanceCellHolder holder;

            EditAttendanceListener(final AttendanceCellHolder holder, final JSONObject item)
            {
                this.holder = holder;
                this.item = item;
            }

            @Override
            public void onClick(View view)
            {
                // Opens BlankActivity in its remark-dialog mode with this student's remark,
                // session number and leave remark; hasEdit tells it whether edits are allowed.
                Intent intent = new Intent(holder.context, BlankActivity.class);
                intent.putExtra("type", BlankActivity.ATTE_REMARK_DIALOG);
                intent.putExtra("atteid", item.optString(""));
                intent.putExtra("remark", item.optString("remark"));
                intent.putExtra("session_num", item.optString("session_num"));
                intent.putExtra("hasEdit", !AttendanceActivity.callIsNotEditable(activity));
                // cause_id is added only when non-empty; otherwise the extra is absent from the
                // intent.
                if (!item.optString("cause_id").equalsIgnoreCase(""))
                {
                    intent.putExtra("cause_id", item.optString("cause_id"));
                }
                intent.putExtra("leave_remark", item.optString("leave_remark"));
                // The outcome returns to the activity's onActivityResult under this request code.
                activity.startActivityForResult(intent, 10024);
            }
        }
    }
}
