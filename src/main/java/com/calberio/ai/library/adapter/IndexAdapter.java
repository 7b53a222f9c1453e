/*
 * Drives the library home page from rows whose CellViewType is clamped to 0–3. Types 0 and 1 share
 * LibHorBookCell, told its type before binding. Type 2 uses the notice cell and type 3 the
 * description cell. A recycled view yields its cell through its tag, and the rows' "more" taps go
 * to the listener set here.
 */
package com.calberio.ai.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calberio.ai.library.widget.LibDescCell;
import com.calberio.ai.library.widget.LibHorBookCell;
import com.calberio.ai.library.widget.LibNoticeCell;
import com.utils.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library's home page. Each row's "CellViewType" picks its cell: 0 recommended and 1 ranked
 * books (a row of books with a "more" button), 2 an information row, 3 the opening hours footer.
 */
public class IndexAdapter extends BaseAdapter {

    public interface OnIndexClickListener {
        /** The "more" button of the recommended (0) or ranked (1) row was tapped. */
        void onIndexClick(int position);
    }

    /**
     * May be null until set; it is handed to the book cells on each bind.
     */
    private OnIndexClickListener onIndexClickListener;

    public IndexAdapter(Context context) {
        super(context);
    }

    public void setOnIndexClickListener(OnIndexClickListener listener) {
        this.onIndexClickListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject item = dataArray.optJSONObject(position);
        // A null row reads as 3, and other values are clamped: 7 becomes 3, −1 becomes 0, and a
        // missing type becomes 0.
        return item == null ? 3 : Math.max(0, Math.min(3, item.optInt("CellViewType")));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject item = dataArray.optJSONObject(position);
        int type = getItemViewType(position);
        if (type == 2) {
            // The list only passes back a view of the same type, so the tag cast matches the cell
            // class.
            LibNoticeCell cell = convertView == null ? new LibNoticeCell(context, 0) : (LibNoticeCell) convertView.getTag();
            cell.bindNotice(item);
            return cell.getView();
        }
        if (type == 3) {
            LibDescCell cell = convertView == null ? new LibDescCell(context, 0) : (LibDescCell) convertView.getTag();
            cell.bind(item);
            return cell.getView();
        }
        LibHorBookCell cell = convertView == null ? new LibHorBookCell(context, 0) : (LibHorBookCell) convertView.getTag();
        // The type is set before binding, so the same cell class draws either a recommended or a
        // ranked row.
        cell.setCellType(type);
        // Set on every bind, so a listener set later reaches recycled cells at their next bind.
        cell.setMoreListener(onIndexClickListener);
        cell.bindBooks(item);
        return cell.getView();
    }
}
