// Stand-in for the UC game SDK's UI resource file table (an SDK class the bundled code uses but the app does not ship).
// Kept in the SDK's database (AccountHistoryStore.database()): each copied file's path, name and modification time.
package cn.uc.gamesdk.data.rex;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;

import java.util.ArrayList;
import java.util.List;

public class RexFileStore {
    public List<RexFile> findByNode(RexNode node) {
        ArrayList<RexFile> found = new ArrayList<RexFile>();
        Cursor c = AccountHistoryStore.database().query("rex_file", null, "node_id = ?",
                new String[] {String.valueOf(node.getId())}, null, null, null);
        try {
            while (c.moveToNext()) {
                RexFile f = new RexFile();
                f.setNodeId(c.getLong(c.getColumnIndexOrThrow("node_id")));
                f.setPath(c.getString(c.getColumnIndexOrThrow("path")));
                f.setName(c.getString(c.getColumnIndexOrThrow("name")));
                f.setLastModified(c.getLong(c.getColumnIndexOrThrow("last_modified")));
                found.add(f);
            }
        } finally {
            c.close();
        }
        return found;
    }

    public void saveAll(ArrayList<RexFile> items) {
        SQLiteDatabase db = AccountHistoryStore.database();
        db.beginTransaction();
        try {
            for (RexFile f : items) {
                ContentValues v = new ContentValues();
                v.put("node_id", f.getNodeId());
                v.put("path", f.getPath());
                v.put("name", f.getName());
                v.put("last_modified", f.getLastModified());
                db.insert("rex_file", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clear() {
        AccountHistoryStore.database().delete("rex_file", null, null);
    }
}
