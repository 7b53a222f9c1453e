/*
 * Builds a profile screen of four pull-to-refresh lists, each with a WebView as its only header,
 * and a tab bar that shows one list at a time. A refresh builds a URL from the stored user id,
 * token and language and loads it into that list's WebView. When the page finishes, the client
 * ends the refresh and sets the list's loaded flag, so a tab loads only on its first visit. Links
 * a page follows are intercepted: some open native screens, the rest load in place. A script
 * bridge lets pages open a report or a video, and editor results and update events reload the left
 * and right lists.
 */
package com.calberio.ai.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calberio.ai.BaseFragment;
import com.calberio.ai.R;
import com.calberio.ai.aialbum.AlbumDetailActivity;
import com.calberio.ai.attendance.StudyReportWebActivity;
import com.calberio.ai.diary.DiaryDetailActivity;
import com.calberio.ai.vod.SuperPlayerActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.AppConfig;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.Logger;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.PullToRefreshListView;
import com.utilslibrary.widget.TabBarView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

	/**
	 * Each list is paired with the WebView of the same prefix, which createWebView gives that
	 * list's refresh callback and loaded flag.
	 */
	PullToRefreshListView leftList;
	PullToRefreshListView rightList;
	PullToRefreshListView centerList;
	PullToRefreshListView studyList;

	WebView leftWebView;
	WebView rightWebView;
	WebView centerWebView;
	WebView studyWebView;

	protected TabBarView tabBarView;
	protected String[] tabNames;

	private String selectedCourseId;

	/**
	 * Set by onPageFinished and read on tab selection to skip reloading; studyLoaded also makes
	 * the next study refresh swap in a new WebView.
	 */
	boolean leftLoaded = false;
	boolean rightLoaded = false;
	boolean centerLoaded = false;
	boolean studyLoaded = false;

	/**
	 * Returns null when the activity is gone or finishing; otherwise a script-enabled, uncached
	 * WebView whose client reports back to the given list.
	 */
	private WebView createWebView(final PullToRefreshListView listView) {
		if ((activity == null) || activity.isFinishing()) {
			return null;
		}
		WebView webView = new WebView(activity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setBuiltInZoomControls(true); // 设置显示缩放按钮
		webSettings.setDisplayZoomControls(false);  //隐藏缩放按钮
        webSettings.setDomStorageEnabled(true);     // 开启 DOM storage API 功能
		webSettings.setAllowFileAccess(true); 
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				listView.onRefreshComplete();

				// The list's view id picks the flag to set; any list that is not left, right or
				// study counts as the center list.
				if (listView.getId() == R.id.leftListView) {
					leftLoaded = true;
				} else if (listView.getId() == R.id.rightListView) {
					rightLoaded = true;
				} else if (listView.getId() == R.id.studyListView) {
					studyLoaded = true;
				} else {
					centerLoaded = true;
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				// Shows a tip dialog; the confirm and cancel listeners both call handler.cancel(),
				// so the page with the certificate error does not load.
				showMsgDialog(getString(R.string.ssl_tips), new MsgDialog.ConfirmListener() {

					@Override
					public void onClick() {
						handler.cancel();
					}
				}, new MsgDialog.CancelListener() {

					@Override
					public void onClick() {
						handler.cancel();
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug(url);
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				String host = uri.getHost();

				// The action parameter is checked before the scheme, so any URL with
				// action=gotoAiMyAlbum opens the album screen whatever its scheme or host.
				final String path = uri.getQueryParameter("action");
				if("gotoAiMyAlbum".equals(path)) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("name", uri.getQueryParameter("name"));
						jsonObject.put("id", uri.getQueryParameter("albumId"));
						jsonObject.put("type", uri.getQueryParameter("type"));
						jsonObject.put("introduction", uri.getQueryParameter("introduction"));
						jsonObject.put("count", uri.getQueryParameter("count"));
						final Intent albumIntent = new Intent(activity,
								AlbumDetailActivity.class);
						albumIntent.putExtra("album", jsonObject.toString());
						albumIntent.putExtra("isMyTab", true);
						startActivity(albumIntent);
					} catch (Exception ignored) {

                        ignored.printStackTrace();
					}
                    // Returns true even when building the album JSON failed, so the WebView never
                    // loads this URL itself.
                    return true;
                }

				// 打开日记webView的跳转
				if(scheme.equalsIgnoreCase("localaccess") && uri.getQueryParameterNames() != null) {
					String type = uri.getQueryParameter("type");
					// A type of openDiary is tested before the host, so it wins even when the host
					// is gotopage.
					if(type != null && type.equalsIgnoreCase("openDiary")) {
						Intent diaryIntent = new Intent(activity, DiaryDetailActivity.class);
						diaryIntent.putExtra("id", uri.getQueryParameter("id"));
						startActivity(diaryIntent);

						return true;
					}else if ( host.equals("gotopage")) {
						JSONObject jsonObject = new JSONObject();
						try {

							String dream_img = uri.getQueryParameter("dream_img");
							String dream_name = uri.getQueryParameter("dream_name");
							jsonObject.put("dream_img", dream_img);
							jsonObject.put("dream_name", dream_name);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject obj = new JSONObject();
						Intent intent = new Intent(activity, AddMyDreamAcitivity.class);
						intent.putExtra("dreamObj", obj.toString());
						// Intent extras are keyed, so this put replaces the empty object under
						// dreamObj and the editor receives the dream values.
						intent.putExtra("dreamObj", jsonObject.toString());
						// Request code 1034 is matched in onActivityResult to reload the left and
						// right lists after the editor returns OK.
						ProfileFragment.this.startActivityForResult(intent, 1034);

						return true;
					}
				}

				// Every URL not handled above loads in the same WebView, and returning true keeps
				// the default handling out.
				view.loadUrl(url);
				return true;
			}
		});
		// Exposes the bridge methods to page scripts under this name.
		webView.addJavascriptInterface(new WebBridge(activity, webView), "imagelistner");
		return webView;
	}


	/**
	 * Methods page scripts can call; per the platform rules for JavascriptInterface they run off
	 * the UI thread, and each swallows malformed JSON.
	 */
	public class WebBridge {
		private Context context;
		WebView webView;

		public WebBridge(Context context, WebView webView) {
			this.context = context;
			this.webView = webView;
		}

		@JavascriptInterface
		public void changeItem(String vl) {
			try {
				JSONObject jsonObject = new JSONObject(vl);	

				// optString yields an empty string when courseId is absent.
				selectedCourseId = jsonObject.optString("courseId");				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void goLifeListory(String vl) {
			try {
				JSONObject jsonObject = new JSONObject(vl);	
				Intent intent = new Intent(activity, StudyReportWebActivity.class);
				// Only the trailing values go through Uri.encode; for example a name of "A B" is
				// sent as name=A%20B, while code, user id and token are added as they are.
				String url = AppConfig.lifeHistoryUrl + "?code=" + jsonObject.optString("code") + "&studentid=" 
						+ RequestParams.getInstance(activity).getUserId() 
						+ "&token=" + RequestParams.getInstance(activity).getToken()
						+ "&all_count=" + Uri.encode(jsonObject.optString("all_count"))
						+ "&item_img=" + Uri.encode(jsonObject.optString("item_img"))
						+ "&start_date=" + Uri.encode(jsonObject.optString("start_date"))
						+ "&name=" + Uri.encode(jsonObject.optString("name"));

				intent.putExtra("url", url);
				intent.putExtra("isBlue", true);
				intent.putExtra("title", jsonObject.optString("name"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void playmovie(final String vl) {
			// Empty payloads are ignored; the JSON is parsed and serialized again before reaching
			// the player.
			if(TextUtils.isEmpty(vl))return;
			try {
				JSONObject jsonObject = new JSONObject(vl);	
				Intent intent = new Intent(activity, SuperPlayerActivity.class);
				intent.putExtra("data", jsonObject.toString());
				intent.putExtra("isBackOpenWindows", false);
				startActivity(intent);
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initListViews() {
		// Read once here; the left, right and center listeners keep using this object's token on
		// every refresh.
		final JSONObject userInfo = RequestParams.getInstance(activity).loadUserInfo();
		leftList = (PullToRefreshListView) rootView.findViewById(R.id.leftListView);
		leftWebView = createWebView(leftList);
		leftList.addHeaderView(leftWebView);
		leftList.setAdapter(new BaseListAdapter());
		leftList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String uid = RequestParams.getInstance(activity).getUserId();
				// With user 42, token T and language en this gives
				// "?stu_user_id=42&token=T&Accept-Language=en"; with no user info it gives
				// "?Accept-Language=en".
				String param = userInfo == null ? "" : "?stu_user_id=" + uid + "&token=" + userInfo.optString("token");
				param += (userInfo == null ? "?" : "&") + "Accept-Language=" + RequestParams.getInstance(activity).getLanguage();

				leftWebView.loadUrl(AppConfig.profileIUrl + param);
				Logger.info("====>>" + AppConfig.profileIUrl);
			}
		});

		rightList = (PullToRefreshListView) rootView.findViewById(R.id.rightListView);
		rightWebView = createWebView(rightList);
		rightList.addHeaderView(rightWebView);
		rightList.setAdapter(new BaseListAdapter());
		rightList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String uid = RequestParams.getInstance(activity).getUserId();
				String param = userInfo == null ? "" : "?stu_user_id=" + uid + "&token=" + userInfo.optString("token");
				param += (userInfo == null ? "?" : "&") + "Accept-Language=" + RequestParams.getInstance(activity).getLanguage();

				rightWebView.loadUrl(AppConfig.profileDUrl + param);
			}
		});

		centerList = (PullToRefreshListView) rootView.findViewById(R.id.centerListView);
		centerWebView = createWebView(centerList);
		centerList.addHeaderView(centerWebView);
		centerList.setAdapter(new BaseListAdapter());
		centerList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String uid = RequestParams.getInstance(activity).getUserId();
				// The center URL carries no token, and when userInfo is null it gets no query at
				// all, not even the language.
				String param = userInfo == null ? "" : "?stu_user_id=" + uid +"&Accept-Language="+RequestParams.getInstance(activity).getLanguage();
				centerWebView.loadUrl(AppConfig.profileAUrl + param);
			}
		});

		studyList = (PullToRefreshListView) rootView.findViewById(R.id.studyListView);
		studyWebView = createWebView(studyList);
		studyList.addHeaderView(studyWebView);
		studyList.setAdapter(new BaseListAdapter());
		studyList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				String accessToken = RequestParams.getInstance(activity).getToken();
				String url;

				// userLevel comes from the base class: level 1 loads the school-wide report by
				// school code, any other level the per-user report with the user id.
				if (userLevel == 1) {					
					String schoolCode = RequestParams.getInstance(activity).getSchoolCode();
					url = AppConfig.appNestUrl + "AllReport?token=" + accessToken 
							+ "&schoolCode=" + schoolCode +"&Accept-Language="+RequestParams.getInstance(activity).getLanguage();
				} else {
					String uid = RequestParams.getInstance(activity).getUserId();
					url = AppConfig.appNestUrl + "SdtPatriarch?token=" + accessToken + "&user_id=" + uid 
							+ "&schoolCode=" + RequestParams.getInstance(activity).getSchoolCode()+"&Accept-Language="+RequestParams.getInstance(activity).getLanguage();
				}
				// 已加载过的页面换一个新的WebView重新加载
				if(studyLoaded) {
					studyList.removeHeaderView(studyWebView);
					studyWebView.destroy();
					// The new WebView sets studyLoaded again through its own client when its page
					// finishes.
					studyWebView = recreateWebView(ProfileFragment.this, studyList);
					studyList.addHeaderView(studyWebView);
				}

				studyWebView.loadUrl(url);
			}
		});	
	}

	/**
	 * Static wrapper that builds another WebView for the given list through the fragment's
	 * createWebView.
	 */
	static WebView recreateWebView(ProfileFragment self, PullToRefreshListView listView) {
		return self.createWebView(listView);
	}

	private void initView() {
		// The root must be inflated first, since the list and tab setup look their views up in it;
		// tabs come after lists because selecting a tab touches all four.
		rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_profile, null);

		initListViews();
		initTabBar();

		// The back button shows only when hosted by ProfileActivity.
		if (activity instanceof ProfileActivity) {
			View backBTN = rootView.findViewById(R.id.btn_go_back);
			backBTN.setVisibility(View.VISIBLE);
		}

		rootView.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, RecordActivity.class));
			}
		});
	}

	protected void initTabBar() {
		if(RequestParams.getInstance(activity).hasVideo()) {
			tabNames = getResources().getStringArray(R.array.profile_tabnames);
		} else {
			String[] ss = getResources().getStringArray(R.array.profile_tabnames);
			// Without video only entries 0, 1 and 3 are kept, so the third tab shows entry 3's
			// name.
			tabNames = new String[] {ss[0],ss[1],ss[3]};
		}

		tabBarView = (TabBarView) rootView.findViewById(R.id.tabBarView);
		tabBarView.setAdapter(new TabBarView.TabAdapter() {

			@Override
			public int getCount() {
				return tabNames.length;
			}

			@Override
			public void onTabStateChanged(View v, boolean isCurrent) {
			}

			@Override
			public View getNormalView(int position, View view) {
				return createTabView(view, position, false);
			}

			@Override
			public View getSelectedView(int position, View view) {
				return createTabView(view, position, true);
			}

			public View createTabView(View view, int position, boolean isCurrent) {
				if (view == null) {
					view = View.inflate(activity, R.layout.profile_tab_item, null);
				}

				TextView name = (TextView) view.findViewById(R.id.text_name);

				name.setText(tabNames[position]);	
				if(isCurrent){
					view.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
				}else{
					view.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
				}
				return view;
			}
		});

		tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				// All lists are hidden and one is shown; an unloaded list starts a refresh, which
				// loads its URL.
				rightList.setVisibility(View.GONE);
				leftList.setVisibility(View.GONE);
				centerList.setVisibility(View.GONE);
				studyList.setVisibility(View.GONE);
				if(position == 0) {
					leftList.setVisibility(View.VISIBLE);
					if(!leftLoaded) {
						leftList.startRefresh();
					}
				} else if(position == 1) {
					centerList.setVisibility(View.VISIBLE);
					if(!centerLoaded) {
						centerList.startRefresh();
					}
				} else if (position == 2 && RequestParams.getInstance(activity).hasVideo()){
					studyList.setVisibility(View.VISIBLE);
					if(!studyLoaded) {
						studyList.startRefresh();
					}
				} else {
					rightList.setVisibility(View.VISIBLE);
					if(!rightLoaded) {
						rightList.startRefresh();
					}
				}
			}
		});

		// The starting tab comes from the hosting intent's item extra, defaulting to the first
		// tab.
		int position = activity.getIntent().getIntExtra("item", 0);
		tabBarView.selectTab(position);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			// Only a successful return from the dream editor, started with 1034, reloads the
			// lists; the null checks cover results that arrive before the lists exist.
			if(requestCode == 1034) {
				if(leftList != null) {
					leftList.startRefresh();
				}
				if(rightList != null) {
					rightList.startRefresh();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a live activity no view is built, which is why onEventMainThread and
		// onActivityResult check the lists for null.
		if ((activity == null) || activity.isFinishing()) {
			return;
		}

		initView();
	}

	@Override
	public void onEventMainThread(EventMessage message) {
		super.onEventMainThread(message);
		// Record or avatar updates reload the left and right pages; the center and study pages
		// keep their content.
		if(message.type == EventType.Event_Update_Record || message.type == EventType.Event_Update_Avater) {
			if(leftList != null) {
				leftList.startRefresh();
			}
			if(rightList != null) {
				rightList.startRefresh();
			}
		}
	}
}
