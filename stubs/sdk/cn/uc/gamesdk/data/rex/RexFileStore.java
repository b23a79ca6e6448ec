// Stand-in for the UC game SDK's UI resource file table (an SDK class the bundled code uses but the app does not ship).
// In memory for the process.
package cn.uc.gamesdk.data.rex;

import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;

import java.util.ArrayList;
import java.util.List;

public class RexFileStore {
    private static final ArrayList<RexFile> files = new ArrayList<RexFile>();

    public List<RexFile> findByNode(RexNode node) {
        ArrayList<RexFile> found = new ArrayList<RexFile>();
        synchronized (files) {
            for (RexFile f : files) {
                if (f.getNodeId() == node.getId()) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    public void saveAll(ArrayList<RexFile> items) {
        synchronized (files) {
            files.addAll(items);
        }
    }

    public void clear() {
        synchronized (files) {
            files.clear();
        }
    }
}
