/*
 * Builds a font texture from the font file named by the first command-line argument, at size 20
 * over Latin, Greek and Cyrillic blocks, on 1024x1024 RGBA textures, then writes each texture as a
 * PNG. main checks the argument, buildTest fills the Parameters and calls addStyle then
 * printInfos, and saveFontTextureImages writes every texture the FontTexture created.
 */
package fonttexture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Test {

    /**
     * Each row is an inclusive {first, last} code point range; the {-1, -1} row yields the single
     * code -1, which addStyle renders as the font's missing glyph.
     */
    private static final int[][] LGC_BLOCKS = {   // Latin, Greek, Cyrillic
            {-1, -1}, // special characters : -1 missing glyph
            {Character.MIN_VALUE, 127}, // Basic Latin
            {128, 255}, // Latin-1 supp.
            {256, 383}, // Latin Extended -A
            {384, 591}, // Latin Extended -B
            {592, 687}, // IPA Extensions
            {880, 1023}, // Greek and Coptic
            {1024, 1279}, // Cyrillic
            {1280, 1327}, // Cyrillic Supplement
            {7680, 7935}, // Latin Extended Additional
            {7936, 8191}, // Greek Extended
            {8192, 8303}, // General Punctuation
            {8352, 8399}, // Currency Symbols
            {8448, 8527}, // Letter-like Symbols
            {8592, 8703}, // Arrows
            {8704, 8959}, // Mathematical Operators
            {9632, 9727}, // Geometric Shapes
            {9728, 9983}, // Miscellaneous symbols
            {9984, 10175}, // Dingbats
            {11008, 11263}, // Miscellaneous Symbols and Arrows
            {11360, 11391}, // Latin Extended-C
    };

    public static void main(String[] args) {
        try {
            if (args.length < 1) {
                System.out.println("No input file.");
                return;
            }
            buildTest(args[0], 20, LGC_BLOCKS, 1024, 1024, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void buildTest(String fontName, int size, int[][] blocks, int textureWidth, int textureHeight, boolean antialiasFlag) {

        // The debug flag makes addStyle draw a red box around every glyph, so the saved images
        // show how characters are packed.
        FontTexture fontTexture = new FontTexture(FontTexture.PIXEL_RGBA, true);
        FontTexture.Parameters p = new FontTexture.Parameters();
        p.size = size;
        p.blocks = blocks;
        p.textureWidth = textureWidth;
        p.textureHeight = textureHeight;
        // With this option characters that do not fit are dropped, so one style produces at most
        // one texture.
        p.textureOption = FontTexture.TEXTURE_SINGLE_PER_STYLE;
        p.antialiasFlag = antialiasFlag;
        p.fontName = fontName;
        fontTexture.addStyle(p);
        fontTexture.printInfos();

        saveFontTextureImages(fontTexture, fontName, size);
    }

    private static void saveFontTextureImages(FontTexture ft, String fontName, int size) {
        for (int i = 0; i < ft.nbTextures; i++) {
            // A font file "font.ttf" at size 20 gives "font.ttf-20-(0).png" for texture 0.
            saveImage(fontName + "-" + size + "-(" + i + ").png", ft.textures[i].data);
        }
    }

    /**
     * Returns true on failure, like the helpers in FontTexture; the caller ignores the result.
     */
    private static boolean saveImage(String filename, BufferedImage img) {
        try {
            File file = new File(filename);
            ImageIO.write(img, "png", file);
        } catch (IOException e) {
            System.out.println("Cannot write destination image.");
            return true;
        }
        return false;
    }
}
