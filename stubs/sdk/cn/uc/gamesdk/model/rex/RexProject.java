// Stand-in for the UC game SDK's UI resource project record (model.rex.RexProject; entity.rex.RexProject is the same class) (an SDK class the bundled code uses but the app does not ship).
// Fields the resource code sets and reads (the build time is the one its config holds); the id is given when the store saves it.
package cn.uc.gamesdk.model.rex;

import java.util.ArrayList;
import java.util.HashMap;

public class RexProject {
    private Long id;
    private String code;
    private String name;
    private ArrayList<RexNode> nodes = new ArrayList<RexNode>();
    private HashMap clientApis = new HashMap();
    private boolean fromTemp;
    private String buildTime;
    private boolean onSdcard;
    private boolean available;
    private int status;
    private long lastModified;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getProjName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<RexNode> getNodes() {
        return nodes;
    }

    public void setNodes(ArrayList<RexNode> nodes) {
        this.nodes = nodes;
    }

    public HashMap getClientApis() {
        return clientApis;
    }

    public void setClientApis(HashMap clientApis) {
        this.clientApis = clientApis;
    }

    public boolean isFromTemp() {
        return fromTemp;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public boolean isOnSdcard() {
        return onSdcard;
    }

    public void setOnSdcard(boolean onSdcard) {
        this.onSdcard = onSdcard;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String toString() {
        return "RexProject(" + code + ")";
    }
}
