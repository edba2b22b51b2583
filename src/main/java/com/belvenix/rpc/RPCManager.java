package com.belvenix.rpc;

/**
 * The framework's side of one client request.
 */
public class RPCManager {

    private boolean customResponse;

    /**
     * Records that the caller writes the HTTP response itself, so that the framework writes none.
     */
    public void doCustomResponse() {
        // Once set, the flag stays set for this request. Nothing here clears it.
        customResponse = true;
    }
}
