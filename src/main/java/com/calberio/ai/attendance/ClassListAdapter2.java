/*
 * Renders one row per entry in the fragment's classes array, showing the class name, its p_num
 * value and its "frequencys" periods. A class with one period shows that period's rollcall and
 * confirmation details in the row itself. With several periods, a child view is built for each,
 * and the row's two check marks turn on only when every period is checked or confirmed. Row clicks
 * go to FrequencyClickListener and period clicks to ChildClickListener, while expansion state
 * comes from fragment.selectedIds.
 */
package com.calberio.ai.attendance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberio.ai.R;
import com.utils.CommonUtils;
import com.utils.widget.BaseListAdapter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

class ClassListAdapter2 extends BaseListAdapter {
	
	final AttendanceClassListFragment fragment;

	ClassListAdapter2(AttendanceClassListFragment activity){
		this.fragment = activity; 
	}

	@Override
	public int getCount() {
		
		// Before the first successful load the list is empty.
		if (fragment.classes == null) {
			return 0;
		}
		
		return fragment.classes.length();
	}

	/**
	 * Returns "100" for 100, "0" for 0, two decimals inside that range (37.5 gives "37.50"), and
	 * "0" for anything else, including negatives, values above 100 and NaN.
	 */
	private String formatPercent(double value){
		DecimalFormat df = new DecimalFormat("######0.00");
		
		if (value == 100) {
			return "100";
		}else if (value == 0) {
			return "0";
		}else if (value > 0 && value < 100) {
			return  df.format(value);
		}
		
		return "0";
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = convertView; 
		
		if (itemView == null) {
			itemView = View.inflate(fragment.activity, R.layout.listcell_attendance_class, null);
					
			// The tag is set only when a view is inflated, so a recycled view keeps the position
			// it was first made for.
			itemView.setTag(position);
		}  	
		
		JSONObject clazz = fragment.classes.optJSONObject(position);
		if (clazz != null) {
			LinearLayout childItem    = (LinearLayout)itemView.findViewById(R.id.child_item);
			LinearLayout container    = (LinearLayout)itemView.findViewById(R.id.unfold_item_rl);
			View         arrow        = itemView.findViewById(R.id.unfold_item);
			TextView     totalView    = (TextView)itemView.findViewById(R.id.total);
			TextView     classNameView= (TextView)itemView.findViewById(R.id.class_name);
			View         checkStaItem = itemView.findViewById(R.id.check_state_item);
			View         confirmCheck = itemView.findViewById(R.id.group_confirm_check);
			TextView     numberView   = (TextView)itemView.findViewById(R.id.appear);
			
			classNameView.setText(clazz.optString("name"));
			totalView.setText(clazz.optString("p_num"));
			JSONArray persons = clazz.optJSONArray("frequencys");

			// A class without a periods array resets every widget, because convertView may come
			// from a row that had periods.
			if (persons == null) {
				container.setOnClickListener(null);
				childItem.removeAllViews();
				childItem.setVisibility(View.GONE);
				arrow.setBackgroundResource(R.drawable.icon_list_arrow_next);
				((TextView)itemView.findViewById(R.id.percent_num)).setText("");
				numberView.setText("");
				((TextView)itemView.findViewById(R.id.tv_cate_teacher_and_time)).setText("");
				confirmCheck.setBackgroundResource(R.drawable.attendanceicon_check_fill);
				checkStaItem.setBackgroundResource(R.drawable.attendanceicon_check_fill);
			}

			if (persons != null) {
				
				container.setOnClickListener(new FrequencyClickListener(this, persons, clazz));
				
				// Old period views are removed first, otherwise a recycled row would pile up
				// children from earlier binds.
				childItem.removeAllViews();
				
				TextView percentageView = (TextView)itemView.findViewById(R.id.percent_num);
				percentageView.setText("");
				numberView.setText("");
				
	        	   // These count the periods with status "2" and the periods with confirmStatus
	        	   // true; they decide the row's check marks when there are several periods.
	        	   int checkNum = 0;
	        	   int confrimNum = 0;
	        	   
	           // Child views exist only for two or more periods; a single period is shown in the
	           // row itself.
	           if (persons.length() > 1) {
	        	   
		           for (int i = 0; i < persons.length(); i++) {
						View childItemView = LayoutInflater.from(fragment.activity.getApplicationContext()).inflate(R.layout.item_attendance_class, null);
						
						childItem.addView(childItemView);
						
						TextView periodsView = (TextView)childItemView.findViewById(R.id.periods_view_child);
						
						TextView apView = (TextView)childItemView.findViewById(R.id.ap_num);
						View confirmCheckItem = childItemView.findViewById(R.id.confirm_check);
						
						View checkItem = childItemView.findViewById(R.id.check);
											
						JSONObject person = persons.optJSONObject(i);
						if (person != null) {
							
							
							// Inside this loop there are always several periods, so the text is
							// atte_teacher, a line break and the HH:mm of atte_time.
							String time = (persons.length() == 1)?person.optString("atte_teacher"):(person.optString("atte_teacher") + " \n" + fragment.extractTime(person.optString("atte_time")));
							
							TextView personTimeView = (TextView)childItemView.findViewById(R.id.tv_teacher_and_time);

							personTimeView.setText("");
							// The rollcall line appears only on PAGE_TYPE_ONE and only when
							// atte_time is not blank.
							if (!CommonUtils.isBlank(person.optString("atte_time"))  && fragment.pageType == AttendanceClassListFragment.PAGE_TYPE_ONE) {
								//签到
								personTimeView.setText(fragment.getString(R.string.atte_rollcall)+"："+time);
							}
								
							// A status of "2" marks the period as checked and counts toward
							// checkNum.
							if (person.optString("status").equals("2")) {
								checkNum ++;
								checkItem.setBackgroundResource(R.drawable.form_check_on);
							}else {
								checkItem.setBackgroundResource(R.drawable.attendanceicon_check_fill);
							}
							confirmCheckItem.setVisibility(View.VISIBLE);
							// A confirmed period replaces the rollcall text with the confirmer's
							// name and the HH:mm of confirmTime.
							if (person.optBoolean("confirmStatus")) {
								//是否确认
								confrimNum ++;
								confirmCheckItem.setBackgroundResource(R.drawable.form_check_on_blue);
								personTimeView.setText(fragment.getString(R.string.atte_confirm)+": "+person.optString("confirmUserName") +" \n" + fragment.extractTime(person.optString("confirmTime")));
							}else {
								confirmCheckItem.setBackgroundResource(R.drawable.attendanceicon_check_fill);
							}
							
							apView.setText(person.optString("percent"));
							
							periodsView.setText(person.optString("name"));
						}
						
						// The listener is attached even when person is null; ChildClickListener
						// ignores such clicks.
						childItemView.setOnClickListener(new ChildClickListener(this, person, clazz));
					 	
					}
	           }
	           
	           // Both row marks are reset to empty before the checks below, because the view may
	           // be recycled.
	           confirmCheck.setBackgroundResource(R.drawable.attendanceicon_check_fill);
	           checkStaItem.setBackgroundResource(R.drawable.attendanceicon_check_fill);
	           
	           TextView cateTeacherTimeView = (TextView)itemView.findViewById(R.id.tv_cate_teacher_and_time);
	           
	           cateTeacherTimeView.setText("");
	           
	           if (persons.length() > 1) {
	        	   
	        	   // With three periods all at status "2" the mark turns on; with two of three it
	        	   // stays empty.
	        	   if (checkNum == persons.length()) {
		        	   checkStaItem.setBackgroundResource(R.drawable.form_check_on);
		           }
	        	   
	        	   if (confrimNum == persons.length()) {
	        		   confirmCheck.setBackgroundResource(R.drawable.form_check_on_blue);
				}
	           }else if (persons.length() == 1) {
				   
				   // A single period fills the row's own text, marks, percent and a_num fields.
				   JSONObject person = persons.optJSONObject(0);
				   if (person != null) {
					   
					   // The blank test is on teacher and time joined, so either one being
					   // non-empty is enough to show the line.
					   if (!CommonUtils.isBlank(person.optString("atte_teacher") + fragment.extractTime(person.optString("atte_time")))  && fragment.pageType == AttendanceClassListFragment.PAGE_TYPE_ONE) {
						   //签到
						   cateTeacherTimeView.setText(fragment.getString(R.string.atte_rollcall)+"："+person.optString("atte_teacher") + " \n" + fragment.extractTime(person.optString("atte_time")));
					   }
						
					   if (person.optString("status").equals("2")) {
						   checkStaItem.setBackgroundResource(R.drawable.form_check_on);
					   }
					   
					   //是否确认
					   if (person.optBoolean("confirmStatus")) {
						   // As in the child rows, a confirmation overwrites the rollcall text.
						   cateTeacherTimeView.setText(fragment.getString(R.string.atte_confirm)+": "+person.optString("confirmUserName")+" \n"+ fragment.extractTime(person.optString("confirmTime")));
						   confirmCheck.setBackgroundResource(R.drawable.form_check_on_blue);
					   }
					   
					   percentageView.setText(person.optString("percent"));
					   numberView.setText(person.optString("a_num"));
				   }
		 		}
	           
	           // the period list is only expanded for classes with several periods that were toggled open
	           if (1 == persons.length() || !isSelected(clazz.optString("id"))) {
	        	   childItem.setVisibility(View.GONE);
	        	   arrow.setBackgroundResource(R.drawable.icon_list_arrow_next);
				}else {
					// A class with an empty periods array reaches this branch only if its id is
					// already selected, and FrequencyClickListener adds ids only for rows with two
					// or more periods.
					childItem.setVisibility(View.VISIBLE); 
					arrow.setBackgroundResource(R.drawable.icon_arrow_down);
				}
			}
		}		
		
		return itemView;
	}
	
	/**
	 * A null map means nothing is expanded yet.
	 */
	boolean isSelected(String key){
		if (fragment.selectedIds == null) {
			return false;
		}
		
		return fragment.selectedIds.containsKey(key);
	}
}
