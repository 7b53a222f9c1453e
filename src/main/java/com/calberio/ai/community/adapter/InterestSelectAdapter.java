/*
 * Shows a list of filter sections. Each section is a JSON object with a type, a name and an items
 * array of chips, and is drawn as a header above a multi-line grid of chips; the selected flag
 * stored in each chip's JSON is the selection state. Clicking a chip changes those flags in place,
 * recomputes characterSelected, calls notifyDataSetChanged so every section is rebuilt from the
 * updated JSON, and then notifies itemClickListener. characterSelected controls which sections
 * appear: when true only character and goodsclass sections show, and when false every section
 * except goodsclass shows.
 */
package com.calberio.ai.community.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calberio.ai.R;
import com.calberio.ai.widget.MultiLineGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestSelectAdapter extends BaseAdapter {
    /**
     * Section array. The chips' selected flags inside it are the only record of the user's
     * choices, and because the array is stored as given, getItems returns it with the current
     * flags.
     */
    private JSONArray items;
    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Becomes true only after a click in a character section leaves its first chip selected.
     * setItems does not reset it.
     */
    private boolean characterSelected = false;
    public JSONArray getItems() {
        return items;
    }

    /**
     * Replaces the sections and redraws; characterSelected keeps its earlier value.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public boolean isCharacterSelected() {
        return characterSelected;
    }

    /**
     * Must be set before any chip is clicked, because the grid click handler calls it without a
     * null check, right after asking for a refresh.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        this.itemClickListener = onItemClickListener;
    }
    public InterestSelectAdapter(Context context){
        this.context = context;
    }
    public InterestSelectAdapter(JSONArray items,Context context){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not looked up through getItem or getItemId; getView reads sections from items
        // directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is built on each call. As a result, the chip grids
        // always reflect the current JSON flags, and no grid state carries over from another
        // section.
        final JSONObject item = items.optJSONObject(position);

        // When the first character chip is selected, only character and goodsclass sections are
        // drawn, and every other section becomes an empty View.
        if (characterSelected) {
            if (item.optString("type").equals("character")||item.optString("type").equals("goodsclass")) {
                convertView = View.inflate(context, R.layout.item_select_listview, null);
                TextView textHeaderTitle = convertView.findViewById(R.id.item_header_title);
                MultiLineGridView listGoodsGrid = convertView.findViewById(R.id.list_grid);
                textHeaderTitle.setText(item.optString("name"));
                final JSONArray sectionItems = item.optJSONArray("items");
                // A transparent selector lets the chip's own selected state show the choice,
                // instead of the grid's press highlight.
                listGoodsGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                listGoodsGrid.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        if (sectionItems == null) return 0;
                        return sectionItems.length();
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
                        // Chip cells are recycled within this grid, so the name and the selected
                        // state are set again on every call to keep a reused cell matched to its
                        // chip.
                        if (convertView == null) {
                            convertView = View.inflate(context, R.layout.item_address_list_gridview, null);
                        }
                        JSONObject item = sectionItems.optJSONObject(position);
                        TextView itemTitle = convertView.findViewById(R.id.item_title);
                        itemTitle.setText(item.optString("name"));
                        itemTitle.setSelected(item.optBoolean("selected"));
                        return convertView;
                    }
                });
                // Stores this section's index on the grid.
                listGoodsGrid.setTag(position);
                listGoodsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // jsonObject is the clicked chip. item, used below, is the enclosing
                        // section, and its type picks the selection rule, even though the chip
                        // adapter also names its local variable item.
                        JSONObject jsonObject = sectionItems.optJSONObject(position);
                        try {
                            // price_type and character sections are single-choice: the clicked
                            // chip flips and every other chip is cleared. Clicking a chip that is
                            // already selected therefore leaves none selected.
                            if (item.optString("type").equals("price_type")) {
                                for (int i = 0; i < sectionItems.length(); i++) {
                                    if (i == position) {
                                        sectionItems.optJSONObject(i).put("selected", !jsonObject.optBoolean("selected"));
                                    } else {
                                        sectionItems.optJSONObject(i).put("selected", false);
                                    }
                                }
                            }else if (item.optString("type").equals("character")) {
                                for (int i = 0; i < sectionItems.length(); i++) {
                                    if (i == position) {
                                        sectionItems.optJSONObject(i).put("selected", !jsonObject.optBoolean("selected"));
                                    } else {
                                        sectionItems.optJSONObject(i).put("selected", false);
                                    }
                                }
                                // For example, take character chips [A, B, C]. Clicking an
                                // unselected A (index 0) sets A to true and B and C to false, so
                                // characterSelected becomes true and the refresh hides every
                                // section except character and goodsclass. Clicking A again clears
                                // it, sets the flag false, hides goodsclass and brings the other
                                // sections back.
                                if (position==0 && sectionItems.optJSONObject(position).optBoolean("selected")) {
                                    characterSelected = true;
                                }else {
                                    characterSelected = false;
                                }
                            } else {
                                // All other section types allow several chips at once; each click
                                // toggles only the clicked chip.
                                jsonObject.put("selected", !jsonObject.optBoolean("selected"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The refresh is requested before the outer callback runs, so the listener
                        // can already read the updated flags and characterSelected.
                        notifyDataSetChanged();
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                });

            } else {
                convertView = new View(context);
            }
        }else {
            // When the first character chip is not selected, every section except goodsclass is
            // drawn, so goodsclass appears only in the branch above.
            if (!item.optString("type").equals("goodsclass")) {
                convertView = View.inflate(context, R.layout.item_select_listview, null);
                TextView textHeaderTitle = convertView.findViewById(R.id.item_header_title);
                MultiLineGridView listGoodsGrid = convertView.findViewById(R.id.list_grid);
                textHeaderTitle.setText(item.optString("name"));
                final JSONArray sectionItems = item.optJSONArray("items");
                listGoodsGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                listGoodsGrid.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        if (sectionItems == null) return 0;
                        return sectionItems.length();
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
                        if (convertView == null) {
                            convertView = View.inflate(context, R.layout.item_address_list_gridview, null);
                        }
                        JSONObject item = sectionItems.optJSONObject(position);
                        TextView itemTitle = convertView.findViewById(R.id.item_title);
                        itemTitle.setText(item.optString("name"));
                        itemTitle.setSelected(item.optBoolean("selected"));
                        return convertView;
                    }
                });
                listGoodsGrid.setTag(position);
                listGoodsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        JSONObject jsonObject = sectionItems.optJSONObject(position);
                        try {
                            if (item.optString("type").equals("price_type")) {
                                for (int i = 0; i < sectionItems.length(); i++) {
                                    if (i == position) {
                                        sectionItems.optJSONObject(i).put("selected", !jsonObject.optBoolean("selected"));
                                    } else {
                                        sectionItems.optJSONObject(i).put("selected", false);
                                    }
                                }
                            }else if (item.optString("type").equals("character")) {
                                for (int i = 0; i < sectionItems.length(); i++) {
                                    if (i == position) {
                                        sectionItems.optJSONObject(i).put("selected", !jsonObject.optBoolean("selected"));
                                    } else {
                                        sectionItems.optJSONObject(i).put("selected", false);
                                    }
                                }
                                if (position==0 && sectionItems.optJSONObject(position).optBoolean("selected")) {
                                    characterSelected = true;
                                }else {
                                    characterSelected = false;
                                }
                            } else {
                                jsonObject.put("selected", !jsonObject.optBoolean("selected"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notifyDataSetChanged();
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                });

            } else {
                // goodsclass sections get an empty View while characterSelected is false.
                convertView = new View(context);
            }
        }
        return convertView;
    }
}
