/*
 * Shows the languages listed under "langs" in the stored user info and returns the one the user
 * confirms. loadLangList flattens them into langList: a header row followed by one row per
 * language, each tagged with an item type and, for known codes, an item id. The adapter chooses a
 * layout by item type and binds each row through a LangItemView holder. Tapping a known language
 * row asks for confirmation and then finishes with "lang_code" as the result. onCreate fills
 * langList before attaching the adapter, so the first layout already sees the rows.
 */
package com.calberio.ai.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.calberio.ai.widget.dialog.MsgDialog;
import com.model.RequestParams;
import com.utils.widget.BaseListAdapter;
import com.utilslibrary.widget.BaseCellHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLangActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter langAdapter;
    /**
     * Flat list of row objects; the "item_type" key of each row drives the layout choice and
     * binding.
     */
    private JSONArray langList;

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.account_set_lang));
        listView = (ListView) findViewById(R.id.listView);
        langAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                if (langList != null && langList.length() != 0) {
                    return langList.length();
                }
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                // ListView requires getItemViewType to return values from 0 to count − 1; 5 covers
                // the types 0 to 4 used here.
                return 5;
            }

            @Override
            public int getItemViewType(int i) {
                if (langList == null) return 0;
                // An index past the end returns 0, which lets getView look at position + 1 for the
                // last row without failing.
                if (i >= langList.length()) return 0;

                JSONObject job = langList.optJSONObject(i);
                if (job != null) {
                    return job.optInt(LangItemView.KEY_ITEM_TYPE);
                }
                return 0;
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {
                JSONObject job = langList.optJSONObject(position);
                if (job != null) {
                    boolean showDivider = false;
                    int itemType = job.optInt(LangItemView.KEY_ITEM_TYPE);
                    if (view == null) {
                        // A layout is inflated only when no recycled view is passed in: type 1 is
                        // the header, 3 a setting row, 4 a menu row and 2 a user-list cell. The
                        // holder is then read back from the view's tag.
                        switch (itemType) {
                            case LangItemView.TYPE_HEADER:
                                view = new LangItemView(ChooseLangActivity.this, R.layout.item_list_header).getConvertView();
                                break;

                            case LangItemView.TYPE_SETTING_ITEM:
                                view = new LangItemView(ChooseLangActivity.this, R.layout.item_account_set_msg).getConvertView();
                                break;

                            case 4:
                                view = new LangItemView(ChooseLangActivity.this, R.layout.item_account_menu).getConvertView();
                                break;

                            case 2:
                                view = new LangItemView(ChooseLangActivity.this, R.layout.listcell_function_user_list).getConvertView();
                                break;
                        }
                    }

                    // the divider is shown when the next row has the same type
                    showDivider = (getItemViewType(position + 1) == itemType);
                    // Example: for header (1), "en" (3), "zh" (3), the "en" row shows a divider
                    // because the next row is also type 3. The "zh" row hides it because the index
                    // past the end yields 0.
                    LangItemView itemView = (LangItemView) view.getTag();
                    itemView.bindItem(position, job, showDivider);
                }
                return view;
            }
        };
        listView.setAdapter(langAdapter);
    }


    /**
     * If "langs" is missing, getJSONArray throws and the exception is caught, leaving langList
     * empty and the list with zero rows. The header is added only when at least one language
     * exists. Codes are matched case-insensitively against "cht", "zh" and "en". Any other code
     * gets no itemId, reads back as 0, and its row does nothing when tapped.
     */
    private void loadLangList() {
        langList = new JSONArray();
        JSONObject section = new JSONObject();
        JSONObject baseData = RequestParams.getInstance(this).loadUserInfo();
        try {
            JSONArray array = baseData.getJSONArray("langs");
            if (array != null && array.length() > 0) {
                section.put("title", getString(R.string.account_set_lang));
                section.put(LangItemView.KEY_ITEM_TYPE, LangItemView.TYPE_HEADER);
                langList.put(section);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    JSONObject job = new JSONObject();
                    job.put("leftText", item.optString("lang_name"));
                    job.put("lang_code", item.optString("lang_code"));
                    // "opt" equal to 1 marks the current language and turns on its check mark in
                    // bindItem.
                    job.put("opt", item.optInt("opt"));//当前的默认设置
                    job.put(LangItemView.KEY_ITEM_TYPE, LangItemView.TYPE_SETTING_ITEM);
                    if (item.optString("lang_code").equalsIgnoreCase("cht")) {
                        job.put("itemId", LangItemView.ITEM_LANG_CHT);
                    }

                    if (item.optString("lang_code").equalsIgnoreCase("zh")) {
                        job.put("itemId", LangItemView.ITEM_LANG_ZH);
                    }

                    if (item.optString("lang_code").equalsIgnoreCase("en")) {
                        job.put("itemId", LangItemView.ITEM_LANG_EN);
                    }

                    langList.put(job);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_lang);
        loadLangList();
        initView();
    }


    /**
     * Item types 1 and 3 match the values the adapter switches on; ids 110 to 112 mark the three
     * selectable languages.
     */
    class LangItemView extends BaseCellHolder {
        public static final String KEY_ITEM_TYPE = "item_type";
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_SETTING_ITEM = 3;
        public static final int ITEM_LANG_CHT = 110;
        public static final int ITEM_LANG_ZH = 111;
        public static final int ITEM_LANG_EN = 112;


        public LangItemView(Context context, int layoutId) {
            super(context, layoutId);
        }

        public void bindItem(int position, JSONObject item, boolean showDivider) {
            if (item != null) {
                int itemType = item.optInt(KEY_ITEM_TYPE);
                // The old listener is cleared first, because a recycled view may still carry the
                // previous row's click handler.
                convertView.setOnClickListener(null);
                if (itemType == TYPE_HEADER) {
                    ((TextView) convertView.findViewById(R.id.title)).setText(item.optString("title"));
                } else if (itemType == TYPE_SETTING_ITEM) {
                    View line = convertView.findViewById(R.id.line);
                    line.setVisibility(showDivider ? View.VISIBLE : View.INVISIBLE);

                    ((TextView) convertView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));
                    convertView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    convertView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    convertView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    convertView.findViewById(R.id.user_header).setVisibility(View.GONE);

                    ((TextView) convertView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));
                    ((TextView) convertView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                    ((TextView) convertView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                    ((TextView) convertView.findViewById(R.id.center_text)).setText(item.optString("centerText"));

                    int itemId = item.optInt("itemId");
                    // Language rows never show an arrow and show the check only for the current
                    // language. Other setting rows show an arrow unless they have a "rightText",
                    // and never show the check.
                    if (itemId == LangItemView.ITEM_LANG_EN ||
                            itemId == LangItemView.ITEM_LANG_CHT ||
                            itemId == LangItemView.ITEM_LANG_ZH
                    ) {
                        convertView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        if (item.optInt("opt")==1) {
                            convertView.findViewById(R.id.language_check).setVisibility(View.VISIBLE);
                        } else {
                            convertView.findViewById(R.id.language_check).setVisibility(View.GONE);
                        }
                    } else {
                        if (item.has("rightText")) {
                            convertView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                        } else {
                            convertView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                        }
                        convertView.findViewById(R.id.language_check).setVisibility(View.GONE);
                    }

                    // Only the three language ids react. Confirming returns "lang_code" with
                    // RESULT_OK and closes the screen, while cancelling leaves it open.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int itemId = item.optInt("itemId");
                            switch (itemId) {
                                case ITEM_LANG_CHT:
                                case ITEM_LANG_ZH:
                                case ITEM_LANG_EN:
                                    ChooseLangActivity.this.showMessageDialog(ChooseLangActivity.this.getString(R.string.lang_comfire_tip),new MsgDialog.ConfirmListener() {
                                        @Override
                                        public void onClick() {
                                            Intent intent = new Intent();
                                            intent.putExtra("lang_code",item.optString("lang_code"));
                                            ChooseLangActivity.this.setResult(RESULT_OK, intent);
                                            ChooseLangActivity.this.finish();
                                        }
                                    }, new MsgDialog.CancelListener() {
                                        @Override
                                        public void onClick() {

                                        }
                                    });
                            }
                        }
                    });
                }
            }
        }
    }
}
