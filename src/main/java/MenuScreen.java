/*
 * The first screen and the one key 0 returns to: a list whose first entry starts the level and
 * whose other entries step the level (1 to 12) and switch vibration and music, each showing its
 * current value. It builds the one MazeCanvas with the glyph and digit images from /f.aga, and
 * creates the music player that the canvas starts on a win and stops on key 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen extends List implements CommandListener {

    /**
     * level runs 0 to 11 as startLevel takes it, and is shown as 1 to 12.
     */
    private int level;
    private boolean vibrationOn, musicOn;
    /**
     * Null when the tune cannot be played, which MazeCanvas allows.
     */
    Player musicPlayer;
    private MazeCanvas canvas;

    public MenuScreen(Mazeness midlet) {
        super("Mazeness", List.IMPLICIT);

        level = 0; vibrationOn = true; musicOn = true;
        append("Start", null); append("", null); append("", null); append("", null);
        showSettings();

        Image fonts[] = new Image[31];
        Image nums[] = new Image[10];

        try {
            int ch;
            InputStream is = this.getClass().getResourceAsStream("/f.aga");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            while ((ch=is.read()) != -1)  { bos.write(ch);  }
            is.close();

            byte[] buf = bos.toByteArray();

            // 41 images of 96 bytes each: the glyphs in the order of MazeCanvas's charset, then
            // the digits 0 to 9.
            for(int i = 0; i < fonts.length; i++)  { fonts[i] = Image.createImage(buf, i * 96, 96); }
            for(int i = 0; i < nums.length; i++)  { nums[i] = Image.createImage(buf, (fonts.length + i) * 96, 96); }

            System.gc();
        }
        catch(Exception caughtException) { System.out.println("here fonts"); }

        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
        }
        catch(Exception caughtException) { musicPlayer = null; }

        canvas = new MazeCanvas(midlet, this, fonts, nums);
        setCommandListener(this);
    }

    /**
     * Selecting Start plays the chosen level; selecting a setting steps or switches it.
     */
    public void commandAction(Command c, Displayable d) {
        switch(getSelectedIndex()) {
            case 0: canvas.startLevel(level, vibrationOn, musicOn, musicPlayer);
                    Mazeness.display.setCurrent(canvas); return;
            case 1: level = (level + 1) % 12; break;
            case 2: vibrationOn = !vibrationOn; break;
            case 3: musicOn = !musicOn; break;
        }
        showSettings();
    }

    private void showSettings() {
        set(1, "Level: " + (level + 1), null);
        set(2, "Vibration: " + (vibrationOn ? "on" : "off"), null);
        set(3, "Music: " + (musicOn ? "on" : "off"), null);
    }
}
