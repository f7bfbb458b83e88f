/*
 * Lays out and draws a block of game text inside a rectangle on the screen. Text comes from a
 * built-in string table (loadMessage), from setText, or from a resource via loadText, and init
 * must run after the text is set because it calls layoutLines. layoutLines turns the text into
 * {color, start, end} line entries, and paint draws them according to mode. In mode 1, scrollUp
 * and advance move a window of whole lines; in mode 2, each advance reveals one more character. In
 * mode 0, advance adjusts the line counters, but paint only sets the clip.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Upper bound on lines shown at once; init lowers it to the number of rows that fit in height.
     */
    private int maxLines;
    private int charWidth;
    /**
     * Vertical step between drawn lines: the font height plus the gap passed to init.
     */
    private int lineHeight;
    private boolean visible;
    Font font;
    private String text;
    // each entry: {color index, start offset, end offset}
    private int[][] lines;
    /**
     * Index in lines of the first line drawn.
     */
    private int scrollIndex;
    /**
     * In mode 1, the number of whole lines drawn; in mode 2, the number of fully shown lines above
     * the line being revealed.
     */
    private int visibleLines;
    /**
     * Absolute character offset into text up to which the current mode 2 line is drawn, not an
     * offset within that line.
     */
    private int revealCount;
    private int mode;
    /**
     * Starting pen color for layoutLines, so it only affects the layout if set before init.
     */
    private int colorIndex;
    private boolean enabled;

    /**
     * If messageIndex is -1, text must already be set through setText or loadText, since
     * layoutLines below reads it. visibleLines is only assigned for mode 1 and otherwise keeps its
     * current value.
     */
    void init(int messageIndex, int left, int top, int width, int height, int maxLines, int lineGap, boolean visible, int mode) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (messageIndex != -1) {
            loadMessage(messageIndex);
        }
        charWidth = font.stringWidth("好");
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.maxLines = maxLines;
        this.visible = visible;
        this.scrollIndex = 0;
        this.revealCount = 1;
        this.enabled = true;
        this.mode = mode;
        lineHeight = lineGap + font.getHeight();
        // For example, height 100 with a 12 px font and lineGap 2 gives lineHeight 14 and 7 rows,
        // so a maxLines of 10 becomes 7.
        int maxRows = height / lineHeight;
        if (maxRows < this.maxLines) {
            this.maxLines = maxRows;
        }
        layoutLines();
        // Mode 1 starts showing as many whole lines as fit, capped by how many lines exist.
        if (mode == 1) {
            if (this.maxLines < lines.length) {
                this.visibleLines = this.maxLines;
            } else {
                this.visibleLines = lines.length;
            }
        }
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    int getLineHeight() {
        return lineHeight;
    }

    // "\nA" starts a new line, "\nB<digit>" switches the pen color
    private void loadMessage(int messageIndex) {
        text = null;
        switch (messageIndex) {
        case 0:
            text = "示例软件工作室制作发行\nA网址:\nAwww.studio.example\nA客服电话:\nA000－00000000\nA客服Mail:\nAservice@studio.example";
            break;
        case 1:
            text = "[游戏名称]\nA神之主宰\nA[游戏介绍]\nA月圆之夜,魔界之王抢走了神界公主.为了爱人,也为了神界的荣誉,神皇之子'晖'决定独闯森林城堡,击溃魔王大军,捍卫神的尊严\nA[操作说明]\nA1.跳跃:2键\nA2.左右移动:4/6键\nA3.*键使用回血剂\nA4.＃键使用凝神液\nA[绝技]\nA射日弓:1键\nA穿云刺:3键\nA紫电破:0键\nA灭魔斩:5键";
            break;
        case 2:
            text = "妖孽,不要跑,快把公主还来";
            break;
        case 3:
            text = "愚蠢的神族,有胆你就追过来吧";
            break;
        case 4:
            text = "妖孽哪里走.....";
            break;
        case 5:
            text = "妖孽,你跑不掉了";
            break;
        case 6:
            text = "骷髅将军,快来助我";
            break;
        case 7:
            text = "卫兵,你们速回大王,我来解决这厮";
            break;
        case 8:
            text = "是,将军";
            break;
        case 9:
            text = "这群骷髅,看你们怎么逃出我的手掌";
            break;
        case 10:
            text = "哈哈,死骷髅,看你们还向哪里跑";
            break;
        case 11:
            text = "小丁,你带公主先走,其他弟兄跟我上";
            break;
        case 12:
            text = "是";
            break;
        case 13:
            text = "哼,跑的到快...";
            break;
        case 14:
            text = "大王派我接应汝等,你们果然不中用";
            break;
        case 15:
            text = "头领,您一定要替我们出气啊";
            break;
        case 16:
            text = "你快走吧,大王已经等的不耐烦了";
            break;
        case 17:
            text = "看来这厮有些门道,要小心才行";
            break;
        case 18:
            text = "看来,我的加快步伐了...";
            break;
        case 19:
            text = "不好,中了埋伏了";
            break;
        case 20:
            text = "傲慢的神族,你要为你的傲慢付出代价";
            break;
        case 21:
            text = "怎么会有种不祥的感觉呢？";
            break;
        case 22:
            text = "哼,不中用的东西,我等很久了";
            break;
        case 23:
            text = "不要废话了,纳命来吧";
            break;
        case 24:
            text = "这一关像是迷宫,得留心才行";
            break;
        case 25:
            text = "幸亏本神聪明,小小迷宫怎能难住我";
            break;
        case 26:
            text = "感觉公主就在前方,加油啊";
            break;
        case 27:
            text = "晖哥哥我在这里..这里..";
            break;
        case 28:
            text = "公主...公主妹妹,我来了..";
            break;
        case 29:
            text = "魔头,纳命来";
            break;
        case 30:
            text = "公主,魔头终于杀死了,我们回家吧";
            break;
        case 31:
            text = "好的,晖哥哥,我们回家";
            break;
        case 32:
            text = "死骷髅,看你还疯狂";
            break;
        case 33:
            text = "终于消灭了这些骷髅";
            break;
        case 34:
            text = "这家伙还真不是一般的厉害";
            break;
        case 35:
            text = "好累啊,公主我来了..";
            break;
        case 36:
            text = "敢偷袭我,这就是你的下场";
            break;
        case 37:
            text = "终于走出这讨厌的迷宫了";
            break;
        default:
            return;
        }
    }

    /**
     * Only replaces the string; lines is rebuilt only when init runs layoutLines again.
     */
    void setText(String t) {
        text = null;
        text = t;
    }

    int getLineCount() {
        if (lines != null) {
            return lines.length;
        } else {
            return 0;
        }
    }

    // reads entry entryIndex of the resource /<fileIndex>.GSS: a table of
    // 4-byte (offset, length) little-endian pairs, followed by UTF strings
    void loadText(int fileIndex, int entryIndex) {
        text = null;
        try {
            InputStream is = getClass().getResourceAsStream("/" + String.valueOf(fileIndex) + ".GSS");
            System.gc();
            is.skip(entryIndex * 4);
            int offset = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
            int length = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
            is.skip(offset);
            byte[] bytes = new byte[length];
            is.read(bytes, 0, bytes.length);
            is.close();
            is = null;
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            text = dis.readUTF();
            bis.close();
            bis = null;
            dis.close();
            dis = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is white, 1 is light blue and 2 is black; any other index keeps the current color.
     */
    private void setPenColor(Graphics g, int i) {
        switch (i) {
        case 0:
            g.setColor(0xffffff);
            break;
        case 1:
            g.setColor(0x6aa9d4);
            break;
        case 2:
            g.setColor(0);
            break;
        }
    }

    /**
     * Draws one layout entry a character at a time, moving x by each glyph's width, and consumes
     * each three-character color marker without drawing it.
     */
    private void drawLine(Graphics g, int i, int x, int y) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        setPenColor(g, lines[i][0]);
        int j = lines[i][1];
        while (j < lines[i][2]) {
            int marker = text.indexOf("\nB", j);
            if (marker == j) {
                // The single digit after the marker selects the pen color.
                setPenColor(g, Integer.parseInt(text.substring(j + 2, j + 3)));
                j += 3;
            } else {
                // Drawing stops at the next "\nB" so the outer loop can switch color before going
                // on, or at the end of the line when the marker lies in a later line.
                while ((marker != -1 && j < marker && j < lines[i][2]) || (marker == -1 && j < lines[i][2])) {
                    g.drawSubstring(text, j, 1, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.stringWidth(text.substring(j, j + 1));
                    j++;
                }
            }
        }
    }

    // draws the fully shown lines, then the current line up to revealCount
    private void drawPage(Graphics g) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // The lines before the partial line are drawn in full via drawLine, each starting again at
        // the left edge.
        int first = scrollIndex;
        int y = top;
        int x = left;
        for (int i = 0; i < visibleLines; i++) {
            drawLine(g, first + i, x, y);
            x = left;
            y += lineHeight;
        }        
        // The line being revealed is the entry right after the full lines, so lines must hold at
        // least visibleLines + scrollIndex + 1 entries.
        int last = first + visibleLines;
        setPenColor(g, lines[last][0]);
        int j = lines[last][1];
        while (j < lines[last][2] && j < revealCount) {
            int marker = text.indexOf("\nB", j);
            if (marker == j) {
                setPenColor(g, Integer.parseInt(text.substring(j + 2, j + 3)));
                j += 3;
            } else {
                // Characters before the next marker are drawn only up to revealCount; with no
                // marker left, the line end also bounds the loop.
                while ((marker != -1 && j < marker && j < revealCount)
                        || (marker == -1 && j < lines[last][2] && j < revealCount)) {
                    g.drawSubstring(text, j, 1, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.stringWidth(text.substring(j, j + 1));
                    j++;
                }
            }
        }
    }

    /**
     * Only mode 1 moves the window, and the result is false in every mode.
     */
    boolean scrollUp() {
        switch (mode) {
        case 0:
            break;
        case 1:
            if (scrollIndex > 0) {
                scrollIndex--;
            }
            break;
        case 2:
            break;
        }
        return false;
    }

    /**
     * Returns false only in mode 2, once the last line is fully revealed; every other path returns
     * true.
     */
    boolean advance() {
        switch (mode) {
        case 0:
            // Mode 0 first grows visibleLines and then scrolls. With maxLines 3, visibleLines goes
            // 0 to 1 to 2, after which scrollIndex increments.
            if (scrollIndex + visibleLines + 1 < lines.length) {
                if ((visibleLines + 1) < maxLines) {
                    visibleLines++;
                } else {
                    scrollIndex += 1;
                }
            }
            return true;
        case 1:
            // Mode 1 scrolls down one line while lines remain below the window.
            if (scrollIndex + visibleLines < lines.length) {
                scrollIndex++;
            }
            return true;
        case 2:
            int marker = text.indexOf("\nB", revealCount);
            if (marker != -1) {
                // A color marker at the reveal point is passed over as three characters, then one
                // more character is revealed, or the reveal moves on to the next line.
                if (marker == revealCount) {
                    revealCount += 3;
                    if (revealCount < lines[scrollIndex + visibleLines][2]) {
                        revealCount++;
                    } else if (scrollIndex + visibleLines + 1 < lines.length) {
                        revealCount++;
                        if ((visibleLines + 1) < maxLines) {
                            visibleLines++;
                        } else {
                            scrollIndex += 1;
                        }
                    }
                } else {
                    revealCount++;
                }
            } else {
                // At the end of the current line, the line joins the fully shown ones, growing
                // visibleLines until maxLines - 1 and then scrolling, so the revealing line still
                // fits.
                if (revealCount < lines[scrollIndex + visibleLines][2]) {
                    revealCount++;
                } else if (scrollIndex + visibleLines + 1 < lines.length) {
                    revealCount++;
                    if ((visibleLines + 1) < maxLines) {
                        visibleLines++;
                    } else {
                        scrollIndex += 1;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Every mode ends by resetting the clip to the full GameCanvas screen size.
     */
    void paint(Graphics g) {
        switch (mode) {
        case 0:
            g.setClip(left, top, width, height);
            break;
        case 1:            
            for(int i=0;i<visibleLines;i++){
                drawLine(g, scrollIndex + i, left, top + i*lineHeight);
            }
            break;
        case 2:
            drawPage(g);
            break;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // splits text into lines at "\nA" markers and where the panel width is reached
    private void layoutLines() {
        // At most 60 line entries are laid out. j is the overall scan position and k is the
        // character being measured; both normally move together.
        int[][] buffer = new int[60][3];
        int i = 0;
        int j = 0;
        int k = 0;
        int color = colorIndex;
        boolean lineEnded = false;
        int lineWidth = 0;
        // Each entry records the color in effect when its line starts, which drawLine and drawPage
        // use to set the pen before any markers.
        buffer[i][0] = color;
        while (j < text.length()) {
            if (lineEnded) {
                lineWidth = 0;
                lineEnded = false;
                i++;
                k = j;
                buffer[i][0] = color;
                buffer[i][1] = j;
            }
            int marker = text.indexOf("\nA", j);
            if (marker == j) {
                // A line marker at the start of an empty line just moves the start past it, so
                // leading or doubled markers do not create empty entries.
                if (lineWidth == 0) {
                    j += 2;
                    buffer[i][1] = j;
                } else {
                    buffer[i][2] = j;
                    lineEnded = true;
                    j += 2;
                }
            } else {
                while ((marker != -1 && k < marker) || (marker == -1 && k < text.length())) {
                    // Any other newline sequence is skipped as three characters. Only "\nB"
                    // changes the color recorded for later lines.
                    if (text.substring(k, k + 1).equals("\n")) {
                        if (text.substring(k, k + 2).equals("\nB")) {
                            color = Integer.parseInt(text.substring(k + 2, k + 3));
                        }
                        j += 3;
                        k += 3;
                    } else {
                        lineWidth += font.stringWidth(text.substring(k, k + 1));
                        // The character that reaches the width starts the next line. With width 40
                        // and 12 px glyphs, the sums run 12, 24, 36, 48, so each line holds three
                        // characters.
                        if (lineWidth >= width) {
                            lineEnded = true;
                            buffer[i][2] = k;
                            j = k;
                            break;
                        }
                        k++;
                        j++;
                    }
                }
                // At the end of the text, the last line is closed and i becomes the line count.
                if (k == text.length()) {
                    buffer[i][2] = k;
                    i++;
                }
            }
        }
        // The entries are copied into an array of the exact count, so lines.length is the number
        // of laid-out lines.
        lines = new int[i][3];
        for (int n = 0; n < i; n++) {
            for (int o = 0; o < 3; o++) {
                lines[n][o] = buffer[n][o];
            }
        }
        buffer = null;
    }
}
