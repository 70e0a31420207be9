/*
 * Callback that receives a clicked View together with an int position.
 */
package kr.co.alririo.qrpass.listener;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position);
}
