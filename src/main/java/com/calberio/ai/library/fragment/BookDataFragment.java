/*
 * Displays one book's details from a JSON object. onCreate inflates the layout into rootView and
 * binds each TextView, and only after that can setBookData fill them. A borrow panel with loan
 * dates and overdue text appears only when the JSON carries a userBorrow object. The
 * classification line is assembled from up to two nested objects.
 */
package com.calberio.ai.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;

import org.json.JSONObject;

public class BookDataFragment extends BaseFragment {


    private LinearLayout borrowLayout;
    private TextView borrowStartDateTv;
    private TextView borrowEndDateTv;
    private TextView overdueTv;
    private TextView nameZhTv;
    private TextView nameEnTv;
    private TextView isbnTv;
    private TextView authorTv;
    private TextView publishTv;
    private TextView classTv;
    private TextView ageTv;
    private TextView remindTv;
    private TextView descTv;


    /**
     * Looks up each view in rootView, so it must run after onCreate assigns rootView. It also
     * gives the borrow panel a rounded, stroked background built from two parsed colours.
     */
    private void initView() {
        borrowLayout = (LinearLayout) rootView.findViewById(R.id.borrow_layout);
        borrowStartDateTv = (TextView) rootView.findViewById(R.id.borrow_start_date_tv);
        borrowEndDateTv = (TextView) rootView.findViewById(R.id.borrow_end_date_tv);
        overdueTv = (TextView) rootView.findViewById(R.id.overdue_tv);
        borrowLayout.setBackground(DrawableUtils.createRoundStrokeDrawable(activity,8,
                Color.parseColor("#F5FCE8"),Color.parseColor("#EDEDED"),2));
        nameZhTv = (TextView) rootView.findViewById(R.id.name_zh_tv);
        nameEnTv = (TextView) rootView.findViewById(R.id.name_en_tv);
        isbnTv = (TextView) rootView.findViewById(R.id.isbn_tv);
        authorTv  = (TextView) rootView.findViewById(R.id.author_tv);
        publishTv = (TextView) rootView.findViewById(R.id.publish_tv);
        classTv = (TextView) rootView.findViewById(R.id.class_tv);
        ageTv = (TextView) rootView.findViewById(R.id.age_tv);
        remindTv = (TextView) rootView.findViewById(R.id.remind_tv);
        descTv  = (TextView) rootView.findViewById(R.id.desc_tv);
    }


    /**
     * Does nothing when given null, so the text from an earlier call stays in place. Each field is
     * read with optString, so a missing key shows as an empty string instead of throwing. For
     * example, a book JSON with no isbn key leaves isbnTv blank.
     */
    public void setBookData(JSONObject jsonObject){
        if(jsonObject != null){
            JSONObject userBorrow = jsonObject.optJSONObject("userBorrow");
            if(userBorrow != null){  //用户有借阅才显示
                borrowLayout.setVisibility(View.VISIBLE);
                borrowStartDateTv.setText(userBorrow.optString("borrowStartTime"));
                borrowEndDateTv.setText(userBorrow.optString("borrowEndTime"));
                overdueTv.setText(userBorrow.optString("expireDay"));
            }else{
                // Hiding the panel matters when the fragment is filled again: a book without a
                // loan would otherwise keep showing the previous book's loan dates.
                borrowLayout.setVisibility(View.GONE);
            }

            nameEnTv.setText(jsonObject.optString("nameEn"));
            nameZhTv.setText(jsonObject.optString("nameZh"));
            isbnTv.setText(jsonObject.optString("isbn"));
            authorTv.setText(jsonObject.optString("author"));
            publishTv.setText(jsonObject.optString("publisher"));
            ageTv.setText(jsonObject.optString("suitableAge"));
            remindTv.setText(jsonObject.optString("borrowRemind"));
            descTv.setText(jsonObject.optString("intro"));
            // Shows "parent > child" when both exist, e.g. "Science > Physics", otherwise
            // whichever one exists. With neither, classTv is cleared.
            if(jsonObject.optJSONObject("parentClassification") != null){
                if(jsonObject.optJSONObject("classification") != null){  //父目录和子目录
                    classTv.setText(jsonObject.optJSONObject("parentClassification").optString("name")+" > "+
                            jsonObject.optJSONObject("classification").optString("name"));
                }else{
                    classTv.setText(jsonObject.optJSONObject("parentClassification").optString("name"));
                }
            }else{
                if(jsonObject.optJSONObject("classification") != null){
                    classTv.setText(jsonObject.optJSONObject("classification").optString("name"));
                }else{
                    // Clears the line explicitly so that a later call with no classification does
                    // not keep the previous book's text.
                    classTv.setText("");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns rootView before initView, which reads every view from it.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_book_data, null);
        initView();
    }
}
