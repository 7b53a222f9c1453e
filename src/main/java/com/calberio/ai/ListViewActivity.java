/*
 * Shows one of three server-backed lists in a single screen: agenda messages, the account's device
 * login log, or the members of a group with a name search box. The mode comes from the "type"
 * extra. onCreate builds the views and then calls retryLoad, which sends the request for that
 * mode. onResult2 receives each response, replaces, merges or trims the shared JSONArray list, and
 * notifies the adapter. ListAdapter draws each row according to the mode, and in member mode it
 * reads filteredList, which is list narrowed by the search text.
 */
package com.calberio.ai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.ai.attendance.AttendanceActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.MessageCellView;
import com.calberio.ai.widget.MsgStuCell;
import com.calberio.ai.widget.TeacherNoticeCell;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.CommonUtils;
import com.utils.widget.BaseListAdapter;
import com.utils.widget.FullListView;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.BaseCellHolder;

import com.utils.DensityUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewActivity extends BaseActivity{
	private FullListView listView;
	private BaseListAdapter adapter;
	/**
	 * Holds the rows for the current mode. It is replaced by most responses, merged page by page
	 * for agenda data_type 7, and its JSONObjects are changed in place when read state changes.
	 */
	private JSONArray list;
	/**
	 * Only the adapter's group member mode reads this. It is either the same array object as list
	 * or a new array built by searchByName.
	 */
	private JSONArray filteredList;

	/**
	 * One-based page number for the paged agenda list. Pull-to-refresh resets it to 1 and
	 * load-more increments it.
	 */
	private int page = 1;
	private int pageSize = 20;
	/**
	 * Taken from EXTRA_TYPE with a default of 0. A value of 0 matches no mode, so retryLoad sends
	 * nothing and getView returns the recycled view as passed.
	 */
	private int listType;
	/**
	 * Tells onResult2 whether a paged agenda response replaces list or is merged into it. It
	 * starts false, so the first page requested from onCreate takes the merge branch while list is
	 * still null.
	 */
	private boolean refreshing;
	/**
	 * Set when a logout is confirmed and read in the wipeout result to drop that device's row. A
	 * second confirmation before the first result arrives overwrites it.
	 */
	private String selectedDeviceId;
	
	public static final int MODE_DEVICE_LOG = 2;
	public static final int MODE_GROUP_MEMBERS = 3;
	public static final String EXTRA_TYPE = "type";
	
	public static final int MODE_AGENDA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        listType = this.getIntent().getIntExtra(EXTRA_TYPE, 0);
        initView();
        // Must run after initView, because retryLoad calls listView.showRefreshing and listView is
        // only assigned in initListView.
        retryLoad();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests of these three task types that were started with this activity
        // as listener.
        RequestParams.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_Agenda, this);
        RequestParams.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_UserWipeout, this);
        RequestParams.getInstance(this).cancelRequest(ApiTask.TaskType.TaskType_DevicesLog, this);
    }
    
    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);
        EventType type = msg.type;
        switch (type) {
        case Event_AgendaMsgRead:
        	// The event data is cast to JSONObject. updateAgendaReadState does nothing outside
        	// agenda mode or when the data is null.
        	updateAgendaReadState((JSONObject) msg.data);
        	break;
        	
        default:
        	break;
        }
    }

    private void initView() {
    	setContentView(R.layout.activity_listview);
    	
    	// This title is shown first, but the text set at the end of this method replaces it. In
    	// member mode the two are the same string; otherwise the later text is a mode title or
    	// empty.
    	String title = this.getIntent().getStringExtra("title");
    	TextView titleView = (TextView) this.findViewById(R.id.navbar_top_title);
    	titleView.setText(title);
    	
    	initListView();
    	// 3 is MODE_GROUP_MEMBERS, so only the member list gets the search box.
    	if(listType == 3) {
        	this.findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        	final EditText searchText = (EditText) this.findViewById(R.id.search_text);
        	searchText.addTextChangedListener(new TextWatcher() {
    			
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			
    			@Override
    			public void afterTextChanged(Editable s) {
    				// search_layout is visible only while the text is empty. Each edit filters the
    				// full list again rather than the previous result.
    				String name = searchText.getText().toString();
    				if (name.length() == 0) {
    					ListViewActivity.this.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
    				} else {
    					ListViewActivity.this.findViewById(R.id.search_layout).setVisibility(View.GONE);
    				}
    				filteredList = searchByName(name);
    				adapter.notifyDataSetChanged();
    			}
    		});
        }
    	
    	String mtitle = "";
    	// Each data_type picks a header string. 7 uses the item8 string, and 5 or unlisted values
    	// leave the title empty.
    	if(listType == MODE_AGENDA) {
    		int type = this.getIntent().getIntExtra("data_type", 0);
    		switch (type) {
    		case 1: mtitle = this.getString(R.string.agenda_header_item1);break;
    		case 2: mtitle = this.getString(R.string.agenda_header_item2);break;
    		case 3: mtitle = this.getString(R.string.agenda_header_item3);break;
			case 4: mtitle = this.getString(R.string.agenda_header_item4);break;
			case 6: mtitle = this.getString(R.string.agenda_header_item6);break;
    		case 7: mtitle = this.getString(R.string.agenda_header_item8);break;
    		default:
    			break;
    		}
    		this.findViewById(R.id.navbar_top_right_text).setVisibility(View.VISIBLE);
    		// The right text becomes "mark all read" for every data_type except 3. For 3 it is
    		// still made visible but keeps the layout's own text.
    		if(this.getIntent().getIntExtra("data_type", 0) != 3) {
    			TextView rightTitle = (TextView) this.findViewById(R.id.navbar_top_right_text);
    			rightTitle.setText(this.getString(R.string.agenda_sign_all_read));
    			rightTitle.setTextColor(Color.parseColor("#08B8BF"));
    			rightTitle.setTextSize(14);
    		}
    		
    		// The paged list (data_type 7) hides the right text, so onRightTextClick cannot be
    		// triggered from it.
    		if(this.getIntent().getIntExtra("data_type", 0) == 7) {
    			this.findViewById(R.id.navbar_top_right_text).setVisibility(View.GONE);
    		}
    	}else if(listType == MODE_DEVICE_LOG) {
    		mtitle = this.getString(R.string.device_log_title);
    	}else if(listType == MODE_GROUP_MEMBERS) {
    		mtitle = title;
    	}
    	titleView.setText(mtitle);
    }

	public boolean isReadmoreEnabled() {
    	// Paging applies only to agenda mode with data_type 7. This gates both the read-more
    	// footer setup and the load-more requests.
    	return listType == MODE_AGENDA && this.getIntent().getIntExtra("data_type", 0) == 7;
	}
    
    /**
     * Finds messages whose id matches the event's id (case-insensitive) and marks them read. Their
     * item gets student_status 2 when notice_type is 1 and 1 otherwise, and 3 wins whenever the
     * event's own item has status 3. Example: notice_type 1 with an event status of 3 ends as 3.
     */
    private void updateAgendaReadState(JSONObject data) {
    	if (listType != MODE_AGENDA || data == null) {
    		return ;
    	}
    	JSONArray messages = list;
		if (messages != null && messages.length() > 0) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject message = list.optJSONObject(i);
				if (message != null
						&& message.optString("id").equalsIgnoreCase(data.optString("id"))) {
					try {
						message.put("is_read", 1);
						
						if (message.optJSONObject("item") != null) {
							if (message.optJSONObject("item").optInt("notice_type") == 1) {
								message.optJSONObject("item").put("student_status", 2);
							} else {
								message.optJSONObject("item").put("student_status", 1);
							}
							JSONObject notice = data.optJSONObject("item");
		        			if (notice != null && notice.optInt("student_status") == 3) {
								message.optJSONObject("item").put("student_status", 3);
		        			}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs once per matching message, inside the loop.
					adapter.notifyDataSetChanged();
				}
			}
		}
    	
    }

    /**
     * Receives the local device id and model so the device log can flag this phone's row and hide
     * its logout button.
     */
    class ListAdapter extends BaseListAdapter {
		private final String deviceId;
		private final String deviceModel;

		ListAdapter(String deviceId, String deviceModel) {
			this.deviceId = deviceId;
			this.deviceModel = deviceModel;
		}

		@Override
		public int getCount() {
			// Member mode counts the filtered view; every other mode counts the full list. A null
			// array gives 0 rows.
			if (listType == MODE_GROUP_MEMBERS) {
				return filteredList == null ? 0 : filteredList.length();
			} else {
				return list == null ? 0 : list.length();
			}
		}
		
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			switch (listType) {
			
			case MODE_AGENDA:{
				// User type 1 gets student-style message cells and any other type gets teacher
				// notice cells. A new cell is built on every call, so this mode ignores the
				// recycled view.
				boolean isParent = RequestParams.getInstance(ListViewActivity.this).getUserType() == 1;
	            View cell;
	            if (isParent) {
	                cell = (new MsgStuCell(ListViewActivity.this, null, null, R.layout.listcell_msg_type1, null)).getCellView();
	            } else {
	                cell = (new TeacherNoticeCell(ListViewActivity.this, null, null, R.layout.listcell_msg_type1, null)).getCellView();
	            }
	            MessageCellView cellView = (MessageCellView) cell.getTag();
	            JSONObject item = list.optJSONObject(position);
	            // For the paged list, isFromAgenda is written into the shared list object itself,
	            // so it stays on the item after this call.
	            if(ListViewActivity.this.getIntent().getIntExtra("data_type", 0) == 7) {
	            	try {
						item.put("isFromAgenda", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            // The cell's MessageCellView is read from the tag. bindItem also gets the previous
	            // item, or null for the first row.
	            cellView.bindItem(item, (position > 0 ? list.optJSONObject(position - 1) : null), position, true, true);
	            return cell;
			}
			case MODE_DEVICE_LOG:
				// Device log rows reuse the recycled view and are inflated only when none is
				// given.
				if (v == null) {
					v = View.inflate(ListViewActivity.this, R.layout.listcell_device_log, null);
				}
				final JSONObject data = list.optJSONObject(position);
				if (data != null) {
					// devicetype 1 gets the iOS icon; any other value, including a missing one,
					// gets the Android icon.
					v.findViewById(R.id.device_icon).setBackgroundResource(
							data.optInt("devicetype", 0) == 1 
							? R.drawable.setting_list_icon_ios
							: R.drawable.setting_list_icon_android
					);
					((TextView) v.findViewById(R.id.device_log_time)).setText(
							ListViewActivity.this.getString(R.string.device_log_time) + data.optString("logintime")
					);
					
					// 设备名称
					String deviceName = "";
					// The row whose deviceid matches this phone shows the local model plus a local
					// label. Otherwise it shows the reported name, or an unknown label when the
					// name is empty.
					if (data.optString("deviceid").equalsIgnoreCase(deviceId)) {
						deviceName = deviceModel + " (" + ListViewActivity.this.getString(R.string.device_log_local_dev) + ")";
					} else if (data.optString("devicename").equalsIgnoreCase("")) {
						deviceName = ListViewActivity.this.getString(R.string.device_log_unknow_dev);
					} else {
						deviceName = data.optString("devicename");
					}
					((TextView) v.findViewById(R.id.device_name)).setText(deviceName);
					
					// 设备地址
					String address = "";
					// An empty city falls back to an unknown-address label after the same prefix.
					if (data.optString("city").equalsIgnoreCase("")) {
						address = ListViewActivity.this.getString(R.string.device_log_from) 
								+ ListViewActivity.this.getString(R.string.device_log_unknow_addr);
					} else {
						address = ListViewActivity.this.getString(R.string.device_log_from) + data.optString("city");
					}
					((TextView) v.findViewById(R.id.device_log_address)).setText(address);
					
					// 退出按钮
					v.findViewById(R.id.device_logout).setVisibility(
							data.optString("deviceid").equalsIgnoreCase(deviceId) ? View.GONE : View.VISIBLE
					);
					// The listener is attached again on every bind so the captured data belongs to
					// the row currently shown in a recycled view.
					v.findViewById(R.id.device_logout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showMessageDialog(
								ListViewActivity.this.getString(R.string.device_logout_tip),
								new MsgDialog.ConfirmListener() {
	
									@Override
									public void onClick() {
										showLoading(DIALOG_LOADING);
										// The id is stored before the request so the wipeout
										// result knows which row to remove.
										selectedDeviceId = data.optString("deviceid");
										RequestParams.getInstance(ListViewActivity.this).startTask(
												RequestParams.userWipeoutParams(selectedDeviceId),
												ListViewActivity.this
										);
									}
									
								},new MsgDialog.CancelListener() {
									@Override
									public void onClick() {}
								}
							);
						}
					});
				}
				return v;
				
			case MODE_GROUP_MEMBERS:
				if (v == null) {
					v = (new MemberViewHolder(
							ListViewActivity.this,
							R.layout.listcell_groupinfo)
					).createView();
				}
				// The holder is read back from the row's tag, including for views made by
				// createView just above.
				MemberViewHolder holder = (MemberViewHolder) v.getTag();
				holder.bindCell(position, (LinearLayout)v, filteredList.optJSONObject(position), true);
				return v;
				
			default:
				return v;
			}
		}
	}
	
	protected void initListView() {
		listView = (FullListView) findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false); 
		listView.setVerticalScrollBarEnabled(false);
		
		// The read-more footer text and animation are set only for the paged agenda list.
		if (isReadmoreEnabled()) {
			listView.setReadmoreText(getString(R.string.refresh_more));
			listView.setReadmoreResource(R.drawable.refresh_animation_list);
		}
		

		listView.setOnListener(new FullListView.OnListListener() {
			@Override
			public void onRefresh() {
				// 下拉刷新
				page = 1;
				// Marks the next paged result as a replacement of list, not an addition.
				refreshing = true;
				retryLoad();
			}
			
			@Override
			public void onLoadMore() {
				// 上拉读取更多
				page = page + 1;
				refreshing = false;
				if (isReadmoreEnabled()) {
					RequestParams.getInstance(ListViewActivity.this.context).startTask(
							RequestParams.imAgendaListParams(page, pageSize), ListViewActivity.this
					);
				}
			}
			
			@Override
			public void onScrollStateChanged(int scrollState) {
			}
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View paramView, int position, long paramLong) {
			}
		});
		// The device log (mode 2) gets a 40dp header row of text with 10dp left padding.
		if (listType == 2) {
			TextView tip = new TextView(this);
			tip.setTextSize(14);
			tip.setText(getString(R.string.device_log_title2));
			tip.setTextColor(Color.parseColor("#2a2a2a"));
			tip.setPadding(DensityUtils.dp2px(this, 10), 0, 0, 0);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					DensityUtils.dp2px(this, 40)
			);
			tip.setGravity(Gravity.CENTER_VERTICAL);
			tip.setLayoutParams(params);
			listView.addHeader(tip);
		}
		
		String deviceModel = android.os.Build.MODEL;
		String deviceId = DialogUtils.getDeviceId(this);
		// The adapter is kept in the field because response handlers call notifyDataSetChanged on
		// it.
		listView.setAdapter(adapter = new ListAdapter(deviceId, deviceModel));
	}

	/**
	 * Collects every message id into a comma string with a trailing comma, for example "a1,b2,".
	 * The string is sent as a read request, and the TaskType_AgendaRead result marks those
	 * messages read.
	 */
	public void onRightTextClick(View v) {
		if (listType == MODE_AGENDA && list != null && list.length() > 0) {
			String ids = "";
			for (int i = 0; i < list.length(); i++) {
				JSONObject data = list.optJSONObject(i);
				if (data != null) {
					ids += data.optString("id") + ",";
				}
			}
			showLoading(DIALOG_LOADING);
			RequestParams.getInstance(this).startTask(
					RequestParams.agendaReadParams(ids), ListViewActivity.this
			);
		}
	}

	/**
	 * Binds one group member row. It hides every child of the row, then shows only the user cell
	 * when the item's cellType is 5.
	 */
	class MemberViewHolder extends BaseCellHolder {
		public static final int CELL_TYPE_MEMBER = 5;
		public static final String CELL_TYPE_KEY = "cellType";
		
		public MemberViewHolder(Context context, int viewResource) {
			super(context, viewResource);
		}
		
		public void bindCell(int position, LinearLayout v, final JSONObject data, boolean hideLine) {
			if (data == null) {
				return ;
			}
            // loadMembers sets cellType 5 on every member. Any other value leaves the row with all
            // children hidden.
            int cellType = data.optInt(CELL_TYPE_KEY);

		    // hide all child views
		    for (int i = 0; i < v.getChildCount(); i++) {
		        v.getChildAt(i).setVisibility(View.GONE);
		    }
			itemView.findViewById(R.id.class_top_view).setVisibility(View.GONE);
		    switch (cellType) {
		    case CELL_TYPE_MEMBER:
		    	final View userCellView = itemView.findViewById(R.id.cell_user);
		    	userCellView.setVisibility(View.VISIBLE);
		    	// A hideLine of true makes the divider visible and false makes it invisible; the
		    	// adapter passes true.
		    	userCellView.findViewById(R.id.cell5_diver).setVisibility(hideLine ? View.VISIBLE : View.INVISIBLE);
		    	ImageLoader2.loadImage(
	    			data.optString("head_img"), 
	    			(ImageView) itemView.findViewById(R.id.cell5_user_header), 
	    			ImageLoader2.STYLE_HEAD
		    	);

		    	// top_view appears only when the item has a class_name key. The text reads
		    	// class_name(class_num), for example "Class A(30)".
		    	userCellView.findViewById(R.id.top_view).setVisibility(data.has("class_name") ? View.VISIBLE : View.GONE);
				TextView classNameText = ((TextView) userCellView.findViewById(R.id.num_count));
				classNameText.setText(data.optString("class_name") + "(" + data.optString("class_num") + ")");
				TextView cell5Tag=(TextView) userCellView.findViewById(R.id.cell5_tv_right_tag);
				// member_type 1 shows the tag in blue and member_type 3 shows stu_classno in grey.
				// Other types clear the text so a recycled row keeps no old tag.
				if(data.optInt("member_type")==1){
					cell5Tag.setText(data.optString("tag"));
					cell5Tag.setTextColor(Color.parseColor("#64A4F3"));
				}
				else if(data.optInt("member_type")==3){
					cell5Tag.setText(data.optString("stu_classno"));
					cell5Tag.setTextColor(Color.parseColor("#959595"));
				}
				else {
					cell5Tag.setText("");
				}
				TextView nameText = ((TextView) userCellView.findViewById(R.id.cell5_name));
				nameText.setText(data.optString("name"));
				
				TextView lastTime = ((TextView) itemView.findViewById(R.id.cell5_time));
				try {
					lastTime.setTextColor(Color.parseColor("#959595"));
					//格式化时间
					String time = data.optString("lasttime");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = format.parse(time);
					lastTime.setText(CommonUtils.formatRelativeTimeMillis(
							context,
							date.getTime()
							)
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The checks are applied in order and a later one overwrites an earlier one. An
				// empty lasttime shows the uninstalled text, and is_free 1 replaces whatever came
				// before.
				if(data.optString("lasttime").equalsIgnoreCase("")){
					lastTime.setText(ListViewActivity.this.getString(R.string.notice_app_uninstall));
					lastTime.setTextColor(Color.parseColor("#EF6A9A"));
				}
				if(data.optInt("is_free") == 1){//是否免费版本
					lastTime.setText(ListViewActivity.this.getString(R.string.free_version));
					lastTime.setTextColor(Color.parseColor("#629755"));
				}
				
				// The bottom layout is hidden first. When showParent is true it is emptied and
				// refilled with one row per parent, so a recycled view keeps no old parent rows.
				final LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.bottom_layout);
				//不显示底部一行
				userCellView.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
				//显示底部一行
				if (data.optBoolean("showParent")) {
					//清空内容
					layout.setVisibility(data.optBoolean("showParent") ? View.VISIBLE : View.GONE);
					layout.removeAllViews();
					layout.setVisibility(View.VISIBLE);
					final JSONArray parents = data.optJSONArray("parents");
					if (parents != null && parents.length() > 0) {
						for (int i = 0; i < parents.length(); i++) {
							JSONObject parent = parents.optJSONObject(i);
							if (parent != null) {
								final RelativeLayout parentView = (RelativeLayout) View.inflate(context, R.layout.item_group_parent, null);
								final String phone = parent.optString("phone");
								((TextView) parentView.findViewById(R.id.parent_name)).setText(parent.optString("name"));
								((TextView) parentView.findViewById(R.id.phone)).setText(parent.optString("phone"));
								parentView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Clicks on a parent with an empty phone do nothing.
										// Otherwise ACTION_DIAL opens the dialer with the number
										// filled in, without placing a call.
										if (phone.equalsIgnoreCase("")) {
											return ;
										}
										Uri uri = Uri.parse("tel:" + phone);  
							            Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
							            ListViewActivity.this.startActivity(intent);
									}
								});
								layout.addView(parentView);
							}
						}
					}
				}
				// Rows showing parents get a light blue background and all others get white.
				itemView.setBackgroundColor(data.optBoolean("showParent") ? Color.rgb(225, 246, 255) : Color.WHITE);
				userCellView.setBackgroundResource(R.drawable.click_bg);
				userCellView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
				        // Inside this case cellType is always CELL_TYPE_MEMBER. Only member_type 3
				        // opens attendance, passing the whole member JSON and its userid.
				        if (data.optInt("member_type") == 3 && cellType == CELL_TYPE_MEMBER) {
				        	Intent i = new Intent(ListViewActivity.this, AttendanceActivity.class);
				        	i.putExtra("activityType", 1);
				        	i.putExtra("tabIndex", 2);
				        	i.putExtra("studentObj", data.toString());
				        	i.putExtra("userid", data.optString("userid"));
				            ListViewActivity.this.startActivity(i);
				        }
					}
				});
		    break;
		    }
		}
	}
	
	/**
	 * 搜索过滤成员列表
	 */
	private JSONArray searchByName(String name) {
		// Blank or whitespace-only text returns list itself, so filteredList and list become the
		// same object. Otherwise the match is a case-sensitive substring test on the untrimmed
		// text: "Li" matches "Lily" but not "lily".
		if (name == null || name.trim().equalsIgnoreCase("")) {
			return list;
		}
		JSONArray filteredList = new JSONArray();
		if (list != null && list.length() > 0) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject data = list.optJSONObject(i);
				if (data != null && data.optString("name").contains(name)) {
					filteredList.put(data);
				}
			}
		}
		return filteredList;
	}
	
	/**
	 * 转为适配成员列表所需要的jsonobject
	 */
	private void loadMembers(JSONArray membersJson) {
		// Rebuilds list from the response and tags each member with cellType 5, which changes the
		// response objects in place. filteredList is then reset to the whole list.
		list = new JSONArray();
		if (membersJson != null && membersJson.length() > 0) {
			for (int i = 0; i < membersJson.length(); i++) {
				JSONObject data = membersJson.optJSONObject(i);
				if (data != null) {
					try {
						data.put(MemberViewHolder.CELL_TYPE_KEY, MemberViewHolder.CELL_TYPE_MEMBER);
						list.put(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		filteredList = list;
	}

	@Override
	public void retryLoad() {
		switch (listType) {
		case MODE_AGENDA: {
			listView.showRefreshing();
			// data_type is sent as a string. data_type 7 requests the paged list with page and
			// pageSize; the others request by the ad_time_length extra, with 0 as the last
			// argument.
			String type = this.getIntent().getIntExtra("data_type", 0) + "";
			String weektime = this.getIntent().getStringExtra("ad_time_length");
			
			if(this.getIntent().getIntExtra("data_type", 0) == 7) {
				RequestParams.getInstance(this).startTask(
					RequestParams.imAgendaListParams(page, pageSize),
					ListViewActivity.this
				);
			}else {
				RequestParams.getInstance(this).startTask(
						RequestParams.agendaListParams(weektime, type, 0),
						ListViewActivity.this
					);
			}


			break;
		}
		case MODE_DEVICE_LOG: {
			listView.showRefreshing();
			// The log is requested for the id in the studentId extra, which may be null if the
			// caller did not set it.
			String id = this.getIntent().getStringExtra("studentId");
			System.out.println("====id "+id);
			RequestParams.getInstance(this).startTask(
					RequestParams.devicesLogParams(id),
					ListViewActivity.this);
			break;
			
		}
		case MODE_GROUP_MEMBERS: {
			listView.showRefreshing();
			String groupId = this.getIntent().getStringExtra("groupId");
			HashMap<String, Object> params = RequestParams.buildGroupsMembersParams(groupId, true, 2);
			// params_list "yes" is added on top of the map returned by the builder.
			params.put("params_list", "yes");
			RequestParams.getInstance(this).startTask(params, this);
			break;
		}
		default:
			break;
		
		}

	}
	

	@Override
	public void onResult2(ApiTask.TaskType type, Object result) {
		super.onResult2(type, result);

		// The refresh indicator and loading dialog are cleared for every result, including errors.
		listView.hideRefreshing();
		removeDialog(DIALOG_LOADING);
		
		// An Error result is handed to openNoticeLink and no list is changed.
		if (result instanceof Error) {
			openNoticeLink(((Error)result).getMessage());
			return ;
		}
		// Results that are not a JSONObject give a null json. Most cases then skip their update,
		// but the AgendaRead and UserWipeout cases still run.
		JSONObject json = result instanceof JSONObject ? (JSONObject) result : null;
		switch (type) {
			case TaskType_Agenda:
			case TaskType_Homework: {
				if (json != null) {
					// Agenda and homework responses replace the whole list.
					list = json.optJSONArray("list");
					adapter.notifyDataSetChanged();
				}
				break;
			}
		
		case TaskType_IM_Agenda_List: {
			if (json != null) {
				JSONArray listData = json.optJSONArray("list");
				// A pull-to-refresh result replaces the list and a load-more result is merged in.
				// A missing or empty page turns off load-more.
				if (refreshing) {
					list = listData;
				} else {
					list = DialogUtils.mergeJsonArrays(list, listData);
				}
				if (listData == null || listData.length() == 0) {
					listView.setRemoreable(false);
				} else {
					listView.setRemoreable(true);
				}
				adapter.notifyDataSetChanged();
			}
        	break;
        }
		
		case TaskType_AgendaRead: {
			// A message counts as read when its id is a substring of the returned ids string. A
			// null json gives an empty string here.
			String ids = json != null ? json.optString("ids") : "";
			JSONArray messages = list;
			if (messages != null && messages.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject message = list.optJSONObject(i);
					if (message != null && ids.contains(message.optString("id"))) {
						try {
							message.put("is_read", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
		case TaskType_DevicesLog: {
			if (json != null) {
				list = json.optJSONArray("devices");
				adapter.notifyDataSetChanged();
			}
			break;
		}
		case TaskType_UserWipeout: {
			// The success toast shows first. Then every row whose deviceid equals selectedDeviceId
			// (case-insensitive) is dropped and the rest are kept in order.
			Toast.makeText(this, getString(R.string.device_logout_success), Toast.LENGTH_SHORT).show();
			if (list != null && list.length() > 0) {
				JSONArray remaining = new JSONArray();
				for (int i = 0; i < list.length(); i++) {
					JSONObject data = list.optJSONObject(i);
					if (data != null && !data.optString("deviceid").equalsIgnoreCase(selectedDeviceId)) {
						remaining.put(data);
					}
				}
				list = remaining;
				adapter.notifyDataSetChanged();
			}
			break;
		}
		case TaskType_GroupsMembers: {
			if (json != null) {
				// Clearing the search text afterwards fires afterTextChanged, which filters with
				// empty text and so sets filteredList back to the full list.
				loadMembers(json.optJSONArray("members"));
				adapter.notifyDataSetChanged();
				((EditText) this.findViewById(R.id.search_text)).setText("");
			}
			break;
		}
		default:
			break;
		}
	}
	
}
