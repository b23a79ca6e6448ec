package com.melbelix.client.debug;

import com.alveza.o.widget.OptionDialog;

final class LoggingConnection extends OptionDialog {
    final DebugHost owner;

    LoggingConnection(DebugHost owner) {
        this.owner = owner;
    }

    @Override
    public final void onPointerDown(int x, int y) {
        // Prints the point as x/y, e.g. "12/40", then lets the base dialog handle it.
        System.out.println(new StringBuffer(String.valueOf(x)).append("/").append(y).toString());
        super.onPointerDown(x, y);
    }
}
