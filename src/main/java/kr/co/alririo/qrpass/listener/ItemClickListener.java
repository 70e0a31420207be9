package kr.co.alririo.qrpass.listener;

import android.view.View;

public interface ItemClickListener {
    /**
     * Implementers must override onCLick exactly as capitalised here.
     */
    void onCLick(View view, int position);
}
