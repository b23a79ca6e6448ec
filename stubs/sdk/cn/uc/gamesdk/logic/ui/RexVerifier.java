// Stand-in for the UC game SDK's UI resource verifier (an SDK class the bundled code uses but the app does not ship).
// Valid when an active project is recorded and every node of it has its copied pages on disk.
package cn.uc.gamesdk.logic.ui;

import cn.uc.gamesdk.data.rex.RexFileStore;
import cn.uc.gamesdk.data.rex.RexNodeStore;
import cn.uc.gamesdk.data.rex.RexProjectStore;
import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RexVerifier {
    public static boolean isValid(boolean onSdcard) {
        RexProject project = new RexProjectStore().findActive(onSdcard);
        if (project == null) {
            return false;
        }
        ArrayList<RexNode> nodes = new RexNodeStore().findByProject(project);
        if (nodes.isEmpty()) {
            return false;
        }
        for (RexNode node : nodes) {
            List<RexFile> files = new RexFileStore().findByNode(node);
            if (files.isEmpty()) {
                return false;
            }
            for (RexFile f : files) {
                if (!new File(f.getPath()).isFile()) {
                    return false;
                }
            }
        }
        return true;
    }
}
