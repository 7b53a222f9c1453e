/*
 * Handles taps on a message cell's meeting button by choosing a request from the user's role. When
 * the meeting's host_user_id equals the logged-in user id, it sends a meeting update request
 * answered by MeetingJoinCallback; otherwise it sends a status request answered by
 * MeetingWaitCallback. Both branches first show the progress dialog under
 * MessageCellView.PROGRESS_DIALOG_ID, which each callback removes.
 */
package com.calberio.ai.widget;

import android.view.View;

import com.calberio.ai.BaseActivity;

import com.model.RequestParams;

import org.json.JSONObject;

class MeetingJoinClickListener implements View.OnClickListener {
    final MessageCellView cell;
    final JSONObject meetingInfo;

    MeetingJoinClickListener(final MessageCellView cell, final JSONObject meetingInfo) {
        this.cell = cell;
        this.meetingInfo = meetingInfo;
    }

    @Override
    public void onClick(View v) {

        // The host check compares strings, so an id that is missing from meetingInfo (an empty
        // string) never matches a logged-in user id that is not empty.
        if (meetingInfo.optString("host_user_id").equals(RequestParams.getInstance(cell.context).getUserId())) {
            ((BaseActivity) cell.context).showLoading(MessageCellView.PROGRESS_DIALOG_ID);
            // The meeting_id comes from the cell's currently bound item through getItem2, not from
            // meetingInfo. If the cell has been rebound, the request uses the newer record's id.
            RequestParams.getInstance(cell.context).startTask(RequestParams
                            .buildMeetingUpdateParams(MessageCellView.getItem2(cell).optString("meeting_id")),
                    new MeetingJoinCallback(this));
        } else {
            ((BaseActivity) cell.context).showLoading(MessageCellView.PROGRESS_DIALOG_ID);
            RequestParams.getInstance(cell.context).startTask(RequestParams
                            .buildMeetingStatusParams(MessageCellView.getItem2(cell).optString("meeting_id")),
                    new MeetingWaitCallback(this));
        }
    }
}
