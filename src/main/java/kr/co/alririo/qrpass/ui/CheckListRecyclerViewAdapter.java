/*
 * Feeds check-in/out history rows into a RecyclerView. setJsonData turns a JSON array from the
 * server into CheckListObject rows, shortening timestamps and work time. onCreateViewHolder
 * inflates one item layout per row into a CheckListViewHolder, and onBindViewHolder passes each
 * row to its update method.
 */
package kr.co.alririo.qrpass.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kr.co.alririo.qrpass.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CheckListObject> itemObjects = null;

    public CheckListRecyclerViewAdapter() {
        itemObjects = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_check_list_item_layout, parent, false);
        return new CheckListViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (itemObjects != null) {
            CheckListObject object = itemObjects.get(position);
            if (holder instanceof CheckListViewHolder) {
                CheckListViewHolder viewHolder = (CheckListViewHolder)holder;
                viewHolder.update(object);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemObjects != null ? itemObjects.size() : 0;
    }

    /**
     * location must lie between 0 and the current size, or List.add throws.
     */
    public void addItem(int location, CheckListObject object) {
        itemObjects.add(location, object);
        notifyItemInserted(location);
    }

    public void clear() {
        // The count is read before clearing so the removal notice covers every old row.
        int count = itemObjects.size();
        itemObjects.clear();
        notifyItemRangeRemoved(0, count);
    }

    /**
     * Appends to the current rows rather than replacing them, so call clear first to reload; null
     * fields become "" and a row that throws JSONException is skipped alone.
     */
    public void setJsonData(JSONArray dataArray) {
        int length = dataArray.length();
        for (int index = 0; index < length; index++) {
            try {
                String place = "";
                String in = "";
                String out = "";
                String work = "";
                if (!dataArray.getJSONObject(index).isNull("accessPlace")) {
                    place = dataArray.getJSONObject(index).getString("accessPlace");
                }
                if (!dataArray.getJSONObject(index).isNull("checkInDt")) {
                    in = dateConvert(dataArray.getJSONObject(index).getString("checkInDt"));
                }
                if (!dataArray.getJSONObject(index).isNull("checkOutDt")) {
                    out = dateConvert(dataArray.getJSONObject(index).getString("checkOutDt"));
                }
                if (!dataArray.getJSONObject(index).isNull("workTime")) {
                    work = dataArray.getJSONObject(index).getString("workTime");
                    if (work.length() > 0) {
                        // Keeps the first five characters, e.g. "08:30:00" becomes "08:30"; a
                        // non-empty value shorter than five characters throws an exception that
                        // this catch does not handle.
                        work = work.substring(0, 5);
                    }
                }

                itemObjects.add(new CheckListObject(in, out, work, place));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Expects at least 14 digits laid out year, month, day, hour, minute, second; output is "MM.dd
     * HH:mm", with year and seconds dropped. Shorter non-empty input throws, and empty or null
     * input yields "".
     */
    public String dateConvert(String dateString) {
        String date = "";
        if (!TextUtils.isEmpty(dateString)) {
            String yyyy = dateString.substring(0, 4);
            String mm = dateString.substring(4, 6);
            String dd = dateString.substring(6, 8);
            String hh = dateString.substring(8, 10);
            String mi = dateString.substring(10, 12);
            String ss = dateString.substring(12, 14);
            date = mm + "." + dd + " " + hh + ":" + mi;
        }
        return date;
    }
}
