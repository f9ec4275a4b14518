/*
 * Part of the stand-in for the application server (see StandInServer), which
 * cannot be had: reads the screen file and writes the messages that carry it,
 * in the formats of the client's SessionCodec doc comment. Not part of the
 * program.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The screen file: one entry a line, words split at spaces, texts in double
 * quotes, {@code #} starts a comment. Resources, sent after the session start
 * in file order:
 * <ul>
 * <li>{@code palette INDEX ARGB ...}: palette entries (16);
 * <li>{@code frame ID CORNER BORDER FILL}: a nine-patch frame, a rounded
 * rectangle drawn with AWT (50);
 * <li>{@code image ID SIZE ARGB}: a disc drawn with AWT, sent as PNG with
 * its run-length alpha (6);
 * <li>{@code font INDEX FAMILY plain|bold SIZE}: an AWT font rasterised into
 * the run-length glyphs that Font.load reads (5);
 * <li>{@code themes HOME MENU OPTIONS HELP}: theme screen ids (52);
 * <li>{@code config KEY VALUE ...}: a configuration value (81, kind 1);
 * <li>{@code cache LARGE MODE}: the render cache, 1 for the large one, and
 * the render mode (38).
 * </ul>
 * {@code screen ID WIDTH HEIGHT [x X] [y Y] [frame F] [focus ID] [timeout S]
 * [enter A] [init A] [exit A] [show] [dialog]} starts a screen; its enter
 * action runs when it comes on top, its init action when a screen is pushed
 * over it, its exit action when it is taken away. The lines below it, up to
 * the next screen, hold its elements, keys and actions:
 * <ul>
 * <li>{@code label X Y W H [text "T"] [font N] [color N] [frame F] [focused F]
 * [image ID] [action A] [center]}, {@code focused} giving its frame while it
 * has the focus; a {@code {CODE}} in the text is replaced by the submitted
 * text of the field with that input code;
 * <li>{@code field X Y W H code CODE [text "T"] [length N] [numeric MIN MAX]
 * [password]} and the label's options;
 * <li>{@code check X Y W H code CODE [checked]}: the box, drawn as a
 * character of the font;
 * <li>{@code button X Y W H action A [frame F] [image ID] [text "T"]}: it
 * does not take the focus; with a text it is drawn as a label;
 * <li>{@code box X Y W H [frame F]}: a container of the elements up to
 * {@code end}, at positions inside it; it scrolls when they reach below it;
 * <li>{@code key KEY ACTION}: a key that runs an action;
 * <li>{@code swipe DIRECTION ACTION}: a drag across a quarter of the screen
 * that runs an action, direction 1 to the left, 2 to the right;
 * <li>{@code action ID submit OPERAND SCREEN}, {@code action ID change SCREEN},
 * {@code action ID close}, or {@code action ID TYPE VALUE ...} for any other
 * command number of ActionMenu: its operand, values written as {@code byte
 * N}, {@code short N}, {@code int N}, {@code true}, {@code false} or
 * {@code "string"}, after its length byte where the command's operand size
 * is not fixed.
 * </ul>
 * {@code reply ASKED ...} lines, wherever they stand, answer a submit that
 * asks for screen ASKED in place of that screen, with their messages in file
 * order:
 * <ul>
 * <li>{@code reply ASKED screen ID [show]}: the screen (3), shown at once
 * with {@code show};
 * <li>{@code reply ASKED update ID INDEX ELEMENT}: a screen update (4) that
 * puts the element, written as a line of a screen, before child INDEX of
 * the screen's root; as the client reads updates, its y counts from the
 * bottom of the child before it, and the children after it move down;
 * <li>{@code reply ASKED loading KIND VALUE}: the loading message (7);
 * <li>{@code reply ASKED wait MS}: a pause before the next message.
 * </ul>
 * Texts of screens and replies take the submitted texts for their {@code
 * {CODE}} placeholders.
 */
final class ScreenFile {
    private static final Pattern WORD = Pattern.compile("\"[^\"]*\"|\\S+");
    /** The commands whose operand starts with its length: ActionMenu.operandSizes -1. */
    private static final List<Integer> SIZED = Arrays.asList(5, 6, 15, 22, 26, 28, 29, 34, 39, 41, 45, 46, 47, 50, 53);
    /** The resources: command, then payload. */
    final List<Object[]> resources = new ArrayList<Object[]>();
    /** The screens by id: their lines, the first being the screen line. */
    final Map<Integer, List<List<String>>> screens = new LinkedHashMap<Integer, List<List<String>>>();
    /** The replies by the screen a submit asks for. */
    final Map<Integer, List<List<String>>> replies = new HashMap<Integer, List<List<String>>>();

    ScreenFile(File file) throws IOException {
        List<List<String>> screen = null;
        for (String line : Files.readAllLines(file.toPath())) {
            List<String> words = new ArrayList<String>();
            Matcher matcher = WORD.matcher(line.replaceAll("^\\s*#.*|\\s+#[^\"]*$", ""));
            while (matcher.find()) {
                words.add(matcher.group());
            }
            if (words.isEmpty()) {
                continue;
            }
            String kind = words.get(0);
            if (kind.equals("reply")) {
                this.replies.computeIfAbsent(Integer.valueOf(number(words, 1)), asked -> new ArrayList<List<String>>()).add(words);
                continue;
            }
            if (kind.equals("screen")) {
                screen = new ArrayList<List<String>>();
                this.screens.put(Integer.valueOf(number(words, 1)), screen);
            }
            if (screen != null) {
                screen.add(words);
            } else {
                resource(kind, words);
            }
        }
    }

    private void resource(String kind, List<String> words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int command;
        if (kind.equals("palette")) {
            command = 16;
            out.writeShort((words.size() - 1) / 2);
            for (int i = 1; i + 1 < words.size(); i += 2) {
                out.writeShort(number(words, i));
                out.writeInt(color(words.get(i + 1)));
            }
        } else if (kind.equals("frame")) {
            command = 50;
            frame(out, number(words, 1), number(words, 2), color(words.get(3)), color(words.get(4)));
        } else if (kind.equals("image")) {
            command = 6;
            int size = number(words, 2);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(color(words.get(3)), true));
            g.fillOval(0, 0, size, size);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // the alpha in 6 bits: a byte for one pixel, or 64 + alpha and a count for a run
            ByteArrayOutputStream alpha = new ByteArrayOutputStream();
            for (int p = 0, run; p < size * size; p += run) {
                int a = image.getRGB(p % size, p / size) >>> 26;
                for (run = 1; p + run < size * size && run < 255 && image.getRGB((p + run) % size, (p + run) / size) >>> 26 == a; run++) {
                }
                alpha.write(run > 1 ? 64 | a : a);
                if (run > 1) {
                    alpha.write(run);
                }
            }
            out.writeInt(number(words, 1));
            out.writeShort(size);
            out.writeShort(size);
            out.writeShort(-1);
            out.writeShort(-1);
            out.writeInt(alpha.size());
            png.writeTo(out);
            alpha.writeTo(out);
        } else if (kind.equals("font")) {
            command = 5;
            out.writeByte(number(words, 1));
            font(out, new java.awt.Font(words.get(2), words.get(3).equals("bold") ? java.awt.Font.BOLD : java.awt.Font.PLAIN, number(words, 4)));
        } else if (kind.equals("themes")) {
            command = 52;
            for (int i = 1; i <= 4; i++) {
                out.writeInt(number(words, i));
            }
        } else if (kind.equals("config")) {
            command = 81;
            out.writeInt(1);
            out.writeInt(words.size());
            out.writeInt(number(words, 1));
            out.writeInt(words.size() - 2);
            for (int i = 2; i < words.size(); i++) {
                out.writeInt(number(words, i));
            }
        } else if (kind.equals("cache")) {
            command = 38;
            out.writeByte(number(words, 1));
            out.writeInt(number(words, 2));
        } else {
            throw new IOException("unknown entry " + kind);
        }
        this.resources.add(new Object[]{Integer.valueOf(command), bytes.toByteArray()});
    }

    /**
     * Writes the nine-patch: corners of CORNER pixels, in the order the
     * client's Element.drawFrame reads them, each pixel an index into the
     * frame's colors.
     */
    private static void frame(DataOutputStream out, int id, int corner, int border, int fill) throws IOException {
        int size = 2 * corner + 1;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(fill, true));
        g.fillRoundRect(0, 0, size, size, 2 * corner, 2 * corner);
        g.setColor(new Color(border, true));
        g.setStroke(new BasicStroke(1.5f));
        g.drawRoundRect(0, 0, size - 1, size - 1, 2 * corner, 2 * corner);
        int[] left = {0, corner}, middle = {corner, 1}, right = {corner + 1, corner};
        int[][] parts = {left, middle, right};
        List<Integer> colors = new ArrayList<Integer>();
        List<Integer> pixels = new ArrayList<Integer>();
        for (int row = 0; row < 3; row++) {
            // the middle row: left edge, right edge, then the fill
            for (int column : row == 1 ? new int[]{0, 2, 1} : new int[]{0, 1, 2}) {
                int[] xs = parts[column], ys = parts[row];
                // the edges are read a pixel across, the corners row by row
                boolean vertical = row == 1 && column != 1;
                for (int i = 0; i < xs[1] * ys[1]; i++) {
                    int x = xs[0] + (vertical ? i : i % xs[1]);
                    int y = ys[0] + (vertical ? 0 : i / xs[1]);
                    int argb = image.getRGB(x, y);
                    if (!colors.contains(argb)) {
                        colors.add(argb);
                    }
                    pixels.add(colors.indexOf(argb));
                }
            }
        }
        out.writeShort(1);
        out.writeShort(id);
        out.writeShort(colors.size());
        for (int argb : colors) {
            out.writeInt(argb);
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(corner);
        }
        for (int pixel : pixels) {
            out.writeShort(pixel);
        }
    }

    /**
     * Writes the font: ascent, line height, the alpha range 64..191 of single
     * pixels, the characters, then for each its width and its pixels, row by
     * row: below 64 a run of that many plus one clear pixels, above 191 a run
     * of 256 less that many opaque ones, else one pixel of that alpha.
     */
    private static void font(DataOutputStream out, java.awt.Font font) throws IOException {
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = metrics.getHeight();
        StringBuffer chars = new StringBuffer();
        for (char c = 32; c < 127; c++) {
            chars.append(c);
        }
        // the check box's two states
        chars.append("\u2752\u2751");
        out.writeInt(metrics.getAscent());
        out.writeShort(height);
        out.writeByte(64);
        out.writeByte(191);
        out.writeUTF(chars.toString());
        for (int i = 0; i < chars.length(); i++) {
            int width = Math.max(1, metrics.charWidth(chars.charAt(i)));
            BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(chars.charAt(i)), 0, metrics.getAscent());
            out.writeByte(width);
            int count = width * height;
            for (int p = 0; p < count; ) {
                int alpha = glyph.getRGB(p % width, p / width) >>> 24;
                if (alpha >= 32 && alpha <= 223) {
                    out.writeByte(Math.max(64, Math.min(191, alpha)));
                    p++;
                    continue;
                }
                boolean opaque = alpha > 223;
                int run = 0;
                for (; p < count && run < 64; run++, p++) {
                    alpha = glyph.getRGB(p % width, p / width) >>> 24;
                    if (opaque ? alpha <= 223 : alpha >= 32) {
                        break;
                    }
                }
                out.writeByte(opaque ? 256 - run : run - 1);
            }
        }
    }

    /**
     * Returns the screen message {@code [int id][byte flags][screen]} of the
     * screen with the id, or null when the file has none. Placeholders take
     * the texts by input code; the fields take the texts of {@code fields} in
     * order, when given.
     */
    byte[] screen(int id, int flags, Map<Integer, String> texts, List<String> fields) throws IOException {
        List<List<String>> lines = this.screens.get(Integer.valueOf(id));
        if (lines == null) {
            return null;
        }
        List<String> head = lines.get(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeByte(flags | (head.contains("show") ? 1 : 0));
        // the root: an element, then span, step and flags of its container; it does not scroll
        element(out, head, 1, 0, 0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        List<List<String>> elements = new ArrayList<List<String>>(), keys = new ArrayList<List<String>>(), actions = new ArrayList<List<String>>(), swipes = new ArrayList<List<String>>();
        for (List<String> line : lines.subList(1, lines.size())) {
            String kind = line.get(0);
            (kind.equals("key") ? keys : kind.equals("action") ? actions : kind.equals("swipe") ? swipes : elements).add(line);
        }
        children(out, elements, 0, texts, fields, new int[1]);
        // the menu: dialog, focused child, keys, actions, timeout
        out.writeByte(head.contains("dialog") ? 1 : 0);
        out.writeShort(number(head, "focus", 0));
        out.writeByte(keys.size());
        for (List<String> key : keys) {
            out.writeShort(number(key, 1));
            out.writeShort(number(key, 2));
        }
        out.writeByte(0);
        out.writeShort(actions.size());
        for (List<String> action : actions) {
            out.writeShort(number(action, 1));
            String type = action.get(2);
            if (type.equals("submit")) {
                out.writeByte(2);
                out.writeInt(number(action, 3));
                out.writeInt(number(action, 4));
            } else if (type.equals("change")) {
                out.writeByte(3);
                out.writeInt(number(action, 3));
                out.writeByte(0);
            } else if (type.equals("close")) {
                out.writeByte(4);
            } else {
                int command = Integer.parseInt(type);
                ByteArrayOutputStream operand = new ByteArrayOutputStream();
                values(new DataOutputStream(operand), action.subList(3, action.size()));
                out.writeByte(command);
                if (SIZED.contains(command)) {
                    out.writeByte(operand.size());
                }
                operand.writeTo(out);
            }
        }
        out.writeByte(0);
        out.writeByte(swipes.size());
        for (List<String> swipe : swipes) {
            out.writeByte(number(swipe, 1));
            out.writeShort(number(swipe, 2));
        }
        out.writeShort(number(head, "timeout", 600));
        out.writeShort(number(head, "enter", 0));
        out.writeShort(number(head, "init", 0));
        out.writeShort(number(head, "exit", 0));
        return bytes.toByteArray();
    }

    /** Writes the values of an action line: byte, short and int numbers, booleans and strings. */
    private static void values(DataOutputStream out, List<String> words) throws IOException {
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            if (word.equals("byte")) {
                out.writeByte(number(words, ++i));
            } else if (word.equals("short")) {
                out.writeShort(number(words, ++i));
            } else if (word.equals("int")) {
                out.writeInt(number(words, ++i));
            } else if (word.startsWith("\"")) {
                out.writeUTF(word.substring(1, word.length() - 1));
            } else {
                out.writeBoolean(Boolean.parseBoolean(word));
            }
        }
    }

    /**
     * Returns the message of a reply line, its command then its payload, or
     * null for a wait; placeholders take the texts by input code.
     */
    Object[] reply(List<String> line, Map<Integer, String> texts) throws IOException {
        String kind = line.get(2);
        if (kind.equals("screen")) {
            return new Object[]{Integer.valueOf(3), screen(number(line, 3), line.contains("show") ? 1 : 0, texts, null)};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (kind.equals("update")) {
            // one change of the root's children: a new element before child INDEX
            out.writeInt(number(line, 3));
            out.writeByte(4);
            out.writeShort(1);
            out.writeShort(number(line, 4));
            out.writeByte(2);
            List<List<String>> element = new ArrayList<List<String>>();
            element.add(line.subList(5, line.size()));
            item(out, element, 0, texts, null, new int[1]);
            return new Object[]{Integer.valueOf(4), bytes.toByteArray()};
        }
        if (kind.equals("loading")) {
            out.writeByte(number(line, 3));
            out.writeInt(number(line, 4));
            return new Object[]{Integer.valueOf(7), bytes.toByteArray()};
        }
        return null;
    }

    /**
     * Writes the count of the elements from {@code from} up to the end of
     * their box, then each; a box is a container of the elements up to its
     * {@code end}, which scrolls them a page (its height) at most at once.
     * Returns the index after them.
     */
    private static int children(DataOutputStream out, List<List<String>> lines, int from, Map<Integer, String> texts, List<String> fields, int[] field) throws IOException {
        int count = 0, depth = 0;
        for (int i = from; i < lines.size() && depth >= 0; i++) {
            String kind = lines.get(i).get(0);
            depth += kind.equals("box") ? 1 : kind.equals("end") ? -1 : 0;
            count += depth == (kind.equals("box") ? 1 : 0) && !kind.equals("end") ? 1 : 0;
        }
        out.writeShort(count);
        int i = from;
        while (i < lines.size() && !lines.get(i).get(0).equals("end")) {
            i = item(out, lines, i, texts, fields, field);
        }
        return i;
    }

    /**
     * Writes the element of line {@code i}, its type first; a box takes the
     * lines up to its end. Returns the index after them.
     */
    private static int item(DataOutputStream out, List<List<String>> lines, int i, Map<Integer, String> texts, List<String> fields, int[] field) throws IOException {
        List<String> line = lines.get(i++);
        String kind = line.get(0);
        String text = option(line, "text");
        if (text != null) {
            text = text.substring(1, text.length() - 1);
            for (Map.Entry<Integer, String> entry : texts.entrySet()) {
                text = text.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        if (kind.equals("box")) {
            out.writeByte(2);
            element(out, line, 1, 1, 0);
            out.writeShort(number(line, 4));
            out.writeByte(0);
            out.writeByte(0);
            i = children(out, lines, i, texts, fields, field) + 1;
        } else if (kind.equals("button") && text == null) {
            out.writeByte(4);
            element(out, line, 1, 0, number(line, "action", 0));
        } else if (kind.equals("button")) {
            out.writeByte(1);
            label(out, line, 0, text);
        } else if (kind.equals("label")) {
            // with an action it takes the focus, like a button
            out.writeByte(1);
            label(out, line, line.contains("action") ? 1 : 0, text);
        } else {
            boolean check = kind.equals("check");
            if (!check && fields != null && field[0] < fields.size()) {
                text = fields.get(field[0]++);
            }
            out.writeByte(3);
            label(out, line, 1, text);
            out.writeInt(number(line, "code", 0));
            int type = check ? 2 | (line.contains("checked") ? 4 : 0) : 8 | 4096;
            type |= line.contains("password") ? 1 : 0;
            type |= line.contains("numeric") ? 64 : 0;
            out.writeInt(type);
            if (!check) {
                out.writeShort(0);
                out.writeShort(-8);
                out.writeUTF("");
                out.writeShort(number(line, "length", 20));
            }
            if (line.contains("numeric")) {
                int at = line.indexOf("numeric");
                out.writeShort(number(line, at + 2));
                out.writeShort(number(line, at + 1));
            }
        }
        return i;
    }

    /** Writes a label: its element, color, font, alignment, style and text. */
    private static void label(DataOutputStream out, List<String> line, int attr, String text) throws IOException {
        element(out, line, 1, attr, number(line, "action", 0));
        boolean center = line.contains("center");
        out.writeByte(number(line, "color", 1));
        out.writeByte(number(line, "font", 0));
        out.writeByte(center ? 2 : 0);
        out.writeByte(center ? 5 : 0);
        out.writeShort(0);
        out.writeByte(text == null ? 8 : 0);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    /**
     * Writes an element: position and size from the words after {@code at},
     * or the screen line's x, y, width and height, then its attributes, frame
     * while focused, frame, image, id and action.
     */
    private static void element(DataOutputStream out, List<String> line, int at, int attr, int action) throws IOException {
        boolean screen = line.get(0).equals("screen");
        out.writeShort(screen ? number(line, "x", 0) : number(line, at));
        out.writeShort(screen ? number(line, "y", 0) : number(line, at + 1));
        out.writeShort(number(line, at + (screen ? 1 : 2)));
        out.writeShort(number(line, at + (screen ? 2 : 3)));
        int frame = number(line, "frame", 0), image = number(line, "image", 0), id = number(line, "id", 0), focused = number(line, "focused", 0);
        attr |= (frame != 0 ? 2 : 0) | (image != 0 ? 0x10 | 0x800 : 0) | (id != 0 ? 0x100 : 0) | (focused != 0 ? 0x80 : 0);
        out.writeShort(attr);
        if (focused != 0) {
            out.writeByte(focused);
        }
        if (frame != 0) {
            out.writeByte(frame);
        }
        if (image != 0) {
            out.writeInt(image);
        }
        if (id != 0) {
            out.writeShort(id);
        }
        out.writeShort(action);
    }

    private static String option(List<String> line, String name) {
        int at = line.indexOf(name);
        return at < 0 || at + 1 >= line.size() ? null : line.get(at + 1);
    }

    private static int number(List<String> line, String name, int absent) {
        String value = option(line, name);
        return value == null ? absent : Integer.parseInt(value);
    }

    private static int number(List<String> words, int at) {
        return Integer.parseInt(words.get(at));
    }

    private static int color(String hex) {
        return (int) Long.parseLong(hex, 16);
    }
}
