/*
 * Plays the game as the emulator runs it: MicroEmulator's headless host starts Mazeness, and each
 * test goes through the real MenuScreen, MazeCanvas and level files. A test's steps run on the
 * emulator's event thread, where the canvas is painted, so the canvas's own repaints wait until
 * they are done; the test advances the game by painting the canvas itself, one frame a paint, and
 * reads the sprites and indicators from the pixels drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MazenessTest {

    // The placeholder colours of g.aga and gm.aga.
    static final int PLAYER = 0xE61E1E, PLAYER_FALLING = 0xAA1414, GHOST = 0x285AFF,
                     FLOOR = 0xC8C8AA, EXIT = 0x28C828, WALL = 0x000000,
                     OFF = 0x5A5A5A, ON = 0xFFE600, BACKDROP = 0x141446, GLYPH = 0xFFFFFF;

    static Displayable first;
    static MenuScreen menu;
    MazeCanvas canvas;
    int[] screen = new int[128 * 160];

    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Mazeness" });
        onEventThread(() -> first = Mazeness.display.getCurrent());
        menu = (MenuScreen) first;
    }

    @Test
    public void startShowsTheMenu() {
        assertTrue(first instanceof MenuScreen);
    }

    @Test
    public void menuStartsTheChosenLevelWithItsSettings() throws Exception {
        play(3, false, false);
        onEventThread(() -> {
            assertEquals(cell(3, 2), at(PLAYER));
            assertEquals(cell(3, 4), at(GHOST));
            // Winning level 3 loads level 4 and, with music off, leaves the tune stopped.
            moves("RRDDDDLUU");
            tick(1);
            assertEquals(cell(4, 2), at(PLAYER));
            assertNotEquals(Player.STARTED, menu.musicPlayer.getState());
        });
    }

    @Test
    public void levelIsDrawn() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            assertEquals(BACKDROP, pixel(0, 0));
            assertEquals(GLYPH, pixel(60, 138));                      // level number
            assertEquals(GLYPH, pixel(38, 148));                      // "*" of the label
            assertEquals(FLOOR, pixel(4 + 8 * 3 + 4, 64 + 8 * 2 + 4));
            assertEquals(EXIT, pixel(4 + 8 * 7 + 3, 64 + 8 * 2 + 4));
            assertEquals(WALL, pixel(4 + 8 * 7 + 7, 64 + 8 * 2 + 3));  // right wall of the exit
            assertEquals(OFF, pixel(33, 46));
            assertEquals(OFF, pixel(88, 46));
            assertEquals(cell(1, 2), at(PLAYER));
            assertEquals(cell(1, 4), at(GHOST));
        });
    }

    @Test
    public void directionKeysMoveBothOneCellAndAHeldKeyKeepsThemMoving() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            tap(Canvas.KEY_NUM6);
            assertEquals(cell(1, 2) + 1, at(PLAYER));
            assertEquals(cell(1, 4) + 1, at(GHOST));
            int right = canvas.getKeyCode(Canvas.RIGHT);
            canvas.keyPressed(right);
            tick(12);
            canvas.keyReleased(right);
            tick(4);
            assertEquals(cell(1, 2) + 3, at(PLAYER));
            assertEquals(cell(1, 4) + 3, at(GHOST));
        });
    }

    @Test
    public void aWallStopsOneSpriteWhileTheOtherMoves() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            tap(Canvas.KEY_NUM4);
            assertEquals(cell(1, 2), at(PLAYER));
            assertEquals(cell(1, 4) - 1, at(GHOST));
        });
    }

    @Test
    public void aFallPutsBothSpritesBackOnTheirStarts() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            tap(Canvas.KEY_NUM2);
            assertEquals(cell(1, 2) - 15, at(PLAYER_FALLING));
            assertEquals(cell(1, 4) - 15, at(GHOST));
            tick(3);
            assertEquals(cell(1, 2), at(PLAYER));
            assertEquals(cell(1, 4), at(GHOST));
        });
    }

    @Test
    public void anExitIndicatorLightsWhileItsSpriteStandsOnItsExit() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            moves("RRRR");
            assertEquals(cell(1, 5), at(GHOST));
            assertEquals(OFF, pixel(33, 46));
            assertEquals(ON, pixel(88, 46));
        });
    }

    @Test
    public void winningLevel12LoadsLevel1AndStartsTheMusic() throws Exception {
        play(12, true, true);
        onEventThread(() -> {
            moves("UULLURDDDLLLRRUURU");
            tick(1);
            assertEquals(cell(1, 2), at(PLAYER));
            assertEquals(cell(1, 4), at(GHOST));
            assertEquals(Player.STARTED, menu.musicPlayer.getState());
        });
    }

    @Test
    public void starAndPoundChangeLevelAndWrapAtBothEnds() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            tap(Canvas.KEY_NUM2);  // falling when star is pressed
            canvas.keyPressed(Canvas.KEY_STAR);
            tick(1);
            assertEquals(cell(12, 2), at(PLAYER));
            canvas.keyPressed(Canvas.KEY_POUND);
            tick(1);
            assertEquals(cell(1, 2), at(PLAYER));
        });
    }

    @Test
    public void key0StopsTheMusicAndReturnsToTheMenuWhichStartsAgain() throws Exception {
        play(1, true, true);
        onEventThread(() -> {
            moves("RRRRR");
            assertEquals(Player.STARTED, menu.musicPlayer.getState());
            canvas.keyPressed(Canvas.KEY_NUM4);  // held, and a step under way, when 0 is pressed
            tick(3);
            canvas.keyPressed(Canvas.KEY_NUM0);
        });
        onEventThread(() -> {
            assertEquals(menu, Mazeness.display.getCurrent());
            assertNotEquals(Player.STARTED, menu.musicPlayer.getState());
        });
        play(1, true, true);
        onEventThread(() -> {
            tap(Canvas.KEY_NUM6);
            assertEquals(cell(1, 2) + 1, at(PLAYER));
            assertEquals(cell(1, 4) + 1, at(GHOST));
        });
        // However often a level is started, one thread drives the game.
        int clocks = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("MazeCanvas") && frame.getMethodName().equals("run")) clocks++;
        assertEquals(1, clocks);
    }

    /**
     * Back to the menu if a level is shown, set each entry there and start; the display shows
     * the canvas once the event thread has passed the start, with both sprites standing still.
     */
    void play(int level, boolean vibration, boolean music) throws Exception {
        onEventThread(() -> {
            if (Mazeness.display.getCurrent() instanceof MazeCanvas)
                ((MazeCanvas) Mazeness.display.getCurrent()).keyPressed(Canvas.KEY_NUM0);
            while (!menu.getString(1).equals("Level: " + level)) select(1);
            while (!menu.getString(2).equals("Vibration: " + (vibration ? "on" : "off"))) select(2);
            while (!menu.getString(3).equals("Music: " + (music ? "on" : "off"))) select(3);
            select(0);
        });
        onEventThread(() -> {
            canvas = (MazeCanvas) Mazeness.display.getCurrent();
            tick(1);
        });
    }

    void select(int entry) {
        menu.setSelectedIndex(entry, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    /** Taps a key for each of L, R, U and D; each tap takes the eight frames of one cell. */
    void moves(String keys) {
        for (char k : keys.toCharArray()) tap(new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2,
                                                          Canvas.KEY_NUM8 }["LRUD".indexOf(k)]);
    }

    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        tick(8);
    }

    void tick(int frames) {
        Image image = Image.createImage(128, 160);
        for (int i = 0; i < frames; i++) canvas.paint(image.getGraphics());
        image.getRGB(screen, 0, 128, 0, 0, 128, 160);
    }

    int pixel(int x, int y) {
        return screen[y * 128 + x] & 0xFFFFFF;
    }

    /** The grid cell, row * 15 + column, whose middle shows the colour, or -1. */
    int at(int colour) {
        for (int i = 0; i < 8 * 15; i++)
            if (pixel(4 + i % 15 * 8 + 4, 64 + i / 15 * 8 + 4) == colour) return i;
        return -1;
    }

    /** The first cell of that kind in the level's file. */
    static int cell(int level, int kind) {
        try (InputStream in = MazenessTest.class.getResourceAsStream("/m_" + level + ".aga")) {
            for (int i = 0; ; i++) {
                int k = in.read();
                in.read();
                if (k == kind) return i;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void onEventThread(Runnable steps) throws Exception {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Mazeness.display.callSerially(() -> {
            try { steps.run(); }
            catch (Throwable t) { failure[0] = t; }
            done.countDown();
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw (Exception) failure[0];
    }
}
