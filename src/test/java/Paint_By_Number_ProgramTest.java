/*
 * JUnit tests that launch the sketch in a real window, feed it a generated two-color picture
 * through imageSelected, then set its mouse and key fields directly and read pixels back from the
 * frame. Each test starts a fresh sketch in start, and stop disposes the sketch and every AWT
 * window so an open file dialog can't carry into the next test. Drawing runs on the sketch's own
 * thread, so tests poll with waitFor and waitFrames instead of asserting right after a change.
 */
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

import static org.junit.jupiter.api.Assertions.*;

// Drives the sketch as its main starts it, under a display (Xvfb), with the input PApplet and the
// file dialog would hand it.
class Paint_By_Number_ProgramTest {

    /**
     * Opaque ARGB values, the form get returns; OUTLINE is the color the click test expects not to
     * be added to Colors and the r test expects where the halves meet.
     */
    static final int RED = 0xffc81e1e, BLUE = 0xff1e1ec8, OUTLINE = 0xff0a0a0a, WHITE = 0xffffffff;

    @TempDir
    File dir;
    Paint_By_Number_Program sketch;

    @BeforeEach
    void start() {
        sketch = new Paint_By_Number_Program();
        PApplet.runSketch(new String[]{"--present", "--window-color=#666666", "--stop-color=#cccccc", "Paint_By_Number_Program"}, sketch);
        // Passing frame 2 means setup and the first draws have run before any test reads width or
        // pixels.
        waitFor(() -> sketch.frameCount > 2);
    }

    @AfterEach
    void stop() {
        sketch.dispose();
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    void startShowsInstructionsAndAsksForAPicture() {
        assertEquals(425, sketch.width);
        assertEquals(800, sketch.height);
        int dark = 0;
        // Counts pure-black pixels in the box x 25..399, y 25..199; more than 100 is taken as text
        // having been drawn.
        for (int y = 25; y < 200; y++) {
            for (int x = 25; x < 400; x++) {
                dark += sketch.get(x, y) == 0xff000000 ? 1 : 0;
            }
        }
        assertTrue(dark > 100, "instructions drawn");
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()
                && ((Dialog) w).getTitle().equals("Select an image to process")));
    }

    @Test
    void choosingAPictureSizesTheWindowAndShowsIt() throws Exception {
        // A null selection, as from a cancelled dialog, must leave input unset and the window at
        // its starting height.
        sketch.imageSelected(null);
        waitFrames();
        assertNull(sketch.input);
        assertEquals(800, sketch.height);

        choose(RED, BLUE);
        assertEquals(20, sketch.width);
        assertEquals(10, sketch.height);
        assertEquals(RED, sketch.get(3, 4));
        assertEquals(BLUE, sketch.get(15, 4));
    }

    @Test
    void clicksAddColorsButNotTheOutlineColor() throws Exception {
        choose(RED, OUTLINE);
        // Palette size after loading; the left-half click should append RED at this index, and the
        // click on the OUTLINE half must not grow it.
        int before = sketch.Colors.length;
        click(3, 3);
        assertEquals(before + 1, sketch.Colors.length);
        assertEquals(RED, sketch.Colors[before]);
        click(15, 3);
        assertEquals(before + 1, sketch.Colors.length);
    }

    @Test
    void eRepaintsEachPixelWithTheNearestPaletteColor() throws Exception {
        // Grey is 20 off in green from one pick and 22 off in blue from the other: green counts more.
        choose(0xff808080, 0xfff0f0eb);
        sketch.Colors = PApplet.append(PApplet.append(sketch.Colors, 0xff809480), 0xff808096);
        hold('e');
        // The left half must become 0xff808096, not 0xff809480.
        assertEquals(0xff808096, sketch.get(3, 3));
        assertEquals(WHITE, sketch.get(15, 3));
    }

    @Test
    void rLeavesOnlyTheOutlinesOnce() throws Exception {
        choose(RED, BLUE);
        sketch.Colors = PApplet.append(PApplet.append(sketch.Colors, RED), BLUE);
        // With both half colors in the palette, r leaves OUTLINE on the boundary column x=9 and
        // white inside each half.
        hold('r');
        assertEquals(OUTLINE, sketch.get(9, 5));
        assertEquals(WHITE, sketch.get(4, 5));
        assertEquals(WHITE, sketch.get(15, 5));
        // Repainting a pixel and pressing r again must leave it red, so r takes effect only once.
        sketch.set(4, 5, RED);
        hold('r');
        assertEquals(RED, sketch.get(4, 5));
    }

    @Test
    void sSavesTheFrame() throws Exception {
        choose(RED, BLUE);
        File saved = new File(System.getProperty("user.dir"), "processedImage.png");
        // Deleted first so a file from an earlier run can't make the test pass.
        saved.delete();
        sketch.key = 's';
        // keyReleased is called on the test thread, so the file exists once it returns.
        sketch.keyReleased();
        BufferedImage image = ImageIO.read(saved);
        saved.delete();
        assertEquals(20, image.getWidth());
        assertEquals(RED, image.getRGB(3, 4));
        assertEquals(BLUE, image.getRGB(15, 4));
    }

    // A 20x10 picture: left half one color, right half the other.
    void choose(int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                image.setRGB(x, y, x < 10 ? left : right);
            }
        }
        File file = new File(dir, "picture.png");
        ImageIO.write(image, "png", file);
        sketch.imageSelected(file);
        // OR-ing in full alpha lets the comparison match get's opaque result even for a color
        // passed without alpha.
        waitFor(() -> sketch.height == 10 && sketch.get(15, 5) == (right | 0xff000000));
    }

    void click(int x, int y) {
        sketch.mouseX = x;
        sketch.mouseY = y;
        sketch.mouseReleased();
    }

    void hold(char key) {
        sketch.key = key;
        // keyPressed stays true for at least three frames so draw sees it, then is cleared and
        // given three more frames to settle.
        sketch.keyPressed = true;
        waitFrames();
        sketch.keyPressed = false;
        waitFrames();
    }

    void waitFrames() {
        int frame = sketch.frameCount;
        waitFor(() -> sketch.frameCount > frame + 2);
    }

    void waitFor(BooleanSupplier condition) {
        // Ten-second limit; delay(10) pauses between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sketch.delay(10);
        }
    }
}
