/*
 * Lays out a diary day's cells on a grid of three square columns sized from the screen width.
 * createCellAddData and createCellData move the day's top-level fields other than "cell" into
 * mDayInfo and pass the cells to createCellArr. createCellArr places the cells in order, moving
 * right and then down until a cell overlaps none placed before it, and stores pixel positions and
 * sizes in mItemInfos. It then fills mInvalibItemInfos with one-slot entries for every grid slot
 * left uncovered. mItemInfos keeps its earlier cells across calls unless updateCellData clears it.
 */
package com.calberio.ai.bean;

import android.content.Context;
import android.util.DisplayMetrics;

import com.calberio.ai.R;
import com.model.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日记单条内容显示规则
 */
public class DiaryRule {
    /**
     * Cells placed by createCellArr, in placement order, each with pixel position and size; only
     * updateCellData clears the list.
     */
    private ArrayList<ItemInfo> mItemInfos = new ArrayList<>();
    /**
     * One-slot fillers for the grid slots no placed cell covers; rebuilt at the end of every
     * createCellArr call that receives cells.
     */
    private ArrayList<ItemInfo> mInvalibItemInfos = new ArrayList<>();

    private Context mContext;
    private int mListMargin, mItemMargin, mItemNomalSize;
    private JSONObject mDayInfo;
    private int mCount;
    private JSONArray mCommentJson;//点评Json
    private JSONObject mSrcJson;
    private JSONObject mJSONObject;

    public DiaryRule(Context context) {
        // Only the application context is kept, so the instance holds no reference to an Activity.
        mContext = context.getApplicationContext();

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        mListMargin = (int) mContext.getResources().getDimension(R.dimen.grow_list_margin);
        mItemMargin = (int) mContext.getResources().getDimension(R.dimen.grow_item_margin);
        // Three equal columns fit between the two list margins, with two item margins between
        // them. Example: a 1080-pixel screen with a list margin of 30 and an item margin of 15
        // gives (1080 - 60 - 30) / 3 = 330.
        mItemNomalSize = (width - mListMargin * 2 - mItemMargin * 2) / 3;
    }

    /**
     * Builds the cell list for a day from its top-level fields, then appends the server's cells.
     * Three synthetic cells come first: a date cell, a mood cell only when the day has moodid, and
     * a category title cell of cell_type 0. The date and mood cells have no cell_type either, so
     * optInt reads them as 0; all three are placed only if 0 is among RequestParams' codes. A null
     * json changes nothing.
     */
    public void createCellAddData(JSONObject json) {

        if(json==null){
            return;
        }
        mJSONObject=json;
        JSONArray cell = json.optJSONArray("cell");

        JSONObject dayInfo = new JSONObject();

        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Every top-level key except "cell", in any letter case, is copied into the day info.
            if (!key.equalsIgnoreCase("cell")) {
                try {
                    dayInfo.put(key, json.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray tcell = new JSONArray();
        mDayInfo = dayInfo;
        try {
            JSONObject jo = new JSONObject();
            jo.put("diary_date", dayInfo.optString("diary_date"));
            // A time_length of 1 makes the date and mood cells one slot in createCellArr.
            jo.put("time_length", 1);
            tcell.put(jo);

            if (dayInfo.has("moodid")) {
                JSONObject jobj = new JSONObject();
                jobj.put("moodid", dayInfo.optString("moodid"));
                jobj.put("time_length", 1);
                tcell.put(jobj);

            }

            JSONObject obj = new JSONObject();
            obj.put("mtitle", dayInfo.optString("cate_name"));
            obj.put("stitle", dayInfo.optString("stitle"));
            // The title cell's size comes from the day's own time_length, stored as a string.
            // optInt parses it back in createCellArr, and a missing value gives an empty string,
            // then 0, so the cell takes one slot.
            obj.put("time_length", dayInfo.optString("time_length"));
            JSONObject obj1 = new JSONObject();
            obj1.put("icon", dayInfo.optString("cate_icon"));
            obj1.put("cate_code", dayInfo.optString("cate_code"));
            obj.put("cell_data", obj1);
            obj.put("cell_type", 0);
            tcell.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; cell != null && i < cell.length(); i++) {

            JSONObject obj = cell.optJSONObject(i);
            tcell.put(obj);
        }

        createCellArr(tcell);



    }

    /**
     * Places each cell whose cell_type appears in RequestParams' codes and skips all other types.
     * time_length picks the shape: 2 is 2x1, 3 is 3x1, 4 is 2x2, 5 or 6 is 3x2, and anything else
     * is 1x1. A non-empty imgs array in cell_data forces 3x2. An empty array returns before any
     * state changes.
     */
    public void createCellArr(JSONArray cell) {
        if(cell.length()==0){
            return;
        }
        int[] t_codes = RequestParams.getInstance(mContext).codes;

        // col is the next column to try and is not reset after a placement. row restarts at 0 for
        // each cell, or at curRowHeight for type 19. curRowHeight is the lowest row index any
        // placed cell reaches.
        int curRowHeight = 0;
        int row = 0, col = 0;

        for (int i = 0; i < cell.length(); i++) {

            JSONObject obj = cell.optJSONObject(i);
            int ct = obj.optInt("cell_type");
            for (int id : t_codes) {
                if (id == ct) {
                    int ctl = obj.optInt("time_length");
                    if (ctl == 5) {
                        ctl = 6;
                    }


                    if (obj.has("cell_data")) {
                        JSONObject cell_data_json = obj.optJSONObject("cell_data");
                        if (cell_data_json.has("imgs") && cell_data_json.optJSONArray("imgs").length() > 0) {
                            ctl = 6;
                        }
                    }


                    ItemInfo iInfo = new ItemInfo(ctl);
                    // Type 19 cells start their search at the lowest row already in use instead of
                    // row 0.
                    if (ct == 19) {
                        row = curRowHeight;
                    }
                    iInfo.x = col * (mItemNomalSize + mItemMargin) + mListMargin;
                    iInfo.y = row * (mItemNomalSize + mItemMargin) + mItemMargin;

                    // The first cell is placed where it is tried, without these checks. After
                    // that, an overlap moves the cell one column right, and a cell that would then
                    // pass column 3 wraps to column 0 of the next row. Decrementing i and breaking
                    // out of the codes loop makes the outer loop try the same cell again at its
                    // new position. Example: a 2-wide cell tried at col 2 gives 2 + 2 > 3, so it
                    // is retried at col 0 on row + 1.
                    if (mItemInfos.size() != 0) {
                        boolean flag = false;
                        if (isIntersect(mItemInfos, iInfo)) {
                            col = col + 1;
                            flag = true;
                        }

                        if (col + iInfo.typeWidth > 3) {
                            col = 0;
                            row = row + 1;
                            if (ct == 19) {
                                curRowHeight = row;
                            }
                            flag = true;
                        }

                        if (flag) {
                            //当前数据在新位置重新插入
                            i = i - 1;
                            break;
                        }
                    }

                    iInfo.jsObj = obj;
                    mItemInfos.add(iInfo);
                    // Records the lowest row this cell covers; a 2-high cell placed on row 1
                    // raises the value to at least 2.
                    curRowHeight = Math.max(curRowHeight, row + iInfo.typeHeight - 1);
                    row = 0;
                    break;
                }
            }
        }

        // total is the number of rows in use, and every slot in those rows not overlapped by a
        // placed cell becomes a filler. Example: with positive margins, a single 2x1 cell at row
        // 0, col 0 leaves one filler, at col 2. With no cells placed, total is 1 and all three
        // slots become fillers.
        int total = curRowHeight + 1;
        mInvalibItemInfos = new ArrayList<>();
        System.out.println("----" + mItemInfos.size() + ",,");
        for (row = 0; row < total; row++) {
            for (col = 0; col < 3; col++) {
                ItemInfo fInfo = new ItemInfo(1);
                fInfo.x = col * (mItemNomalSize + mItemMargin) + mListMargin;
                fInfo.y = row * (mItemNomalSize + mItemMargin) + mItemMargin;
                if (!isIntersect(mItemInfos, fInfo)) {
                    mInvalibItemInfos.add(fInfo);
                }
            }
        }

    }

    //完整数据清单到页面
    public void createCellData(JSONObject json) {
        // Unlike createCellAddData, this adds no synthetic cells and sets mCount to the number of
        // server cells. A missing array counts as empty, so createCellArr returns at once and the
        // previous fillers stay.
        JSONArray cell = json.optJSONArray("cell");
        if (cell == null) {
            cell = new JSONArray();
        }
        mCount = cell.length();

        JSONObject dayInfo = new JSONObject();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equalsIgnoreCase("cell")) {
                try {
                    dayInfo.put(key, json.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mDayInfo = dayInfo;

        createCellArr(cell);
    }

    public JSONArray getCommentJson() {
        return mCommentJson;
    }

    public ArrayList<ItemInfo> getContentList() {
        return mItemInfos;
    }

    public int getCount() {
        return mCount;
    }

    public JSONObject getDayInfo() {
        return mDayInfo;
    }

    /**
     * Counts only placed cells; cells whose type createCellArr skipped are not included.
     */
    public int getExistCellTypeCount(int cell_type) {
        int count = 0;
        if (mItemInfos != null && mItemInfos.size() > 0) {
            for (ItemInfo itemInfo : mItemInfos) {
                JSONObject jObj = itemInfo.jsObj;
                if (jObj != null && jObj.optInt("cell_type") == cell_type) {
                    count++;
                }
            }
        }
        return count;
    }

    public JSONObject getSrcJson() {
        return mSrcJson;
    }

    public ArrayList<ItemInfo> getInvalibList() {
        return mInvalibItemInfos;
    }

    /**
     * 获取item 之间的间距
     */
    public int getItemMargin() {
        return mItemMargin;
    }

    /**
     * 获取单个Item 标准宽度(１倍宽度)
     */
    public int getItemNomalSize() {
        return mItemNomalSize;
    }

    public JSONObject getJS() {
        return mJSONObject;
    }

    /**
     * 获取占用行数
     */
    public int getRowNum() {
        // The count is the furthest bottom row reached by any placed cell: its top row index plus
        // its height in slots.
        int count = 0;
        if (mItemInfos != null && mItemInfos.size() > 0) {
            for (ItemInfo itemInfo : mItemInfos) {
                // Example: with a slot of 330 and a margin of 15, a cell at y = 360 is on row (360
                // - 15) / 345 = 1, and a 2-high cell there makes the count 3.
                count = Math.max(count, (itemInfo.y - mItemMargin) / (mItemNomalSize + mItemMargin) + itemInfo.typeHeight);
            }
        }
        return count;
    }

    /**
     * 验证插入的索引是否和原有元素有交点
     */
    public boolean isIntersect(ArrayList<ItemInfo> itemInfos, ItemInfo insert) {
        // Stops at the first placed cell that intersects; the scan order does not change the
        // result.
        for (int i = itemInfos.size() - 1; i >= 0; i--) {
            if (itemInfos.get(i).intersect(insert)) {
                return true;
            }
        }
        return false;
    }

    public void setCommentJson(JSONArray commentJson) {
        mCommentJson = commentJson;
    }

    public void setSrcJson(JSONObject srcJson) {
        mSrcJson = srcJson;
    }

    //替换数据并刷新
    public void updateCellData(JSONObject json) {
        // Clearing first keeps the new layout from being placed around the old cells; the fillers
        // are replaced only if the new data has cells.
        mItemInfos.clear();
        createCellData(json);
    }

    public class ItemInfo {
        /**
         * 代表列的宽度 一倍 标准宽度<br>
         */
        public int type;
        /**
         * item 实际宽高
         */
        public int width, height;
        /**
         * 放置在格内的宽高比例<br>
         * 如在 type=2 列内 则 typeWidth 代表占用两个格
         */
        public int typeWidth, typeHeight;
        /**
         * item 左上角坐标<br>
         * (x,y) 即为item 在父元素位置
         */
        public int x, y;
        /**
         * item 相对应渲染所需要的数据源 默认为null
         */
        public JSONObject jsObj;

        public ItemInfo(int type) {
            this.type = type;
            int iMagin = (int) mContext.getResources().getDimension(R.dimen.grow_item_margin);

            // Shapes spanning several slots include the margins between those slots, so a 2-wide
            // item covers exactly two slots and the gap between them.
            switch (type) {
                // Any type other than 2, 3, 4 and 6, including 0 and 1, is one slot.
                default:
                    width = getItemSize();
                    height = getItemSize();
                    typeWidth = 1;
                    typeHeight = 1;
                    break;
                case 2:
                    width = getItemSize() * 2 + iMagin;
                    height = getItemSize();
                    typeWidth = 2;
                    typeHeight = 1;
                    break;
                case 3:
                    width = getItemSize() * 3 + iMagin * 2;
                    height = getItemSize();
                    typeWidth = 3;
                    typeHeight = 1;
                    break;
                case 4:
                    width = getItemSize() * 2 + iMagin;
                    height = getItemSize() * 2 + iMagin;
                    typeWidth = 2;
                    typeHeight = 2;
                    break;
                case 6:
                    width = getItemSize() * 3 + iMagin * 2;
                    height = getItemSize() * 2 + iMagin;
                    typeWidth = 3;
                    typeHeight = 2;
                    break;
            }
        }

        /**
         * 验证2个item 是否相交
         */
        public boolean intersect(ItemInfo obj) {
            // The comparisons use >=, so items whose edges only touch also count as intersecting;
            // a true result needs overlap or contact on both axes.
            boolean yFlag = y + height >= obj.y && obj.y + obj.height >= y;
            boolean xFlag = x + width >= obj.x && obj.x + obj.width >= x;
            return yFlag && xFlag;
        }
    }

    private int getItemSize() {
        return mItemNomalSize;
    }
}
