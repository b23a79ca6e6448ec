package com.melbelix.ui.widget;

/**
 * A message queued in ScrollingMessagePanel with the number of passes it still has to scroll.
 */
final class ScrollEntry
{
  String text;
  long remaining;
}
