/*
 * Declares four listener callbacks, three of them receiving a single int.
 */
package com.alveza.message;

public interface StatusListener {
   void onStateChanged();
   void onPlayerCount(int i);
   void onServerStatus(int i);
   void onError2(int i);
}
