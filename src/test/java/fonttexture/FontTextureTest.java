/*
 * Tests the FontTexture packer through its public fields and its console output. Each test builds
 * Parameters with a helper, calls addStyle, then checks the styles, glyphs and textures it fills
 * in. Printing methods are checked by swapping System.out for an in-memory buffer while they run.
 * One test runs the Test entry point on a copied font and reads back the PNG it writes beside that
 * font.
 */
package fonttexture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FontTextureTest {

    /**
     * Every test reads this font, so it must be installed at this path on the machine that runs
     * them.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so written PNGs and
     * made-up missing font paths stay out of real folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds square textures, since width and height both take textureSize, and always turns
     * antialiasing on.
     */
    private static FontTexture.Parameters parameters(String fontName, int size, int[][] blocks, int textureSize, int textureOption) {
        FontTexture.Parameters p = new FontTexture.Parameters();
        p.fontName = fontName;
        p.size = size;
        p.blocks = blocks;
        p.textureWidth = textureSize;
        p.textureHeight = textureSize;
        p.textureOption = textureOption;
        p.antialiasFlag = true;
        return p;
    }

    /**
     * The buffer's stream autoflushes, and the finally block restores the real stream even if r
     * throws, so later output is not swallowed. The text is decoded with the platform default
     * charset.
     */
    private static String captureOutput(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void programWritesTextureBesideFontAndPrintsReport() throws Exception {
        File font = new File(folder.getRoot(), "DejaVuSans.ttf");
        // The font is copied because the program writes its texture beside the font file, which
        // here is the temporary folder.
        Files.copy(new File(FONT).toPath(), font.toPath());

        String output = captureOutput(() -> fonttexture.Test.main(new String[] {font.getPath()}));

        assertTrue(output, output.contains("Num textures: 1"));
        // The character count is parsed rather than matched exactly, so the test only needs more
        // than 1000 glyphs to have been packed.
        Matcher m = Pattern.compile("Num characters: (\\d+)").matcher(output);
        assertTrue(output, m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 1000);

        // The file name is fixed here, so a change in how the program names its textures must be
        // mirrored in this line.
        BufferedImage image = ImageIO.read(new File(folder.getRoot(), "DejaVuSans.ttf-20-(0).png"));
        assertEquals(1024, image.getWidth());
        assertEquals(1024, image.getHeight());
        // Only exact opaque white and opaque pure red count, so antialiased edge pixels alone
        // cannot satisfy either flag.
        boolean white = false, red = false;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                white |= argb == 0xFFFFFFFF;
                red |= argb == 0xFFFF0000;
            }
        }
        assertTrue("white glyph pixels", white);
        assertTrue("red debug boxes", red);

        // With no arguments the program must print only this message.
        assertEquals("No input file.", captureOutput(() -> fonttexture.Test.main(new String[0])).trim());
    }

    @Test
    public void addStyleStoresGlyphsInBothPixelFormats() {
        // Both pixel formats must pass the same checks, including a lit pixel in band 0 of the
        // letter's rectangle.
        for (int pixelFormat : new int[] {FontTexture.PIXEL_A, FontTexture.PIXEL_RGBA}) {
            FontTexture ft = new FontTexture(pixelFormat, false);
            // Blocks are inclusive ranges, so each of these adds one glyph, three in all.
            int[][] blocks = {{-1, -1}, {32, 32}, {65, 65}}; // missing glyph, space, 'A'
            assertEquals(0, ft.addStyle(parameters(FONT, 20, blocks, 256, FontTexture.TEXTURE_SINGLE)));

            FontTexture.Style style = ft.styles[0];
            assertEquals(3, style.nbCharacters);
            FontTexture.Glyph missing = style.characters[0], space = style.characters[1], letter = style.characters[2];

            assertEquals(-1, missing.codePoint);
            assertTrue(missing.tw > 0);

            assertEquals(32, space.codePoint);
            assertTrue(space.advance > 0);
            // A space has an advance but no bitmap, so a width of 0 and texture -1 mark a glyph
            // that was not placed.
            assertEquals(0, space.tw);
            assertEquals(-1, space.texture);

            assertEquals(65, letter.codePoint);
            assertTrue(letter.tw > 0 && letter.th > 0 && letter.advance > 0);
            BufferedImage data = ft.textures[letter.texture].data;
            int lit = 0;
            for (int y = letter.ty; y < letter.ty + letter.th; y++) {
                for (int x = letter.tx; x < letter.tx + letter.tw; x++) {
                    if (data.getRaster().getSample(x, y, 0) > 0) lit++;
                }
            }
            assertTrue("pixel format " + pixelFormat, lit > 0);
        }
    }

    @Test
    public void printInfosReportsStylesAndGlyphs() {
        FontTexture ft = new FontTexture(FontTexture.PIXEL_A, false);
        ft.addStyle(parameters(FONT, 20, new int[][] {{65, 66}}, 256, FontTexture.TEXTURE_SINGLE));
        FontTexture.Glyph b = ft.styles[0].characters[1];

        String report = captureOutput(() -> ft.printInfos());
        // The header lines are matched with their newline separators, so their order and spelling
        // are fixed by this check.
        assertTrue(report, report.contains("Pixel format: A\nNum styles: 1\nNum textures: 1"));
        assertTrue(report, report.contains("Num characters: 2"));

        String glyph = captureOutput(() -> ft.printInfos(b));
        // The per-glyph line must start with the code point, then tx, ty and tw separated by "; ".
        assertTrue(glyph, glyph.startsWith("codepoint: 66; tx=" + b.tx + "; ty=" + b.ty + "; tw=" + b.tw));
    }

    @Test
    public void textureOptionsShareOrStartTextures() {
        // Each pair is an option and the number of textures expected after adding two styles of
        // the 26 letters A to Z.
        int[][] options = {
                {FontTexture.TEXTURE_SINGLE, 1},
                {FontTexture.TEXTURE_SHARED, 1},
                {FontTexture.TEXTURE_SINGLE_PER_STYLE, 2},
                {FontTexture.TEXTURE_NEW_PER_STYLE, 2}};
        for (int[] option : options) {
            FontTexture ft = new FontTexture(FontTexture.PIXEL_A, false);
            ft.addStyle(parameters(FONT, 20, new int[][] {{65, 90}}, 512, option[0]));
            ft.addStyle(parameters(FONT, 20, new int[][] {{65, 90}}, 512, option[0]));
            String name = "option " + option[0];
            assertEquals(name, option[1], ft.nbTextures);

            int firstBottom = 0;
            // firstBottom is the lowest edge of the first style's glyphs. For example, a glyph
            // with ty 0 and th 24 gives 24, so on a shared texture every glyph of the second style
            // must start at ty 24 or below.
            for (FontTexture.Glyph g : ft.styles[0].characters) firstBottom = Math.max(firstBottom, g.ty + g.th);
            for (FontTexture.Glyph g : ft.styles[1].characters) {
                // The expected texture index is the count minus one: 0 when the two styles share,
                // 1 when the second style got its own texture.
                assertEquals(name, option[1] - 1, g.texture);
                if (option[1] == 1) assertTrue(name, g.ty >= firstBottom);
            }
        }
    }

    @Test
    public void addStyleRejectsBadInput() {
        FontTexture ft = new FontTexture(FontTexture.PIXEL_A, false);
        // A reversed range, an empty block list and a missing font file must each return -1 and
        // leave nbStyles at 0.
        assertEquals(-1, ft.addStyle(parameters(FONT, 20, new int[][] {{66, 65}}, 256, FontTexture.TEXTURE_SINGLE)));
        assertEquals(-1, ft.addStyle(parameters(FONT, 20, new int[0][], 256, FontTexture.TEXTURE_SINGLE)));
        assertEquals(-1, ft.addStyle(parameters(new File(folder.getRoot(), "none.ttf").getPath(), 20, new int[][] {{65, 66}}, 256, FontTexture.TEXTURE_SINGLE)));
        assertEquals(0, ft.nbStyles);
    }

    @Test
    public void glyphsStayInsideTheirTextureWithEveryOption() {
        // 1 + 95 + 224 gives the 320 characters.
        int[][] blocks = {{-1, -1}, {32, 126}, {160, 383}}; // 320 characters
        int[] options = {FontTexture.TEXTURE_SINGLE, FontTexture.TEXTURE_SINGLE_PER_STYLE, FontTexture.TEXTURE_NEW_PER_STYLE, FontTexture.TEXTURE_SHARED};
        for (int option : options) {
            FontTexture ft = new FontTexture(FontTexture.PIXEL_A, false);
            ft.addStyle(parameters(FONT, 20, blocks, 256, option));
            ft.addStyle(parameters(FONT, 30, blocks, 256, option));
            for (int s = 0; s < ft.nbStyles; s++) {
                FontTexture.Style style = ft.styles[s];
                String name = "option " + option + ", style " + s;
                // Only options that can open new textures must keep all 320 characters. For the
                // others the count is not checked, only the placement of each glyph.
                boolean spills = option == FontTexture.TEXTURE_NEW_PER_STYLE || option == FontTexture.TEXTURE_SHARED;
                if (spills) assertEquals(name, 320, style.nbCharacters);
                for (int i = 0; i < style.nbCharacters; i++) {
                    FontTexture.Glyph g = style.characters[i];
                    // Glyphs with zero width must not point at any texture.
                    if (g.tw == 0) {
                        assertEquals(name, -1, g.texture);
                        continue;
                    }
                    FontTexture.Texture t = ft.textures[g.texture];
                    // Each glyph rectangle must lie fully inside its texture's width and height.
                    assertTrue(name + ", code point " + g.codePoint,
                            g.tx >= 0 && g.ty >= 0 && g.tx + g.tw <= t.width && g.ty + g.th <= t.height);
                }
            }
        }
    }
}
