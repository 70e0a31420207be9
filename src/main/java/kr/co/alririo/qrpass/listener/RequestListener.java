package kr.co.alririo.qrpass.listener;

import kr.co.alririo.qrpass.server.ParameterConstants;

public interface RequestListener {
    /**
     * Each HttpRequest calls this only with non-empty bodies.
     */
    void onResponse(ParameterConstants.API api, String response);
}
