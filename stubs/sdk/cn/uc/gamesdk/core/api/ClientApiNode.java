// Stand-in for the UC game SDK's client API mapping bean (an SDK class the bundled code uses but the app does not ship).
// Fields UiRexConfig sets and reads.
package cn.uc.gamesdk.core.api;

public class ClientApiNode {
    private String apiName;
    private String nodeCode;
    private String entrySuffix;

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getNodeCode() {
        return nodeCode;
    }

    public void setNodeCode(String nodeCode) {
        this.nodeCode = nodeCode;
    }

    public String getEntrySuffix() {
        return entrySuffix;
    }

    public void setEntrySuffix(String entrySuffix) {
        this.entrySuffix = entrySuffix == null ? "" : entrySuffix;
    }
}
