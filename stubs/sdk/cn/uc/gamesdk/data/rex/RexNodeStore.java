// Stand-in for the UC game SDK's UI resource node table (an SDK class the bundled code uses but the app does not ship).
// In memory for the process; save answers the node id.
package cn.uc.gamesdk.data.rex;

import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProject;

import java.util.ArrayList;

public class RexNodeStore {
    private static final ArrayList<RexNode> nodes = new ArrayList<RexNode>();
    private static long nextId = 1L;

    public ArrayList<RexNode> findByProject(RexProject project) {
        ArrayList<RexNode> found = new ArrayList<RexNode>();
        synchronized (nodes) {
            for (RexNode n : nodes) {
                if (project.getId() != null && n.getProjectId() == project.getId().longValue()) {
                    found.add(n);
                }
            }
        }
        return found;
    }

    public long save(RexNode node) {
        synchronized (nodes) {
            if (node.getId() < 0L) {
                node.setId(nextId++);
                nodes.add(node);
            }
            return node.getId();
        }
    }

    public void clear() {
        synchronized (nodes) {
            nodes.clear();
        }
    }
}
