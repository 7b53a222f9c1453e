package com.calberio.ai.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.tips.TipsDetailPopUpActivity;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.widget.ScrollViewPager;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class NoticeMainFragment extends BaseFragment implements NoticeListFragment.UnreadCountListener{

	public static TabBarView tabBar;
	private ScrollViewPager pager;
	private ArrayList<Fragment> fragments;
	private ImageView backButton;
	private boolean backEnabled;

	private void initPager() {
		fragments = new ArrayList<>();
		fragments.add(NoticeListFragment.newInstance(NoticeListFragment.PAGE_TYPE_RECEIVED));
		if(userLevel==1) {
			fragments.add(NoticeListFragment.newInstance(NoticeListFragment.PAGE_TYPE_CONFIRM));
		}else {
			fragments.add(NoticeListFragment.newInstance(NoticeListFragment.PAGE_TYPE_UNREPLIED));
		}
		fragments.add(NoticeListFragment.newInstance(NoticeListFragment.PAGE_TYPE_SENT));
		for (int i=0;i<fragments.size();i++){
			((NoticeListFragment)fragments.get(i)).setUnreadListener(this);
		}
		pager = (ScrollViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(new NoticePagerAdapter(getChildFragmentManager()));
		pager.setScrollble(false);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				tabBar.selectTab(index);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}

	private void initTabs() {
		String[] tabTitles2 = null;
		if(userLevel==1) {
			tabTitles2 = getResources().getStringArray(R.array.noticebar_tea_names);
		}else if(userLevel==3) {
			if(RequestParams.getInstance(activity).isMaster()) {
				tabTitles2 = getResources().getStringArray(R.array.noticebar_stu_names);
			}else {
				tabTitles2 = getResources().getStringArray(R.array.noticebar_stu_names2);
			}
		}else if(userLevel==2) {
			if(RequestParams.getInstance(activity).hasStudentReply()){
				tabTitles2 = getResources().getStringArray(R.array.noticebar_stu_names);
			}else {
				tabTitles2 = getResources().getStringArray(R.array.noticebar_stu_names2);
			}
		}else {
			tabTitles2 = getResources().getStringArray(R.array.noticebar_tea_names);
		}
		final String[] tabTitles = tabTitles2;
		tabBar =(TabBarView)rootView.findViewById(R.id.tabBarView);

		tabBar.setIsWeight(true);
		tabBar.setAdapter(new TabBarView.TabAdapter() {

			@Override
			public int getCount() {
				return  tabTitles.length;
			}

			@Override
			public void onTabStateChanged(View tab, boolean selected) {
			}

			@Override
			public View getNormalView(int position, View convertView) {
				return createTabView(position,convertView,false);
			}

			@Override
			public View getSelectedView(int position, View convertView) {
				return createTabView(position,convertView,true);
			}
			public View createTabView(int position, View convertView , boolean isSelected){
				if (convertView == null) {
					convertView = View.inflate(activity,R.layout.tabcell_notice_main,null);
				}
				TextView textname = (TextView) ViewHolderUtil.get(convertView, R.id.tv_name);
				textname.setText(tabTitles[position]);
				View line = ViewHolderUtil.get(convertView,R.id.view_line);
				if (isSelected) {
					line.setVisibility(View.VISIBLE);
					textname.setTextColor(Color.parseColor("#5c9be4"));
				} else {
					line.setVisibility(View.INVISIBLE);
					textname.setTextColor(Color.parseColor("#262626"));
				}
				return convertView;

			}
		});

		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {

				pager.setCurrentItem(position);
			}
		});

		tabBar.selectTab(0);
	}
	public void setShowBackButton() {
		backEnabled = true;
	}
	@Override
	public void onResult2(ApiTask.TaskType taskType, Object result) {
		super.onResult2(taskType, result);

		if(activity == null) {
			return;
		}

		if(result instanceof Error) {
			showMessage(((Error)result).getMessage());
			return;
		}
		JSONObject data = null;
		if(result instanceof JSONObject) {
			data = (JSONObject) result;
		}
		if(data == null) {
			return;
		}
		switch (taskType) {
			case TaskType_Notice_Approval_Auth: {
				CalberioApp.getInstance().retryCount = data.optInt("approvalAuth");
				if (CalberioApp.getInstance().retryCount!=0) {
					rootView.findViewById(R.id.approval_tv).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onUnreadUpdate(int responseType, int count) {
		TextView tvpoint=null;

		switch (responseType){
			case 1:
				tvpoint = tabBar.getChildAt(0).findViewById(R.id.red_point);
				break;
			case 2:
			case 4:
				tvpoint = tabBar.getChildAt(1).findViewById(R.id.red_point);
				break;
			default:
				break;
		}
		if(tvpoint!=null) {
			if(userLevel==1) {
				return;
			}
			if (count == 0) {
				tvpoint.setVisibility(View.GONE);
			} else {

				if (count > 99) {
					tvpoint.setVisibility(View.VISIBLE);
					tvpoint.setText("99+");
				} else {
					tvpoint.setVisibility(View.VISIBLE);
					tvpoint.setText("" + count);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_notice_new, null);

		if (backEnabled) {
			backButton = rootView.findViewById(R.id.back_btn);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.finish();
				}
			});
		}

		rootView.findViewById(R.id.approval_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NoticeApprovalActivity.class);
				startActivity(intent);
			}
		});
		initPager();
		initTabs();
		TipsDetailPopUpActivity.showTips(activity, "Notice");
		if (userLevel==1) {
			RequestParams.getInstance(activity).startTask(RequestParams.getApprovalAuthParams(), this);
		}
	}

	public class NoticePagerAdapter extends FragmentPagerAdapter {

		public NoticePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(fragments.get(position).getView());
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}
}
