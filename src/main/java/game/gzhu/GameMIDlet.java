package game.gzhu;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import core.GameCanvas;

/**
 * The start: shows the table screen and connects it to the server named by Server-URL.
 */
public final class GameMIDlet extends MIDlet {
  private GameCanvas canvas;

  protected final void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this, new CardTableScreen());
      Display.getDisplay(this).setCurrent(canvas);
      canvas.connect(getAppProperty("Server-URL"));
    }
  }

  protected final void pauseApp() {}

  protected final void destroyApp(boolean unconditional) {}
}
