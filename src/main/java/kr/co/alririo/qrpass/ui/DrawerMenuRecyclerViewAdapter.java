/*
 * Backs the drawer RecyclerView with a list of DrawerMenuObject rows, mapping each row's
 * layoutType to a view type and layout. Header rows are located by headerType. Clicking a
 * touch-enabled row toggles its selection, redraws its holder and forwards to the
 * ItemClickListener. Sections expand and collapse by inserting and removing content rows directly
 * after their header: openMenuInfo builds rows from infoJsonData and closeMenuInfo removes them.
 * initMenu and initSettingsMenu collapse any selected section. The list passed to the constructor
 * is stored and changed in place.
 */
package kr.co.alririo.qrpass.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kr.co.alririo.qrpass.R;
import kr.co.alririo.qrpass.listener.ItemClickListener;

import org.json.JSONArray;
import org.json.JSONException;

public class DrawerMenuRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header tags stored in DrawerMenuObject.headerType and passed to getHeaderNormalPosition to
     * locate a section's header row.
     */
    public static final int TYPE_HEADER_NOTICE = 0;
    public static final int TYPE_HEADER_INFO = 1;
    public static final int TYPE_HEADER_PASS = 2;
    public static final int TYPE_HEADER_EXIT = 3;
    public static final int TYPE_HEADER_VERSION = 4;
    public static final int TYPE_HEADER_SHORTCUT = 5;
    public static final int TYPE_HEADER_LOGOUT = 6;
    public static final int TYPE_HEADER_MODIFY = 7;
    public static final int TYPE_HEADER_NOTIFICATION = 8;
    public static final int TYPE_HEADER_NOTICE_DIALOG = 9;
    public static final int TYPE_HEADER_CHECK_LIST = 10;
    public static final int TYPE_HEADER_LOCKSCREEN = 11;

    /**
     * Layout codes stored in DrawerMenuObject.layoutType; getItemViewType returns them as view
     * types.
     */
    public static final int LAYOUT_HEADER_NORMAL = 0;
    public static final int LAYOUT_HEADER_NOTICE = 1;
    public static final int LAYOUT_INFO_CONTENTS = 2;
    public static final int LAYOUT_INFO_TOP= 3;
    public static final int LAYOUT_NOTICE_CONTENTS = 4;
    public static final int LAYOUT_VERSION_CONTENTS = 5;
    public static final int LAYOUT_NOTIFICATION_CONTENTS = 6;
    public static final int LAYOUT_CHECK_LIST_CONTENTS = 7;

    private List<DrawerMenuObject> itemObjects = null;
    /**
     * Set by setInfoJsonData and read only when the info section opens or closes; storing it
     * redraws nothing.
     */
    private JSONArray infoJsonData = null;
    private ItemClickListener itemClickListener = null;

    public DrawerMenuRecyclerViewAdapter(List<DrawerMenuObject> itemObjects) {
        this.itemObjects = itemObjects;
    }

    public void setItemClickListener(ItemClickListener listener) {this.itemClickListener = listener;}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource = 0;

        // viewType comes from getItemViewType, so it is the row's layoutType.
        switch (viewType) {
            case LAYOUT_HEADER_NORMAL:
                resource = R.layout.drawer_menu_header_normal_layout;
                break;
            case LAYOUT_HEADER_NOTICE:
                resource = R.layout.drawer_menu_header_notice_layout;
                break;
            case LAYOUT_INFO_CONTENTS:
                resource = R.layout.drawer_menu_info_contents_layout;
                break;
            case LAYOUT_INFO_TOP:
                resource = R.layout.drawer_menu_info_top_layout;
                break;
            case LAYOUT_NOTICE_CONTENTS:
                resource = R.layout.drawer_menu_notice_contents_layout;
                break;
            case LAYOUT_VERSION_CONTENTS:
                resource = R.layout.drawer_menu_version_contents_layout;
                break;
            case LAYOUT_NOTIFICATION_CONTENTS:
                resource = R.layout.drawer_menu_notification_contents_layout;
                break;
            case LAYOUT_CHECK_LIST_CONTENTS:
                resource = R.layout.drawer_menu_check_list_contents_layout;
                break;
        }

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);

        return new DrawerMenuViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DrawerMenuObject object = itemObjects.get(position);

        if (holder instanceof DrawerMenuViewHolder) {
            final DrawerMenuViewHolder viewHolder = (DrawerMenuViewHolder) holder;

            // Only touch-enabled rows get a handler, and it captures this row's object, so a click
            // toggles the row that was bound.
            if (object.getTouchEnable()) {
                viewHolder.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onClick(View v, int position) {
                        // Without an adapter listener the click does nothing, not even toggle
                        // selection.
                        if (DrawerMenuRecyclerViewAdapter.this.itemClickListener != null) {
                            // Selection flips before the holder redraws and before the outside
                            // listener runs, so the listener sees the new state.
                            object.setSelected(!object.getSelected());

                            viewHolder.update(object);

                            DrawerMenuRecyclerViewAdapter.this.itemClickListener.onClick(v, position);
                        }
                    }
                });
            }

            viewHolder.update(object);
        }
    }

    @Override
    public int getItemCount() {
        return itemObjects.size();
    }

    /**
     * Gives -1 when the list is empty.
     */
    public int getLastItemIndex() {return itemObjects.size() - 1;}

    @Override
    public int getItemViewType(int position) {
        return itemObjects.get(position).getLayoutType();
    }

    public int getItemHeaderType(int position) {
        return itemObjects.get(position).getHeaderType();
    }

    /**
     * Returns the first index whose headerType matches, or -1 when nothing matches or headerType
     * is negative; the negative check keeps rows with the default -1 from matching.
     */
    public int getHeaderNormalPosition(int headerType) {
        int position = -1;

        if (headerType >= 0) {
            int count = itemObjects.size();

            for(int i = 0; i < count; i++) {
                if (itemObjects.get(i).getHeaderType() == headerType) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    // Returns the last item with the given layout type
    public DrawerMenuObject getItemLayoutType(int layoutType) {
        // Stays null when no row has that layout type.
        DrawerMenuObject object = null;

        int count = itemObjects.size();

        for (int i = 0; i < count; i++) {
            if (itemObjects.get(i).getLayoutType() == layoutType) {
                object = itemObjects.get(i);
            }
        }

        return object;
    }

    public DrawerMenuObject getItem(int position) {
        return itemObjects.get(position);
    }

    public DrawerMenuObject getLastItem() {
        return itemObjects.get(itemObjects.size() - 1);
    }

    public void addItem(int position,DrawerMenuObject object) {
        itemObjects.add(position, object);
        notifyItemInserted(position);
    }

    /**
     * Appends in order and sends one range notification starting at the old size; 5 rows plus 3
     * new ones notifies positions 5 to 7.
     */
    public void addItem(List<DrawerMenuObject> objects) {
        int startPosition = itemObjects.size();
        int itemCount = objects.size();

        for (int i = 0; i < itemCount; i++) {
            itemObjects.add(objects.get(i));
        }

        notifyItemRangeInserted(startPosition, itemCount);
    }

    public void removeItem(int position) {
        itemObjects.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * endPosition is exclusive, and each removal happens at startPosition because later rows shift
     * down, so start 2 and end 5 remove three rows. If endPosition exceeds the size, nothing is
     * removed or notified.
     */
    public void removeItem(int startPosition, int endPosition) {
        int itemCount = itemObjects.size();

        if (endPosition <= itemCount) {
            for (int i = startPosition; i < endPosition; i++) {
                itemObjects.remove(startPosition);
            }

            notifyItemRangeRemoved(startPosition, endPosition - startPosition);
        }
    }

    public void clear() {
        // The count is taken before clearing so the notification covers every removed row.
        int itemCount = itemObjects.size();

        itemObjects.clear();

        notifyItemRangeRemoved(0, itemCount);
    }

    /**
     * Collapses the notice, info and check-list sections if open. Each header is looked up again
     * after the previous step because a removal shifts later positions. Notice and check-list
     * sections hold one row right after the header, removed without a per-row notification; the
     * info section goes through closeMenuInfo. One full refresh at the end covers every change.
     */
    public void initMenu() {
        int position = getHeaderNormalPosition(TYPE_HEADER_NOTICE);
        DrawerMenuObject object = getItem(position);

        if (object.getSelected()) {
            object.setSelected(false);

            itemObjects.remove(position + 1);
        }

        position = getHeaderNormalPosition(TYPE_HEADER_INFO);
        object = getItem(position);

        if (object.getSelected()) {
            object.setSelected(false);

            closeMenuInfo();
        }

        position = getHeaderNormalPosition(TYPE_HEADER_CHECK_LIST);
        object = getItem(position);

        if (object.getSelected()) {
            object.setSelected(false);

            itemObjects.remove(position + 1);
        }

        notifyDataSetChanged();
    }

    /**
     * Same collapse for the version and notification sections, each holding a single row after its
     * header.
     */
    public void initSettingsMenu() {
        int position = getHeaderNormalPosition(TYPE_HEADER_VERSION);
        DrawerMenuObject object = getItem(position);

        if (object.getSelected()) {
            object.setSelected(false);

            itemObjects.remove(position + 1);
        }

        position = getHeaderNormalPosition(TYPE_HEADER_NOTIFICATION);
        object = getItem(position);

        if (object.getSelected()) {
            object.setSelected(false);

            itemObjects.remove(position + 1);
        }

        notifyDataSetChanged();
    }

    public void updateCheckList(String contents) {
        // Only the last check-list contents row is updated; the full refresh runs even when there
        // is none.
        DrawerMenuObject object = getItemLayoutType(LAYOUT_CHECK_LIST_CONTENTS);

        if (object != null)
            object.setContents(contents);

        notifyDataSetChanged();
    }

    public void setInfoJsonData(JSONArray json) {
        infoJsonData = json;
    }

    /**
     * Reads only the first entry. A missing SUBJECT throws before title, contents or date change,
     * and the catch leaves the row as it was. CONTENTS falls back to an empty string through
     * optString. The date changes only when YYYYMMDDHHMI is present and not null; otherwise the
     * earlier date stays. Null or empty input sets fixed title text and blanks contents and date.
     */
    public void setNoticeJsonData(JSONArray json) {
        DrawerMenuObject object = getItemLayoutType(LAYOUT_HEADER_NOTICE);

        if (object != null) {
            try {
                if (json == null || json.length() == 0) {
                    object.setTitle("최근 공지사항이 없습니다.");
                    object.setContents("");
                    object.setDate("");
                } else {
                    object.setTitle(json.getJSONObject(0).getString("SUBJECT"));
                    object.setContents(json.getJSONObject(0).optString("CONTENTS"));

                    if (!json.getJSONObject(0).isNull("YYYYMMDDHHMI")) {
                        object.setDate(dateConvert(json.getJSONObject(0).getString("YYYYMMDDHHMI")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int position = itemObjects.size() - 1;
            notifyItemChanged(position);
        }
    }

    /**
     * Inserts the info rows directly after the header at positionHeader, one per entry in array
     * order, each insert notified separately. With no data, a single LAYOUT_INFO_TOP row is
     * inserted instead.
     */
    public void openMenuInfo(int positionHeader) {
        int positionInfoTop = positionHeader;

        if (infoJsonData == null || infoJsonData.length() == 0) {
            positionInfoTop++;
            addItem(positionInfoTop, new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_INFO_TOP, "등록된 이용 장소가 없습니다.", true));
        } else {
            int count = infoJsonData.length();

            for (int i = 0; i < count; i++) {
                positionInfoTop++;

                boolean divider = false;

                // Only the last entry's row carries a divider.
                if (i == count - 1)
                    divider = true;

                try {
                    // Times are four-character HHMI strings and dates eight-character YYYYMMDD
                    // strings; times 0930 and 1800 give "09:30 ~ 18:00".
                    String startTime = infoJsonData.getJSONObject(i).getString("START_DT_TIME");
                    startTime = timeConvertFormat(startTime);

                    String endTime = infoJsonData.getJSONObject(i).getString("END_DT_TIME");
                    endTime = timeConvertFormat(endTime);

                    String time = startTime + " ~ " + endTime;

                    String startDate = infoJsonData.getJSONObject(i).getString("START_DT_DATE");
                    startDate = dateConvertFormat(startDate);

                    String endDate = infoJsonData.getJSONObject(i).getString("END_DT_DATE");
                    endDate = dateConvertFormat(endDate);

                    String week = infoJsonData.getJSONObject(i).getString("DAY_OF_WEEK");

                    // Period joins the two reformatted dates with "~" and appends DAY_OF_WEEK
                    // after a comma.
                    String period = startDate + "~" + endDate + "," + week;

                    String policy = infoJsonData.getJSONObject(i).getString("ACCESS_POLICY");
                    String place = infoJsonData.getJSONObject(i).getString("ACCESS_PLACE");
                    String etc = infoJsonData.getJSONObject(i).getString("ETC_INFO");

                    // The row shows policy as title, the time range as contents and ETC_INFO in
                    // the date slot.
                    addItem(positionInfoTop, new DrawerMenuObject(DrawerMenuRecyclerViewAdapter.LAYOUT_INFO_CONTENTS, policy, time, place,  period,  etc, divider));
                } catch (JSONException e) {
                    // An entry missing a field gets no row, and the next row takes its place.
                    positionInfoTop--;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With no data, relies on infoJsonData being unchanged since openMenuInfo. Otherwise it removes
     * the run of content rows that openMenuInfo inserted, which is fewer than the entries when an
     * entry lacked a field.
     */
    public void closeMenuInfo() {
        int itemCount = itemObjects.size();

        if (infoJsonData == null || infoJsonData.length() == 0) {
            int infoTopPosition = 0;

            // Finds the first LAYOUT_INFO_TOP row, the placeholder that openMenuInfo inserts for
            // empty data.
            for(int i = 0; i < itemCount; i++) {
                DrawerMenuObject object = itemObjects.get(i);

                if (object.getLayoutType() == LAYOUT_INFO_TOP) {
                    infoTopPosition = i;
                    break;
                }
            }

            removeItem(infoTopPosition);
        } else {
            int startPosition = 0;

            // Finds the first LAYOUT_INFO_CONTENTS row, where the run built by openMenuInfo
            // begins.
            for (int i = 0; i < itemCount; i++) {
                DrawerMenuObject object = itemObjects.get(i);

                if (object.getLayoutType() == LAYOUT_INFO_CONTENTS) {
                    startPosition = i;
                    break;
                }
            }

            // Exclusive end. A first content row at 4 followed by 2 more removes rows 4..6.
            int endPosition = startPosition;
            while (endPosition < itemCount && itemObjects.get(endPosition).getLayoutType() == LAYOUT_INFO_CONTENTS) {
                endPosition++;
            }

            removeItem(startPosition, endPosition);
        }
    }

    /**
     * Reformats a twelve-character stamp by fixed positions, so 123456789012 becomes
     * 1234.56.78.90:12. Shorter input throws StringIndexOutOfBoundsException, which
     * setNoticeJsonData's catch absorbs.
     */
    public String dateConvert(String s) {
        return s.substring(0,4) + "." + s.substring(4,6) + "." + s.substring(6,8) + "." + s.substring(8,10) + ":" + s.substring(10,12) ;
    }

    /**
     * Puts a colon after two characters, so 1234 becomes 12:34; anything past the fourth character
     * is dropped.
     */
    String timeConvertFormat(String time) {
        return time.substring(0,2) + ":" + time.substring(2,4);
    }

    /**
     * 12345678 becomes 1234.56.78; fewer than eight characters throws
     * StringIndexOutOfBoundsException.
     */
    String dateConvertFormat(String date) {
        return date.substring(0,4) + "." + date.substring(4,6) + "." + date.substring(6,8) ;
    }

    /**
     * Builds one period string from the entry at loopCount. Both dates are split into year, month
     * and day, each followed by a unit character, then the day of week and the HH:MM time range go
     * in parentheses. A missing field returns null. A value too short throws
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    public String policyDate(JSONArray res, int loopCount) {
        String period = null;

        try {
            period = res.getJSONObject(loopCount).getString("START_DT_DATE").substring(0,4) +  "년" +
                    res.getJSONObject(loopCount).getString("START_DT_DATE").substring(4,6)+  "월" +
                    res.getJSONObject(loopCount).getString("START_DT_DATE").substring(6,8)+  "일"+  "~" +
                    res.getJSONObject(loopCount).getString("END_DT_DATE").substring(0,4)+  "년" +
                    res.getJSONObject(loopCount).getString("END_DT_DATE").substring(4,6)+  "월" +
                    res.getJSONObject(loopCount).getString("END_DT_DATE").substring(6,8)+ "일" +
                    " (" + res.getJSONObject(loopCount).getString("DAY_OF_WEEK") + "," +
                    res.getJSONObject(loopCount).getString("START_DT_TIME").substring(0,2) + ":"+
                    res.getJSONObject(loopCount).getString("START_DT_TIME").substring(2,4) + "~" +
                    res.getJSONObject(loopCount).getString("END_DT_TIME").substring(0,2) + ":" +
                    res.getJSONObject(loopCount).getString("END_DT_TIME").substring(2,4)+
                    ")";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return period;
    }
}
