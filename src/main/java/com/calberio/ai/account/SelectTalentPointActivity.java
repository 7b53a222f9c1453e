/*
 * Lets the user pick up to five talents from grouped JSON passed in the launching intent, and
 * hands the picks back as a map of id to SelectedAbility. onCreate parses the intent and builds a
 * list whose rows each hold a group title and a nested list of that group's abilities. It may then
 * scroll to a group named by the "cateId" extra. Every row reads and writes the one shared
 * selectedAbilities map, so checkbox state follows the map rather than the views. A search box
 * swaps displayedTalents between the full source and a filtered copy, and the confirm button
 * returns the map with RESULT_OK.
 */
package com.calberio.ai.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calberio.ai.BaseActivity;
import com.calberio.ai.R;
import com.utilslibrary.widget.StaticListView;
import com.utils.widget.BaseListAdapter;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTalentPointActivity extends BaseActivity {
    private ListView listView;
    /**
     * Parsed groups from the "intelligences" extra; each group object is read for "name",
     * "abilitys" and "cates". It stays null when the extra fails to parse.
     */
    private JSONArray talentSource;
    /**
     * What the outer list shows: either the very same array as talentSource or a filtered copy
     * built by filterAbilities.
     */
    private JSONArray displayedTalents;
    /**
     * Keyed by ability id, so a second tap on the same id removes it; selectAbility caps it at
     * five entries.
     */
    private HashMap<String, SelectedAbility> selectedAbilities = new HashMap<>();   //集合里直接包含 id name
    /**
     * Set by scrollToCategory when the "cateId" extra matches; -1 means no match was found.
     */
    int selectedGroupIndex = -1;
    int selectedChildIndex = -1;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_talent_point);

        // Order matters: setIntent must run before initListView so the adapter counts parsed data,
        // and scrollToCategory needs both talentSource and listView.
        initView();
        setIntent();
        initListView();
        scrollToCategory();
    }

    private void initView() {
        findViewById(R.id.navbar_top_title).requestFocus();
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.edit_arc_talent_point);
        TextView mRightTv = findViewById(R.id.navbar_top_right_text);
        mRightTv.setText(getString(R.string.confirm));
        mRightTv.setTextColor(Color.parseColor("#629EEA"));
        mRightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        EditText tv_content = findViewById(R.id.search_text);
        tv_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased here; filterAbilities relies on that because
                // it lowercases only the ability names.
                String content = tv_content.getText().toString().trim().toLowerCase();
                // An empty query restores the full source instead of filtering, so no copy is
                // built.
                if (content.equalsIgnoreCase("")) {
                    displayedTalents = talentSource;
                } else {
                    displayedTalents = filterAbilities(content);
                }
                // The watcher uses adapter, which initListView assigns later in onCreate; typing
                // can only happen after that.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setIntent() {
        if (getIntent() != null) {
            String intelligencesTxt = getIntent().getStringExtra("intelligences");
            try {
                // A malformed string throws here and skips the lines below; the catch swallows it,
                // so the list simply shows no groups.
                this.talentSource = new JSONArray(intelligencesTxt);
                displayedTalents = talentSource;
                // Earlier picks come back under the same "results" key that returnResult writes,
                // so the screen reopens with them checked. A missing extra leaves the field null,
                // which isSelected and selectAbility replace with an empty map.
                selectedAbilities = (HashMap<String, SelectedAbility>) getIntent().getSerializableExtra("results");
            } catch (Exception e) {

            }
        }
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        // Outer adapter: one row per group, each row reusing a view holder that owns a nested
        // StaticListView and its own AbilityAdapter.
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                if(displayedTalents==null){
                    return 0;
                }
                return displayedTalents.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AbilityViewHolder viewHolder = null;
                if (convertView == null) {
                    viewHolder = new AbilityViewHolder();
                    convertView = View.inflate(SelectTalentPointActivity.this, R.layout.item_select_talent_point, null);
                    viewHolder.titleView = convertView.findViewById(R.id.textview);
                    viewHolder.abilityList = convertView.findViewById(R.id.listView);
                    viewHolder.abilityAdapter = new AbilityAdapter();
                    viewHolder.abilityList.setAdapter(viewHolder.abilityAdapter);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (AbilityViewHolder) convertView.getTag();
                }

                // A recycled row's inner adapter is re-pointed at this position's group, so its
                // abilities and group name are swapped on every bind.
                JSONObject group = displayedTalents.optJSONObject(position);
                if (group != null) {
                    viewHolder.titleView.setText(group.optString("name"));
                    viewHolder.abilityAdapter.setAbilities(group.optJSONArray("abilitys"),group.optString("name"));
                    viewHolder.abilityList.setAdapter(viewHolder.abilityAdapter);
                }else{
                    // A non-object entry empties the inner list so a recycled row does not keep
                    // another group's abilities.
                    viewHolder.abilityAdapter.setAbilities(null,"");
                }
                viewHolder.abilityAdapter.notifyDataSetChanged();
                return convertView;
            }

            class AbilityViewHolder {
                TextView titleView;
                StaticListView abilityList;
                AbilityAdapter abilityAdapter;
            }

            // Inner adapter for one group's abilities; it keeps no selection state of its own and
            // reads the activity's shared map.
            class AbilityAdapter extends BaseListAdapter {
                JSONArray abilities;
                String groupName;

                public void setAbilities(JSONArray cates,String groupName) {
                    this.abilities = cates;
                    this.groupName = groupName;
                }

                @Override
                public int getCount() {
                    if (abilities == null) {
                        return 0;
                    }
                    return abilities.length();
                }

                /**
                 * Creates the shared map on first use so a null from the intent never reaches
                 * containsKey.
                 */
                public boolean isSelected(String abilityId) {
                    if (selectedAbilities == null) {
                        selectedAbilities = new HashMap<>();
                    }
                    return selectedAbilities.containsKey(abilityId);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = View.inflate(SelectTalentPointActivity.this, R.layout.item_select_point_list_content, null);
                    }
                    TextView nameView = convertView.findViewById(R.id.tv_title);

                    JSONObject ability = abilities.optJSONObject(position);
                    if(ability!=null){
                        String id=ability.optString("id");
                        nameView.setText(ability.optString("name"));
                        View checkboxView = convertView.findViewById(R.id.checkBox);
                        if (isSelected(id)) {
                            checkboxView.setBackgroundResource(R.drawable.form_check_on);
                        } else {
                            checkboxView.setBackgroundResource(R.drawable.form_check_off);
                        }
                        // The click toggles the id in the shared map and refreshes only this
                        // group's list so its checkbox reflects the new map state.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectAbility(id,ability.optString("name"));
                                notifyDataSetChanged();
                            }
                        });
                    }

                    return convertView;
                }
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Static, so it is shared by every instance of the activity; it throttles the limit notice.
     */
    private static long lastClickTime=0;
    /**
     * Returns true when at least MIN_CLICK_INTERVAL_MS have passed since the previous call, and
     * records the time even when refusing. Example: calls at 1000, 1300 and 1600 ms give true
     * (1000 since 0), false (300), false (300), so steady fast taps keep being refused.
     */
    public static boolean isClickAllowed(){
        long currentTime = System.currentTimeMillis();
        boolean isAllowed = (currentTime - lastClickTime) >= MIN_CLICK_INTERVAL_MS;
        lastClickTime = currentTime;
        return isAllowed;
    }

    private static final int MIN_CLICK_INTERVAL_MS = 500;
    /**
     * Finds the first group whose "cates" array has an entry with an id equal, ignoring case, to
     * the "cateId" extra, and scrolls the list to that group.
     */
    private void scrollToCategory() {
        String category = getIntent().getStringExtra("cateId");
        if (category != null) {
            if (talentSource != null && talentSource.length() > 0) {
                for (int i = 0; i < talentSource.length(); i++) {
                    JSONObject group = talentSource.optJSONObject(i);
                    JSONArray cates=null;
                    if(group!=null){
                        cates=group.optJSONArray("cates");
                    }
                    if (cates != null && cates.length() > 0) {
                        for (int j = 0; j < cates.length(); j++) {
                            JSONObject cate = cates.optJSONObject(j);
                            if (cate != null && cate.optString("id").equalsIgnoreCase(category)) {
                                selectedGroupIndex = i;
                                selectedChildIndex = j;
                                // This break leaves only the inner loop; the index check just
                                // below stops the outer loop.
                                break;
                            }
                        }
                    }
                    if (selectedGroupIndex != -1) {
                        break;
                    }
                }
            }
        }
        if (selectedGroupIndex != -1) {
            // The scroll runs on the list's queue 1000 ms later, after onCreate has returned,
            // rather than during setup.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(selectedGroupIndex);
                }
            }, 1000);
        }
    }

    /**
     * Toggles an ability: an absent id is added unless five are already held, a present id is
     * removed. Example: with five ids held, tapping a sixth adds nothing and shows the limit
     * notice at most once per 500 ms; tapping one of the five removes it and frees a slot.
     */
    private void selectAbility(String abilityId, String abilityName) {
        SelectedAbility ability=new SelectedAbility();
        ability.id=abilityId;
        ability.name=abilityName;
        if (selectedAbilities == null) {
            selectedAbilities = new HashMap<>();
        }
        if (!selectedAbilities.containsKey(abilityId)) {   //选中
            if(selectedAbilities.size()<5){     //最多5个天赋
                selectedAbilities.put(abilityId, ability);
            }else{
                if(isClickAllowed()){
                    openNoticeLink(getString(R.string.edit_activity_salent_num));
                }
            }
        } else {
            selectedAbilities.remove(abilityId);    //此时取消选中
        }
    }

    /**
     * Passes the map itself under "results", the key setIntent reads, then closes the screen.
     */
    private void returnResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("results", selectedAbilities);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Builds a filtered copy of talentSource: each group is copied through its JSON text so the
     * source stays unchanged, and its "abilitys" is replaced by the matches. A name matches when
     * either lowercased string contains the other, e.g. query "art" matches "Art History" and
     * query "music theory" matches "Music". An ability with an empty name matches every query.
     */
    private JSONArray filterAbilities(String content) {
        JSONArray results = new JSONArray();
        if (talentSource != null && talentSource.length() > 0) {
            for (int i = 0; i < talentSource.length(); i++) {
                JSONObject group = talentSource.optJSONObject(i);
                JSONArray abilities = null;
                if (group != null) {
                    abilities = group.optJSONArray("abilitys");
                }
                // Local list of matches; it shadows the field of the same name and has nothing to
                // do with the user's picks.
                JSONArray selectedAbilities = new JSONArray();
                if (abilities != null && abilities.length() > 0) {
                    for (int j = 0; j < abilities.length(); j++) {
                        JSONObject ability = abilities.optJSONObject(j);
                        if (ability != null && (ability.optString("name").toLowerCase().contains(content)
                                || content.contains(ability.optString("name").toLowerCase()))) {
                            selectedAbilities.put(ability);
                        }
                    }
                }
                // Groups with no matches are still added, with an empty "abilitys" array, so the
                // outer list keeps one row per group.
                try {
                    JSONObject selectedGroup = new JSONObject(group.toString());
                    selectedGroup.put("abilitys", selectedAbilities);
                    results.put(selectedGroup);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    /**
     * Value stored for each pick and sent back through the intent; it is Serializable so the map
     * can travel as an extra.
     */
    public static class SelectedAbility implements Serializable {
        String id;
        String name;
    }
}
