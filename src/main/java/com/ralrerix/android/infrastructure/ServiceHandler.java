/*
 * Callback pair reporting success with an id, or failure with a data map.
 */
package com.ralrerix.android.infrastructure;

import java.util.Map;

public interface ServiceHandler {
    
    public void onSuccess(String id);
    
    public void onFailure(Map data);

}
