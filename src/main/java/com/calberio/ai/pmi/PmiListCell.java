/*
 * Binds one JSON record to a list row. It fills the name, the type with its way in parentheses,
 * the grade and a start-end range, then shows either an approval-status badge or the teacher name,
 * depending on statusMode. setStatusMode must be called before bind for the row to use the status
 * layout. Tapping the row opens PmiDetailActivity with the record passed as JSON text.
 */
package com.calberio.ai.pmi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import org.json.JSONObject;

public class PmiListCell extends BaseCellHolder {
    public boolean statusMode;

    public PmiListCell(Context c, int type) {
        // A type of 0 selects the default list-cell layout; any other value is used directly as
        // the layout resource id.
        super(c, type==0?R.layout.listcell_pmi_list:type);
    }

    public void bind(final JSONObject item) {
        int stroke= DensityUtils.dpToPx(context,1);
        ((LinearLayout)itemView.findViewById(R.id.content_layout)).setBackground(DrawableUtils.createStrokeDrawable(context,8, Color.WHITE,Color.parseColor(""),stroke));

        TextView nameTv=itemView.findViewById(R.id.name_tv);
        TextView typeTv=itemView.findViewById(R.id.type_tv);
        TextView gradeTv=itemView.findViewById(R.id.grade_tv);
        TextView teacherTv=itemView.findViewById(R.id.teacher_tv);
        TextView dateTv=itemView.findViewById(R.id.date_tv);


        nameTv.setText(item.optString("name"));
        // Missing keys read as empty strings through optString, so a record with neither field
        // shows just "()".
        typeTv.setText(item.optString("baseTypeName")+"("+item.optString("baseWayName")+")");
        gradeTv.setText(item.optString("gradeName"));
        // The two ends are joined with a hyphen; with both missing this shows only "-".
        dateTv.setText(item.optString("startDate")+"-"+item.optString("endDate"));

        LinearLayout teacherLayout=itemView.findViewById(R.id.teacher_layout);
        LinearLayout statusLayout=itemView.findViewById(R.id.status_layout);

        View statusView=itemView.findViewById(R.id.status_view);
        TextView statusTv=itemView.findViewById(R.id.status_tv);
        // In status mode the teacher row is hidden and the status text is chosen from the record's
        // status code: "0" is awaiting approval, "1" passed, "2" not passed.
        if (statusMode){
            teacherLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            String statusString="";
            String colorString="";
            switch (item.optString("status")){
                case "0":{
                    //审批中
                    statusString=context.getString(R.string.pmi_approval_wait);
                    colorString="";
                    break;
                }
                case "1":{
                    //通过
                    statusString=context.getString(R.string.pmi_approval_pass);
                    colorString="";
                    break;
                }
                case "2":{
                    //不通过
                    statusString=context.getString(R.string.pmi_approval_disagree);
                    colorString="";
                    break;
                }
            }
            // The badge background and the text take the same color string from the switch, so the
            // two always match.
            statusView.setBackground(DrawableUtils.createRoundDrawable(context,Color.parseColor(colorString),20));
            statusTv.setTextColor(Color.parseColor(colorString));
            statusTv.setText(statusString);

        }else{
            teacherLayout.setVisibility(View.VISIBLE);
            //显示老师
            teacherTv.setText(item.optString("teacherName"));

            statusLayout.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(v -> {
            //跳转详情页
            Intent intent=new Intent(context,PmiDetailActivity.class);
            // The detail screen receives notEdit set to true and the whole record as its JSON
            // string, which it has to parse again.
            intent.putExtra("notEdit",true);
            intent.putExtra("data",item.toString());
            context.startActivity(intent);
        });
    }
    /**
     * Takes effect on the next bind call, because bind reads statusMode each time it runs.
     */
    public void setStatusMode(boolean statusMode){
        this.statusMode = statusMode;
    }
}
