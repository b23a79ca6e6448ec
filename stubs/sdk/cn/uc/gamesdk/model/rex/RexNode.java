// Stand-in for the UC game SDK's UI resource node record (model.rex.RexNode; entity.rex.RexNode is the same class) (an SDK class the bundled code uses but the app does not ship).
// Fields the resource code sets and reads; the id is given when the store saves it.
package cn.uc.gamesdk.model.rex;

public class RexNode {
    private long id = -1L;
    private String code;
    private String name;
    private String entry;
    private String cacheDirName;
    private long projectId;
    private boolean available;
    private long lastModified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getCacheDirName() {
        return cacheDirName;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
