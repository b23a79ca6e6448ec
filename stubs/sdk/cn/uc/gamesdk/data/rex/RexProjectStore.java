// Stand-in for the UC game SDK's UI resource project table (an SDK class the bundled code uses but the app does not ship).
// In memory for the process. A project saved with status 1 is the active one, status 2 is a downloaded update waiting to be applied.
package cn.uc.gamesdk.data.rex;

import cn.uc.gamesdk.model.rex.RexProject;

import java.util.ArrayList;

public class RexProjectStore {
    private static final ArrayList<RexProject> projects = new ArrayList<RexProject>();
    private static long nextId = 1L;

    public RexProject findActive(boolean onSdcard) {
        synchronized (projects) {
            for (RexProject p : projects) {
                if (p.isAvailable() && p.getStatus() == 1 && p.isOnSdcard() == onSdcard) {
                    return p;
                }
            }
        }
        return null;
    }

    public RexProject findPending() {
        synchronized (projects) {
            for (RexProject p : projects) {
                if (p.getStatus() == 2) {
                    return p;
                }
            }
        }
        return null;
    }

    public RexProject findProject(String code) {
        synchronized (projects) {
            for (RexProject p : projects) {
                if (p.isAvailable() && code != null && code.equals(p.getCode())) {
                    return p;
                }
            }
        }
        return null;
    }

    public void save(RexProject project) {
        synchronized (projects) {
            if (project.getId() == null) {
                project.setId(Long.valueOf(nextId++));
                projects.add(project);
            }
        }
    }

    public void clear() {
        synchronized (projects) {
            projects.clear();
        }
    }
}
