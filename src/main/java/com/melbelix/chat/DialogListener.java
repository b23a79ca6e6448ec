/*
 * Callbacks for showing a notice, a warning or a tip.
 */
package com.melbelix.chat;

public interface DialogListener {
  public void showNotice(byte type, String topic, String book);

  public void showWarning(String str1, String str2, String str3);

  public void showTip(String str);
}
