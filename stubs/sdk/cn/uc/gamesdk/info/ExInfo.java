// Stand-in for the UC game SDK's public extra-data bean attached to GameParamInfo (an SDK class the bundled code uses but the app does not ship).
// No member is used; the bundled code only passes it on (or passes null).

package cn.uc.gamesdk.info;

import java.io.Serializable;

public class ExInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
