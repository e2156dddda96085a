/*
 * The MIDlet that the phone's runtime starts. startApp keeps the Display in the static display
 * field, which MazeCanvas uses to show the menu again and to vibrate, and shows a new MenuScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Mazeness extends MIDlet {

    public static Display display;

    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(new MenuScreen(this));
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }
}
