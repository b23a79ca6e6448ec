/*
 * One square of GameState's tile transition; a visible value of 1 draws it as a black block.
 */
package com.alveza;

// 方块转场动画中的一个方块
final class TileCell {
    byte visible;
}
