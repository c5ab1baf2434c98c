import java.io.File;

import processing.core.PApplet;
import processing.core.PImage;

public class Paint_By_Number_Program extends PApplet {

    // Global Variables /////
    PImage input;
    int c = color(255, 255, 255);
    float result;
    int index;
    boolean FirstRun = true;
    boolean saved = false;
    float[] results = {};
    /**
     * White and black are always in the palette before any clicks.
     */
    int[] Colors = {color(255, 255, 255), color(0, 0, 0), color(255, 0, 0), color(0, 255, 0), color(0, 0, 255)};
    boolean ImageProcessed = false;
    int OutlineColor = color(10, 10, 10);
    float[][] kernel = {{-1, -1, -1},
            {-1, 9, -1},
            {-1, -1, -1}};

    public void setup() {
        textSize(20);
        fill(0);
        String Instructions = " 1. Select an Image to process (.jpg/ .jpeg or .png) The screen will resize to the image size \n\n 2. Select the color palette by clicking on colors within the image \n\n 3. Press R to outline fields or press E to outline and color fields \n\n 4. Press S to save the resulted image \n\n 5. The processed image will appear within the program folder, note that multiple saves without renaming previous ones overrides the previous saved image";
        text(Instructions, 25, 25, width-25, height - 25);
        textAlign(CENTER);
        textSize(14);
        text("Copyright: Jane Doe, all rights reserved", width / 2, height - 45);
        selectInput("Select an image to process", "imageSelected");
        colorMode(RGB);
        if (input != null) {
            image(input, 0, 0);
        }
    }

    public void draw() {
        if (input != null && !ImageProcessed) {    // Display image on screen
            image(input, 0, 0);
        }
        // Runs on every frame while the key is held, so one press can process the image several
        // times.
        if (keyPressed && key == 'e') {    // Process image
            ProcessImage();
            ImageProcessed = true;
        }

        // FirstRun lets outlining run once; repeating it on the whitened frame would find only
        // white.
        if (keyPressed && key == 'r' && FirstRun == true) {   // Outline image fields
            OutlineFields();
            FirstRun = false;
            ImageProcessed = true;
        }
    }

    public void keyReleased() {    // Save image key event
        if (key == 's') {
            // Same file name each time, so every save overwrites the one before.
            saveFrame("processedImage.png");
            println("Image saved in program folder");
        }
    }

    public void mouseReleased() {   // Select colors from image pixels
        c = get(mouseX, mouseY);
        // Clicks on outline pixels are ignored so the outline color never enters the palette.
        if (c != OutlineColor) {
            Colors = append(Colors, c);
            println("Amount of colors: ", Colors.length);
            println("R:", (int) red(Colors[Colors.length - 1]), " G:", (int) green(Colors[Colors.length - 1]), " B:", (int) blue(Colors[Colors.length - 1]));
        }
    }

    public void OutlineFields() {    // Outline fields within image
        println("Outline fields");
        boolean FoundColor = false;

        for (int i = 0; i < Colors.length; i++) {
            int c1 = Colors[i];
            // Outline from left
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    // FoundColor is reset after each pass, so only the first match of each color per
                    // pass takes this branch.
                    if (get(x, y) == c1 && FoundColor == false) {
                        set(x - 1, y, OutlineColor);
                        FoundColor = true;
                    } else if (get(x, y) == c1 && get(x + 1, y) != c1 && get(x + 1, y) != OutlineColor && FoundColor == true) {
                        set(x, y, OutlineColor);
                    }
                }
            }
            FoundColor = false;
            // Outline from top
            for (int x = 1; x < width - 1; x++) {
                for (int y = 1; y < height - 1; y++) {
                    if (get(x, y) == c1 && FoundColor == false) {
                        set(x, y - 1, OutlineColor);
                        FoundColor = true;
                    } else if (get(x, y) == c1 && get(x, y + 1) != c1 && get(x, y + 1) != OutlineColor && FoundColor == true) {
                        set(x, y, OutlineColor);
                    }
                }
            }
            FoundColor = false;
        }
        // Set area in-between outlines to white
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Everything not exactly OutlineColor is blanked, so the outlines are all that
                // remain.
                if (get(x, y) != OutlineColor) {
                    set(x, y, color(255, 255, 255));
                }
            }
        }
    }

    public void ProcessImage() { // Replace each pixel with the closest matching selected color
        // Both bounds include height and width, one past the last row and column.
        for(int u = 0; u <= height; u++){
            for(int i = 0; i <= width; i++){
                c = get(i, u);
                // The start value must stay above the largest possible distance, about 765 for
                // white against black, or no index is picked.
                float lowestNumber = 1000;
                // Cleared per pixel so that results[q] lines up with Colors[q] and the index
                // chosen can be used directly on Colors.
                results = new float[0];

                for (int p = 0; p < Colors.length; p++) {
                    // Appends one distance per call, so results grows to Colors.length entries by
                    // the end of this loop.
                    ProcessPixel(c, Colors[p]);
                    for (int q = 0; q < results.length; q++) {
                        if (results[q] < lowestNumber) {
                            lowestNumber = results[q];
                            index = q;
                        }
                    }
                }
                set(i, u, Colors[index]);
            }
        }
        println("Image Processed");
    }

    public void ProcessPixel(int firstColor, int secondColor) {  // Weighted distance between two colors, appended to results
        float rmean = (red(firstColor) + red(secondColor)) / 2;
        float r = red(firstColor) - red(secondColor);
        float g = green(firstColor) - green(secondColor);
        float b = blue(firstColor) - blue(secondColor);
        // Weighted RGB distance: red and blue weights shift with the mean red, green counts four
        // times. Example: white vs black gives rmean 127.5, r=g=b=255, p1 = 639.5*65025>>8 =
        // 162435, p2 = 639.5*65025>>8 = 162435, so sqrt(162435 + 260100 + 162435) ≈ 764.8.
        int p1 = (int) ((512 + rmean) * r * r) >> 8;
        int p2 = (int) ((767 - rmean) * b * b) >> 8;
        result = sqrt(p1 + 4 * g * g + p2);
        results = append(results, result);
    }

    public void imageSelected(File selection) {     // Load and set dimensions for screen
        if (selection == null) {
            println("Window was closed or the user hit cancel.");
        } else {
            input = loadImage(selection.getAbsolutePath());
            // The window takes the image size, so image pixels and screen pixels match for get and
            // set. A file that is no image gives null or a width of -1, and the window stays.
            if (input != null && input.width > 0) {
                surface.setSize(input.width, input.height);
            }
        }
    }

    @Override
    public void settings() {
        size(425, 800);
    }

    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[]{"--present", "--window-color=#666666", "--stop-color=#cccccc", "Paint_By_Number_Program"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
