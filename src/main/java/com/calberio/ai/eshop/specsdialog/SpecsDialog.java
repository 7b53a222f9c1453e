/*
 * A bottom-sheet dialog for a shop product: the user picks one option per spec group, sees the
 * matching SKU's price, image and purchase limit, sets a quantity, and sends an add-to-cart or
 * buy-now request. newInstance packs the goods JSON into the fragment arguments. onCreateDialog
 * sizes the window and calls bindViews and then initData, which turns the JSON into spec groups,
 * SKUs and a per-group selection map. Each option tap changes that map, mirrors it into the goods
 * JSON, refreshes the header and rebuilds every row so that out-of-stock combinations are
 * disabled. The buy button resolves a SKU id from the joined selected codes, and onResult2 handles
 * the server reply.
 */
package com.calberio.ai.eshop.specsdialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.bean.FirstUse;
import com.calberio.ai.config.ImageLoader2;
import com.calberio.ai.eshop.EShopGoodsDetailActivity;
import com.calberio.ai.eshop.SubmitOrderActivity;
import com.calberio.ai.widget.LoadingDialog;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.DensityUtils;
import com.model.ApiTask;
import com.model.AppPreferenceStore;
import com.model.EventMessage;
import com.model.EventType;
import com.model.RequestParams;
import com.utils.ToastUtils;
import com.utils.widget.DrawableUtils;
import com.utilslibrary.DialogUtils;

import de.greenrobot.event.EventBus;

import com.utils.DensityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calberio.ai.eshop.specsdialog.SkuItem;
import com.calberio.ai.eshop.specsdialog.SpecGroup;
import com.calberio.ai.eshop.specsdialog.SpecItem;

/**
 * Listens to its own buttons and serves as the ApiTask callback, so the add-to-cart reply comes
 * back through onResult2.
 */
public class SpecsDialog extends DialogFragment implements View.OnClickListener, ApiTask.TaskCallback {

    /**
     * Gets the same goodsJson object, already updated, after every quantity change or option tap.
     */
    private SpecListener listener;
    private Window window;
    private ImageView goodsImage;
    private TextView goodsName;
    private TextView chooseText;
    private TextView priceText;
    private ImageView addButton;
    private ImageView lessButton;
    private TextView buyButton;
    private RecyclerView specsList;
    private TextView countText, tipText;
    /**
     * Parsed from the "data" argument and then changed in place: "count" and each item's
     * "selected" flag are kept in line with the dialog, so the listener sees the current choices.
     */
    private JSONObject goodsJson;
    private SpecGroupAdapter specsAdapter;
    /**
     * Maps a group index in specGroups order to copies of that group's items; their selected flags
     * are the live selection. The LinkedHashMap keeps index order, which getSelectedCodes relies
     * on when it joins codes.
     */
    private LinkedHashMap<Integer,List<SpecItem>> choicesByGroup;
    private List<SpecGroup>  specGroups;
    private List<SkuItem>  skus ;
    private LoadingDialog loadingDialog;
    private static SpecsDialog instance ;
    /**
     * Purchase limit of the SKU matching the full selection, where 0 means no limit. It is
     * assigned only when a SKU matches, so otherwise it keeps its last value.
     */
    private int skuLimit;
    /**
     * Sales price of the matched SKU, or "0" when that price is empty; onResult2 parses it as a
     * double for the analytics event.
     */
    private String skuPrice;
    /**
     * 1 means the add-to-cart request is a buy-now and success opens order submission; the value
     * is also sent in the request params.
     */
    private int buyNow =0;

    public void setSpecListener(SpecsDialog.SpecListener listener) {
        this.listener = listener;
    }

    /**
     * isUpdate decides whether a successful request closes the host detail activity; the arguments
     * are filled only when goodsJson is non-null.
     */
    public static SpecsDialog newInstance(JSONObject  goodsJson, Boolean isUpdate, int buynow) {

            instance = new SpecsDialog();

            Bundle args = new Bundle();
            if(goodsJson!=null){
                args.putString("data", goodsJson.toString());
                args.putBoolean("isUpdate",isUpdate);
                args.putInt("buynow",buynow);
            }
            instance.setArguments(args);

        return instance;
    }


    /**
     * The order matters: parseSpecs builds skus and choicesByGroup, updateViews reads both, and
     * the adapter is created last over the parsed groups.
     */
    private void initData() {
        try {
            buyNow = getArguments().getInt("buynow",0);
            goodsJson = new JSONObject(getArguments().getString("data"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        parseSpecs();
        updateViews();
        specsAdapter = new SpecGroupAdapter( specGroups);
        specsList.setAdapter(specsAdapter);


    }

    /**
     * Must run before initData, because updateViews writes into the views found here.
     */
    private void bindViews(Dialog dialog) {



        // Not cancelable, so the user cannot dismiss the spinner while a cart request is running.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.close_btn).setOnClickListener(this);
        goodsImage = (ImageView) dialog.findViewById(R.id.goods_img);
        goodsName = (TextView) dialog.findViewById(R.id.goods_name_tv);
        chooseText = (TextView) dialog.findViewById(R.id.goods_choose_tv);
        priceText = (TextView) dialog.findViewById(R.id.goods_price_tv);
        addButton = (ImageView) dialog.findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        lessButton = (ImageView) dialog.findViewById(R.id.less_btn);
        lessButton.setOnClickListener(this);
        countText = (TextView) dialog.findViewById(R.id.count_tv);
        tipText = (TextView) dialog.findViewById(R.id.tip_tv);
        buyButton = (TextView) dialog.findViewById(R.id.buy_btn);
        buyButton.setOnClickListener(this);
        specsList = (RecyclerView) dialog.findViewById(R.id.recycler_view);
        specsList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Builds three structures from goodsJson. Example: specs [color: red, blue] and [size: S, M]
     * with specs_items codes "red-M" give the SKU a codeList of [red, M]. Part i of codeList
     * belongs to spec group i, and isSkuAvailable depends on that alignment.
     */
    private void parseSpecs() {
        specGroups = new ArrayList<>();
        JSONArray specsArray = goodsJson.optJSONArray("specs");
        for(int i=0;i<specsArray.length();i++){
            JSONObject specJson = specsArray.optJSONObject(i);
            SpecGroup group = new SpecGroup();
            group.setCode(specJson.optString("code"));
            group.setName(specJson.optString("name"));
            List<SpecItem> specItems = new ArrayList<>();
            JSONArray itemsArray = specJson.optJSONArray("items");
            for(int j=0;j<itemsArray.length();j++){
                JSONObject itemJson = itemsArray.optJSONObject(j);
                SpecItem item  = new SpecItem();
                item.setCode(itemJson.optString("code"));
                item.setName(itemJson.optString("name"));
                item.selected = itemJson.optBoolean("selected");
                specItems.add(item);
            }
            group.setItems(specItems);
            specGroups.add(group);
        }

        skus = new ArrayList<>();
        JSONArray skusArray = goodsJson.optJSONArray("specs_items");
        for (int k=0;k<skusArray.length();k++){
            JSONObject skuJson = skusArray.optJSONObject(k);
            SkuItem item = new SkuItem();
            item.setCodes(skuJson.optString("codes"));
            item.setId(skuJson.optString("id"));
            item.setImg(skuJson.optString("img"));
            item.setInventory(skuJson.optInt("inventory"));
            item.setSalesPrice(skuJson.optString("sales_price"));
            item.setPurchaseLimits(skuJson.optInt("purchase_limits"));
            // Splitting on "-" aligns the parts with the groups, so item codes must not themselves
            // contain "-" or the positions shift.
            String [] array = skuJson.optString("codes").split("-");
            List<String> codes = new ArrayList<>();
            for(int l=0;l<array.length;l++){
                codes.add(array[l]);
            }
            item.setCodeList(codes);
            skus.add(item);
        }

        // Copies the items so that toggling selection never touches the specGroups items; the
        // starting selection comes from each item's "selected" flag in the JSON.
        choicesByGroup = new LinkedHashMap<>();
        for (int i = 0; i < specGroups.size(); i++) {
            SpecGroup group = specGroups.get(i);
            List<SpecItem> specItems = new ArrayList<>();
            for (int j=0;j<group.getItems().size();j++){
                SpecItem item = new SpecItem();
                item.setName(group.getItems().get(j).getName());
                item.setCode(group.getItems().get(j).getCode());
                item.selected = group.getItems().get(j).selected;
                specItems.add(item);
            }
            choicesByGroup.put(i, specItems);
        }

    }

    /**
     * 判断当前规格能否选
     */
    private boolean isSkuAvailable(int groupPosition, String specCode) {
        // Checks whether specCode in group groupPosition can be chosen given what the other groups
        // have selected. Example: with red selected in group 0 and M in group 1, checking S
        // filters by red only; if red-S has inventory 0, S is disabled. Checking blue filters by M
        // only, so blue-M with inventory 2 enables blue.
        HashMap<Integer, String> availableGroup = new HashMap<>();

        Iterator<Map.Entry<Integer, List<SpecItem>>> it = choicesByGroup.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Integer, List<SpecItem>> entry= it.next();
            List<SpecItem> specs = entry.getValue();
            String selectCode = null;
            for(int i=0;i<specs.size();i++){
                if(specs.get(i).selected){
                    selectCode = specs.get(i).getCode();
                }
            }
            // The group's own current choice is left out of the filter, so another option in the
            // same group can still be enabled and switched to.
            if(selectCode!=null && entry.getKey()!=groupPosition){
                availableGroup.put(entry.getKey(),selectCode);
            }
        }

        List<SkuItem> availableSkus  = new ArrayList<>();
        for(int j=0;j<skus.size();j++){
            SkuItem item = skus.get(j);
            boolean isAvailable = true;
            Iterator<Map.Entry<Integer, String>> it2 = availableGroup.entrySet().iterator();
            while(it2.hasNext()){
                Map.Entry<Integer, String> entry= it2.next();
                // Indexes codeList by group key, so every SKU's codes string needs at least as
                // many parts as there are groups; a shorter list throws IndexOutOfBoundsException.
                if(!item.getCodeList().get(entry.getKey()).equals( entry.getValue())){
                   isAvailable = false;
                }
            }
            if(isAvailable){
                availableSkus.add(item);
            }
        }

        // True only if at least one SKU matching the other choices has this code at this position
        // and inventory of 1 or more.
        boolean isAvaliableSku = false;
        for (int k=0;k<availableSkus.size();k++){
            SkuItem item = availableSkus.get(k);
            // The size check guards SKUs whose codeList is shorter than groupPosition + 1.
            if(item.getCodeList().size()>groupPosition && item.getCodeList().get(groupPosition).equals(specCode)){
                if(item.getInventory()>=1){
                    isAvaliableSku = true;
                }

            }

        }
        return  isAvaliableSku;
    }

    /**
     * Joins the selected codes in group order with "-" and drops the trailing dash. Example: red
     * and M give "red-M", nothing selected gives "", and a partial selection such as only M gives
     * "M", which matches no full SKU codes string.
     */
    private String getSelectedCodes(){
        String codes = "";

        Iterator<Map.Entry<Integer, List<SpecItem>>> it = choicesByGroup.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Integer, List<SpecItem>> entry= it.next();
            List<SpecItem> specs = entry.getValue();
            for(int i=0;i<specs.size();i++){
                SpecItem item = specs.get(i);
                if(item.selected){
                    codes += item.getCode()+"-";
                }
            }
        }
        if(!TextUtils.isEmpty(codes)){
            codes = codes.substring(0,codes.length()-1);
        }

        return codes;
    }

    /**
     * Same walk as getSelectedCodes, joining names with "、" for the "chosen" label.
     */
    private String getSelectedNames(){
        String names = "";

        Iterator<Map.Entry<Integer, List<SpecItem>>> it = choicesByGroup.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Integer, List<SpecItem>> entry= it.next();
            List<SpecItem> specs = entry.getValue();
            for(int i=0;i<specs.size();i++){
                SpecItem item = specs.get(i);
                if(item.selected){
                    names += item.getName()+"、";
                }
            }
        }
        if(!TextUtils.isEmpty(names)){
            names = names.substring(0,names.length()-1);
        }

        return names;
    }

    /**
     * Compares the joined selected codes, ignoring case, with each SKU's codes string; if several
     * match, the last one wins. It returns "" when the selection is incomplete or matches nothing,
     * and the buy button then asks the user to choose specs.
     */
    private String findSkuId(){
        String skuid = "";
        String codes = getSelectedCodes();

        for(int i=0;i<skus.size();i++){
            SkuItem item = skus.get(i);
            if(codes.equalsIgnoreCase(item.getCodes())){
                skuid = item.getId();
            }
        }
        return skuid;
    }

    /**
     * The request carries cart_id from goodsJson and the buyNow flag; the reply comes back to
     * onResult2 with this dialog as the callback.
     */
    private void addToCart(String goodsId,String skuId,String quantity){
        loadingDialog.show();
        HashMap<String, Object> params = RequestParams.addToCartParams(goodsId,skuId,quantity, goodsJson.optString("cart_id"),buyNow);
        RequestParams.getInstance(getActivity()).startTask(params, this);

    }

    /**
     * Syncs the "selected" flags in the goods JSON with the current choices;
     * codes is a spec code to clear when no chosen code matches its group.
     */
    private void selectSpecCodes(String codes){
        // Mirrors choicesByGroup into the JSON "selected" flags. Nothing selected clears every
        // item; otherwise each selected code marks its own group.
        String selectedCodes=getSelectedCodes();
        if(TextUtils.isEmpty(selectedCodes)){
            JSONArray specsArray = goodsJson.optJSONArray("specs");
            for(int i=0;i<specsArray.length();i++){
                JSONObject specJson = specsArray.optJSONObject(i);
                JSONArray itemsArray = specJson.optJSONArray("items");
                for(int j=0;j<itemsArray.length();j++){
                    JSONObject itemJson = itemsArray.optJSONObject(j);
                    try {
                        itemJson.put("selected",false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // For each selected code, the group containing it gets that item set true and its
            // siblings false.
            String[] strings = selectedCodes.split("-");
            for(int p=0;p<strings.length;p++){
                JSONArray specsArray = goodsJson.optJSONArray("specs");
                for(int i=0;i<specsArray.length();i++){
                    JSONObject specJson = specsArray.optJSONObject(i);
                    JSONArray itemsArray = specJson.optJSONArray("items");
                    boolean contain = false;
                    for(int j=0;j<itemsArray.length();j++){
                        JSONObject itemJson = itemsArray.optJSONObject(j);
                        if(strings[p].equalsIgnoreCase(itemJson.optString("code"))){
                            contain = true;
                        }
                    }
                    if(contain){
                        for(int j=0;j<itemsArray.length();j++){
                            JSONObject itemJson = itemsArray.optJSONObject(j);
                            if(strings[p].equalsIgnoreCase(itemJson.optString("code"))){
                                try {
                                    itemJson.put("selected",true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    itemJson.put("selected",false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        // For groups without the current code, only the item equal to codes, the
                        // option just deselected, is cleared. Example: deselecting M leaves "red"
                        // selected, the size group does not contain "red", so item M is set false.
                        if(!TextUtils.isEmpty(codes)){
                            for(int j=0;j<itemsArray.length();j++){
                                JSONObject itemJson = itemsArray.optJSONObject(j);
                                if(codes.equalsIgnoreCase(itemJson.optString("code"))){
                                    try {
                                        itemJson.put("selected",false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Shows goods-level name, price and image first, then overrides them with the SKU that matches
     * the full selection, if any.
     */
    private void updateViews() {
        goodsName.setText(goodsJson.optString("name"));
        priceText.setText("HK$" + goodsJson.optString("prices"));
        ImageLoader2.loadRoundedImage(goodsJson.optString("img"), goodsImage, DensityUtils.dp2px(getActivity(), 5.0F), R.drawable.bg_default_rounds5);

        for (int i=0;i<skus.size();i++){
            SkuItem sku = skus.get(i);
            // Matches only when every group has a selection that together equals a SKU's codes
            // string, ignoring case.
            if(getSelectedCodes().equalsIgnoreCase(sku.getCodes())){
                skuLimit = sku.getPurchaseLimits();
                priceText.setText("HK$"+sku.getSalesPrice());
                if (TextUtils.isEmpty(sku.getSalesPrice())) {
                    skuPrice="0";
                }else {
                    skuPrice=sku.getSalesPrice();
                }
                ImageLoader2.loadRoundedImage(sku.getImg(), goodsImage, DensityUtils.dp2px(getActivity(), 5.0F), R.drawable.bg_default_rounds5);
            }
        }

        if(TextUtils.isEmpty(getSelectedNames())){
            chooseText.setText(R.string.eshop_choose_specs);
        } else {
            chooseText.setText(getString(R.string.eshop_choosed)+" "+getSelectedNames());
        }

        // A limit of 0 hides the tip. Otherwise "count" is clamped in the JSON; for example, a
        // limit of 2 with count 5 stores 2.
        if(skuLimit == 0) {
            tipText.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(String.format(getString(R.string.eshop_limits_tip),skuLimit+""));
            if(goodsJson.optInt("count") > skuLimit){
                try {
                    goodsJson.put("count",skuLimit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // optString returns "" for a missing "count", so a new dialog shows a quantity of 1.
        if(TextUtils.isEmpty(goodsJson.optString("count"))){
            countText.setText("1");
        } else {
            countText.setText(goodsJson.optString("count"));
        }

    }

    /**
     * Called with the live goodsJson after quantity or spec changes, so the host can keep its own
     * copy in sync.
     */
    public interface SpecListener {

        void onSpecChanged(JSONObject jsonObject);
    }


    /**
     * One-time confirmation after the first add to cart. The width of 280dp, centered, is set
     * after show.
     */
    public void showAddedDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.AwardDialog);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_first_payment, null);
        ((TextView) view.findViewById(R.id.content_tv)).setText(Html.fromHtml("<font color='#72a410'>添加成功</font><br><br>商品可在右上角“購物車”里查看"));
        ((LinearLayout) view.findViewById(R.id.content_layout)).setBackground(DrawableUtils.createShape(getActivity(), Color.parseColor("#FFFFFF"), 2));

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true); //点击dialog外界，dialog自动dismiss
        dialog.show();
        DialogUtils.setDialogWidth(dialog, getActivity(), DensityUtils.dp2px(getActivity(), 280.0F), Gravity.CENTER);

        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Both listeners are optional, and any exception while building or showing the dialog is
     * logged rather than thrown.
     */
    protected void showMessage(String text, MsgDialog.ConfirmListener positiveListener,  MsgDialog.CancelListener negativeListener) {
        try {
            MsgDialog dialog = new MsgDialog(getActivity(), null, null, text);
            if(positiveListener!=null){
                dialog.setConfirmListener(positiveListener);
            }
            if(negativeListener!=null){
                dialog.setCancelListener(negativeListener);
            }
            dialog.showCentered();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResult2(ApiTask.TaskType type, Object result) {
        // The reply can arrive after the fragment has detached, and everything below needs the
        // activity.
        if(getActivity() == null){
            return;
        }
        if(result instanceof Error) {
            loadingDialog.dismiss();
            showMessage(((Error)result).getMessage(),null,null);
            return;
        }

        // Stays null when the result is not a JSONObject.
        JSONObject dataJson = null;
        if (result instanceof JSONObject) {
            dataJson = (JSONObject)result;
        }

        switch (type) {
            case TaskType_Add_Cart:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count,dataJson.optString("cart_count")));
                // In update mode the dialog closes and the host, which is cast to
                // EShopGoodsDetailActivity, finishes with a result.
                if(getArguments().getBoolean("isUpdate")){
                    loadingDialog.dismiss();
                    dismiss();
                    ((EShopGoodsDetailActivity) getActivity()).finishWithResult();

                } else {
                    if(buyNow == 1){

                        // Passes the first cart entry from the reply's cart.carts array to the
                        // order screen as a JSON string.
                        Intent intent = new Intent(getActivity(), SubmitOrderActivity.class);
                        intent.putExtra("cart",dataJson.optJSONObject("cart").optJSONArray("carts").optJSONObject(0).toString());
                        startActivity(intent);
                    } else {
                        ((BaseActivity) getActivity()).trackEvent("","","add_cart", goodsJson.optString("id"));
                        Bundle bundle = new Bundle();
                        bundle.putString("currency", "HK");
                        // skuPrice is set here because the buy button only sends a request when
                        // findSkuId matched a SKU, and updateViews uses the same match to set it.
                        bundle.putDouble("value", Double.parseDouble(skuPrice));
                        ((BaseActivity)getActivity()).logFirebaseEvent("add_to_cart", bundle);

                        // The first-use record is read per logged-in user; the flag is cleared and
                        // saved so the added dialog appears only once.
                        FirstUse firstUse = new AppPreferenceStore().getFirstUse(getActivity(), RequestParams.getInstance(getActivity()).getLoginUserId());
                        if(firstUse.firstAddCart){
                            showAddedDialog();
                            firstUse.firstAddCart = false;
                            new AppPreferenceStore().saveFirstUse(getActivity(),firstUse);
                        } else {
                            ToastUtils.showText(getString(R.string.eshop_add_cart_success));
                        }

                    }
                    // Both the buy-now and plain add paths end by closing the spinner and the
                    // sheet.
                    loadingDialog.dismiss();
                    dismiss();
                }

                break;
        }
    }

    /**
     * Any exception from the framework dismiss is logged instead of reaching the caller.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only onResult2 reacts to task events; the other callbacks are left empty.
     */
    @Override
    public void onCancel2(ApiTask.TaskType type) {

    }

    @Override
    public void onResultWithTag(ApiTask.TaskType type, Object result, Object tag) {

    }

    @Override
    public void onStart2(ApiTask.TaskType type) {

    }

    @Override
    public void onProgress2(ApiTask.TaskType type, int curSize, int allSize) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.add_btn:
                int count  = Integer.parseInt(countText.getText().toString());
                // A limit of 0 or less means no limit; otherwise the count only rises while below
                // it. Example: limit 3 with count 3 leaves 3.
                if(skuLimit<=0 ||  (skuLimit>0 && count < skuLimit)){
                    count++;
                    countText.setText(count+"");
                    try {
                        // Stores the count as a string, while updateViews may store an int;
                        // optString and optInt read either.
                        goodsJson.put("count",countText.getText().toString());
                        if(listener!=null){
                            listener.onSpecChanged(goodsJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.less_btn:
                count  = Integer.parseInt(countText.getText().toString());
                // The quantity never drops below 1.
                if(count>1){
                    count--;
                    countText.setText(count+"");
                    try {
                        goodsJson.put("count",countText.getText().toString());
                        if(listener!=null){
                            listener.onSpecChanged(goodsJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.buy_btn:

                // An empty id means the choice is incomplete or matches no SKU, so the user is
                // prompted instead of a request being sent.
                String skuId = findSkuId();
                if(!TextUtils.isEmpty(skuId)){
                    addToCart(goodsJson.optString("id"),skuId,countText.getText().toString());
                } else {
                    ToastUtils.showTextRes(R.string.eshop_choose_specs);
                }
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bottom-anchored sheet, full width and 470dp high, that closes on outside touch or
        // back.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_specs_dialog);
        dialog.setCanceledOnTouchOutside(true); //点击dialog外界，dialog自动dismiss
        dialog.setCancelable(true);
        // Kept in a field so onStart and onStop can swap its animation style.
        window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);     //dialog动画效果
        window.setBackgroundDrawable(null);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;        //从底部弹起
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = DensityUtils.dip2px(getActivity(),470);
        window.setAttributes(lp);
        // Views are bound before data, since initData ends by filling them through updateViews.
        bindViews(dialog);
        initData();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the slide animation 200 ms after start, undoing the no-animation style that
        // onStop sets, so later transitions animate again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.setWindowAnimations(R.style.AnimBottom);     //dialog动画效果
            }
        }, 200);
    }

    @Override
    public void onStop() {
        //关闭dialog时不要动画效果
        window.setWindowAnimations(R.style.AnimBottomNone);
        // Closes a spinner left open by a pending request, so it does not outlive the sheet.
        if(loadingDialog!=null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Resets the private DialogFragment fields mDismissed and mShownByMe through reflection
        // before adding the fragment itself. If reflection fails, the error is logged and the add
        // still happens.
        try {
            Class dialogClass = DialogFragment.class;
            Field dismissed = dialogClass.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shownByMe = dialogClass.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this,tag);
        // commitAllowingStateLoss lets show be called after the host saved its state without
        // throwing IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    /**
     * One row per spec group; every bind builds a fresh ChoiceAdapter, so availability and
     * selection are recomputed whenever the list is notified.
     */
    class SpecGroupAdapter extends RecyclerView.Adapter<SpecGroupAdapter.SpecGroupViewHolder> {

        private List<SpecGroup> groups;

        public SpecGroupAdapter(List<SpecGroup> s) {
            groups = s;
        }

        @Override
        public void onBindViewHolder(final SpecGroupAdapter.SpecGroupViewHolder holder, final int position) {
            SpecGroup group = groups.get(position);
            holder.titleText.setText(group.getName());
            holder.flowContainer.setHorizontalSpacing(30);
            holder.flowContainer.setVerticalSpacing(20);
            ChoiceAdapter choiceAdapter = null;
            List<SpecItem> choices = new ArrayList<>();
            for (int i=0;i<group.getItems().size();i++){
                SpecItem info = new SpecItem();
                info.setName(group.getItems().get(i).getName());
                info.setCode(group.getItems().get(i).getCode());
                // Availability depends on the other groups' current choices, so it is rebuilt on
                // every bind.
                info.enabled = isSkuAvailable(position,info.getCode());
                // Reads selection by the same index i, which works because parseSpecs copied each
                // group's items in their original order.
                info.selected = choicesByGroup.get(position).get(i).selected;
                choices.add(info);
            }

            choiceAdapter = new ChoiceAdapter(position,choices);
            holder.flowContainer.setAdapter(choiceAdapter);

        }

        @Override
        public SpecGroupAdapter.SpecGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new SpecGroupViewHolder(LayoutInflater.from(SpecsDialog.this.getActivity()).inflate(R.layout.item_param_choice, parent, false));

        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        class SpecGroupViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            FlowLayout flowContainer;

            public SpecGroupViewHolder(View itemView) {
                super(itemView);

                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                flowContainer = (FlowLayout) itemView.findViewById(R.id.fl_container);
            }
        }
    }

    /**
     * Serves the option buttons of one group; groupIndex links taps back to that group's entry in
     * choicesByGroup.
     */
    class ChoiceAdapter extends BaseAdapter {

        private List<SpecItem> choices;
        private int groupIndex;

        public ChoiceAdapter(int group,List<SpecItem> choices) {
            groupIndex = group;
            this.choices = choices;
        }

        @Override
        public int getCount() {
            return choices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the list is empty.
            if(choices.isEmpty()){
                return null;
            } else {
                return choices.get(position);
            }

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ChoiceViewHolder holder;
            SpecItem choice = choices.get(position);
            if(convertView == null){
                convertView = LayoutInflater.from(SpecsDialog.this.getActivity()).inflate(R.layout.item_choice_button,null);
                holder = new ChoiceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChoiceViewHolder) convertView.getTag();
            }

            holder.nameText.setText(choice.getName());
            holder.nameText.setEnabled(choice.enabled);
            holder.nameText.setSelected(choice.selected);
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled options, which have no stock for the current combination, ignore
                    // taps.
                    if(!v.isEnabled()){
                        return;
                    }

                    // Clearing the whole group first keeps at most one selected option per group.
                    List<SpecItem> choices = choicesByGroup.get(groupIndex);
                    for(int i=0;i<choices.size();i++){
                        choices.get(i).selected = false;
                    }

                    // Tapping the selected option leaves the group with nothing selected; tapping
                    // any other option selects it. Example: tapping a selected M clears the size
                    // group.
                    choices.get(position).selected = holder.nameText.isSelected()? false : true;
                    if(choices.get(position).selected){
                        // A new selection passes ""; a deselection passes the code so
                        // selectSpecCodes also clears it in the JSON.
                        selectSpecCodes("");
                    } else {
                        selectSpecCodes(choices.get(position).getCode());
                    }
                    if(listener!=null){
                        listener.onSpecChanged(goodsJson);
                    }
                    // updateViews refreshes price, limit and label, and notifyDataSetChanged
                    // rebinds every group so each option's availability reflects the new
                    // selection.
                    updateViews();
                    specsAdapter.notifyDataSetChanged();

                }
            });

            return convertView;
        }

        class ChoiceViewHolder {
            TextView nameText;

            public ChoiceViewHolder(View convertView) {
                nameText = (TextView) convertView.findViewById(R.id.tv);
            }
        }
    }
}
