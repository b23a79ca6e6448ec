// Stand-in for the UC game SDK's UI resource node table (an SDK class the bundled code uses but the app does not ship).
// Kept in the SDK's database (AccountHistoryStore.database()); save answers the node id, -1 when it was not stored.
package cn.uc.gamesdk.data.rex;

import android.content.ContentValues;
import android.database.Cursor;

import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProject;

import java.util.ArrayList;

public class RexNodeStore {
    public ArrayList<RexNode> findByProject(RexProject project) {
        ArrayList<RexNode> found = new ArrayList<RexNode>();
        if (project.getId() == null) {
            return found;
        }
        Cursor c = AccountHistoryStore.database().query("rex_node", null, "project_id = ?",
                new String[] {String.valueOf(project.getId())}, null, null, "id");
        try {
            while (c.moveToNext()) {
                RexNode n = new RexNode();
                n.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                n.setProjectId(c.getLong(c.getColumnIndexOrThrow("project_id")));
                n.setCode(c.getString(c.getColumnIndexOrThrow("code")));
                n.setEntry(c.getString(c.getColumnIndexOrThrow("entry")));
                found.add(n);
            }
        } finally {
            c.close();
        }
        return found;
    }

    public long save(RexNode node) {
        ContentValues v = new ContentValues();
        v.put("project_id", node.getProjectId());
        v.put("code", node.getCode());
        v.put("entry", node.getEntry());
        long id = AccountHistoryStore.database().insert("rex_node", null, v);
        if (id != -1L) {
            node.setId(id);
        }
        return id;
    }

    public void clear() {
        AccountHistoryStore.database().delete("rex_node", null, null);
    }
}
