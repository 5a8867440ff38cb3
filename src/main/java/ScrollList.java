/*
 * Renders a text page either as a centred character grid or as a scrolling, word-wrapped list,
 * keeping the scroll position in static state shared across frames. drawMenu joins the menu cells,
 * picks the mode from how that text ends, and in list mode calls drawRows before applying the up,
 * down, fire and right soft keys to selected. drawRows rebuilds the wrapped rows on every call,
 * appends promoText after a marker row, and sets scrolling and atEnd for callers to read.
 * loadServerInfo reads host and path from a bundled resource, which launch passes to a new
 * DownloadRequest.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollList {
    private static String path = "";
    private static String host = "";
    private static int cellWidth = Font.getFont(0, 0, 8).charWidth('国');
    private static int lineHeight = Font.getFont(0, 0, 8).getHeight();
    private static int anchor = Graphics.TOP | Graphics.HCENTER;
    private static int originX;
    private static int originY;
    private static String promoText = "小手激活，更多免费游戏请手机登陆games.example下载";
    /**
     * Rows shown per page in scrolling mode; selected is the index of the top visible row, clamped
     * to 0 through rows.length - visibleRows.
     */
    private static int visibleRows = 7;
    public static int selected = 0;
    private static int frameTick = 0;
    private static int blinkPeriod = 4;
    private static String[] rows = null;
    public static boolean scrolling = false;
    public static boolean atEnd = false;
    /**
     * Starts at -1; launch sets 0, and setState lets other code store any other value.
     */
    private static short state = -1;

    public static void drawMenu(Graphics graphics, String[][] menu, int x, int y, int extra) {
        scrolling = false;
        atEnd = false;

        String joined = "";
        for (int i = 0; i < menu.length; i++) {
            String line = "";
            for (int j = 0; j < menu[i].length; j++) {
                line += menu[i][j].trim();
            }
            joined += line;
        }
        // Without the contact line the menu is drawn as a plain character grid.
        if (!joined.endsWith("请咨询:010-55501234")) {
            // With HCENTER anchoring each cell is centred on originX + j * cellWidth, so adding
            // one cell centres ten columns on the 240-pixel width: a cellWidth of 12 gives (240 -
            // 120 + 12) / 2 = 66. Rows are centred the same way on a height of 320.
            originX = (240 - cellWidth * 10 + cellWidth) >> 1;
            originY = (320 - menu.length * lineHeight) >> 1;
            for (int i = 0; i < menu.length; i++) {
                for (int j = 0; j < menu[i].length; j++) {
                    graphics.drawString(menu[i][j], originX + j * cellWidth, originY + i * lineHeight, anchor);
                }
            }
            return;
        }
        // drawRows must rebuild rows first, since the key handling below clamps selected against
        // its length.
        drawRows(graphics, joined, promoText);
        if (GameUtil.isUpKey()) {
            if (--selected < 0) {
                selected = 0;
            }
        }
        if (GameUtil.isDownKey()) {
            if (++selected > rows.length - visibleRows) {
                selected = rows.length - visibleRows;
            }
        }
        // Fire jumps back to the top only when the last page is showing.
        if (GameUtil.isFireKey() && atEnd) {
            selected = 0;
        }
        if (GameUtil.isRightSoftKey()) {
            scrolling = false;
            atEnd = false;
            selected = 0;
        }
    }

    private static void drawRows(Graphics graphics, String text, String promo) {
        String[] txt = null;
        String[] p = null;
        String[] full = null;
        int stopIndex = 0;

        // frameTick counts 0 to 9 and drives the arrow bob.
        frameTick++;
        if (frameTick == 10) {
            frameTick = 0;
        }
        rows = null;
        txt = wrapText(text, 160);
        p = wrapText(promo, 160);
        full = new String[txt.length + p.length + 1];
        for (int i = 0; i < txt.length; i++) {
            full[i] = txt[i];
        }
        // "aaa" marks the boundary between the text and the promo lines.
        full[txt.length] = "aaa";
        for (int i = 0; i < p.length; i++) {
            full[txt.length + 1 + i] = p[i];
        }
        rows = full;
        // The first marker row sets stopIndex; rows from it onward are the promo part and drawn
        // red, rows before it white.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals("aaa")) {
                stopIndex = i;
                break;
            }
        }

        // Up to visibleRows + 2, that is nine rows, fit on one screen from y 70 without scrolling;
        // the marker row is drawn as an empty line in both modes.
        if (rows.length <= visibleRows + 2) {
            atEnd = false;
            scrolling = false;
            for (int i = 0; i < rows.length; i++) {
                if (i >= stopIndex && stopIndex != 0) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffffff);
                }
                if (rows[i].equals("aaa")) {
                    graphics.drawString("", 40, 70 + i * lineHeight, 4 | 16);
                } else {
                    graphics.drawString(rows[i], 40, 70 + i * lineHeight, 4 | 16);
                }
            }
        } else {
            scrolling = true;
            // Arrows follow the window position: only down at the top, only up on the last page,
            // both in between; atEnd is true only on the last page.
            if (selected == 0) {
                atEnd = false;
                drawDownArrow(graphics, 70, 90);
            } else if (selected == rows.length - visibleRows) {
                atEnd = true;
                drawUpArrow(graphics, 70, -15);
            } else {
                atEnd = false;
                drawUpArrow(graphics, 70, -15);
                drawDownArrow(graphics, 70, 90);
            }
            // Draws the seven rows starting at selected, from y 90.
            for (int i = selected; i < visibleRows + selected; i++) {
                if (i < stopIndex) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(0xff0000);
                }
                if (rows[i].equals("aaa")) {
                    graphics.drawString("", 40, 90 + (i - selected) * lineHeight, 4 | 16);
                } else {
                    graphics.drawString(rows[i], 40, 90 + (i - selected) * lineHeight, 4 | 16);
                }
            }
        }
    }

    private static void drawUpArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0x00ffff);
        // The arrow sits three pixels higher whenever frameTick is 0, 4 or 8, so it bobs; it is
        // always drawn at fixed screen coordinates.
        if (frameTick % blinkPeriod == 0) {
            graphics.fillTriangle(120, 65, 114, 71, 126, 71);
        } else {
            graphics.fillTriangle(120, 68, 114, 74, 126, 74);
        }
    }

    private static void drawDownArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0x00ffff);
        if (frameTick % blinkPeriod == 0) {
            graphics.fillTriangle(120, 250, 115, 245, 125, 245);
        } else {
            graphics.fillTriangle(120, 253, 115, 248, 125, 248);
        }
    }

    /**
     * Lines break at a total GameUtil.font width of maxWidth pixels and at every newline. Empty text
     * gives an empty array, a trailing newline adds no extra line, and consecutive newlines give
     * empty lines.
     */
    static String[] wrapText(String text, int maxWidth) {
        int count = 0;
        int start = 0;
        int i = 0;
        int length = text.length();
        // The initial capacity is the expected line count from the total width. With maxWidth 160
        // and 12-pixel characters a line holds 13 characters (156 pixels), since a fourteenth
        // would reach 168.
        Vector arr = new Vector(GameUtil.font.stringWidth(text) / maxWidth, 4);
        while (i < length) {
            char c;
            for (; i < length && (c = text.charAt(i)) != '\n'; i++) {
                int w = GameUtil.font.charWidth(c);
                if (count + w > maxWidth) {
                    break;
                }
                count += w;
            }
            // A break on any character other than a newline or space keeps that character for the next line.
            boolean extraLine = false;
            if (i < length) {
                switch (text.charAt(i)) {
                    case '\n':
                    case ' ':
                        break;
                    default:
                        extraLine = true;
                        break;
                }
            }
            // When extraLine is set, i and start are stepped back after the increment so the
            // overflowing character opens the next line; a newline or space at the break is
            // consumed instead.
            arr.addElement(i > start ? text.substring(start, i) : "");
            i++;
            start = i;
            if (extraLine) {
                start--;
                i--;
            }
            count = 0;
        }
        String[] lines = new String[arr.size()];
        for (int j = 0; j < arr.size(); j++) {
            lines[j] = arr.elementAt(j).toString();
        }
        return lines;
    }

    /**
     * Splits into ten-character pieces with a shorter last one: 23 characters give 3 parts of 10,
     * 10 and 3; ten or fewer give a one-element array holding src.
     */
    public static String[] splitChunks(String src, int len) {
        int start = 0;
        int end = 10;
        int length;
        if ((length = src.length()) <= 10) {
            String[] one = new String[1];
            one[0] = src;
            return one;
        }
        int count = length / 10;
        if (length % 10 != 0) {
            count++;
        }
        String[] parts = new String[count];
        for (int k = 0; k < count; k++) {
            if (end > length) {
                end = length;
            }
            parts[k] = src.substring(start, end);
            start += 10;
            end += 10;
        }
        return parts;
    }

    // The resource holds "host/path\".
    public static synchronized void loadServerInfo() {
        // host is everything before the first slash, and path runs from after it to the first
        // backslash, which marks where the text ends inside the decoded 1024-byte buffer.
        String s = readConfig();
        if (!s.equals("")) {
            int slash = s.indexOf("/");
            int backslash = s.indexOf("\\");
            host = s.substring(0, slash);
            path = s.substring(slash + 1, backslash);
        }
    }

    private static String readConfig() {
        String s = "";
        byte[] out = new byte[1024];
        try {
            InputStream in = ScrollList.class.getResourceAsStream("/down.dat");
            // A single read into a 1024-byte buffer; the whole buffer is decoded, so any unfilled
            // bytes follow the text, and an IOException leaves the result as the initial value.
            in.read(out);
            in.close();
            new StringBuffer("");
            s = new String(out, "UTF-8");
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return s;
    }

    public static void setState(short s) {
        state = s;
    }

    public static short getState() {
        return state;
    }

    /**
     * Uses the host and path stored by loadServerInfo, so that must run first.
     */
    public static void launch() {
        state = 0;
        new DownloadRequest(path, host);
    }
}
