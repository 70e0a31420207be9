/*
 * Displays one CheckListObject in a recycled list item. The in, out and work-time text views are
 * found on the first update and kept. Empty values get a dash placeholder, and the place is put in
 * front of the work-time text.
 */
package kr.co.alririo.qrpass.ui;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import kr.co.alririo.qrpass.R;

public class CheckListViewHolder extends RecyclerView.ViewHolder {

    private TextView inText = null;
    private TextView outText = null;
    private TextView workText = null;

    public CheckListViewHolder(View itemView) {
        super(itemView);
    }

    public void update(CheckListObject object) {

        // Lookups run only on the first bind; recycled holders reuse the cached views.
        if (inText == null) {
            inText = itemView.findViewById(R.id.check_list_item_in_text);
        }
        if (outText == null) {
            outText = itemView.findViewById(R.id.check_list_item_out_text);
        }
        if (workText == null) {
            workText = itemView.findViewById(R.id.check_list_item_work_text);
        }

        String in = object.getIn();
        // Null or empty shows "In - "; otherwise the value is followed by a period.
        if (TextUtils.isEmpty(in)) {
            inText.setText("In - ");
        } else {
            inText.setText("In " + in + ".");
        }
        String out = object.getOut();
        if (TextUtils.isEmpty(out)) {
            outText.setText("Out - ");
        } else {
            outText.setText("Out " + out + ".");
        }

        String work = object.getWork();
        if (TextUtils.isEmpty(work)) {
            work = "근무시간 - ";
        } else {
            work = "근무시간 " + work + ".";
        }
        // Place and work time share one TextView, with the place placed first only when it is
        // non-empty.
        String place = object.getPlace();
        if (TextUtils.isEmpty(place)) {
            workText.setText(work);
        } else {
            workText.setText(place + " " + work);
        }
    }
}
