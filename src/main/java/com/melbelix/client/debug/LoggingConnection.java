package com.melbelix.client.debug;

import com.alveza.o.widget.OptionDialog;

final class LoggingConnection extends OptionDialog {
    final GongTouchUI owner;

    LoggingConnection(GongTouchUI owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMove(int x, int y) {
        // Prints the point as x/y, e.g. "12/40", then lets the base dialog handle the pointer-down.
        System.out.println(new StringBuffer(String.valueOf(x)).append("/").append(y).toString());
        return super.onMove(x, y);
    }
}
