// Stand-in for the UC game SDK's public login layout mode (an SDK class the bundled code uses but the app does not ship).
// UCGameSDK.setLoginLayoutMode takes it and ignores it; no value is used.

package cn.uc.gamesdk;

public enum UCLayoutMode {
}
