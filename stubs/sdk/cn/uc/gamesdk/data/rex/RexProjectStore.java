// Stand-in for the UC game SDK's UI resource project table (an SDK class the bundled code uses but the app does not ship).
// Kept in the SDK's database (AccountHistoryStore.database()). A project saved with status 1 is the active one, status 2
// is a downloaded update waiting to be applied.
package cn.uc.gamesdk.data.rex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.model.rex.RexProject;

public class RexProjectStore {
    public RexProject findActive(boolean onSdcard) {
        return find("available = 1 AND status = 1 AND on_sdcard = ?", onSdcard ? "1" : "0");
    }

    public RexProject findPending() {
        return find("status = ?", "2");
    }

    public RexProject findProject(String code) {
        return code == null ? null : find("available = 1 AND code = ?", code);
    }

    private RexProject find(String where, String arg) {
        Cursor c = AccountHistoryStore.database().query("rex_project", null, where, new String[] {arg}, null, null,
                "id", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            RexProject p = new RexProject();
            p.setId(Long.valueOf(c.getLong(c.getColumnIndexOrThrow("id"))));
            p.setCode(c.getString(c.getColumnIndexOrThrow("code")));
            p.setName(c.getString(c.getColumnIndexOrThrow("name")));
            p.setBuildTime(c.getString(c.getColumnIndexOrThrow("build_time")));
            p.setOnSdcard(c.getInt(c.getColumnIndexOrThrow("on_sdcard")) == 1);
            p.setAvailable(c.getInt(c.getColumnIndexOrThrow("available")) == 1);
            p.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
            return p;
        } finally {
            c.close();
        }
    }

    public void save(RexProject project) {
        ContentValues v = new ContentValues();
        if (project.getId() != null) {
            v.put("id", project.getId());
        }
        v.put("code", project.getCode());
        v.put("name", project.getProjName());
        v.put("build_time", project.getBuildTime());
        v.put("on_sdcard", project.isOnSdcard() ? 1 : 0);
        v.put("available", project.isAvailable() ? 1 : 0);
        v.put("status", project.getStatus());
        long id = AccountHistoryStore.database().insertWithOnConflict("rex_project", null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1L) {
            project.setId(Long.valueOf(id));
        }
    }

    public void clear() {
        AccountHistoryStore.database().delete("rex_project", null, null);
    }
}
