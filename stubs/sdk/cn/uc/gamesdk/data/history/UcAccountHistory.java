// Stand-in for the UC game SDK's UC account login history (an SDK class the bundled code uses but the app does not ship).
// In-memory list of records; delete removes the records of the same account.
package cn.uc.gamesdk.data.history;

import cn.uc.gamesdk.model.UcAccountRecord;

import java.util.ArrayList;

public class UcAccountHistory {
    private final ArrayList<UcAccountRecord> records = new ArrayList<UcAccountRecord>();

    public synchronized ArrayList getAll() {
        return new ArrayList<UcAccountRecord>(records);
    }

    public synchronized void delete(UcAccountRecord record) {
        for (int i = records.size() - 1; i >= 0; i--) {
            String account = records.get(i).getAccount();
            if (account != null && account.equals(record.getAccount())) {
                records.remove(i);
            }
        }
    }
}
