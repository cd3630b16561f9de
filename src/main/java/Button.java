import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font drawn with the phone's system font: one colour with a one-pixel shadow, and its
 * own character and line spacing. Encoded text is the string's bytes.
 */
final class Button {

    Font font;
    int colour;
    int shadowColour;
    int charSpacing;
    int lineSpacing;

    /**
     * size 1 is the small system font and 3 the medium one; a nonzero style is bold.
     */
    Button(int size, int style, int colour, int shadowColour, boolean proportional) {
        font = Font.getFont(proportional ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM, style != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                size >= 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        this.colour = colour;
        this.shadowColour = shadowColour;
    }

    /**
     * The spacings were set for bitmap glyphs, with -3 as their plain spacing: a system glyph gets
     * a quarter of the spacing above that.
     */
    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    int getLineHeight() {
        return font.getHeight() + lineSpacing;
    }

    int stringWidth(String s) {
        if (s.length() == 0) {
            return 0;
        }
        return font.stringWidth(s) + (s.length() - 1) * ((charSpacing + 3) / 4);
    }

    byte[] encode(String s) {
        return s.getBytes();
    }

    int bytesWidth(byte[] text) {
        return stringWidth(new String(text));
    }

    void drawBytes(Graphics g, byte[] text, int x, int y, int anchor, int[] colours, int from, int count) {
        drawString(g, new String(text), x, y, anchor, false);
    }

    /** One line at the anchor point (Graphics anchors; VCENTER centres the line on y). */
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean shadowOnly) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getLineHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        }
        g.setFont(font);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            g.setColor(shadowColour);
            g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c) + (charSpacing + 3) / 4;
        }
    }

    /**
     * Wraps s to width (spaces are soft breaks, '|' and '\n' hard ones) and draws the lines from
     * y down, or centred on y with VCENTER. Returns the height drawn, which fits the low 9 bits.
     */
    int drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
        Vector lines = wrap(s, width);
        int height = lines.size() * getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), x, y + i * getLineHeight(), anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER), false);
        }
        return height & 0x1ff;
    }

    int countLines(byte[] text, int width) {
        return wrap(new String(text), width).size();
    }

    private Vector wrap(String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (c == ' ' || c == '|' || c == '\n') {
                String word = s.substring(start, i);
                if (line.length() > 0 && stringWidth(new StringBuffer(line.toString()).append(' ').append(word).toString()) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                if (c != ' ') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                start = i + 1;
            }
        }
        return lines;
    }
}
