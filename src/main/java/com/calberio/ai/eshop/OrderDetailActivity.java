/*
 * Shows one shop order as a stack of section views inside contentLayout. onCreate reads either an
 * order id or a JSON order from the intent and requests the order amount data. onResult2 stores
 * that reply in orderData and builds the payment card. For most orders it then adds the invoice
 * and cancel or refund sections at once; for data_type 3, 4 and 5 it calls loadPayRecord, and the
 * sections that need detailData are added only when a TaskType_ShowEshopOrderDetail result
 * arrives. orderData, detailData and pageType are shared by every builder, so orderData must hold
 * an order before any section is added, and the cancel and refund screens report back through
 * onActivityResult.
 */
package com.calberio.ai.eshop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.community.merchants.CommunityMerchantsActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.message.NoticeDetailActivity;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.calberio.ai.widget.PaymentListAdapterBase;
import com.model.RequestParams;
import com.model.ApiTask;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.widget.StaticListView;

import com.utils.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the title bar's back button; every other click in this
 * screen is handled by anonymous listeners created while the sections are built.
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult by the refund and cancel buttons and matched
     * again in onActivityResult, which acts only on a RESULT_OK reply.
     */
    private final static int REQUEST_REFUND = 101;
    private final static int REQUEST_CANCEL = 102;

    /** 支付页面 */
    public final static int PAGE_TYPE_PAY = 1;
    /** 浏览页面 */
    public final static int PAGE_TYPE_VIEW = 2;

	/**
	 * EXTRA_PAGE_TYPE carries PAGE_TYPE_PAY or PAGE_TYPE_VIEW, and a missing value reads as 0,
	 * which addPaymentView resolves from the order status. EXTRA_DATA carries an order as a JSON
	 * string and is read only when no "id" extra is given.
	 */
	public final static String EXTRA_PAGE_TYPE = "pageType";
	public final static String EXTRA_DATA = "data";

	/** 支付卡片 */
	private View orderCardView;
	/** 配送信息 */
	private View deliveryView;
	/** 留言信息 */
	private View messageView;
    /**
     * Pickup code and waybill rows, each added only when its code string is non-empty; the pickup
     * code comes from orderData, the waybill number from detailData.
     */
    private View pickupCodeView;
	private View waybillView;
	/** 取消订单 */
	private View cancelView;
	/** 退款信息 */
	private View refundView;
	/** 发票 */
	private View invoiceView;
	/** 礼品卡券 */
	private View giftVoucherView;
    /** 取货二维码 */
    private View qrCodeView;

	/**
	 * Every section view is appended here in the order the builders run, and removeAllViews on it
	 * is what resets the page before a reload.
	 */
	private LinearLayout contentLayout;

	/** 页面类型 */
	private int pageType;

	/**
	 * Order id sent with the amount request; it comes from the "id" extra or, when that is empty,
	 * from the id field of the EXTRA_DATA JSON.
	 */
	private String orderId;
	/** 基础订单数据 */
	private JSONObject orderData;
	/** 订单详情数据 */
	private JSONObject detailData;


	/**
	 * Must run before any response arrives, since every section builder adds its view into
	 * contentLayout.
	 */
	private void initView() {
		findViewById(R.id.btn_left).setOnClickListener(this);
		contentLayout = findViewById(R.id.content_layout);
	}

	/**
	 * A non-empty "id" extra wins and leaves orderData null until the amount reply sets it.
	 * Otherwise the EXTRA_DATA JSON supplies both orderData and orderId, and a JSON parse error is
	 * only printed, leaving orderId unset.
	 */
	private void readIntentData() {
		pageType = getIntent().getIntExtra(EXTRA_PAGE_TYPE, 0);
		if (TextUtils.isEmpty(getIntent().getStringExtra("id"))) {
			try {
				orderData = new JSONObject(getIntent().getStringExtra(EXTRA_DATA));
				orderId = orderData.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			orderId = getIntent().getStringExtra("id");
		}
	}

	/**
	 * 订单信息数据加载
	 */
	private void loadOrderDetail(String orderId) {
		// Dialog id 1000 matches the removeDialog(DIALOG_LOADING) call in onResult2, which dismisses it for
		// both success and error results.
		showLoading(DIALOG_LOADING);
		// The amount request is built from the order id alone, with empty strings for the other
		// two parameters, and this activity is passed as the listener whose onResult2 receives the
		// reply.
		HashMap<String, Object> hashMap = RequestParams.orderAmountParams(orderId, "", "");
		RequestParams.getInstance(this).startTask(hashMap, this);
	}

	/**
	 * No loading dialog is shown here, but onResult2 still calls removeDialog(DIALOG_LOADING) when the
	 * result arrives.
	 */
	private void loadPayRecord() {
		// Keyed by the order's tradeno, so it relies on orderData already holding the amount
		// reply.
		String tradeno = orderData.optString("tradeno");
		RequestParams.getInstance(this).startTask(RequestParams.payRecordParams(tradeno), this);
	}

	/**
	 * Sends the complete-state request for the order's tradeno and is reached only from the
	 * delivery confirmation dialog. On success the TaskType_Set_Complete_State branch of onResult2
	 * hides the confirm button and updates the status label.
	 */
	private void requestOrderCancel() {
		showLoading(DIALOG_LOADING);
		String tradeno = orderData.optString("tradeno");
		RequestParams.getInstance(this).startTask(RequestParams.setCompleteStateParams(tradeno), this);
	}

	/**
	 * 确认收货
	 */
	private void confirmDelivery() {
		// Nothing is sent until the user confirms; the cancel listener is empty, so dismissing the
		// dialog leaves the order unchanged.
		showMessageDialog(getString(R.string.eshop_delivery_confirm), new MsgDialog.ConfirmListener() {
			@Override
			public void onClick() {
                requestOrderCancel();
			}
		}, new MsgDialog.CancelListener() {
			@Override
			public void onClick() {

			}
		});
	}

	/**
	 * 加入配送信息
	 * @param mustAdd 为true时只显示联系信息
	 */
	private void addDeliveryView(boolean mustAdd) {
		deliveryView = LayoutInflater.from(this).inflate(R.layout.layout_delivery, null);
		final TextView deliveryTv = deliveryView.findViewById(R.id.confirm_delivery);
		TextView delivery = deliveryView.findViewById(R.id.delivery_tv);
		TextView cabinetTv = deliveryView.findViewById(R.id.cabinet_tv);
		TextView nameTv = deliveryView.findViewById(R.id.name_tv);
		TextView emailTv = deliveryView.findViewById(R.id.email_tv);
		TextView phoneTv = deliveryView.findViewById(R.id.phone_tv);
		TextView addressTv = deliveryView.findViewById(R.id.address_tv);

		// Expects the detail reply to hold a user_address object. Every text field is filled from
		// it before any visibility is decided, and optString turns absent keys into empty text.
		JSONObject obj = detailData.optJSONObject("user_address");
		delivery.setText(obj.optString("express_name"));
		nameTv.setText(obj.optString("name"));
		emailTv.setText(obj.optString("email"));
		phoneTv.setText(obj.optString("phone"));
		addressTv.setText(obj.optString("address"));

		LinearLayout deliveryLayout = deliveryView.findViewById(R.id.delivery_layout);
		// Contact-only mode, used for data_type 5. The express row and the address are hidden, and
		// the contact block gets a rounded #f4f7fa background of radius 4. The method then returns
		// before the express_type switch and the confirm button setup run.
		if (mustAdd) {
			deliveryLayout.setVisibility(View.GONE);
			addressTv.setVisibility(View.GONE);
			contentLayout.addView(deliveryView);
			deliveryView.findViewById(R.id.contact_layout).setBackground(DrawableUtils.createRoundRect(context, Color.parseColor("#f4f7fa"), 4));
			return;
		}

		// express_type picks which contact fields show: 1 shows email and phone, 2 shows all four,
		// and 3 shows name, email and phone and writes the cabinet code into cabinetTv. Any other
		// value keeps the layout's own visibility.
		switch (obj.optInt("express_type")) {
			case 1:
				nameTv.setVisibility(View.GONE);
				emailTv.setVisibility(View.VISIBLE);
				phoneTv.setVisibility(View.VISIBLE);
				addressTv.setVisibility(View.GONE);
				break;
			case 2:
				nameTv.setVisibility(View.VISIBLE);
				emailTv.setVisibility(View.VISIBLE);
				phoneTv.setVisibility(View.VISIBLE);
				addressTv.setVisibility(View.VISIBLE);
				break;
			case 3:
				nameTv.setVisibility(View.VISIBLE);
				emailTv.setVisibility(View.VISIBLE);
				phoneTv.setVisibility(View.VISIBLE);
				addressTv.setVisibility(View.GONE);
				cabinetTv.setText(getString(R.string.eshop_dianma) + obj.optString("cabinet_code") + ")");
				break;
			default:
				break;
		}

		// The confirm-receipt button appears only for data_type 3 orders with express_status 13,
		// the state that bindOrderCard labels eshop_status_3. Tapping it opens confirmDelivery.
		if (orderData.optInt("data_type") == 3 && orderData.optInt("express_status") == 13) {
			deliveryTv.setVisibility(View.VISIBLE);
			deliveryTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelivery();
				}
			});
		} else {
			deliveryTv.setVisibility(View.GONE);
		}
		contentLayout.addView(deliveryView);
	}

	/**
	 * 加入留言view
	 */
	private void addMessageView() {
		messageView = LayoutInflater.from(this).inflate(R.layout.layout_order_message, null);
		TextView messageTv = messageView.findViewById(R.id.count_msg_tv);
		final ListView messageListView = messageView.findViewById(R.id.message_list);

		// merchant_message may be absent, so the count text and getCount both treat null as zero,
		// though onResult2 adds this section only when the array is non-empty.
		final JSONArray messages = detailData.optJSONArray("merchant_message");
		messageTv.setText(String.format(getString(R.string.eshop_new_message), messages == null? "0":messages.length()));

		messageListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return messages == null? 0:messages.length();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated for every position instead of reusing convertView, so no
				// state from an earlier row carries over.
				convertView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.item_detail_message, null);
				JSONObject obj = messages.optJSONObject(position);
				TextView timeTv = convertView.findViewById(R.id.time_tv);
				TextView messageTv = convertView.findViewById(R.id.message_tv);
				timeTv.setText(obj.optString("create_time"));
				messageTv.setText(obj.optString("content"));
				return convertView;
			}
		});
		contentLayout.addView(messageView);
	}

	/**
	 * 取消订单提交view
	 */
	private void addCancelView() {
		// The cancel and refund sections share layout_order_operate and differ only in their texts
		// and the screen the button opens.
		cancelView = LayoutInflater.from(this).inflate(R.layout.layout_order_operate, null);
		((TextView) cancelView.findViewById(R.id.title_tv)).setText(R.string.eshop_order_cancel);
		((TextView) cancelView.findViewById(R.id.operate_btn)).setText(R.string.eshop_order_cancel_btn);
		((TextView) cancelView.findViewById(R.id.operate_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel screen receives the whole order JSON. A RESULT_OK reply under
				// REQUEST_CANCEL makes onActivityResult reopen this page in view mode.
				Intent intent = new Intent(OrderDetailActivity.this, EShopCancelActivity.class);
				intent.putExtra("data", orderData.toString());
				startActivityForResult(intent, REQUEST_CANCEL);
			}
		});
		((TextView) cancelView.findViewById(R.id.desc_tv)).setText(R.string.eshop_cancel_desc);
		contentLayout.addView(cancelView);
	}

	/**
	 * app退款view
	 */
	private void addRefundView() {
		// Uses the same operate layout as the cancel section. Its description formats
		// eshop_refund_desc with the order's refund_day, and the button opens EShopRefundActivity
		// under REQUEST_REFUND.
		refundView = LayoutInflater.from(this).inflate(R.layout.layout_order_operate, null);
		((TextView) refundView.findViewById(R.id.title_tv)).setText(R.string.eshop_app_refund);
		((TextView) refundView.findViewById(R.id.operate_btn)).setText(R.string.eshop_refund_app);
		((TextView) refundView.findViewById(R.id.operate_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this, EShopRefundActivity.class);
				intent.putExtra("data", orderData.toString());
				// detailData is set only by the detail branch of onResult2; while it is still null
				// an empty string is sent instead.
				intent.putExtra("detail", detailData == null? "":detailData.toString());
				startActivityForResult(intent, REQUEST_REFUND);
			}
		});
		((TextView) refundView.findViewById(R.id.desc_tv)).setText(getString(R.string.eshop_refund_desc, orderData.optString("refund_day")));
		contentLayout.addView(refundView);
	}

	/**
	 * 支付卡片
	 */
	private void addPaymentView() {
		// 0表示默认，根据状态判断
		if (pageType == 0) {
			// With pageType 0, statuses 1, 2, 7 and 10 select PAGE_TYPE_PAY, and any other status,
			// including a missing one that optString reads as empty text, selects PAGE_TYPE_VIEW.
			// For example, status "7" gives the pay card and "3" the view card. The chosen value
			// is stored, so the later cancel or refund choice uses it too.
			String status = orderData.optString("status");
			if (status.equals("1") || status.equals("2") || status.equals("7") || status.equals("10")) {
				pageType = PAGE_TYPE_PAY;
			} else {
				pageType = PAGE_TYPE_VIEW;
			}
		}
		if (pageType == PAGE_TYPE_PAY) {
			// In pay mode the card comes from PaymentListAdapterBase, whose created view carries
			// the adapter as its tag. The adapter is fed a one-element array holding orderData.
			orderCardView = new PaymentListAdapterBase(this, 0).createView();
			PaymentListAdapterBase adapterBase = (PaymentListAdapterBase) orderCardView.getTag();
			adapterBase.setOnPaymentItemClickListener(new PaymentListAdapterBase.OnPaymentItemClickListener() {
				@Override
				public void onItemClick(int p, View view) {
					// Any PaymentActivity already open is asked to finish before a new one is
					// started for this order's id.
					if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
						CalberioApp.getInstance().finishActivityByClassName(PaymentActivity.class.getName());
					}
					Intent intent = new Intent(OrderDetailActivity.this, PaymentActivity.class);
					intent.putExtra("is_show", true);
					intent.putExtra("order_id", orderData.optString("id"));
					intent.putExtra("currentItem", 3);
					intent.putExtra("isGoods", true);
					startActivity(intent);
				}
			});
			adapterBase.setMode(2);
			adapterBase.setShowBottomLine(false);
			JSONArray array = new JSONArray();
			array.put(orderData);
			adapterBase.setItems(array, 0);
			contentLayout.addView(orderCardView);
		} else if (pageType == PAGE_TYPE_VIEW) {
			// In view mode the card is item_order_payment filled by bindOrderCard. The
			// complete-state branch of onResult2 updates this card's express_status_tv only in
			// this mode.
			orderCardView = LayoutInflater.from(this).inflate(R.layout.item_order_payment, null);
			bindOrderCard();
			contentLayout.addView(orderCardView);
		}
	}

    /**
     * 加入取货码view
     */
    private void addPickupCodeView() {
        if (!TextUtils.isEmpty(orderData.optString("pickup_code"))) {
            // The row is inflated with no parent, so the size on the XML root is not applied. The
            // explicit params give it full width and a height of 60dp converted to pixels for the
            // device density.
            pickupCodeView = LayoutInflater.from(this).inflate(R.layout.layout_pickup_code, null);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 60));
            pickupCodeView.setLayoutParams(param);
            TextView pickupCodeTv = pickupCodeView.findViewById(R.id.pickup_code_tv);
            pickupCodeTv.setText(orderData.optString("pickup_code"));
            contentLayout.addView(pickupCodeView);
        }
    }

    /**
     * 加入二维码view
     */
    private void addQrCodeView() {
        // Also checks orderData for null, then loads the qrcode image URL into the view; a missing
        // or empty qrcode adds nothing.
        if (orderData != null && !TextUtils.isEmpty(orderData.optString("qrcode"))) {
            qrCodeView = LayoutInflater.from(this).inflate(R.layout.layout_orderdetail_qrcode, null);
            ImageView imageView = qrCodeView.findViewById(R.id.qr_code_img);
            ImageLoader2.loadImage(orderData.optString("qrcode"), imageView);
            contentLayout.addView(qrCodeView);
        }
    }

	/**
	 * 加入发票view
	 */
	private void addInvoiceView() {
		// Added only when receipt_url is non-empty. The link re-reads receipt_url when tapped and
		// hands it to openUrl.
		invoiceView = LayoutInflater.from(this).inflate(R.layout.layout_order_invoice, null);
		TextView invoiceUrl = invoiceView.findViewById(R.id.refund_url);
		invoiceUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(orderData.optString("receipt_url"));
			}
		});
		// setFlags replaces the paint's whole flag set, so anti-aliasing is switched back on
		// afterwards. Swapping these two lines would leave the underlined text without
		// anti-aliasing.
		invoiceUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		invoiceUrl.getPaint().setAntiAlias(true);//抗锯齿
		contentLayout.addView(invoiceView);
	}

	private void addWaybillView() {
		// Follows the same pattern as the pickup code row but reads from detailData, so it needs
		// the detail reply first.
		if (!TextUtils.isEmpty(detailData.optString("waybill_number"))) {
			waybillView = LayoutInflater.from(this).inflate(R.layout.layout_waybill_code, null);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtils.dpToPx(this, 60));
			waybillView.setLayoutParams(param);
			TextView pickupCodeTv = waybillView.findViewById(R.id.waybill_code_tv);
			pickupCodeTv.setText(detailData.optString("waybill_number"));
			contentLayout.addView(waybillView);
		}
	}

	/**
	 * 加入赠品卡券
	 */
	private void addGiftVoucherView() {
		giftVoucherView = LayoutInflater.from(this).inflate(R.layout.layout_gift_voucher, null);
		// The gift list is read once here, and onResult2 calls this only when the list is
		// non-empty. The detail link opens order_gift_voucher_h5_url in GiftVoucherDetailActivity.
		final JSONArray giftVouchers = detailData.optJSONArray("order_gift_voucher_data");
		TextView detailTv = giftVoucherView.findViewById(R.id.detail_tv);
		detailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		detailTv.getPaint().setAntiAlias(true);
		detailTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this, GiftVoucherDetailActivity.class);
				intent.putExtra("url", detailData.optString("order_gift_voucher_h5_url"));
				startActivity(intent);
			}
		});
		StaticListView listView = giftVoucherView.findViewById(R.id.listview);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return giftVouchers == null? 0:giftVouchers.length();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled here, which is why the divider visibility is set in both
				// branches below: a reused row may still show the other state.
				if (null == convertView) {
					convertView = View.inflate(context, R.layout.payment_item, null);
				}
				JSONObject obj = giftVouchers.optJSONObject(position);
				if (position == 0) {
					convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.view_line).setVisibility(View.GONE);
				}

				TextView titleTv = (TextView) convertView.findViewById(R.id.payment_item_tv);
				TextView numTv = (TextView) convertView.findViewById(R.id.payment_item_price);

				titleTv.setText(obj.optString("title"));
				// The quantity is shown as X followed by num, so num 2 gives "X2".
				numTv.setText("X" + obj.optString("num"));

				return convertView;
			}
		});
		contentLayout.addView(giftVoucherView);
	}

	/**
	 * 拉开字符串(字与字之间加空格)
	 */
	private String spaceOutText(String index){
		// Appends a space after every character, the last one included: "AB" becomes "A B ", and
		// an empty string stays empty.
		char[] tmp = index.toCharArray();
		String str = "";
		for (int i = 0; i < tmp.length; i++) {
			str = str + tmp[i] + " ";
		}
		return str;
	}

	/**
	 * initView must run before any reply adds sections, and readIntentData must run before
	 * loadOrderDetail because it supplies orderId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		initView();
		readIntentData();
		loadOrderDetail(orderId);
	}

	/**
	 * Only the title bar's back button is registered with this listener, and it closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Only http and https links are opened. The first attempt lets the system choose a viewer. If
	 * no activity handles it, a second attempt names the stock browser component directly, and if
	 * that also fails the payment_web_null toast is shown. Empty links and links with other
	 * schemes show the payment_link_null toast.
	 */
	public void openUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			ToastUtils.show(R.string.payment_link_null);
			return;
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					startActivity(intent);
				} catch (Exception e1) {
					ToastUtils.show(R.string.payment_web_null);
				}
			}
		} else {
			ToastUtils.show(R.string.payment_link_null);
		}
	}

	@Override
	public void onResult2(ApiTask.TaskType taskType, Object result) {
		super.onResult2(taskType, result);
		removeDialog(DIALOG_LOADING);
		// An Error result only shows its message in a dialog; no section is built and no field
		// changes.
		if (result instanceof Error) {
			showMessageDialog(((Error) result).getMessage(), null, null);
			return;
		}
		// Any result that is not a JSONObject becomes null here.
		JSONObject res = result instanceof  JSONObject? (JSONObject) result:null;
		switch (taskType) {
			// The amount reply replaces orderData, including an order passed in through
			// EXTRA_DATA, so every builder after this point reads server data.
			case TaskType_Order_Amount:
				orderData = res;
				addPaymentView();
				// For data_type 3, 4 and 5 loadPayRecord is called and nothing more is added here.
				// Delivery, codes, messages, invoice and cancel or refund for those types are
				// added in the ShowEshopOrderDetail branch. Other types get the invoice and cancel
				// or refund sections at once.
				if (orderData.optInt("data_type") == 3 || orderData.optInt("data_type") == 4
						|| orderData.optInt("data_type") == 5) {
					loadPayRecord();
				} else {
					if (!TextUtils.isEmpty(orderData.optString("receipt_url"))) {
						addInvoiceView();
					}
					// Pay mode offers cancelling. Otherwise refunding is offered only when
					// refund_status is -1, the value for which bindOrderCard hides the refund
					// badge, so a viewed order with refund_status 1 gets neither button.
					if (pageType == PAGE_TYPE_PAY) {
						addCancelView();
					} else if (orderData.optInt("refund_status") == -1){
						addRefundView();
					}
				}
				break;
			//	官方商店订单详情
			case TaskType_ShowEshopOrderDetail:
				// A missing data object leaves detailData null and skips every section, but the
				// spacer below is still added.
				detailData = res.optJSONObject("data");
				if (detailData != null) {
					// data_type 5 gets the contact-only delivery block and no pickup code, waybill
					// or gift voucher sections. Its order is delivery, messages, QR code, invoice,
					// then cancel or refund.
					if (orderData.optInt("data_type") == 5) {
						addDeliveryView(true);
						if (detailData.optJSONArray("merchant_message") != null
								&& detailData.optJSONArray("merchant_message").length() != 0) {
							addMessageView();
						}
                        addQrCodeView();
						if (!TextUtils.isEmpty(orderData.optString("receipt_url"))) {
							addInvoiceView();
						}
						if (pageType == PAGE_TYPE_PAY) {
							addCancelView();
						} else if (orderData.optInt("refund_status") == -1){
							addRefundView();
						}
						// This break leaves the switch before the spacer, so data_type 5 pages end
						// without the 10dp gap.
						break;
					} else {
						// For the other types the order is delivery, pickup code, waybill, QR
						// code, invoice, messages, gift vouchers, then cancel or refund.
						if (orderData.optInt("data_type") != 5) {
							addDeliveryView(false);
							addPickupCodeView();
							addWaybillView();
						}
                        addQrCodeView();
						if (!TextUtils.isEmpty(orderData.optString("receipt_url"))) {
							addInvoiceView();
						}
						if (detailData.optJSONArray("merchant_message") != null
								&& detailData.optJSONArray("merchant_message").length() != 0) {
							addMessageView();
						}
						if (detailData.optJSONArray("order_gift_voucher_data") != null
								&& detailData.optJSONArray("order_gift_voucher_data").length() != 0) {
							addGiftVoucherView();
						}
						if (pageType == PAGE_TYPE_PAY) {
							addCancelView();
						} else if (orderData.optInt("refund_status") == -1){
							addRefundView();
						}
					}
				}
				// Ends the page with an empty full-width view 10dp high under the last section.
				View view = new View(this);
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						DensityUtils.dpToPx(this, 10)));
				contentLayout.addView(view);
				break;
			//	完成订单
            case TaskType_Set_Complete_State:
                // Relies on deliveryView having been built by addDeliveryView, which holds the
                // confirm button that started this request.
                deliveryView.findViewById(R.id.confirm_delivery).setVisibility(View.GONE);
                // Only the view-mode card is updated. Its label becomes eshop_status_4, the same
                // text bindOrderCard shows for express_status 14, without reloading the order.
                if (pageType == PAGE_TYPE_VIEW) {
                    ((TextView) orderCardView.findViewById(R.id.express_status_tv)).setText(R.string.eshop_status_4);
                }
                break;
			default:break;
		}
	}

	/**
	 * Fills the view-mode card entirely from orderData: header, amount, status text and colors,
	 * coupon, service row, refund badge, type tag and the item list adapter. Each status check
	 * below is a separate if, but the status strings are distinct, so at most one of them matches.
	 */
	private void bindOrderCard() {
		orderCardView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
		((TextView)orderCardView.findViewById(R.id.order_cetent)).setText(orderData.optString("complate_time"));
		((TextView)orderCardView.findViewById(R.id.order_num)).setText("$"+orderData.optString("amount"));
		TextView orderTitleTv = orderCardView.findViewById(R.id.order_title);
		LinearLayout orderMerchantLayout = orderCardView.findViewById(R.id.order_merchant_layout);
		TextView orderMerchantName = orderCardView.findViewById(R.id.order_merchant_title);
		ImageView merchantImg = orderCardView.findViewById(R.id.order_merchant_head);
		// Types 3, 4 and 5 show the merchant name and a rounded supplier image instead of a plain
		// title. Tapping the merchant opens MerchantIndexActivity with merchants_code for type 3,
		// and CommunityMerchantsActivity with daily_channel_id for types 4 and 5.
		if(orderData.optInt("data_type") == 3 || orderData.optInt("data_type") == 4 ||
				orderData.optInt("data_type") == 5){
			orderTitleTv.setVisibility(View.GONE);
			orderMerchantLayout.setVisibility(View.VISIBLE);
			orderMerchantName.setText(orderData.optString("name"));
			ImageLoader2.loadRoundedImage(orderData.optString("supplier_image"), merchantImg,
					DensityUtils.dpToPx(context, 10), R.drawable.bg_head_default);
			orderMerchantLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(orderData.optInt("data_type") == 3){
						Intent intent = new Intent(context, MerchantIndexActivity.class);
						intent.putExtra("name", orderData.optString("supplier_name"));
						intent.putExtra("merchants_code", orderData.optString("merchants_code"));
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, CommunityMerchantsActivity.class);
						intent.putExtra("name", orderData.optString("supplier_name"));
						intent.putExtra("id", orderData.optString("daily_channel_id"));
						context.startActivity(intent);
					}
				}
			});
		}else{
			orderTitleTv.setVisibility(View.VISIBLE);
			orderMerchantLayout.setVisibility(View.GONE);
			orderTitleTv.setText(orderData.optString("name"));
		}
		// Status 3 colors the amount and status text blue and names the pay_type_name used. The
		// other statuses below use dark #282828 text with a fixed or resource label.
		if(orderData.optString("status").equals("3")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#64A5F4"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(String.format(context.getString(R.string.payment_pay_with), orderData.optString("pay_type_name")));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#64A5F4"));
		}
		if(orderData.optString("status").equals("31")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(R.string.payment_process);
			((TextView)orderCardView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
		}
		if(orderData.optString("status").equals("32")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText("支付失败");
			((TextView)orderCardView.findViewById(R.id.order_statu)).setVisibility(View.VISIBLE);
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
		}
		// Statuses 4, 6, 7, 5, 51, 52, 53 and 8 set the label text but keep order_statu's
		// visibility as the layout defines it, while 3, 31 and 32 make it visible.
		if(orderData.optString("status").equals("4")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
		}
		if(orderData.optString("status").equals("6")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(context.getString(R.string.payment_expired));
		}
		if(orderData.optString("status").equals("7")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(R.string.payment_school_process);
		}
		//	退款完成
		if(orderData.optString("status").equals("5")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText("退款完成");
		}
		//	申請退款
		if(orderData.optString("status").equals("51")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText("申請退款");
		}
		//	退款通过
		if(orderData.optString("status").equals("52")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText("退款通过");
		}
		//	退款不通过
		if(orderData.optString("status").equals("53")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText("退款不通过");
		}
		if(orderData.optString("status").equals("8")){
			((TextView)orderCardView.findViewById(R.id.order_num)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setTextColor(Color.parseColor("#282828"));
			((TextView)orderCardView.findViewById(R.id.order_statu)).setText(R.string.payment_cancelled);
		}
		// Only an items array that is present and empty hides the border; a missing array keeps it
		// visible. So {"items":[]} hides it, while an order with no items key shows it.
		if(orderData.optJSONArray("items") != null && orderData.optJSONArray("items").length() == 0){
			orderCardView.findViewById(R.id.payment_broder).setVisibility(View.GONE);
		}else{
			orderCardView.findViewById(R.id.payment_broder).setVisibility(View.VISIBLE);
		}
		// Tapping the card acts only when the order carries a notice object. That object is handed
		// to RequestParams.setChannel before NoticeDetailActivity starts with isPayRecord true.
		orderCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(orderData.optJSONObject("notice") != null){
					RequestParams.getInstance(context).setChannel(orderData.optJSONObject("notice"));
					Intent intent = new Intent(context, NoticeDetailActivity.class);
					intent.putExtra("isPayRecord", true);
					context.startActivity(intent);
				}
			}
		});
		final JSONArray items = orderData.optJSONArray("items");
		final StaticListView orderItemList = (StaticListView)orderCardView.findViewById(R.id.order_item);
		final JSONObject couponObj = orderData.optJSONObject("coupon");
		// With a coupon, the item list gets a flat #f4f7fa background and the coupon row shows its
		// name and a negative amount, so amount 5 shows "-$5". Without one, the list uses the
		// rounded bottom drawable and the row is hidden.
		if (couponObj != null) {
			orderItemList.setBackgroundColor(Color.parseColor("#f4f7fa"));
			orderCardView.findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
			((TextView) orderCardView.findViewById(R.id.payment_item_tv)).setText(couponObj.optString("name"));
			((TextView) orderCardView.findViewById(R.id.payment_item_price)).setText("-$"+couponObj.optString("amount"));
		} else {
			orderItemList.setBackgroundResource(R.drawable.bg_payment_item_bottom);
			orderCardView.findViewById(R.id.coupon_layout).setVisibility(View.GONE);
		}
		// The service row is shown only for types 3, 4 and 5 and holds the tradeno, the supplier
		// name and a delivery-stage label.
		if(orderData.optInt("data_type") == 3 || orderData.optInt("data_type") == 4 ||
				orderData.optInt("data_type") == 5){
			TextView deliveryTv = (TextView)orderCardView.findViewById(R.id.delivery_tv);
			TextView supplierNameTv = (TextView)orderCardView.findViewById(R.id.supplier_name_tv);
			TextView orderNumberTv = (TextView)orderCardView.findViewById(R.id.order_number_tv);
			TextView expressStatusTv = (TextView)orderCardView.findViewById(R.id.express_status_tv);
			orderCardView.findViewById(R.id.service_layout).setVisibility(View.VISIBLE);
			TextView detailTv = (TextView)orderCardView.findViewById(R.id.detail_tv);
			TextView commentTv = (TextView)orderCardView.findViewById(R.id.comment_tv);
			orderNumberTv.setText(": " + orderData.optString("tradeno"));
			supplierNameTv.setText(orderData.optString("supplier_name"));
			// express_status values 10 to 15 map to eshop_status_0 through eshop_status_5, so 13
			// shows eshop_status_3. Any other value keeps the layout's text.
			switch (orderData.optInt("express_status")) {
				case 10:
					expressStatusTv.setText(context.getString(R.string.eshop_status_0));
					break;
				case 11:
					expressStatusTv.setText(context.getString(R.string.eshop_status_1));
					break;
				case 12:
					expressStatusTv.setText(context.getString(R.string.eshop_status_2));
					break;
				case 13:
					expressStatusTv.setText(context.getString(R.string.eshop_status_3));
					break;
				case 14:
					expressStatusTv.setText(context.getString(R.string.eshop_status_4));
					break;
				case 15:
					expressStatusTv.setText(context.getString(R.string.eshop_status_5));
					break;
				default:
					break;
			}
			// The review link is shown only at express_status 14, and the comment screen receives
			// the data_type and tradeno.
			if (orderData.optInt("express_status") == 14) {
				commentTv.setVisibility(View.VISIBLE);
				commentTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OrderDetailActivity.this, CommentListActivity.class);
						intent.putExtra("dataType", orderData.optInt("data_type"));
						intent.putExtra("orderNumber", orderData.optString("tradeno"));
						OrderDetailActivity.this.startActivity(intent);
					}
				});
			} else {
				commentTv.setVisibility(View.GONE);
			}
			deliveryTv.setVisibility(View.GONE);
			detailTv.setVisibility(View.INVISIBLE);
		} else {
			orderCardView.findViewById(R.id.service_layout).setVisibility(View.GONE);
		}
		final TextView refundStatus = (TextView)orderCardView.findViewById(R.id.refund_status);
		// The refund badge background depends on the type: a drawable for data_types other than 3,
		// 4 and 5, and flat #FFF0F3 for those three.
		if(orderData.optInt("data_type") != 3 && orderData.optInt("data_type") != 4 && orderData.optInt("data_type") != 5){
			refundStatus.setBackgroundResource(R.drawable.bg_refound_status);
		}else{
			refundStatus.setBackgroundColor(Color.parseColor("#FFF0F3"));
		}
		TextView expiredStatus = (TextView)orderCardView.findViewById(R.id.expired_status);
		TextView againTv = orderCardView.findViewById(R.id.again_tv);
		// Status 9 alone shows the expired badge.
		if(orderData.optString("status").equals("9")){
			expiredStatus.setVisibility(View.VISIBLE);
		}else{
			expiredStatus.setVisibility(View.GONE);
		}
		// The tag is green for type 3 and orange for types 4 and 5, each drawn as a stroked
		// rectangle in the text color.
		TextView goodsTypeTv = (TextView) orderCardView.findViewById(R.id.goods_type);
		if (orderData.optInt("data_type") != 3 && orderData.optInt("data_type") != 4 && orderData.optInt("data_type") != 5) {
			goodsTypeTv.setVisibility(View.GONE);
		} else {
			goodsTypeTv.setVisibility(View.VISIBLE);
			if (orderData.optInt("data_type") == 3) {
				goodsTypeTv.setText(R.string.eshop_school_order);
				goodsTypeTv.setTextColor(Color.parseColor("#77AE0E"));
				goodsTypeTv.setBackground(DrawableUtils.createStrokeRect(context, 2, 0, Color.parseColor("#77AE0E"), 1));
			}
			if (orderData.optInt("data_type") == 4 || orderData.optInt("data_type") == 5) {
				goodsTypeTv.setText(R.string.eshop_community_order);
				goodsTypeTv.setTextColor(Color.parseColor("#E99D3D"));
				goodsTypeTv.setBackground(DrawableUtils.createStrokeRect(context, 2, 0, Color.parseColor("#E99D3D"), 1));
			}
		}
		// Defaulting to 99 means a missing refund_status matches no case and leaves the badge as
		// the layout defines it. Values -1, 0 and 4 hide it, and 1, 2 and 3 show it, with 2
		// formatting refund_review_time into the text.
		int refundStatusInt = orderData.optInt("refund_status", 99);
		switch (refundStatusInt) {
			case -1:
				refundStatus.setText(R.string.eshop_refund_status);
				refundStatus.setVisibility(View.GONE);
				break;
			case 0:
				refundStatus.setText(R.string.eshop_refund_status0);
				refundStatus.setVisibility(View.GONE);
				break;
			case 1:
				refundStatus.setText(R.string.eshop_refund_status1);
				refundStatus.setVisibility(View.VISIBLE);
				break;
			case 2:
				refundStatus.setText(getString(R.string.eshop_refund_status2, orderData.optString("refund_review_time")));
				refundStatus.setVisibility(View.VISIBLE);
				break;
			case 3:
				refundStatus.setText(R.string.eshop_refund_status3);
				refundStatus.setVisibility(View.VISIBLE);
				break;
			case 4:
				refundStatus.setVisibility(View.GONE);
				break;
		}
		// These status checks run after the switch, so status 4 or 8 overrides whatever the
		// refund_status case set and forces the badge visible.
		if (orderData.optString("status").equals("4")) {
			refundStatus.setText(R.string.eshop_refund_status4);
			refundStatus.setVisibility(View.VISIBLE);
		}
		if(orderData.optString("status").equals("8")) {
			refundStatus.setText(R.string.eshop_activity_status_2);
			refundStatus.setVisibility(View.VISIBLE);
		}
		// The item adapter reads the items array and orderData captured at bind time.
		orderItemList.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items == null? 0:items.length();
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each position gets a freshly inflated row, so colors and paint flags from
				// another row never carry over.
				convertView = View.inflate(context, R.layout.payment_item, null);
				JSONObject item = items.optJSONObject(position);
				// An entry that is not an object yields an empty row instead of an error.
				if(item != null){
					if (position == 0) {
						convertView.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
					} else {
						convertView.findViewById(R.id.view_line).setVisibility(View.GONE);
					}
					TextView title = (TextView) convertView.findViewById(R.id.payment_item_tv);
					TextView price = (TextView) convertView.findViewById(R.id.payment_item_price);
					TextView emanTv = convertView.findViewById(R.id.eman_tv);
					// For user type 1, only data_type 4 shows item prices; other types put the
					// item's student_num in the price field. Every other user type shows prices.
					if (RequestParams.getInstance(context).getUserType() == 1) {
						if (orderData.optInt("data_type") == 4) {
							// approval_status 4 strikes through the price, colors the title and
							// price pink and shows eman_tv. The else branch resets the colors and
							// calls setFlags, which replaces the whole flag set and so removes the
							// strike-through.
							if (item.optInt("approval_status") == 4) {
								price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
								title.setTextColor(Color.parseColor("#e3639a"));
								price.setTextColor(Color.parseColor("#e3639a"));
								price.setText("$" + item.optString("amount"));
								emanTv.setVisibility(View.VISIBLE);
							} else {
								price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
								title.setTextColor(Color.parseColor("#5B7896"));
								price.setTextColor(Color.parseColor("#5B7896"));
								price.setText("$" + item.optString("amount"));
								emanTv.setVisibility(View.GONE);
							}
						} else {
							emanTv.setVisibility(View.GONE);
							price.setText(item.optString("student_num"));
						}
					} else {
						if (item.optInt("approval_status") == 4) {
							price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
							title.setTextColor(Color.parseColor("#e3639a"));
							price.setTextColor(Color.parseColor("#e3639a"));
							price.setText("$" + item.optString("amount"));
							emanTv.setVisibility(View.VISIBLE);
						} else {
							price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
							title.setTextColor(Color.parseColor("#5B7896"));
							price.setTextColor(Color.parseColor("#5B7896"));
							price.setText("$" + item.optString("amount"));
							emanTv.setVisibility(View.GONE);
						}
					}
					// Quantities above one are appended to the name, so name Pen with num 3 gives
					// "PenX3", while num 0 or 1 shows the name alone.
					if(item.optInt("num") > 1){
						title.setText(item.optString("name") + "X" + item.optString("num"));
					}else{
						title.setText(item.optString("name"));
					}
					// ruleStatus 1 replaces whatever the price field held with deadline text built
					// from ruleTime, which is why this check comes last.
					if(item.optInt("ruleStatus") == 1){
						price.setText(String.format(context.getString(R.string.eshop_deadline_less), item.optString("ruleTime")));
					}
				}
				return convertView;
			}
		});
	}

	/**
	 * Only RESULT_OK replies act; any other result code leaves the page as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// A finished refund reloads the order. Removing all views clears the old sections,
				// so the sections built from the new reply replace them instead of stacking after
				// them.
				case REQUEST_REFUND:
					loadOrderDetail(orderId);
					contentLayout.removeAllViews();
					break;
				// After a cancel, this page is replaced by a fresh copy in view mode that carries
				// the current orderData. The new copy therefore skips the status-based page type
				// choice and shows no cancel button.
				case REQUEST_CANCEL:
					Intent intent = new Intent(context, OrderDetailActivity.class);
					intent.putExtra(EXTRA_PAGE_TYPE, PAGE_TYPE_VIEW);
					intent.putExtra(EXTRA_DATA, orderData.toString());
					context.startActivity(intent);
					finish();
					break;
				default:break;
			}
		}
	}
}
