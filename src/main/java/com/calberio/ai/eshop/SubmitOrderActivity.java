/*
 * Builds and submits a shop order from a cart passed in the intent or from a reorder response,
 * letting the user pick a delivery method and an address before paying. Every server call goes
 * through RequestParams.startTask and comes back in onResult2, which dispatches on the task type
 * and often starts the next request, such as the total-price refresh after the delivery list
 * arrives. Delivery options live in expressArray, where the entry whose is_default is 1 counts as
 * selected, and the chosen address lives in addressObject. The pay button runs validateOrder and
 * only then submitOrder, and a student panel with an edit dialog is shown for non-B2C carts when
 * userType is 3.
 */
package com.calberio.ai.eshop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.CalberioApp;
import com.calberio.ai.R;
import com.calberio.ai.Payment.PaymentActivity;
import com.calberio.ai.community.merchants.GoodsListActivity;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.ApiTask;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;
import com.utilslibrary.widget.StaticListView;

import com.utils.DensityUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单提交
 */
public class SubmitOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult whether a result came from the delivery chooser or
     * from the address chooser.
     */
    private static final int REQUEST_EXPRESS = 100;
    private static final int REQUEST_ADDRESS = 101;
    private TextView nameTv, phoneTv, emailTv, addressTv;
    private TextView totalPriceTv;
    private TextView chooseExpressTv;
    private TextView chooseAddressTv;
    private TextView payBtn;
    private StaticListView goodsList;
    private LinearLayout nameLayout, emailLayout, phoneLayout, addressLayout;
    private View nameLine, emailLine, phoneLine;
    private TextView expressNameTv;
    private TextView expressPriceTv;
    private TextView expressDescTv;
    private TextView cabinetCodeTv;
    private LinearLayout specialOfferLayout;
    private TextView specialNameTv;
    private TextView specialPriceTv;
    private ScrollView scrollLayout;
    private EditText remarkEd;
    /**
     * Cart parsed from the "cart" extra or built from a reorder response; loadCart only parses the
     * extra while this is still null, so a cart set from a reorder is kept.
     */
    private JSONObject cartJson;
    /**
     * Goods rows shown by the list adapter; their cart_id values become goodsIds.
     */
    private JSONArray goodsArray;
    /**
     * Delivery options from the server or from the chooser screen; render, validation and submit
     * code all treat the entry whose is_default is 1 as the selected one.
     */
    private JSONArray expressArray;
    private String payType;
    /**
     * Address used for the order: the server's default address or the one returned by the address
     * chooser. It stays null until one of them arrives, which validateOrder checks.
     */
    private JSONObject addressObject;
    private boolean isB2c;
    /**
     * JSON array text of the cart's cart_id values, sent with the delivery, total and submit
     * requests.
     */
    private String goodsIds;
    /**
     * Last type passed to applyExpressType; validateOrder reads it to require address text for
     * type 5.
     */
    private int expressType;
    private boolean selectAddressFlag;

    /**
     * Student grade id, set by loadStudentInfo and replaced by the grade picker through
     * setGradeId.
     */
    private String gradeId;
    private String userId;
    private String studentName;
    private String gradeName;
    private String classShortName;
    private String classNo;

    private LinearLayout stuContentLayout;
    private TextView stuEditTv;
    private Dialog gradeDialog;
    /**
     * Grades from the grade-list response; null until that response arrives, and the picker
     * indexes it by dialog position.
     */
    private JSONArray gradeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order);
        initView();
        // A reorder loads its goods from the server first; otherwise the cart comes straight from
        // the intent.
        boolean isReOrder = getIntent().getBooleanExtra("isReOrder", false);
        if (isReOrder) {
            loadReOrderData();
        } else {
            loadCart();
        }

        JSONObject currentUser = RequestParams.getInstance(SubmitOrderActivity.this).getCurrentUser();
        // loadCart runs synchronously, so isB2c is already set here for a normal cart; for a
        // reorder the response has not arrived yet and isB2c still holds its default false.
        if (!isB2c && userType == 3) {
            stuContentLayout.setVisibility(View.VISIBLE);
            loadStudentInfo();
            // When has_edit is 1 the student info is re-requested and the edit dialog opens at
            // once; otherwise the edit link and its arrow are hidden, so the panel can't be
            // edited.
            if(currentUser.optInt("has_edit") == 1){
                //有编辑过信息
                requestUserInfo();
                showStudentEditDialog();
            }else{
                stuEditTv.setVisibility(View.GONE);
                findViewById(R.id.stu_arrow_img).setVisibility(View.GONE);
            }

        }else{
            stuContentLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the school code from RequestParams together with the current gradeId as a
     * class-by-grade request; the reply comes back through onResult2.
     */
    private void requestStudentInfo() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.classByGradeParams(RequestParams.getInstance(SubmitOrderActivity.this).getSchoolCode(), gradeId);
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Fills isB2c, goodsArray and goodsIds from cartJson, then starts the delivery and address
     * requests and binds the goods list. A missing goods array leaves goodsIds unchanged.
     */
    private void loadCart() {
        if (cartJson == null) {
            try {
                cartJson = new JSONObject(getIntent().getStringExtra("cart"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cartJson != null) {
            // A reorder cart has no goods_b2c, so optInt yields 0 and such a cart counts as not
            // B2C.
            int goods_b2c = cartJson.optInt("goods_b2c");
            isB2c = (goods_b2c != 0);
            goodsArray = cartJson.optJSONArray("goods");
            if (goodsArray != null) {
                // Collects each row's cart_id, e.g. rows with cart_id 12 and 15 give goodsIds
                // "[12,15]"; a row without cart_id adds 0.
                JSONArray ids = new JSONArray();
                for (int i = 0; i < goodsArray.length(); i++) {
                    JSONObject object = goodsArray.optJSONObject(i);
                    int cart_id = object.optInt("cart_id");
                    ids.put(cart_id);
                }
                goodsIds = ids.toString();
            }
        }

        // Both requests are started without waiting for each other; each response is handled on
        // its own in onResult2.
        requestExpressFee();
        loadPriceDetails();
        setupGoodsList();
    }

    /**
     * Binds goodsArray through an adapter that reads the field on every call, so a missing array
     * shows no rows.
     */
    private void setupGoodsList() {
        goodsList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                if (goodsArray == null)
                    return 0;
                return goodsArray.length();
            }

            // Rows are read straight from goodsArray in getView, so no item object or real id is
            // supplied.
            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View converView, ViewGroup parent) {
                // Reuses the recycled row view when the list passes one and inflates a new row
                // only otherwise.
                if (converView == null) {
                    converView = LayoutInflater.from(SubmitOrderActivity.this).inflate(R.layout.item_order_detail_list, null);
                }
                TextView goodsNameTv = (TextView) converView.findViewById(R.id.goods_name_tv);
                TextView goodsSpecTv = (TextView) converView.findViewById(R.id.goods_spec_tv);
                TextView goodsPriceTv = (TextView) converView.findViewById(R.id.goods_price_tv);
                ImageView goodsImg = (ImageView) converView.findViewById(R.id.goods_img);

                JSONObject object = goodsArray.optJSONObject(position);
                goodsNameTv.setText(object.optString("name"));
                // The spec line joins spec_des, a separator, the localized quantity label and
                // number, e.g. spec_des "Red" and number 2 give "Red、", the label, then "2".
                goodsSpecTv.setText(object.optString("spec_des") + "、" + getString(R.string.notice_number_text) + object.optString("number"));
                goodsPriceTv.setText("HK$" + object.optString("amount"));
                // The image is rounded with a 5 dp radius converted to pixels, with a default
                // drawable as placeholder.
                ImageLoader2.loadRoundedImage(object.optString("img"), goodsImg, DensityUtils.dpToPx(context, 5), R.drawable.bg_default_rounds5);
                return converView;
            }
        });
    }

    /**
     * 加载学生信息
     */
    private void loadStudentInfo() {
        // has_temp 1 means the temp_ fields of the cached user are shown instead of the account's
        // own grade, name and class fields.
        JSONObject userInfo = RequestParams.getInstance(SubmitOrderActivity.this).getCurrentUser();
        userId = RequestParams.getInstance(SubmitOrderActivity.this).getUserId();
        if (userInfo.optInt("has_temp") == 1) {
            gradeId = userInfo.optString("temp_grade_id");
            studentName = userInfo.optString("temp_name");
            classShortName = userInfo.optString("temp_class_shortname");
            classNo = userInfo.optString("temp_class_no");

            // A temp_grade object, when present, overrides temp_grade_id and also supplies the
            // grade name; without it gradeName keeps its previous value.
            JSONObject tempGrade = userInfo.optJSONObject("temp_grade");
            if (tempGrade != null) {
                gradeId = tempGrade.optString("id");
                gradeName = tempGrade.optString("name");
            }
        } else {
            JSONObject gradeObject = userInfo.optJSONObject("grade");
            if (gradeObject != null) {
                gradeId = gradeObject.optString("id");
                gradeName = gradeObject.optString("name");
            }
            // A Chinese locale always shows name_zh; other locales show name_en and fall back to
            // name_zh only when name_en is empty or absent.
            if (RequestParams.isChineseLocale(context)) {
                studentName = userInfo.optString("name_zh");
            } else {
                if (userInfo.optString("name_en").equalsIgnoreCase("")) {
                    studentName = userInfo.optString("name_zh");
                } else {
                    studentName = userInfo.optString("name_en");
                }
            }
            classShortName = userInfo.optString("class_shortname");
            classNo = userInfo.optString("class_short_no");
        }
        // Writes onto the panel views, so initView must have run before this.
        stuGradeTv.setText(gradeName);
        stuClassTv.setText(classShortName);
        stuNameTv.setText(studentName);
        stuClassNoTv.setText(classNo);

    }

    /**
     * Asks for the delivery options of goodsIds with the loading dialog up; the TaskType_Express
     * branch of onResult2 closes it.
     */
    private void requestExpressFee() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.expressParams(goodsIds);
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Finds the first entry with is_default 1 and asks for the order total for goodsIds with that
     * delivery id, sending the id empty when none is selected. Callers only reach it once
     * expressArray is non-null, and showOrderTotal renders the reply.
     */
    private void requestGradeInfo() {
        String expressId = "";
        for (int i = 0; i < expressArray.length(); i++) {
            JSONObject expressObject = expressArray.optJSONObject(i);
            if (expressObject.optInt("is_default") == 1) {
                expressId = expressObject.optString("id");
                break;
            }
        }
        HashMap<String, Object> params = RequestParams.buildEShopCountParams(goodsIds, expressId);
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Requests student info with the loading dialog up.
     */
    private void requestUserInfo() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildStudentInfoParams();
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Requests the user's address page without a loading dialog; the
     * TaskType_Query_User_Address_Page branch picks the default address from it.
     */
    private void loadPriceDetails() {
        HashMap<String, Object> params = RequestParams.buildUserAddressPageParams();
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Requests the goods of the order whose number came in the "orderNumber" extra; the reply is
     * turned into a cart and passed to loadCart.
     */
    private void loadReOrderData() {
        showLoading(DIALOG_LOADING);
        String orderNo = getIntent().getStringExtra("orderNumber");
        HashMap<String, Object> params = RequestParams.buildEshopReorderParams(orderNo);
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }

    /**
     * Reads the selected delivery from expressArray and posts the order. addressObject must be
     * non-null here; the pay button handler ensures this by calling validateOrder first.
     */
    private void submitOrder() {
        String email = addressObject.optString("email");
        String phone = addressObject.optString("phone");
        String sendId = addressObject.optString("id");
        String userName = addressObject.optString("user_name");
        String sendAddress = addressObject.optString("address");
        String remark = remarkEd.getText().toString();
        int selectedType = 0;
        String expressId = "";
        String cabinetCode = "";
        for (int i = 0; i < expressArray.length(); i++) {
            JSONObject object = expressArray.optJSONObject(i);
            int isDefault = object.optInt("is_default");
            if (isDefault == 1) {
                expressId = object.optString("id");
                selectedType = object.optInt("express_type");

                // Types 3 and 5 both carry a cabinet code, but only type 3 is refused below when
                // it is empty.
                if (object.optInt("express_type") == 3
                        || object.optInt("express_type") == 5) {
                    cabinetCode = object.optString("cabinet_code");
                }
                break;
            }
        }

        // With no entry at is_default 1, selectedType stays 0 and neither check below applies.
        if (selectedType == 3
                && TextUtils.isEmpty(cabinetCode)) {
            openNoticeLink(getString(R.string.eshop_input_dianma));
            return;
        }

        // Type 2 needs address text; the dialog offers the address chooser, whose result lands in
        // onActivityResult.
        if (selectedType == 2
                && TextUtils.isEmpty(sendAddress)) {
            showMessageDialog(getString(R.string.eshop_tip18), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                    intent.putExtra("isChoose", true);
                    startActivityForResult(intent, REQUEST_ADDRESS);
                }
            }, null);
            return;
        }

        // The reply arrives as TaskType_Order_Submit, which opens the payment screen.
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> params = RequestParams.buildOrderSubmitParams(goodsIds, payType, email, phone, sendId,
                userName, sendAddress, cabinetCode, expressId, remark);

        RequestParams.getInstance(SubmitOrderActivity.this).startTask(params, SubmitOrderActivity.this);
    }


    /**
     * 显示地址
     */
    private void showAddress() {
        // Does nothing while no address has been chosen; otherwise fills the four address fields.
        if (addressObject != null) {
            nameTv.setText(addressObject.optString("user_name"));
            emailTv.setText(addressObject.optString("email"));
            phoneTv.setText(addressObject.optString("phone"));
            addressTv.setText(addressObject.optString("address"));
        }
    }

    /**
     * @param object 总价有优惠的接口
     */
    private void showOrderTotal(JSONObject object) {
        // The total is always shown; the offer row appears only when status is nonzero and
        // express_price is not 0, e.g. express_price 20 shows "-HK$20".
        if (object == null)
            return;
        totalPriceTv.setText("HK$" + object.optString("totalamount"));
        if (object.optInt("status") == 0) {
            specialOfferLayout.setVisibility(View.GONE);
        } else {
            if (object.optDouble("express_price") == 0) {
                specialOfferLayout.setVisibility(View.GONE);
            } else {
                specialOfferLayout.setVisibility(View.VISIBLE);
                specialPriceTv.setText("-HK$" + object.optString("express_price"));
            }
        }
    }

    /**
     * Student panel views, bound in initView and filled by loadStudentInfo.
     */
    private TextView stuGradeTv, stuClassTv, stuNameTv, stuClassNoTv;

    /**
     * 编辑学生信息
     */
    private void showStudentEditDialog() {
        // The grade list is requested before the dialog opens so GradePicker has data; its reply
        // only stores gradeList.
        RequestParams.getInstance(this).startTask(RequestParams.gradeListParams(), this);
        gradeDialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_eidt_student, null);
        TextView gradeTv = view.findViewById(R.id.stu_grade_tv);
        EditText classEdit = view.findViewById(R.id.stu_class_edit);
        EditText nameEdit = view.findViewById(R.id.stu_name_edit);
        EditText classNoEdit = view.findViewById(R.id.stu_classno_edit);
        TextView confirmTv = view.findViewById(R.id.stu_confirm_tv);

        confirmTv.setBackground(DrawableUtils.createRoundedBackground(context,
                Color.parseColor("#1890FF"), 4));

        // The dialog starts from the panel's current grade, class, name and class number.
        gradeTv.setText(gradeName);
        gradeTv.setTag(gradeId);

        classEdit.setText(classShortName);
        nameEdit.setText(studentName);
        classNoEdit.setText(classNo);

        // Tapping the grade row opens GradePicker, which writes the chosen name into gradeTv and
        // the chosen id straight into the gradeId field, even if the dialog is then closed without
        // confirming.
        view.findViewById(R.id.stu_grade_layout)
                .setOnClickListener(new GradePicker(this, gradeTv));

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String classShortName = classEdit.getText().toString();
                String studentName = nameEdit.getText().toString();
                String classNo = classNoEdit.getText().toString();
                // Confirm sends the gradeId field, not the text on gradeTv; the dialog closes only
                // when validation passes and the save request has started.
                boolean isSuccess = submitStudentInfo(classShortName, studentName, classNo, gradeId);
                if (isSuccess) {
                    gradeDialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.close_img)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gradeDialog.dismiss();
                    }
                });
        gradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        gradeDialog.setContentView(view);
        gradeDialog.setCanceledOnTouchOutside(false);
        // Back and outside taps can't close the dialog; only the close icon or a passing confirm
        // do.
        gradeDialog.setCancelable(false);
        gradeDialog.show();
        // Width is applied after show, as 300 dp in pixels, centered.
        DialogUtils.setDialogWidth(gradeDialog, this, DensityUtils.dpToPx(this, 300), Gravity.CENTER);

    }

    /**
     * Checks grade, class and name in that order, showing a notice for the first empty one and
     * returning false; classNo may be empty. True means the save request was sent, not that it
     * succeeded.
     */
    private boolean submitStudentInfo(String classShortName, String studentName, String classNo, String selectGradeId) {
        String gradeId = selectGradeId;
        if (TextUtils.isEmpty(gradeId)) {
            openNoticeLink(getString(R.string.eshop_tip8));
            return false;
        }
        if (TextUtils.isEmpty(classShortName)) {
            openNoticeLink(getString(R.string.eshop_tip9));
            return false;
        }
        if (TextUtils.isEmpty(studentName)) {
            openNoticeLink(getString(R.string.edit_achievement_select_name));
            return false;
        }

        showLoading(DIALOG_LOADING);
        // Its reply, TaskType_User_Save_Student_Temp_Info, leads to saveStudentTempInfo, which
        // reloads login info and then the panel.
        HashMap<String, Object> param = RequestParams.buildSaveStudentTempInfoParams(userId, classShortName, studentName, classNo, gradeId);
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(param, SubmitOrderActivity.this);
        return true;
    }

    /**
     * Requests the login info; its reply rewrites the cached user and redraws the student panel
     * through loadStudentInfo.
     */
    private void saveStudentTempInfo() {
        showLoading(DIALOG_LOADING);
        HashMap<String, Object> param = RequestParams.buildUserLoginInfoParams();
        RequestParams.getInstance(SubmitOrderActivity.this).startTask(param, SubmitOrderActivity.this);
    }

    /**
     * Binds views and listeners; it must run before any request, since the response handlers write
     * into these views.
     */
    private void initView() {
        loadingLight = true;
        TextView titleTv = findViewById(R.id.navbar_top_title);
        titleTv.setText(getString(R.string.eshop_submit_order));

        scrollLayout = findViewById(R.id.scroll_layout);
        // Content stays hidden until a non-empty delivery list arrives.
        scrollLayout.setVisibility(View.GONE);

        goodsList = findViewById(R.id.goods_list);
        chooseExpressTv = findViewById(R.id.choose_express_tv);
        chooseExpressTv.setOnClickListener(this);
        // The delivery area and the address rows all route to onClick, which opens the matching
        // chooser.
        findViewById(R.id.top_layout).setOnClickListener(this);
        findViewById(R.id.exp_bottom_layout).setOnClickListener(this);

        expressNameTv = findViewById(R.id.express_name_tv);
        expressPriceTv = findViewById(R.id.express_price_tv);
        expressDescTv = findViewById(R.id.express_desc_tv);
        cabinetCodeTv = findViewById(R.id.cabinet_code_tv);

        remarkEd = findViewById(R.id.remark_ed);

        chooseAddressTv = findViewById(R.id.choose_address_tv);
        chooseAddressTv.setOnClickListener(this);

        nameLayout = findViewById(R.id.name_layout);
        emailLayout = findViewById(R.id.email_layout);
        phoneLayout = findViewById(R.id.phone_layout);
        addressLayout = findViewById(R.id.address_layout);
        nameLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);

        nameLine = findViewById(R.id.name_line);
        emailLine = findViewById(R.id.email_line);
        phoneLine = findViewById(R.id.phone_line);

        nameTv = findViewById(R.id.name_tv);
        emailTv = findViewById(R.id.email_tv);
        phoneTv = findViewById(R.id.phone_tv);
        addressTv = findViewById(R.id.address_tv);

        specialOfferLayout = findViewById(R.id.special_offer_layout);
        View specialOfferContentLayout = findViewById(R.id.special_content_layout);
        specialOfferContentLayout.setBackground(DrawableUtils.createBorderBackground(context,
                2, Color.parseColor("#fff1db"), Color.parseColor("#e99d3d"), 1));

        specialNameTv = findViewById(R.id.special_name_tv);
        specialPriceTv = findViewById(R.id.special_price_tv);

        totalPriceTv = findViewById(R.id.total_price_tv);
        payBtn = findViewById(R.id.pay_btn);
        payBtn.setOnClickListener(this);
        payBtn.setBackground(DrawableUtils.createRoundedBackground(context,
                Color.parseColor("#E99D3D"), 50));

        //学生信息
        stuContentLayout = findViewById(R.id.stu_content_layout);
        stuEditTv = findViewById(R.id.stu_edit_tv);
        stuGradeTv = findViewById(R.id.stu_grade_tv);
        stuClassTv = findViewById(R.id.stu_class_tv);
        stuNameTv = findViewById(R.id.stu_name_tv);
        stuClassNoTv = findViewById(R.id.stu_classno_tv);
        stuEditTv.setOnClickListener(this);
    }

    /**
     * Package-level accessors for GradePicker and GradeItemClickListener; getGradeList returns
     * null until the grade-list reply arrives.
     */
    JSONArray getGradeList() {
        return gradeList;
    }

    void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    private boolean enabled = true;

    /**
     * Shows the first entry with is_default 1 and sets is_default to "0" on every other entry, so
     * at most one stays selected; e.g. defaults at positions 1 and 3 leave 1 shown and 3 cleared.
     * It then refreshes the total and the contact rows for that type, and the top row background
     * tells whether anything is selected. A null array does nothing.
     */
    public void applyDefaultExpress() {
        // True until the first selected entry is handled; afterwards it also picks the top
        // background below.
        boolean enabled = true;
        if (expressArray != null) {
            for (int i = 0; i < expressArray.length(); i++) {
                JSONObject object = expressArray.optJSONObject(i);
                int isDefault = object.optInt("is_default");
                if (isDefault == 1 && enabled) {
                    enabled = false;
                    //默认选中
                    expressNameTv.setText(object.optString("express_name"));
                    // A fee of 0 shows the free label, any other fee a "+HK$" amount.
                    if (object.optDouble("express_sales") == 0) {
                        expressPriceTv.setText(R.string.eshop_free);
                    } else {
                        expressPriceTv.setText("+HK$" + object.optString("express_sales"));
                    }
                    //刷新价格
                    requestGradeInfo();
                    // Type 5 replaces the fee text with the freight-collect label.
                    if (object.optInt("express_type") == 5) {
                        //到付
                        expressPriceTv.setText(R.string.freight_collect);
                    }

                    expressDescTv.setText(object.optString("express_remarks"));

                    // The cabinet line shows the stored code, or the input prompt when none is
                    // set, between the cabinet label and a closing bracket.
                    if (TextUtils.isEmpty(object.optString("cabinet_code"))) {
                        cabinetCodeTv.setText(getString(R.string.eshop_dianma) + getString(R.string.eshop_input_dianma) + ")");
                    } else {
                        cabinetCodeTv.setText(getString(R.string.eshop_dianma) + object.optString("cabinet_code") + ")");
                    }
                    selectAddressFlag = object.optBoolean("select_address");
                    applyExpressType(object.optInt("express_type"));

                } else {
                    try {
                        // Written as the string "0"; later optInt reads turn it back into 0.
                        expressArray.optJSONObject(i).put("is_default", "0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
            if (enabled) {
                findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_order_delivery_null);
            } else {
                findViewById(R.id.top_layout).setBackgroundResource(R.drawable.bg_order_delivery_trr3);
            }
        }
    }

    /**
     * 填写地址/选择地址
     */
    public void applyExpressType(int expressType) {
        // Stores the type for validateOrder and shows only the contact rows it uses: 1 and 6 show
        // email and phone; 2, 4 and unknown types show every row; 3 shows name, email, phone and
        // the cabinet code; 5 shows name, email, phone and address.
        this.expressType = expressType;
        switch (expressType) {
            case 1:
            case 6:
                nameLayout.setVisibility(View.GONE);
                nameLine.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
            case 2:
            case 4:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.VISIBLE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
            case 3:
            case 5:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                cabinetCodeTv.setVisibility(View.VISIBLE);
                // Type 5 shares case 3's rows but swaps the cabinet code for the address row.
                if (this.expressType == 5) {
                    addressLayout.setVisibility(View.VISIBLE);
                    phoneLine.setVisibility(View.VISIBLE);
                    cabinetCodeTv.setVisibility(View.GONE);
                }
                break;
            default:
                nameLayout.setVisibility(View.VISIBLE);
                nameLine.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                emailLine.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.VISIBLE);
                phoneLine.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.VISIBLE);
                cabinetCodeTv.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType task, Object result) {
        // An Error result closes the loading dialog and shows its message before any branch runs.
        super.onResult2(task, result);
        if (result instanceof Error) {
            Error error = (Error) result;
            removeDialog(DIALOG_LOADING);
            openNoticeLink(error.getMessage());
            return;
        }
        // object stays null when the result is not a JSONObject.
        JSONObject object = null;

        if (result instanceof JSONObject) {
            object = (JSONObject) result;
        }
        switch (task) {
            case TaskType_Express:
                removeDialog(DIALOG_LOADING);
                this.expressArray = object.optJSONArray("data");
                if (expressArray != null && expressArray.length() > 0) {
                    // Every fetched entry is reset to is_default 0, so a fresh list starts with
                    // nothing selected and the user must pick one in the chooser.
                    try {
                        for (int i = 0; i < expressArray.length(); i++) {
                            expressArray.optJSONObject(i).put("is_default", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    scrollLayout.setVisibility(View.VISIBLE);
                    // With nothing selected this only sets the empty-state background of the top
                    // row.
                    applyDefaultExpress();
                }
                //配送发生变化，刷新总价
                if (expressArray != null) {
                    // Refreshes the total; with no selected entry the delivery id is sent empty.
                    requestGradeInfo();
                }
                break;
            case TaskType_Order_Submit:
                // Tracks the confirm-order event, posts the new cart count through EventBus and
                // opens payment for the returned order_id.
                trackEvent("", "", "plaza_confirm_order", "");
                removeDialog(DIALOG_LOADING);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count, object.optString("cart_count")));
                Intent intent = new Intent(SubmitOrderActivity.this, PaymentActivity.class);
                intent.putExtra("is_show", true);
                intent.putExtra("order_id", object.optString("order_id"));
                intent.putExtra("currentItem", 3);
                intent.putExtra("isGoods", true);

                // When a payment screen is already open, it and the goods detail and goods list
                // screens are finished first, so the new payment screen replaces them.
                if (CalberioApp.getInstance().isActivityOpen(PaymentActivity.class)) {
                    CalberioApp.getInstance().finishActivityByClassName(PaymentActivity.class.getName());
                    CalberioApp.getInstance().finishActivityByClassName(EShopGoodsDetailActivity.class.getName());
                    CalberioApp.getInstance().finishActivityByClassName(GoodsListActivity.class.getName());
                }

                startActivity(intent);
                // This screen closes once payment has been started.
                finish();

                break;
            case TaskType_Eshop_ReOrder:
                try {
                    // The reorder data array becomes the goods of a new cart; loadCart then sees
                    // cartJson already set and skips the intent extra.
                    JSONObject cart = new JSONObject();
                    cart.put("goods", object.optJSONArray("data"));
                    cartJson = cart;
                    loadCart();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TaskType_EShop_Count:
                // The total request shows no loading dialog, so there is nothing to close here.
                showOrderTotal(object);
                return;
            case TaskType_Query_User_Address_Page:
                // Each entry with is_default 1 is shown in turn, so the last such address ends up
                // in addressObject; with none, addressObject keeps its value.
                JSONArray addressArray = object.optJSONArray("list");

                if (addressArray != null) {
                    for (int i = 0; i < addressArray.length(); i++) {
                        JSONObject address = addressArray.optJSONObject(i);
                        if (address.optInt("is_default") == 1) {
                            addressObject = address;
                            showAddress();
                        }
                    }
                }
                break;
            case TaskType_Grade_List:
                removeDialog(DIALOG_LOADING);
                // Only stored for GradePicker; nothing is redrawn.
                gradeList = object.optJSONArray("data");
                break;
            case TaskType_User_Get_Login_Info:
                removeDialog(DIALOG_LOADING);
                // Updates the cached user: the school code of the student whose userid equals
                // userId is saved, the students array and school_code are merged into the stored
                // user, and loadStudentInfo redraws the panel.
                JSONObject userObject = RequestParams.getInstance(SubmitOrderActivity.this).loadUserInfo();
                try {
                    JSONArray students = object.optJSONArray("students");
                    if (students != null) {
                        for (int i = 0; i < students.length(); i++) {
                            JSONObject user = students.optJSONObject(i);
                            if (user.optString("userid").equals(userId)) {
                                RequestParams.getInstance(SubmitOrderActivity.this).saveSchoolCode("" + user.optString("school_code"));
                            }
                        }
                    }
                    userObject.putOpt("students", students);
                    userObject.putOpt("school_code", object.optString("school_code"));
                    RequestParams.getInstance(SubmitOrderActivity.this).setUserInfo(userObject);
                    loadStudentInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case TaskType_User_Save_Student_Temp_Info:
                removeDialog(DIALOG_LOADING);
                // Chains to the login-info request so the cached user and the panel are reloaded
                // from the server.
                saveStudentTempInfo();
                DialogUtils.dismissDialog(SubmitOrderActivity.this);
                break;
        }
    }

    /**
     * Checks in order that delivery options exist, that one is selected, that an address is chosen
     * and that type 5 has address text. Each failure shows a message, some with a button to the
     * matching chooser, and returns false.
     */
    private boolean validateOrder() {
        if (expressArray == null || expressArray.length() == 0) {
            openNoticeLink(getString(R.string.eshop_tip16));
            return false;
        }
        String id = "";
        //判断是否有默认配送方式
        for (int i = 0; i < expressArray.length(); i++) {
            JSONObject object = expressArray.optJSONObject(i);
            if (object.optInt("is_default") == 1) {
                id = object.optString("id");
                break;
            }
        }
        if (TextUtils.isEmpty(id)) {
            showMessageDialog(getString(R.string.eshop_tip16), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    if (expressArray == null) {
                        return;
                    }
                    //去填写
                    Intent intent = new Intent(context, ChooseExpressActivity.class);
                    intent.putExtra("data", expressArray.toString());
                    startActivityForResult(intent, REQUEST_EXPRESS);
                }
            }, null);
            return false;
        }
        if (addressObject == null) {
            showMessageDialog(getString(R.string.eshop_tip17), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                    intent.putExtra("isChoose", true);
                    startActivityForResult(intent, REQUEST_ADDRESS);
                }
            }, null);
            return false;
        }
        // Type 5 also needs address text, which the type-5 layout shows.
        if (expressType == 5
                && TextUtils.isEmpty(addressObject.optString("address"))) {
            showMessageDialog(getString(R.string.eshop_tip18), new MsgDialog.ConfirmListener() {
                @Override
                public void onClick() {
                    Intent intent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                    intent.putExtra("isChoose", true);
                    startActivityForResult(intent, REQUEST_ADDRESS);
                }
            }, null);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled chooser leaves the current delivery and address
        // as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_EXPRESS) {
                //选择配送方式
                try {
                    // The chooser returns the whole list with its choice marked, which replaces
                    // expressArray; applyDefaultExpress then redraws and refreshes the total.
                    expressArray = new JSONArray(data.getStringExtra("data"));
                    applyDefaultExpress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_ADDRESS) {
                //选择地址
                try {
                    // The chooser returns the address as JSON text, which replaces addressObject.
                    addressObject = new JSONObject(data.getStringExtra("data"));
                    showAddress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Delivery views open the chooser only once the delivery list has loaded.
        switch (v.getId()) {
            case R.id.top_layout:
            case R.id.exp_bottom_layout:
            case R.id.choose_express_tv:
                //选择配送方式
                if (expressArray == null)
                    return;
                Intent intent = new Intent(SubmitOrderActivity.this, ChooseExpressActivity.class);
                intent.putExtra("data", expressArray.toString());
                startActivityForResult(intent, REQUEST_EXPRESS);
                break;
            case R.id.name_layout:
            case R.id.email_layout:
            case R.id.phone_layout:
            case R.id.address_layout:
            case R.id.choose_address_tv:
                Intent addressIntent = new Intent(SubmitOrderActivity.this, ShipSelectAddressActivity.class);
                addressIntent.putExtra("isChoose", true);
                startActivityForResult(addressIntent, REQUEST_ADDRESS);
                break;
            case R.id.pay_btn:
                //提交订单
                if (validateOrder()) {
                    submitOrder();
                }
                break;
            // Reopens the edit dialog, which also requests the grade list again.
            case R.id.stu_edit_tv:
                //编辑学生信息
                showStudentEditDialog();
                break;
        }
    }
}
