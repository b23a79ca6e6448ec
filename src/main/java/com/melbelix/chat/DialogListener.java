/*
 * Callback interface through which chat code asks a listener to show a notice, a warning or a tip.
 */
package com.melbelix.chat;

public interface DialogListener {
  public void showNotice(byte type, String topic, String book);

  public void showWarning(String sender, String receiver, String text);

  public void showTip(String str);
}
