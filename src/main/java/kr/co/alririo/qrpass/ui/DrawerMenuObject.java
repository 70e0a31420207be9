/*
 * Holds the data for one drawer row. layoutType picks the row's layout in
 * DrawerMenuRecyclerViewAdapter, and headerType tags header rows so the adapter can find them. The
 * text, icon and button resources and divider flag feed the view holder. The overloaded
 * constructors fill different subsets, and fields not given keep their defaults of 0, -1, false or
 * null. After construction only selection, title, contents, date and the click listener can
 * change, and the adapter flips selection when a touch-enabled row is clicked.
 */
package kr.co.alririo.qrpass.ui;

import android.view.View;

public class DrawerMenuObject {
    /**
     * The adapter's getItemViewType returns this value unchanged, so it must be one of the
     * adapter's LAYOUT_ constants for onCreateViewHolder to pick a layout.
     */
    private int layoutType = 0;
    /**
     * -1 marks a row with no header type; the adapter's getHeaderNormalPosition refuses negative
     * types, so such rows are never found as headers.
     */
    private int headerType = -1;

    /**
     * When true, the adapter attaches a click handler that toggles isSelected.
     */
    private boolean isTouchEnable = false;
    /**
     * Acts as the expanded state: initMenu and initSettingsMenu check it to decide whether the row
     * after a header must be removed.
     */
    private boolean isSelected = false;
    private boolean isDivider = false;

    private int icon_resource = 0;
    private int button_resource = 0;

    private String title = null;
    private String contents = null;
    private String place = null;
    private String date = null;
    private String period = null;

    private View.OnClickListener onClickListener = null;

    public DrawerMenuObject(int layoutType) {
        this.layoutType = layoutType;
    }

    public DrawerMenuObject(int layoutType, int headerType) {
        this.layoutType = layoutType;
        this.headerType = headerType;

        // Only normal header layouts become clickable here; any other layout given a headerType
        // stays untouchable.
        if (layoutType == DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL)
            isTouchEnable = true;
    }

    public DrawerMenuObject(int layoutType, int headerType, String title) {
        this.layoutType = layoutType;
        this.headerType = headerType;
        this.title = title;

        if (layoutType == DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL)
            isTouchEnable = true;
    }

    public DrawerMenuObject(int layoutType, int headerType, String title, String contents) {
        this.layoutType = layoutType;
        this.headerType = headerType;
        this.title = title;
        this.contents = contents;

        if (layoutType == DrawerMenuRecyclerViewAdapter.LAYOUT_HEADER_NORMAL)
            isTouchEnable = true;
    }

    /**
     * Unlike the headerType constructors above, touchability is taken as given rather than derived
     * from the layout.
     */
    public DrawerMenuObject(int layoutType, int headerType, boolean isTouchEnable, int icon_resource, int button_resource, String title) {
        this.layoutType = layoutType;
        this.headerType = headerType;
        this.isTouchEnable = isTouchEnable;
        this.icon_resource = icon_resource;
        this.button_resource = button_resource;
        this.title = title;
    }

    public DrawerMenuObject(int layoutType, String contents) {
        this.layoutType = layoutType;
        this.contents = contents;
    }

    public DrawerMenuObject(int layoutType, String title, String contents) {
        this.layoutType = layoutType;
        this.title = title;
        this.contents = contents;
    }

    public DrawerMenuObject(int layoutType, String title, String contents, String date) {
        this.layoutType = layoutType;
        this.title = title;
        this.contents = contents;
        this.date = date;
    }

    public DrawerMenuObject(int layoutType, String title, String contents, String place, String date) {
        this.layoutType = layoutType;
        this.title = title;
        this.contents = contents;
        this.place = place;
        this.date = date;
    }

    /**
     * Slots are title, contents, place, period, date in that order; openMenuInfo fills them with
     * policy, time range, place, period and ETC_INFO text.
     */
    public DrawerMenuObject(int layoutType, String title, String contents, String place, String period, String date, boolean isDivider) {
        this.layoutType = layoutType;
        this.title = title;
        this.contents = contents;
        this.place = place;
        this.period = period;
        this.date = date;
        this.isDivider = isDivider;
    }

    public DrawerMenuObject(int layoutType, String title, String contents, String place, String date, boolean isDivider) {
        this.layoutType = layoutType;
        this.title = title;
        this.contents = contents;
        this.place = place;
        this.date = date;
        this.isDivider = isDivider;
    }

    /**
     * openMenuInfo uses this form for the single LAYOUT_INFO_TOP row shown when there is no info
     * data.
     */
    public DrawerMenuObject(int layoutType, String contents, boolean isDivider) {
        this.layoutType = layoutType;
        this.contents = contents;
        this.isDivider = isDivider;
    }

    public DrawerMenuObject(int layoutType, boolean isTouchEnable, int icon_resource, int button_resource, String title) {
        this.layoutType = layoutType;
        this.isTouchEnable = isTouchEnable;
        this.icon_resource = icon_resource;
        this.button_resource = button_resource;
        this.title = title;
    }

    public DrawerMenuObject(int layoutType, boolean isTouchEnable, int icon_resource, String title) {
        this.layoutType = layoutType;
        this.isTouchEnable = isTouchEnable;
        this.icon_resource = icon_resource;
        this.title = title;
    }

    public void setTitle(String title) {this.title = title;}

    public void setContents(String contents) {this.contents = contents;}

    public void setDate(String date) {this.date = date;}

    /**
     * Setting this does not redraw the row; the adapter calls its holder's update afterwards.
     */
    public void setSelected(boolean selected) {isSelected = selected;}

    public void setOnClickListener(View.OnClickListener v) {this.onClickListener = v;}

    public int getLayoutType() {return this.layoutType;}

    public int getHeaderType() {return this.headerType;}

    public boolean getTouchEnable() {return this.isTouchEnable;}

    public boolean getSelected() {return this.isSelected;}

    public boolean getDivider() {return this.isDivider;}

    public int getIcon_resource() {return this.icon_resource;}

    public int getButton_resource() {return this.button_resource;}

    public String getTitle() {return this.title;}

    public String getContents() {return this.contents;}

    public String getPlace() {return this.place;}

    public String getPeriod() {return this.period;}

    public String getDate() {return this.date;}

    public View.OnClickListener getOnClickListener() {return this.onClickListener;}

}
