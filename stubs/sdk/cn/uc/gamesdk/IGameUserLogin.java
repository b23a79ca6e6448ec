// Stand-in for the UC game SDK's public game-account login callback (an SDK class the bundled code uses but the app does not ship).
// The bundled code only stores and passes it on; no member is called.

package cn.uc.gamesdk;

public interface IGameUserLogin {
}
