// Stand-in for the UC game SDK's UI resource file record (an SDK class the bundled code uses but the app does not ship).
// Fields the resource code sets and reads.
package cn.uc.gamesdk.model.rex;

public class RexFile {
    private long lastModified;
    private String path;
    private String name;
    private boolean available;
    private long nodeId;

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }
}
