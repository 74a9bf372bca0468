/*
 * A sync operation result that also carries the parsed JSON payload of an asset request. The
 * payload is package-private and read by AssetRequesterImpl, which treats null data on a success
 * as a failure.
 */
package com.xiaomi.opensdk.pdc.asset;

import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.SyncOperation;

import org.json.JSONObject;

public class AssetResult extends SyncOperation.Result {
    
    JSONObject data;
    
    public AssetResult(boolean isSuccess, String description,
            Constants.ErrorType errorType, long retryTime, String result, JSONObject data) {
        super(isSuccess, description, errorType, retryTime, result);
        this.data = data;
    }
    
}
