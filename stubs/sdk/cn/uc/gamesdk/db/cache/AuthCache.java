// Stand-in for the UC game SDK's carrier authorisation cache table (an SDK class the bundled code uses but the app does not ship).
// In memory for the process, keyed by device key; a stored record gets the current time.
package cn.uc.gamesdk.db.cache;

import cn.uc.gamesdk.entity.CmccAuthInfo;

import java.util.HashMap;

public class AuthCache {
    private static final HashMap<String, CmccAuthInfo> records = new HashMap<String, CmccAuthInfo>();

    public CmccAuthInfo query(String deviceKey) {
        synchronized (records) {
            return records.get(deviceKey);
        }
    }

    public void insert(CmccAuthInfo info) {
        update(info);
    }

    public void update(CmccAuthInfo info) {
        info.setRecordTime(System.currentTimeMillis());
        synchronized (records) {
            records.put(info.getDeviceKey(), info);
        }
    }
}
