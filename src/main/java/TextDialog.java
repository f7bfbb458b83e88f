/*
 * Lays out one of a fixed set of dialog and help strings into rows that fit a pixel width, then
 * scrolls and draws those rows inside a screen rectangle. loadText must run first: it picks the
 * text by id, splits it at \nA markers and wherever the width runs out, and stores each row's
 * color, start and end in lineRanges. It also resets the window to row 0 in mode 1. scrollUp and
 * scrollDown then move the window (firstLine, visibleLines) or, in mode 2, push revealLimit
 * forward one position at a time. paint reads the same state and draws through drawLine and
 * applyColorStyle, applying \nB color markers as it goes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one dialog's text and its layout; every field is per instance and rebuilt by each loadText
 * call.
 */
public final class TextDialog
{
    private int areaX;              //区域左上角 X 坐标
    private int areaY;              //区域左上角 Y 坐标
    private int textWidth;          //区域宽度
    private int areaHeight;         //区域高度
    private int maxVisibleLines;    //最大可见行数
    private int lineHeight;         //每行字的高度
    private Font font;              //对话框中字的字体
    private String text;            //对话框中显示的文字
    /**
     * Rows are built by loadText; start and end are indexes into text with the end exclusive, and
     * neither includes a \nA line-break marker.
     */
    private int[][] lineRanges;     //每行的 {颜色, 起始位置, 结束位置}
    /**
     * Index into lineRanges of the top row drawn; in mode 1 scrolling keeps firstLine +
     * visibleLines no greater than lineRanges.length.
     */
    private int firstLine;          //第一条可见行
    private int visibleLines;       //当前可见行数
    /**
     * An index into text, not a row number; in mode 2 paint draws the row after the window only up
     * to this position.
     */
    private int revealLimit;        //逐字显示时已显示到的位置
    /**
     * loadText always sets this to 1; paint and scrollDown treat 0, 1 and 2 differently.
     */
    private int mode;               //显示模式

    /**
     *加载文字到缓存
     */
    final void loadText(int textId, int x, int y, int w, int h, int maxLines, int lineGap, boolean visible, int displayMode)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // With id -1 the text field keeps what the previous load left, so the same text is laid
        // out again for the new area; any other id outside 0 to 37 leaves text null, and the
        // layout loop below then throws.
        if (textId != -1)
        {
            text = null;

            switch (textId)
            {
                case 0:
                    text = "示例游戏工作室制作发行\nA客服电话:\nA000－00000000\nA客服Mail:\nAsupport@mail.example";
                    break;
                case 1:
                    // Each \nA here forces a new row, so every heading and control entry starts on
                    // its own line.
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
                    text = "小丁带公主先走,其他兄弟给我上";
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
                    text = "魔王纳命来";
                    break;
                case 30:
                    text = "公主,魔头终于死了,我们回家吧";
                    break;
                case 31:
                    text = "好的,晖哥哥,我们回家";
                    break;
                case 32:
                    text = "死骷髅,看你还猖狂";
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
            }
        }

        font.stringWidth("好");
        areaX = x;
        areaY = y;
        textWidth = w;
        areaHeight = h;
        maxVisibleLines = 20;
        firstLine = 0;
        // Revealing starts at 1, so in mode 2 the character at index 0 is already drawn.
        revealLimit = 1;
        mode = 1;
        lineHeight = font.getHeight();
        // The window holds at most 20 rows, or as many rows of lineHeight as fit in h; e.g. h 60
        // with lineHeight 14 gives 60 / 14 = 4.
        maxVisibleLines = Math.min(maxVisibleLines, h / lineHeight);
        // 按区域宽度拆分行: "\nA" 为换行标记, "\nB" 后跟一位数字表示颜色
        int[][] lineBuffer = new int[60][3];
        // lineBuffer has 60 rows, so the text must wrap into at most 60 rows; length counts
        // finished rows and also indexes the row being built.
        int length = 0;
        int index = 0;
        // cursor scans the characters of the current row; index is where the next pass resumes,
        // and the two move together except when a row ends.
        int cursor = 0;
        // The color in force; each new row records it, so drawing that row starts with the color
        // the previous row ended on.
        int color = 0;
        boolean lineEnded = false;
        int lineWidth = 0;
        lineBuffer[0][0] = 0;

        // Each pass either consumes a \nA marker found at index, or scans ahead to the next \nA
        // (or to the end) and ends the row early when the width is used up.
        while (index < text.length())
        {
            // A row was closed in the previous pass, so the next row opens at index with zero
            // width.
            if (lineEnded)
            {
                lineWidth = 0;
                lineEnded = false;
                length++;
                cursor = index;
                lineBuffer[length][0] = color;
                lineBuffer[length][1] = index;
            }

            int i;

            // i holds the position of the next \nA and also serves below as the limit of the
            // character scan.
            if ((i = text.indexOf("\nA", index)) == index)
            {
                // A marker at the start of an empty row is skipped by moving the row start past
                // it, so no blank row appears; in "a\nA\nAb" the second marker is skipped and the
                // rows are "a" and "b".
                if (lineWidth == 0)
                {
                    index += 2;
                    lineBuffer[length][1] = index;
                }
                else
                {
                    // Otherwise the row ends just before the marker, and the next pass opens the
                    // next row after it.
                    lineBuffer[length][2] = index;
                    lineEnded = true;
                    index += 2;
                }
            }
            else
            {
                while ((i != -1 && cursor < i) || (i == -1 && cursor < text.length()))
                {
                    // Any other newline is treated as a three-character marker and skipped without
                    // adding width; only \nB changes the color, using the single digit that
                    // follows it.
                    if (text.substring(cursor, cursor + 1).equals("\n"))
                    {
                        if (text.substring(cursor, cursor + 2).equals("\nB"))
                        {
                            color = Integer.parseInt(text.substring(cursor + 2, cursor + 3));
                        }
                        index += 3;
                        cursor += 3;
                    }
                    else if ((lineWidth += font.stringWidth(text.substring(cursor, cursor + 1))) >= textWidth)
                    {
                        // The character that brings the width to textWidth or more is not kept;
                        // the row ends before it and it starts the next row, so each row stays
                        // narrower than textWidth. E.g. with textWidth 30 and 12-pixel characters,
                        // widths run 12, 24, 36, giving two characters per row.
                        lineEnded = true;
                        lineBuffer[length][2] = cursor;
                        index = cursor;
                        break;
                    }
                    else
                    {
                        ++cursor;
                        ++index;
                    }
                }

                // Reaching the end of the text closes and counts the last row; index has also
                // reached the end, so the outer loop stops.
                if (cursor == text.length())
                {
                    lineBuffer[length][2] = cursor;
                    ++length;
                }
            }
        }

        // Only the filled rows are copied, so lineRanges.length is the row count that scrolling
        // and painting rely on.
        lineRanges = new int[length][3];

        for (index = 0; index < length; ++index)
        {
            for (int i = 0; i < 3; ++i)
            {
                lineRanges[index][i] = lineBuffer[index][i];
            }
        }

        // The window starts as the smaller of the cap and the row count; e.g. 10 rows with a cap
        // of 4 shows rows 0 to 3.
        if (maxVisibleLines < lineRanges.length)
        {
            visibleLines = maxVisibleLines;
        }
        else
        {
            visibleLines = lineRanges.length;
        }
    }

    /**
     *设置文字颜色
     */
    private static void applyColorStyle(Graphics graphics, int colorNum)
    {
        // Codes 0 to 2 pick white, blue and black; any other code leaves the current color of
        // graphics unchanged.
        switch (colorNum)
        {
            case 0:
                graphics.setColor(255, 255, 255);//白
                return;

            case 1:
                graphics.setColor(106, 169, 212);//蓝
                return;

            case 2:
                graphics.setColor(0, 0, 0);//黑
            default:
        }
    }

    /**
     * Draws one laid-out line, given by its row in lineRanges.
     */
    private void drawLine(Graphics graphics, int line, int x, int y)
    {
        // The font set on graphics is the same one whose character widths advance x below, so the
        // drawn characters sit side by side.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        // Drawing starts with the color recorded at layout time, before any \nB inside the row
        // changes it.
        applyColorStyle(graphics, lineRanges[line][0]);

        for (int pos = lineRanges[line][1]; pos < lineRanges[line][2];)
        {
            int i = text.indexOf("\nB", pos);

            // A \nB at pos switches color, and its three characters are skipped without advancing
            // x.
            if (i == pos)
            {
                applyColorStyle(graphics, Integer.parseInt(text.substring(pos + 2, pos + 3)));
                pos += 3;
            }
            else
            {
                // Characters are drawn one at a time up to the next \nB or the row end, moving x
                // by each one's width; anchor 0 places each by its top-left corner.
                while ((i != -1 && pos < i) || (i == -1 && pos < lineRanges[line][2]))
                {
                    graphics.drawSubstring(text, pos, 1, x, y, 0);
                    x += font.stringWidth(text.substring(pos, pos + 1));
                    ++pos;
                }
            }
        }
    }

    /**
     * In mode 1 this moves the window up one row, stopping at row 0, and other modes ignore it;
     * the result is false in every case.
     */
    final boolean scrollUp()
    {
        switch (mode)
        {
            case 1:
                if (firstLine > 0)
                {
                    --firstLine;
                }
                break;

            default:
        }

        return false;
    }

    /**
     * Advances the display one step according to mode and returns true, except in mode 2 once the
     * last row is fully revealed.
     */
    final boolean scrollDown()
    {
        int marker;

        switch (mode)
        {
            case 0:
                // Mode 0 moves only while at least one row lies below the window; firstLine rises
                // by one, and by one more when visibleLines cannot grow within maxVisibleLines.
                if (firstLine + visibleLines + 1 < lineRanges.length)
                {
                    ++firstLine;

                    if (visibleLines + 1 < maxVisibleLines)
                    {
                        ++visibleLines;
                    }
                    else
                    {
                        ++firstLine;
                    }
                }

                break;

            case 1:
                // Mode 1 scrolls until the window's last row is the last laid-out row; with 10
                // rows and 4 visible, firstLine stops at 6, showing rows 6 to 9.
                if (firstLine + visibleLines < lineRanges.length)
                {
                    ++firstLine;
                }
                break;

            case 2:
                // Mode 2 reveals one position per call; the row being revealed is the one just
                // after the window, at firstLine + visibleLines, so that row must exist.
                if ((marker = text.indexOf("\nB", revealLimit)) == -1)
                {
                    // At the end of the revealed row, the reveal moves on only if another row
                    // follows; the finished row joins the window by growing visibleLines, or by
                    // scrolling once the window is full.
                    if (revealLimit >= lineRanges[firstLine + visibleLines][2])
                    {
                        if (firstLine + visibleLines + 1 < lineRanges.length)
                        {
                            ++revealLimit;
                            if (visibleLines + 1 < maxVisibleLines)
                            {
                                ++visibleLines;
                            }
                            else
                            {
                                ++firstLine;
                            }
                        }
                        else
                        {
                            // Nothing is left to reveal; this is the only false result.
                            return false;
                        }
                    }
                    else
                    {
                        ++revealLimit;
                    }
                }
                else if (marker == revealLimit)
                {
                    // A \nB at the reveal point is passed over whole, so its marker characters
                    // never take a step of their own.
                    revealLimit += 3;
                    if (revealLimit >= lineRanges[firstLine + visibleLines][2])
                    {
                        if (firstLine + visibleLines + 1 < lineRanges.length)
                        {
                            ++revealLimit;
                            if (visibleLines + 1 < maxVisibleLines)
                            {
                                ++visibleLines;
                            }
                            else
                            {
                                ++firstLine;
                            }
                        }
                    }
                    else
                    {
                        ++revealLimit;
                    }
                }
                else
                {
                    ++revealLimit;
                }
        }

        return true;
    }

    /**
     * Draws according to mode and always ends by resetting the clip to the whole screen.
     */
    final void paint(Graphics g)
    {
        switch (mode)
        {
            case 2:
            {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(font);
                int i = firstLine;
                int y = areaY;
                int x = areaX;

                // The full rows of the window are drawn first, each lineHeight below the one
                // before.
                for (int line = 0; line < visibleLines; ++line)
                {
                    drawLine(g, i + line, x, y);
                    x = areaX;
                    y += lineHeight;
                }

                // 逐字显示下一行, 直到 revealLimit
                i += visibleLines;
                // The partial row is drawn at the y reached after the window; e.g. areaY 100,
                // lineHeight 14 and 3 visible rows put it at 142.
                applyColorStyle(g, lineRanges[i][0]);

                // Characters are drawn only while below both the row end and revealLimit, so the
                // row appears one character at a time as scrollDown raises revealLimit.
                for (int pos = lineRanges[i][1]; pos < lineRanges[i][2] && pos < revealLimit;)
                {
                    int j = text.indexOf("\nB", pos);

                    if (j == pos)
                    {
                        applyColorStyle(g, Integer.parseInt(text.substring(pos + 2, pos + 3)));
                        pos += 3;
                    }
                    else
                    {
                        while (((j != -1 && pos < j && pos < revealLimit) || (j == -1 && pos < lineRanges[i][2] && pos < revealLimit)))
                        {
                            g.drawSubstring(text, pos, 1, x, y, 0);
                            x += font.stringWidth(text.substring(pos, pos + 1));
                            ++pos;
                        }
                    }
                }
                break;
            }

            case 1:
                for (int i = 0; i < visibleLines; ++i)
                {
                    // Mode 1 draws each visible row at areaY plus i rows of lineHeight, with no
                    // clip to the dialog area.
                    drawLine(g, firstLine + i, areaX, areaY + (i * lineHeight));
                }
                break;

            case 0:
                // Mode 0 draws no text; it only sets the clip to the dialog area, and the reset
                // below replaces that clip before paint returns.
                g.setClip(areaX, areaY, textWidth, areaHeight);
                break;

            default:
        }

        // The screen size comes from GameCanvas, so later drawing starts with the full screen as
        // its clip.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
