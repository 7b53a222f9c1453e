/*
 * Shows a merchant's storefront: a looping banner, a row of category tabs, a list of goods grouped
 * by category, and a cart badge. onCreate, or onNewIntent for a later link, copies deep-link query
 * values into intent extras, checks the user type, then sends the merchant-index and cart-count
 * requests. Both answers come back through onResult2 and are handled by task type. The index
 * answer fills goodsTypes, which setupTabs and filterGoodsByType both read, so the tabs and the
 * list can only be built after it arrives. Back handling returns to MainActivity when it is not
 * already in the task.
 */
package com.calberio.ai.eshop;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.MainActivity;
import com.calberio.ai.R;
import com.calberio.ai.account.LoginActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.widget.GoodsGridCell;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.BaseAdapter;
import com.utilslibrary.widget.AutoPlayGallery;
import com.utilslibrary.widget.StaticListView;
import com.utilslibrary.widget.TabBarView;
import com.utilslibrary.widget.ViewHolderUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商家所有的商品
 */
public class MerchantIndexActivity extends BaseActivity implements View.OnClickListener {
	private AutoPlayGallery bannerGallery;
	private StaticListView listView;
	private LinearLayout contentLayout;
	private TabBarView tabBar;
	/**
	 * Category objects from the index response, each with an id, a name and a goods array. It is
	 * null until the response arrives, and setupTabs replaces a null value with an empty array.
	 */
	private JSONArray goodsTypes;
	/**
	 * Index 0 is the all-goods title and index i names goodsTypes entry i - 1, so this array is
	 * always one longer than goodsTypes.
	 */
	private String[] tabTitles;
	private MerchantGoodsAdapter adapter;
	private TextView cartNumber;//购物车的数量
	/**
	 * Set to true only when the screen is opened from a grwthservices link, in onCreate or
	 * onNewIntent.
	 */
	private boolean fromQrNotice = false;

	/**
	 * Acts only on the back key's down event, but returns true for both its down and up events, so
	 * the default back handling never runs; other keys go to the superclass. If MainActivity is
	 * already in the task, this screen just finishes; otherwise MainActivity is started and this
	 * screen is not finished.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
				finish();
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Makes the same choice as the back key: finish when MainActivity is in the task, otherwise
	 * open MainActivity without finishing.
	 */
	@Override
	public void onBtnBackClick(View v) {
		if (CalberioApp.getInstance().isActivityInTask(MainActivity.class)) {
			finish();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cart:
				startActivity(new Intent(this, ShoppingCartActivity.class));
				break;
		}
	}

	/**
	 * 初始化一些变量
	 */
	private void initView() {
		loadingLight = true;
		((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("name"));
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		// Stays hidden until the merchant-index response arrives; onResult2 makes it visible.
		contentLayout.setVisibility(View.GONE);
		cartNumber = (TextView) findViewById(R.id.cart_number);
		findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_cart).setOnClickListener(this);

		cartNumber = (TextView) findViewById(R.id.cart_number);
		listView = (StaticListView) findViewById(R.id.listview);
		// The adapter starts with no data, so the list shows zero rows until filterGoodsByType
		// sets an array.
		adapter = new MerchantGoodsAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * 根据分类 id 进行筛选
	 */
	private void filterGoodsByType(int typeId) {
		// typeId 0 shows every category. Any other id keeps only the categories whose id equals
		// it, in their original order, so duplicate ids all stay and an unknown id gives an empty
		// list. For example, with ids [5, 8] and typeId 8, one row is left. Each adapter row is a
		// whole category, not a single good.
		if (typeId == 0) {
			adapter.setData(goodsTypes);
		} else {
			JSONArray array = new JSONArray();
			for (int i = 0; i < goodsTypes.length(); i++) {
				JSONObject obj = goodsTypes.optJSONObject(i);
				if (typeId == obj.optInt("id")) {
					array.put(goodsTypes.optJSONObject(i));
				}
			}
			adapter.setData(array);
		}
	}

	/**
	 * Hides the banner when there are no images. Otherwise it sizes the banner to full width at a
	 * 375:170 ratio and installs an adapter that loops the images. For example, a 1080-pixel-wide
	 * display gives 1080 * 170 / 375 = 489 pixels of height after integer division.
	 */
	private void setupBanner(JSONArray jsonArray) {
		bannerGallery = (AutoPlayGallery) findViewById(R.id.gallery_banner);
		if (jsonArray == null || jsonArray.length() == 0) {
			bannerGallery.setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerGallery.getLayoutParams();
			int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			int height = width * 170 / 375;
			layoutParams.height = height;
			layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			bannerGallery.setLayoutParams(layoutParams);

			bannerGallery.setAdapter(new BaseAdapter(this) {
				@Override
				public int getCount() {

					// Integer.MAX_VALUE lets the gallery scroll on without end; getItem folds each
					// position back onto a real image.
					return jsonArray == null || jsonArray.length() == 0 ? 0 : Integer.MAX_VALUE;
				}

				@Override
				public Object getItem(int position) {
					if (position < jsonArray.length()) {
						return jsonArray.optJSONObject(position);
					} else {
						// Wraps past the end; with 3 images, position 7 maps to 7 % 3 = 1.
						int pos = position % jsonArray.length();
						return jsonArray.optJSONObject(pos);
					}
				}

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = View.inflate(MerchantIndexActivity.this, R.layout.daily_banner_item, null);
						LinearLayout Ll = (LinearLayout) convertView.findViewById(R.id.banner_ll);
						// A newly inflated cell gets one indicator dot per image. Each dot's view
						// id is its image index, so the dot can be looked up by that index below.
						for (int i = 0; i < jsonArray.length(); i++) {
							View view = new View(MerchantIndexActivity.this);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 10);
							params.setMargins(20, 0, 0, 0);
							view.setId(i);
							view.setLayoutParams(params);
							view.setBackground(getResources().getDrawable(R.drawable.banner_dot_off));
							Ll.addView(view);
						}
					}

					JSONObject jsonObject = (JSONObject) getItem(position);
					if (jsonObject != null) {

						// Lights the dot for the image being shown; both branches give position
						// modulo the image count.
						if (position < jsonArray.length()) {
							convertView.findViewById(position).setBackground(getResources().getDrawable(R.drawable.banner_dot_on));

						} else {
							convertView.findViewById(position % jsonArray.length()).setBackground(getResources().getDrawable(R.drawable.banner_dot_on));
						}

						TextView tv = (TextView) convertView.findViewById(R.id.banner_tv);
						// The banner caption is always left blank.
						tv.setText("");
						ImageView iv = (ImageView) convertView.findViewById(R.id.banner_iv);

						// The image fills the full computed banner width and height.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
						iv.setLayoutParams(lp);
						ImageLoader2.loadImage(jsonObject.optString("img"), iv, R.drawable.bg_default);
					}
					return convertView;
				}
			});

		}
	}

	/**
	 * Rebuilds the tab titles from goodsTypes. Only the first call finds the tab bar and installs
	 * its adapter and click listener; later calls reuse them. Both paths end by selecting the
	 * all-goods tab.
	 */
	private void setupTabs() {
		if (goodsTypes == null) {
			goodsTypes = new JSONArray();
		}
		tabTitles = new String[goodsTypes.length() + 1];
		for (int i = 0; i < goodsTypes.length() + 1; i++) {
			if (i == 0) {
				tabTitles[0] = getString(R.string.eshop_all);
			} else {
				// Tab i maps to category i - 1 because tab 0 is the all-goods entry.
				JSONObject obj = goodsTypes.optJSONObject(i - 1);
				tabTitles[i] = obj.optString("name");
			}
		}
		if (tabBar == null) {
			tabBar = (TabBarView) findViewById(R.id.school_mer_tabbar);
			tabBar.setAdapter(new TabBarView.TabAdapter() {
				@Override
				public int getCount() {
					return tabTitles.length;
				}

				@Override
				public View getNormalView(final int position, View convertView) {
					return createTabView(position, convertView, false);
				}

				@Override
				public View getSelectedView(final int position, View convertView) {
					return createTabView(position, convertView, true);
				}

				@Override
				public void onTabStateChanged(View view, boolean selected) {
				}

				public View createTabView(final int position, View convertView, boolean isCurrentTab) {
					if (convertView == null) {
						convertView = View.inflate(context, R.layout.tab_cell_merchant, null);
					}
					TextView label = (TextView) ViewHolderUtil.get(convertView, R.id.tv_name);
					label.setText(tabTitles[position]);
					View lineView = ViewHolderUtil.get(convertView, R.id.view_line);

					// The selected tab shows its underline and a green label. Other tabs hide the
					// line with INVISIBLE rather than GONE, so the line keeps its space and tabs
					// keep their size when the selection moves.
					if (isCurrentTab) {
						lineView.setVisibility(View.VISIBLE);
						label.setTextColor(Color.parseColor("#78AF0F"));

					} else {
						lineView.setVisibility(View.INVISIBLE);
						label.setTextColor(Color.parseColor("#282828"));
					}
					return convertView;
				}

			});
			// Turns a tab position back into a category id, with position 0 meaning all goods; for
			// example, tab 2 filters by the id of goodsTypes entry 1.
			tabBar.setOnItemClickListener(position -> {
				if (position == 0) {
					filterGoodsByType(0);
				} else {
					filterGoodsByType(goodsTypes.optJSONObject(position - 1).optInt("id"));
				}
			});
		} else {
			// On a refresh, the selection is first moved to tab 1 before the tabs are rebuilt from
			// the new titles; any exception from that is printed and ignored.
			try {
				tabBar.selectTab(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tabBar.resetTabs();
		}
		tabBar.selectTab(0);

	}

	//获取商家首页的数据
	private void loadMerchantIndex() {
		showLoading(DIALOG_LOADING);
		HashMap<String, Object> params;
		// A school code from the link is used when present; otherwise the one from
		// RequestParams.getSchoolCode is sent.
		if (TextUtils.isEmpty(getIntent().getStringExtra("schoolcode"))) {
			params = RequestParams.buildMerchantIndexParams(getIntent().getStringExtra("merchants_code"),
					RequestParams.getInstance(this).getSchoolCode());
		} else {
			params = RequestParams.buildMerchantIndexParams(getIntent().getStringExtra("merchants_code"), getIntent().getStringExtra("schoolcode"));
		}
		// The answer is handled in onResult2 under the merchant-index task type.
		RequestParams.getInstance(this).startTask(params, this);
	}

	//获取购物车数量
	private void loadCartCount() {
		HashMap<String, Object> params = RequestParams.buildCartCountParams();
		RequestParams.getInstance(this).startTask(params, this);

	}

	/**
	 * Any Error result closes the loading dialog and shows its message, whichever request it came
	 * from; otherwise the task type picks the handler. A merchant-index result that is not a
	 * JSONObject leaves the content hidden.
	 */
	@Override
	public void onResult2(final ApiTask.TaskType taskType, final Object obj) {
		super.onResult2(taskType, obj);
		if (obj instanceof Error) {
			removeDialog(DIALOG_LOADING);
			showMessageDialog(((Error) obj).getMessage(), null, null);
		} else {
			JSONObject response = obj instanceof JSONObject ? (JSONObject) obj : null;
			switch (taskType) {
				case TaskType_MerchantIndex:
					removeDialog(DIALOG_LOADING);
					if (response != null) {
						contentLayout.setVisibility(View.VISIBLE);
						setupBanner(response.optJSONArray("cover_imgs"));
						// Order matters here: goodsTypes must be set before setupTabs builds
						// titles from it, and filterGoodsByType(0) then fills the list with every
						// category.
						goodsTypes = response.optJSONArray("goods_types");
						setupTabs();
						filterGoodsByType(0);
					}
					break;
				case TaskType_Cart_count:
					// The cart count is shown as the raw string from the response.
					cartNumber.setText(response.optString("cart_count")); //更新购物车里的数量
					break;
			}
		}
	}

	/**
	 * The cart badge is also updated from Event_Cart_Count events, using the event data's
	 * toString.
	 */
	@Override
	public void onEventMainThread(final EventMessage eventMessage) {
		super.onEventMainThread(eventMessage);
		switch (eventMessage.type) {
			case Event_Cart_Count: {
				cartNumber.setText(eventMessage.data.toString());
			}
			break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_index);
		// A grwthservices link is turned into the same extras a normal launch supplies (name,
		// merchants_code, schoolcode, has_student_register), so the rest of the screen reads only
		// extras. has_student_register becomes "1" only when the link says "1"; any other or
		// missing value becomes "2". It is stored as a String, which the adapter's getView parses.
		if (getIntent().getData() != null) {
			if (getIntent().getData().getHost().equalsIgnoreCase("grwthservices")) {
				Uri uri = getIntent().getData();
				getIntent().putExtra("isQrNotice", true);
				getIntent().putExtra("name", uri.getQueryParameter("merchants_name"));
				getIntent().putExtra("merchants_code", uri.getQueryParameter("merchants_code"));
				getIntent().putExtra("schoolcode", uri.getQueryParameter("school_code"));
				String has_student_register = uri.getQueryParameter("has_student_register");
				getIntent().putExtra("has_student_register", "1".equals(has_student_register) ? has_student_register : "2");
				fromQrNotice = true;
				onOpenedFromLink();
			}
		}
		// The user check runs after link handling. userType 0 goes to login and finishes; 1 or 2
		// only sees a message whose confirm button finishes the screen; only other values go on to
		// load the page.
		if (userType == 0) { //未登录
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		if (userType == 1 || userType == 2) {
			showMessageDialog(getString(R.string.eshop_tip19), new MsgDialog.ConfirmListener() {
				@Override
				public void onClick() {
					finish();
				}
			}, null);
			return;
		}
		// initView must run before the requests, because their results use contentLayout,
		// cartNumber and the adapter.
		initView();
		loadMerchantIndex();//商家首页商品数据
		loadCartCount(); //首页的购物车数量显示
	}

	/**
	 * Handles another link while this screen is alive. It rewrites the extras the same way
	 * onCreate does, updates the title and reloads the index, which rebuilds the banner and tabs.
	 * The cart count request and the user check are not repeated.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getData() != null) {
			if (intent.getData().getHost().equalsIgnoreCase("grwthservices")) {
				Uri uri = intent.getData();
				// The link becomes the screen's intent, as at onCreate, so its values are read as put.
				setIntent(intent);
				getIntent().putExtra("isQrNotice", true);
				getIntent().putExtra("name", uri.getQueryParameter("merchants_name"));
				getIntent().putExtra("merchants_code", uri.getQueryParameter("merchants_code"));
				getIntent().putExtra("schoolcode", uri.getQueryParameter("school_code"));
				String has_student_register = uri.getQueryParameter("has_student_register");
				getIntent().putExtra("has_student_register", "1".equals(has_student_register) ? has_student_register : "2");
				fromQrNotice = true;
				((TextView) findViewById(R.id.navbar_top_title)).setText(getIntent().getStringExtra("name"));
				loadMerchantIndex();
			}
		}
	}


	/**
	 * 适配器
	 */
	private class MerchantGoodsAdapter extends BaseAdapter {
		public MerchantGoodsAdapter(final Context context) {
			super(context);
		}

		@Override
		public int getCount() {
			return dataArray == null ? 0 : dataArray.length();
		}

		/**
		 * Builds a new GoodsGridCell for every row and ignores convertView; the cell is read back
		 * from the created view's tag. Each row is one category, and its goods array and name are
		 * bound together.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			GoodsGridCell gridCell = new GoodsGridCell(context, 0);
			View cell = gridCell.createView();
			GoodsGridCell vh = (GoodsGridCell) cell.getTag();
			JSONObject typeObj = dataArray.optJSONObject(position);
			JSONArray goodsArray = typeObj != null ? typeObj.optJSONArray("goods") : null;
			// Cell flags are set only for a link entry. When the current intent still carries a
			// grwthservices link, has_student_register is the String "1" or "2" put there by
			// onCreate or onNewIntent, so it is parsed. Otherwise it is read as an int extra with
			// 2 as the default.
			if (getIntent().getBooleanExtra("isQrNotice", false)) {
				vh.setQrNotice(getIntent().getBooleanExtra("isQrNotice", false));
				vh.setSchoolCode(getIntent().getStringExtra("schoolcode"));
				if (getIntent().getData() != null
						&& getIntent().getData().getHost().equalsIgnoreCase("grwthservices")) {
					vh.setHasStudentRegister(Integer.parseInt(getIntent().getStringExtra("has_student_register")));
				} else {
					vh.setHasStudentRegister(getIntent().getIntExtra("has_student_register", 2));
				}
			}
			vh.bindGoodsWithTitle(goodsArray, typeObj.optString("name"));

			return cell;
		}
	}


}
