/*
 * Fills one row of a message list from a JSON record, choosing which status badges, stamps and
 * labels to show from the record's data_type, the nested item's fields and the current user's type
 * held by the RequestParams singleton. bindItem first hides and restyles every status view, then a
 * branch per data_type switches on only what that record needs. Click handlers for the check area
 * and the status label are installed last and capture the same data and item objects. When tapped,
 * they send requests through RequestParams, change those JSON objects in place so a later bind
 * shows the new state, and post an agenda-read event on EventBus. The homework case opens an
 * AwardDialog, keeps the chosen time in the mode field and submits through the hosting
 * AgendaFragment2.
 */
package com.calberio.ai.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calberio.ai.R;
import com.calberio.ai.agenda.AgendaFragment2;
import com.calberio.ai.config.DiaryCellFactory;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.message.NoticeListActivity;
import com.calberio.ai.widget.dialog.AwardDialog;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.RoundProgressBar;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row cell built on MessageCellView: the constructor only adds its layout, and all per-record work
 * happens in bindItem.
 */
public class MsgStuCell extends MessageCellView {

    public MsgStuCell(Context context, Fragment fragment, Fragment parentFragment, int mode,
                      ScrollViewPager vp) {
        super(context, fragment, parentFragment, mode, vp);
        // The row layout must be added here, before any bind, because bindItem looks up every view
        // inside itemView by id.
        addCellView(R.layout.listcell_msg_stu);
    }

    @Override
    public void bindItem(final JSONObject data, final JSONObject obj, int pos,
                         boolean isCreate, boolean isPainting) {
        // The base bind runs first; everything below only adjusts views inside itemView after it.
        super.bindItem(data, obj, pos, isCreate, isPainting);

        // A record without an "item" object gets an empty one, so every optInt below reads 0 and
        // every optString reads empty instead of failing on null. For example, a record with no
        // item has notice_type 0, so no notice branch matches and only the reset state shows.
        final JSONObject item;
        JSONObject item2 = data.optJSONObject("item");
        if (item2 == null) {
            item = new JSONObject();
        } else {
            item = data.optJSONObject("item");
        }
        // A missing data_type reads as 0, which matches none of the branches below, so the row
        // keeps the hidden defaults set next.
        final int dataType = data.optInt("data_type");
        final String createTime = item.optString("create_time");

        // The steps from here to the first branch reset every status view to hidden with default
        // styling. Each branch then only switches on what it shows, and any view a branch leaves
        // alone stays hidden.
        View leftView = itemView.findViewById(R.id.layout_left);
        final View check_view = (ViewGroup) itemView.findViewById(R.id.layout_check);
        check_view.setVisibility(View.VISIBLE);

        check_view.setOnClickListener(null);

        final View imcheck_view = itemView.findViewById(R.id.layout_im_check);
        imcheck_view.setVisibility(View.GONE);

        final ImageView check_image = (ImageView) itemView.findViewById(R.id.image_check);
        check_image.setVisibility(View.GONE);

        final TextView check_text = (TextView) itemView.findViewById(R.id.text_check);
        check_text.setVisibility(View.GONE);
        // Padding, pink colour and 10sp size are restored here because the isfinish 3 path below
        // enlarges, greys and pads this text.
        check_text.setPadding(0, 0, 0, 0);
        check_text.setTextColor(Color.parseColor("#ef6a9a"));
        check_text.setTextSize(10);

        final TextView status_view = (TextView) itemView.findViewById(R.id.text_status);
        status_view.setVisibility(View.GONE);

        final View viewFinish = itemView.findViewById(R.id.view_msg_finish);
        viewFinish.setVisibility(View.GONE);
        viewFinish.clearAnimation();

        check_view.findViewById(R.id.check_image_arrow).setVisibility(View.GONE);

        // Notices, with rules split by user type: types 3 and 2 have their own branches, and any
        // other user type leaves the row in its reset state.
        if (dataType == 1) {
            if (RequestParams.getInstance(context).getUserType() == 3) {
                if (item.optInt("notice_type") == 1) {

                    // For a reply notice, student_status 2, 3 or 4 shows the reply stamp instead
                    // of a label, while 0 and 1 both show the no-reply label.
                    if (item.optInt("student_status") == 2
                            || item.optInt("student_status") == 3
                            || item.optInt("student_status") == 4) {
                        status_view.setVisibility(View.GONE);
                        viewFinish.setBackgroundResource(R.drawable.status_reply_stamp);
                        viewFinish.setVisibility(View.VISIBLE);
                    } else if (item.optInt("student_status") == 1) {
                        status_view.setText(context.getString(R.string.agenda_cell_no_reply));
                        status_view.setVisibility(View.VISIBLE);
                    } else if (item.optInt("student_status") == 0) {
                        status_view.setText(context.getString(R.string.agenda_cell_no_reply));
                        status_view.setVisibility(View.VISIBLE);
                    }
                } else if (item.optInt("notice_type") == 2) {

                    // A notice_type 2 notice only tracks reading: status 0 shows the unread label,
                    // and 1 shows the check image inside the check area, which the reset already
                    // made visible.
                    if (item.optInt("student_status") == 0) {
                        status_view.setText(context.getString(R.string.agenda_cell_no_read));
                        status_view.setVisibility(View.VISIBLE);
                    } else if (item.optInt("student_status") == 1) {
                        status_view.setVisibility(View.GONE);
                        check_image.setImageResource(R.drawable.status_check);
                        check_image.setVisibility(View.VISIBLE);
                    }
                }
                // These two checks run after the status choice and override it. Non-master users
                // and notices with disable_reply see no reply label, but INVISIBLE keeps its space
                // in the layout and leaves any stamp shown above untouched.
                if (!RequestParams.getInstance(context).isMaster() && item.optInt("notice_type") == 1) {
                    status_view.setVisibility(View.INVISIBLE);
                }
                if (item.optInt("disable_reply") == 1 && item.optInt("notice_type") == 1) {

                    status_view.setVisibility(View.INVISIBLE);
                }

            } else if (RequestParams.getInstance(context).getUserType() == 2) {

                if (item.optInt("notice_type") == 1) {

                    // For user type 2, a reply notice that does not allow replies, or that has a
                    // charge, is shown like a read notice using the record's is_read. A
                    // student_status of 2 to 4 then replaces the read label with the reply stamp.
                    if (item.optInt("allow_reply") != 1
                            || item.optInt("has_charge") == 1) {

                        if (data.optInt("is_read") == 1) {
                            check_view.setVisibility(View.VISIBLE);
                            status_view.setVisibility(View.GONE);
                            check_image.setImageResource(R.drawable.status_check);
                            check_image.setVisibility(View.VISIBLE);
                        } else {
                            status_view.setText(context.getString(R.string.agenda_cell_no_read));
                            status_view.setVisibility(View.VISIBLE);
                        }
                        if (item.optInt("student_status") == 2
                                || item.optInt("student_status") == 3
                                || item.optInt("student_status") == 4) {
                            status_view.setVisibility(View.GONE);
                            viewFinish.setBackgroundResource(R.drawable.status_reply_stamp);
                            viewFinish.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Replies allowed and no charge: the same stamp-or-no-reply choice as for
                        // user type 3, with disable_reply hiding the label.
                        if (item.optInt("student_status") == 2
                                || item.optInt("student_status") == 3
                                || item.optInt("student_status") == 4) {
                            status_view.setVisibility(View.GONE);
                            viewFinish.setBackgroundResource(R.drawable.status_reply_stamp);
                            viewFinish.setVisibility(View.VISIBLE);
                        } else if (item.optInt("student_status") == 1) {
                            status_view.setText(context.getString(R.string.agenda_cell_no_reply));
                            status_view.setVisibility(View.VISIBLE);
                        } else if (item.optInt("student_status") == 0) {
                            status_view.setText(context.getString(R.string.agenda_cell_no_reply));
                            status_view.setVisibility(View.VISIBLE);
                        }
                        if (item.optInt("disable_reply") == 1) {
                            status_view.setVisibility(View.INVISIBLE);
                        }
                    }

                } else if (item.optInt("notice_type") == 2) {
                    // For a read-only notice, the record-level is_read, not student_status,
                    // decides between the check image and the unread label.
                    if (data.optInt("is_read") == 1) {
                        check_view.setVisibility(View.VISIBLE);
                        status_view.setVisibility(View.GONE);
                        check_image.setImageResource(R.drawable.status_check);
                        check_image.setVisibility(View.VISIBLE);
                    } else {
                        status_view.setText(context.getString(R.string.agenda_cell_no_read));
                        status_view.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            // Types 2 and 5 hide the check area. A read record shows the check stamp. An unread
            // important one shows the accept label, which can be tapped (see the status handler
            // below). Any other unread record runs the base class's showReadAnimation.
            if (dataType == 2 || dataType == 5) {

                final JSONObject send_user = item.optJSONObject("send_user");

                check_view.setVisibility(View.GONE);

                if (data.optInt("is_read") == 1) {
                    viewFinish.setBackgroundResource(R.drawable.status_check_stamp);
                    viewFinish.setVisibility(View.VISIBLE);
                } else {
                    if (item.optInt("important") == 1) {
                        status_view.setVisibility(View.VISIBLE);
                        status_view.setText(context.getString(R.string.accept));
                    } else {
                        showReadAnimation(data);
                    }
                }

                // Messages sent by the current user show the read progress of the recipients
                if (send_user != null && dataType == 2 && send_user.optString("id").equalsIgnoreCase("" + RequestParams.getInstance(context).getUserId3())) {

                    // For records the current user sent, the stamp and label give way to a
                    // progress ring showing how many recipients have read it.
                    imcheck_view.setVisibility(View.VISIBLE);
                    check_view.setVisibility(View.VISIBLE);
                    status_view.setVisibility(View.GONE);
                    viewFinish.setVisibility(View.GONE);
                    RoundProgressBar ad_progress_bar = (RoundProgressBar) itemView.findViewById(R.id.progress_ad);
                    TextView ad_status_view = (TextView) itemView.findViewById(R.id.imtext_check);
                    TextView ad_status_text = (TextView) itemView.findViewById(R.id.text_count);

                    int sendNum = item.optInt("send_num");
                    int reply_num = item.optInt("reply_num");
                    int num;
                    final boolean isReply;
                    if (dataType == 1 && item.optInt("notice_type") == 1) {
                        num = item.optInt("reply_num");
                        check_text.setText(context.getString(R.string.replied));
                        isReply = true;
                    } else {
                        num = item.optInt("read_num");
                        if (dataType == 3) {
                            check_text.setText(context.getString(R.string.checked));
                        } else {
                            check_text.setText(context.getString(R.string.checked));
                        }
                        isReply = false;
                    }
                    // The count text is the percent_people format filled with the chosen count and
                    // send_num.
                    ad_status_text.setText(String.format(context.getString(R.string.percent_people), num, sendNum));
                    ad_status_view.setText(context.getString(R.string.checked));
                    ad_progress_bar.setCricleColor(DiaryCellFactory.COLOR_GREY_TRANSLUCENT);
                    // Float division keeps fractions, which integer division would drop to 0.
                    // Example: read_num 3 of send_num 12 gives 25, under 50, so the ring and text
                    // turn pink; 6 of 12 gives exactly 50 and turns cyan.
                    int progress = (int) ((float) num / (float) sendNum * 100);
                    if (progress < 50) {
                        ad_progress_bar.setCricleProgressColor(DiaryCellFactory.COLOR_PINK_ALT);
                        ad_status_text.setTextColor(DiaryCellFactory.COLOR_PINK_ALT);
                    } else {
                        ad_progress_bar.setCricleProgressColor(DiaryCellFactory.COLOR_CYAN);
                        ad_status_text.setTextColor(DiaryCellFactory.COLOR_CYAN);
                    }
                    ad_progress_bar.setProgress(progress);

                    // Tapping the ring opens NoticeListActivity with the record's id, group and
                    // counts. replyNum carries reply_num or read_num to match isReply. The whole
                    // record is first stored on the RequestParams singleton with setChannel.
                    ad_progress_bar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, NoticeListActivity.class);
                            intent.putExtra("dataType", dataType);
                            intent.putExtra("dataId", item.optInt("id"));
                            intent.putExtra("isReplied", isReply);
                            intent.putExtra("sendNum", item.optInt("send_num"));
                            intent.putExtra("groups_id", item.optInt("group_id"));
                            if (isReply) {
                                intent.putExtra("replyNum", item.optInt("reply_num"));
                            } else {
                                intent.putExtra("replyNum", item.optInt("read_num"));
                            }
                            RequestParams.getInstance(context).setChannel(data);
                            context.startActivity(intent);
                        }
                    });
                }


                ImageView icon_View = (ImageView) leftView.findViewById(R.id.image_logo);
                // Sent messages shown in the agenda display the logo and have their title cleared.
                if (isFromAgenda && dataType == 2) {
                    icon_View.setVisibility(View.VISIBLE);
                    TextView ttitle_View = (TextView) itemView.findViewById(R.id.text_title);
                    ttitle_View.setText("");
                }


            } else if (dataType == 3) {
                // Homework records: the isfinish value picks the badge, and the text uses grey
                // instead of the default pink.
                check_image.setVisibility(View.GONE);
                check_text.setTextColor(Color.parseColor("#646464"));

                int isFinish = item.optInt("isfinish");
                leftView.setVisibility(View.VISIBLE);

                TextView group_time = (TextView) itemView.findViewById(R.id.text_group_time);
                // The group time comes from the record-level "time", not the item's create_time,
                // formatted by DialogUtils.
                group_time.setText(DialogUtils.formatTime(data.optString("time")));
                group_time.setVisibility(View.VISIBLE);
                leftView.setVisibility(View.VISIBLE);

                // isfinish 1 or 2 shows the finish label, which opens the submit dialog when
                // tapped. isfinish 3 shows the check image, and only if time_length is present
                // also the spent-time text, an arrow and a mood icon.
                if (isFinish == 1 || isFinish == 2) {
                    status_view.setText(context.getString(R.string.finish));
                    status_view.setVisibility(View.VISIBLE);
                } else if (isFinish == 3) {
                    check_view.setVisibility(View.VISIBLE);

                    check_image.setImageResource(R.drawable.status_check);
                    check_image.setVisibility(View.VISIBLE);
                    status_view.setVisibility(View.GONE);
                    if (item.has("time_length")) {
                        check_text.setVisibility(View.VISIBLE);
                        check_text.setText(String.format(context.getString(R.string.homework_spend_time), item.optString("time_length")));
                        check_text.setTextSize(14);
                        check_text.setTextColor(Color.parseColor("#646464"));
                        check_text.setPadding(0, 0, DensityUtils.dip2px(context, 5), 0);

                        check_view.findViewById(R.id.check_image_arrow).setVisibility(View.VISIBLE);
                        // A stored moodid maps to its icon through DiaryCellFactory. Without one,
                        // the add-new-mood image is shown instead.
                        if (item.has("moodid")) {
                            check_image.setImageResource(DiaryCellFactory.getMoodIcon(item.optString("moodid")));
                        } else {
                            check_image.setImageResource(R.drawable.add_new_mood);
                        }
                    }
                }
                // Non-master users of type 3 cannot see the finish label. An INVISIBLE view gets
                // no taps, so for them the submit dialog cannot be opened from this row.
                if (!RequestParams.getInstance(context).isMaster() && RequestParams.getInstance(context).getUserType() == 3) {
                    status_view.setVisibility(View.INVISIBLE);
                }

            } else if (dataType == 6) {
                leftView.setVisibility(View.VISIBLE);

                // is_read 2 means the record still waits for confirmation and shows the accept
                // label. Any other value shows the check image.
                if (data.optInt("is_read") == 2) {
                    check_image.setVisibility(View.GONE);
                    status_view.setVisibility(View.VISIBLE);
                    status_view.setText(context.getString(R.string.accept));
                    status_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                item.put("confirm", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            check_image.setImageResource(R.drawable.status_check);
                            check_image.setVisibility(View.VISIBLE);
                            status_view.setVisibility(View.GONE);
                            RequestParams.getInstance(context).startTask(RequestParams.buildDiaryConfirmParams(item.optString("id")), null);
                        }
                    });
                } else {
                    check_image.setImageResource(R.drawable.status_check);
                    check_image.setVisibility(View.VISIBLE);
                    status_view.setVisibility(View.GONE);
                }
                imcheck_view.setVisibility(View.GONE);
            }
        }

        // Installed for every type, but it acts only for finished homework (isfinish 3), opening
        // the diary detail for diary_id. The item is read again at tap time, so a change made
        // after binding is seen.
        check_view.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataType == 3 && item.optInt("isfinish") == 3) {
                    Intent intent = new  Intent(context, DiaryDetailActivity.class);
                    intent.putExtra("id", item.optString("diary_id"));
                    context.startActivity(intent);
                }
            }
        });

        // This listener is set last on the status label. Each type either opens a screen, confirms
        // or marks the record read, or starts the homework submit dialog.
        status_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("===c   " + data.toString());
                // Notices store the record with setChannel before opening NoticeDetailActivity,
                // the same pattern as the progress ring.
                if (dataType == 1) {
                    RequestParams.getInstance(context).setChannel(data);
                    Intent intent = new Intent(context, NoticeDetailActivity.class);
                    context.startActivity(intent);
                } else if (dataType == 2 || dataType == 5 || dataType == 6) {

                    // Type 6 confirms using the item's id, while types 2 and 5 mark read using the
                    // record's own id.
                    if (dataType == 6) {
                        RequestParams.getInstance(context).startTask(RequestParams.buildDiaryConfirmParams(item.optString("id")), null);
                    } else {
                        RequestParams.getInstance(context).startTask(RequestParams.buildMarkReadParams(data.optString("id")), null);
                    }
                    try {
                        if ( dataType == 2 || dataType == 5) {
                            // Writing is_read 1 into the shared record means the next bind of this
                            // object takes the read path and shows the check stamp without
                            // reloading.
                            data.put("is_read", 1);
                            viewFinish.setBackgroundResource(R.drawable.status_check_stamp);
                            viewFinish.setVisibility(View.VISIBLE);
                        } else if (dataType == 6) {
                            // confirm is set to 3 on the item so the confirmed state is kept on
                            // the item object.
                            item.put("confirm", 3);
                            check_image.setImageResource(R.drawable.status_check);
                            check_image.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The label is hidden whatever the type, and the changed record is broadcast
                    // so other listeners can update their own read state.
                    status_view.setVisibility(View.GONE);
                    EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, data));
                    if (data.optInt("data_type") == 2) {
                        RequestParams.getInstance(context).getUserType();
                    }
                } else if (dataType == 3) {
                    // mode starts at "0.5" each time the dialog opens, so submitting without
                    // picking a time sends that value. onSelected replaces it with the entry at
                    // the chosen index of the time_lengths_ten array.
                    mode = "0.5";
                    String[] timelength = context.getResources().getStringArray(R.array.time_lengths_ten);
                    final AwardDialog dialog = new AwardDialog(context, R.layout.dialog_homework, data);
                    dialog.setSpentTypeListener(new TimeSpentTypeView.OnSpentTypeSelectedListener() {
                        @Override
                        public void onSelected(int type) {
                            mode = timelength[type];
                        }
                    });
                    dialog.setOptionListener(new AwardDialog.OnOptionListener() {
                        @Override
                        public void onClick(String param) {
                            // createDate is the first ten characters of the item's create_time. A
                            // shorter or missing value makes substring throw, and the catch leaves
                            // createDate empty.
                            String createDate = "";
                            try {
                                createDate = createTime.substring(0, 10);
                            } catch (Exception e) {}
                            ((AgendaFragment2) fragment).submitDiaryFinish(mode, createDate, dialog.getMood());
                            try {
                                if (data.optInt("data_type") == 2) {
                                    item.put("is_read", 1);
                                    data.put("is_read", 1);
                                    viewFinish.setBackgroundResource(R.drawable.status_check_stamp);
                                    viewFinish.setVisibility(View.VISIBLE);
                                } else if (data.optInt("data_type") == 6) {
                                    item.put("confirm", 3);
                                    check_image.setImageResource(R.drawable.status_check);
                                    check_image.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // After submitting, the label is hidden and the same read event is
                            // posted as for messages.
                            status_view.setVisibility(View.GONE);
                            EventBus.getDefault().post(new EventMessage(EventType.Event_AgendaMsgRead, data));
                        }
                    });
                    // The dialog only shows here; all later work happens in the listeners set
                    // above.
                    dialog.showCentered();
                }
            }
        });

    }
}
