/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves. It is
 * only a MIDP 2.0 Canvas that takes the whole screen; nothing else of the Nokia API is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
