package fonttexture;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Creates a baked true type font texture to render with accelerated graphics API.
 * Each style corresponds to different size and format of the font.
 * Each character is stored in one texture.
 * For each character, the texture coordinates are also stored to display the character
 * with a quad.
 *
 * A screen image can be displayed by using one or more styles.
 */

public class FontTexture {

    /**
     * These limits size the fixed styles and textures arrays; addStyle and createTexture refuse to
     * go past them.
     */
    public static final int MAX_FONT_STYLES = 256;
    public static final int MAX_TEXTURES = 256;

    public static final int PIXEL_A = 0;
    public static final int PIXEL_RGBA = 1;

    public static final int STYLE_REGULAR = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_BOLD_ITALIC = 3;

    public static final String[] STYLE_STRING = {"regular", "bold", "italic", "bold-italic"};

    public static int TEXTURE_SINGLE = 0; // Styles are added to the current texture. Characters that do not fit are dropped.
    public static int TEXTURE_SINGLE_PER_STYLE = 1; // A new texture is created for each style. Characters that do not fit are dropped.
    public static int TEXTURE_NEW_PER_STYLE = 2; // A new texture is created for each style. When it is full, another texture is created.
    public static int TEXTURE_SHARED = 3; // Styles are added to the current texture. When it is full, another texture is created.

    public static final int HORIZONTAL_SPACING = 1;
    public static final int VERTICAL_SPACING = 1;

    /**
     * The blocks are inclusive pairs {first, last} of code points. A negative code asks for the
     * font's missing glyph.
     */
    public static class Parameters {
        public String fontName;
        public int size;
        public int[][] blocks;
        public int textureWidth;
        public int textureHeight;
        public int textureOption;
        public boolean antialiasFlag;
    }

    /**
     * The metrics are in pixels for the derived font size. maxHeight is the height of every
     * packing line for this style.
     */
    public static class Style {
        public int ascent;
        public int descent;
        public int leading;
        public int height;
        public int maxAscent;
        public int maxDescent;
        public int maxAdvance;
        public int maxWidth;
        public int maxHeight;
        public int nbCharacters;
        public Glyph[] characters;
    }

    /**
     * All fields except codePoint are shorts, so texture sizes and offsets must fit in a short or
     * the casts wrap. An empty glyph has texture -1 and only advance set.
     */
    public static class Glyph {

        public int codePoint;
        public short tx; // texture x coordinate
        public short ty; // texture y coordinate
        public short tw; // texture width
        public short th; // texture height
        public short x; // left offset
        public short y; // top offset
        public short advance; // advance x
        public short texture; // texture index
    }

    public static class Texture {
        public int width;
        public int height;
        public BufferedImage data;
    }

    public boolean debugFlag = false;
    public int pixelFormat = PIXEL_A;
    public int nbStyles;
    public Style[] styles = new Style[MAX_FONT_STYLES];
    public int nbTextures;
    public Texture[] textures = new Texture[MAX_TEXTURES];

    private Font font;
    private int nbRequestedCharacters;
    private int[] requestedCharacters;
    private BufferedImage image;
    private Graphics2D graphics;
    private FontRenderContext fontRenderContext;
    private FontMetrics fontMetrics;

    /*
     * Characters are placed left to right on lines of height maxHeight. When a character
     * does not fit on the current line, a new line is started under it. When no line
     * fits in the texture, a new texture is created if the texture option allows it.
     */

    private int lastTextureY = 0; // Y coordinate below the last line.

    public FontTexture(int pixelFormat, boolean debugFlag) {
        this.pixelFormat = pixelFormat;
        this.debugFlag = debugFlag;
    }

    /**
     * Returns the index of the new style, or -1 on failure. After a failure nothing is stored in
     * styles, but textures already created stay.
     */
    public int addStyle(Parameters p) {

        if (nbStyles >= MAX_FONT_STYLES) {
            System.out.println("Too many font styles.");
            return -1;
        }
        if (createCharacterList(p.blocks)) return -1;

        // The font must be set before createTexture, because createTexture installs this font on
        // the new graphics.
        font = createFont(p.fontName, p.size);
        if (font == null) return -1;

        // The first call always creates a texture, because image is still null.
        if (image == null
                || p.textureOption == TEXTURE_SINGLE_PER_STYLE
                || p.textureOption == TEXTURE_NEW_PER_STYLE) { // The current texture cannot be used.

            if (createTexture(p)) return -1;  // Initializes graphics, font and font metrics.
        } else {
            // A style that shares the texture keeps the rendering hints of the texture's creator,
            // so its own antialiasFlag has no effect.
            graphics.setFont(font);
            fontRenderContext = graphics.getFontRenderContext();
            fontMetrics = graphics.getFontMetrics();
        }

        Style fs = new Style();
        Rectangle2D maxCharBounds = fontMetrics.getMaxCharBounds(graphics);

        fs.ascent = fontMetrics.getAscent();
        fs.descent = fontMetrics.getDescent();
        fs.leading = fontMetrics.getLeading();
        fs.height = fontMetrics.getHeight();
        fs.maxAscent = fontMetrics.getMaxAscent();
        fs.maxDescent = fontMetrics.getMaxDescent();
        fs.maxAdvance = fontMetrics.getMaxAdvance();
        fs.maxWidth = (int)Math.ceil(maxCharBounds.getMaxX() - maxCharBounds.getMinX());
        fs.maxHeight = (int)Math.ceil(maxCharBounds.getMaxY() - maxCharBounds.getMinY());
        // This keeps every packing line at least as tall as the font's line height.
        if (fs.height > fs.maxHeight) fs.maxHeight = fs.height;

        // The array is sized for every requested code point. Only the first nbCharacters entries
        // are filled and the rest stay null.
        Glyph[] characters = new Glyph[nbRequestedCharacters];
        int nbEffectiveCharacters = 0;
        int nbUndisplayableCharacters = 0;
        int nbInvalidCharacters = 0;

        int characterX = 0; // Position of current character.
        int characterY = lastTextureY; // Position of current line.

        for (int i = 0; i < nbRequestedCharacters; i++) {
            int codePoint = requestedCharacters[i];
            GlyphVector glyph = null;
            Rectangle characterBounds = null;

            if (codePoint >= 0) {
                // Undefined code points are skipped and not counted in either total.
                if (!Character.isDefined(codePoint)) continue;
                if (!font.canDisplay(codePoint)) {
                    nbUndisplayableCharacters++;
                    continue;
                }
                glyph = font.createGlyphVector(fontRenderContext, Character.toChars(codePoint));
            } else { // Special code, stores the missing glyph.
                int[] missingGlyph = {font.getMissingGlyphCode()};
                glyph = font.createGlyphVector(fontRenderContext, missingGlyph);
            }
            // The bounds are measured with the baseline at maxAscent, so that accents above the baseline
            // do not get a negative y.
            characterBounds = glyph.getGlyphPixelBounds(0, fontRenderContext, 0, fs.maxAscent);

            int characterWidth = characterBounds.width;
            int characterHeight = characterBounds.height;
            // Glyphs whose bounds exceed the font's maximum bounds or advance are dropped with a
            // message, never clipped.
            int characterAdvance = fontMetrics.charWidth(codePoint);

            if (characterWidth < 0 || characterWidth > fs.maxWidth) {
                System.out.println("Invalid character width: codePoint=" + codePoint + "; width=" + characterWidth);
                nbInvalidCharacters++;
                continue;
            }
            if (characterHeight < 0 || characterHeight > fs.maxHeight) {
                System.out.println("Invalid character height: codePoint=" + codePoint + "; height=" + characterHeight);
                nbInvalidCharacters++;
                continue;
            }
            if (characterAdvance < 0 || characterAdvance > fs.maxAdvance) {
                System.out.println("Invalid character advance: codePoint=" + codePoint + "; advance=" + characterAdvance);
                nbInvalidCharacters++;
                continue;
            }
            Glyph gi = new Glyph();
            gi.codePoint = codePoint;
            gi.advance = (short)characterAdvance;
            // Empty glyphs such as a space take no texture space but are still stored for their
            // advance.
            boolean hasGlyph = characterWidth > 0 && characterHeight > 0;
            // If the glyph is empty, only the advance is meaningful; the other fields are set to 0.
            if (hasGlyph) {
                // For example, characterX 10 and width 12 give 10 + 1 + 12 + 1 = 24.
                int nextCharacterX = characterX + HORIZONTAL_SPACING + characterWidth + HORIZONTAL_SPACING;
                int nextCharacterY = characterY + VERTICAL_SPACING + fs.maxHeight + VERTICAL_SPACING;

                // The test uses >=, so a character that would end exactly at the texture width
                // also moves to a new line.
                if (nextCharacterX >= textures[nbTextures - 1].width) { // The character doesn't fit on the current line, we start a new line.
                    characterX = 0;
                    nextCharacterX = HORIZONTAL_SPACING + characterWidth + HORIZONTAL_SPACING;
                    characterY = nextCharacterY;
                    nextCharacterY = characterY + VERTICAL_SPACING + fs.maxHeight + VERTICAL_SPACING;
                }
                // This is checked after any line break, so a wrapped line that runs past the
                // bottom is caught here.
                if (nextCharacterY > textures[nbTextures - 1].height) { // The line doesn't fit in the texture. We create a new texture (or we can't).
                    if (p.textureOption == TEXTURE_SINGLE || p.textureOption == TEXTURE_SINGLE_PER_STYLE) {
                        System.out.println("Cannot store all characters on the same texture.");
                        // Characters already placed are kept, and the style is still registered
                        // with only them.
                        break;
                    } else {
                        if (createTexture(p)) return -1;
                        characterY = lastTextureY;  // lastTextureY reset by createTexture; characterX is 0 on a line that was never used.
                    }
                }
                gi.tx = (short)(characterX + HORIZONTAL_SPACING);
                // characterBounds.y is measured from the top of the cell, since the baseline was
                // placed at maxAscent.
                gi.ty = (short)(characterY + characterBounds.y + VERTICAL_SPACING);
                gi.tw = (short)characterWidth;
                gi.th = (short)characterHeight;
                gi.x = (short)characterBounds.x;
                // For example, bounds.y 3 and maxAscent 18 give y = -15, meaning the top is 15
                // pixels above the baseline.
                gi.y = (short)(characterBounds.y - fs.maxAscent);  // Y is relative to baseline.
                gi.texture = (short)(nbTextures - 1);

                if (debugFlag) {
                    graphics.setColor(Color.RED);
                    // The rectangle sits one pixel outside the glyph, inside the spacing margin.
                    graphics.drawRect(gi.tx - 1, gi.ty - 1, gi.tw - 1 + 2, gi.th - 1 + 2);
                }
                if (glyph != null) {
                    // Subtracting characterBounds.x puts the glyph's left ink edge at tx. The
                    // baseline sits maxAscent below the cell's top spacing.
                    int drawX = characterX + HORIZONTAL_SPACING - characterBounds.x;
                    int drawY = characterY + VERTICAL_SPACING + fs.maxAscent;
                    graphics.setColor(Color.WHITE);
                    graphics.drawGlyphVector(glyph, drawX, drawY);
                }
                characterX = nextCharacterX;  // Start next character after the previous one.
            } else {
                gi.tx = 0;
                gi.ty = 0;
                gi.tw = 0;
                gi.th = 0;
                gi.x = 0;
                gi.y = 0;
                gi.texture = -1;
            }
            characters[nbEffectiveCharacters++] = gi;
        }
        fs.nbCharacters = nbEffectiveCharacters;
        fs.characters = characters;
        styles[nbStyles++] = fs;
        // This moves past the style's last line, so the next style sharing this texture starts on
        // a fresh line.
        characterY += VERTICAL_SPACING + fs.maxHeight + VERTICAL_SPACING;
        lastTextureY = characterY;
        System.out.println("Undisplayable: " + nbUndisplayableCharacters + "; Invalid: " + nbInvalidCharacters);
        System.out.println("Total texture height: " + characterY);
        System.out.println();
        return nbStyles - 1;
    }

    /**
     * Returns null on any loading error. The size becomes the float point size of the derived
     * font.
     */
    private static Font createFont(String fontName, int size)
    {
        Font originalFont;
        try {
            File file = new File(fontName);
            originalFont = Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (Exception e) {
            System.out.println("Cannot open file: " + fontName);
            return null;
        }
        Font font = originalFont.deriveFont((float)size);
        System.out.println("Building: " + fontName);
        System.out.println("Family: " + font.getFamily() + "; Face name: " + font.getFontName() + "; Logical name: " + font.getName() + "; Size: " + font.getSize());
        System.out.println("Num glyphs: " + font.getNumGlyphs());
        return font;
    }

    /**
     * Returns true on error, which is a reversed block or no characters at all. For example, {65,
     * 90} adds 26 entries.
     */
    private boolean createCharacterList(int[][] blocks) {

        nbRequestedCharacters = 0;
        for (int i = 0; i < blocks.length; i++) {
            int n = blocks[i][1] - blocks[i][0];
            if (n < 0) {
                System.out.println("Invalid block: " + i + "; Range: " + blocks[i][0] + "-" + blocks[i][1]);
                return true;
            }
            nbRequestedCharacters += n + 1;
        }
        if (nbRequestedCharacters <= 0) {
            System.out.println("The number of characters is 0.");
            return true;
        }
        requestedCharacters = new int[nbRequestedCharacters];
        int k = 0;
        for (int i = 0; i < blocks.length; i++) {
            int n = blocks[i][1] - blocks[i][0];
            // k is the offset where this block starts in the flat list.
            for (int j = 0; j <= n; j++) requestedCharacters[k + j] = blocks[i][0] + j;
            k += n + 1;
        }
        System.out.println("Requested characters: " + nbRequestedCharacters);
        return false;
    }

    /**
     * Returns true on error, which is too many textures or an unknown pixel format. The new image
     * and graphics replace the current ones, and later drawing goes only to the new texture.
     */
    private boolean createTexture(Parameters p) {

        if (nbTextures >= MAX_TEXTURES) {
            System.out.println("Too many textures");
            return true;
        }
        switch (pixelFormat) {
            case PIXEL_A: image = new BufferedImage(p.textureWidth, p.textureHeight, BufferedImage.TYPE_BYTE_GRAY); break;
            case PIXEL_RGBA: image = new BufferedImage(p.textureWidth, p.textureHeight, BufferedImage.TYPE_4BYTE_ABGR); break;
            default: return true;
        }
        // Packing restarts at the top of the new image.
        lastTextureY = 0;
        graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (p.antialiasFlag) {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        graphics.setFont(font);
        fontRenderContext = graphics.getFontRenderContext();
        fontMetrics = graphics.getFontMetrics();

        Texture texture = new Texture();
        textures[nbTextures++] = texture;
        texture.width = p.textureWidth;
        texture.height = p.textureHeight;
        texture.data = image;
        return false;
    }

    private static final String[] PIXEL_FORMAT_STRING = {"A", "RGBA"};

    public void printInfos() {
        // This is indexed by pixelFormat, so it only works for PIXEL_A or PIXEL_RGBA.
        System.out.println("Pixel format: " + PIXEL_FORMAT_STRING[pixelFormat]);
        System.out.println("Num styles: " +  nbStyles);
        System.out.println("Num textures: " +  nbTextures);
        System.out.println();
        for (int i = 0; i < nbStyles; i++) if (styles[i] != null) printInfos(i);
    }

    public void printInfos(int f) {
        Style fs = styles[f];
        System.out.println("Num characters: " + fs.nbCharacters);
        System.out.println("Ascent: " + fs.ascent + "; Descent: " + fs.descent + "; Leading: " + fs.leading + "; Height: " + fs.height);
        System.out.println("Max ascent: " + fs.maxAscent + "; Max descent: " + fs.maxDescent +"; Max advance: " + fs.maxAdvance);
        System.out.println("Max width: " + fs.maxWidth + "; Max height: " + fs.maxHeight);
        System.out.println();
    }

    public void printInfos(Glyph gi) {
        System.out.println("codepoint: " + gi.codePoint + "; tx=" + gi.tx + "; ty=" + gi.ty + "; tw=" + gi.tw + "; th=" + gi.th + "; x=" + gi.x + "; y=" + gi.y);
    }
}
