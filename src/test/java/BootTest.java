/*
 * Boots the game through the Mid harness and checks the boot state sequence, menu key handling,
 * exact-length resource reading, text wrapping, a gradient fill and text-id lookup. Each test puts
 * a game instance in the inherited field m, from launch, toMenu or booted, and then reaches
 * private fields and methods by name through get, call and callOn. The helpers wrap a decompressed
 * resource in a DataInputStream and read back Sprite's static textWidth and lines after
 * measureString or layout has set them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Boot to the main menu, and the loading, text and key rules it rests on. */
public class BootTest extends GameTest {

    @Test
    public void bootsThroughLogoNoticeAndSoundQuestionToTheMenu() throws Exception {
        m = Mid.launch();
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // Polls screenState until it reaches the menu state 2 or 15 seconds pass, appending a
        // state only when it differs from the last one recorded, so a state seen over many polls
        // counts once.
        while (m.i("screenState") != 2 && System.currentTimeMillis() < end) {
            int s = m.i("screenState");
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            Thread.sleep(1);
        }
        // The final state is added after the loop, so on a timeout the list shows where boot
        // stopped instead of ending early.
        seen.add(m.i("screenState"));
        assertEquals("boot states", Arrays.asList(0, 26, 27, 2), seen);
        // /cm gave the texts, the font and the high-score table; /sound the players.
        assertEquals("Enable sound?", m.text(1033));
        assertNotNull(m.get("textRenderer"));
        assertEquals(9, ((int[]) m.get("highScores")).length);
        assertNotNull("/sound read", m.get("playerPool"));

        // There are two rows here: down from 1 gives 0 and up from 0 gives 1, so the second UP
        // below lands on 0, which FIRE accepts as Yes.
        assertEquals("starts on No", 1, m.i("confirmChoice"));
        m.press(Mid.DOWN);
        assertEquals("down wraps", 0, m.i("confirmChoice"));
        m.press(Mid.UP);
        assertEquals("up wraps", 1, m.i("confirmChoice"));
        m.press(Mid.UP);
        m.press(Mid.FIRE);
        m.waitState(3);
        assertTrue("Yes switches sound on", m.z("soundEnabled"));

        m.press(42); // any key leaves the title
        m.waitState(6);
        short[] menu = m.items();
        assertEquals(1022, menu[0]);
        assertEquals(0, m.i("cursor"));
        // The cursor starts at row 0, so UP wraps it to menu.length - 1 and DOWN brings it back to
        // 0.
        m.press(Mid.UP);
        assertEquals("up wraps to the last row", menu.length - 1, m.i("cursor"));
        m.press(Mid.DOWN);
        assertEquals("down wraps to the first row", 0, m.i("cursor"));
    }

    @Test
    public void aKeyCountsOnceAsANewPressAndHoldingItDoesNotRepeat() throws Exception {
        m = Mid.toMenu();
        // Pressed and released between two frames: still one move.
        m.down(Mid.DOWN);
        m.up(Mid.DOWN);
        m.frames(3);
        assertEquals(1, m.i("cursor"));
        // Held for many frames: one move, held but not pressed again.
        m.down(Mid.DOWN);
        m.frames(10);
        assertEquals(2, m.i("cursor"));
        assertTrue((Boolean) m.call("isKeyHeld", 2304));
        assertFalse((Boolean) m.call("isKeyPressed", 2304));
        m.up(Mid.DOWN);
        m.frames(3);
        assertFalse((Boolean) m.call("isKeyHeld", 2304));
        // The cursor has moved 0 to 1 to 2, one step per press, and this fresh press makes it 3.
        m.press(Mid.DOWN);
        assertEquals("a new press moves again", 3, m.i("cursor"));
    }

    /**
     * A resource is blocks and string banks back to back: each read must stop at its end. A
     * bad block fails and leaves the sprite as it was.
     */
    @Test
    public void spriteBlocksAndStringBanksAreReadExactlyToTheirEnd() throws Exception {
        m = Mid.booted();
        m.freeze();
        DataInputStream cm = open("/cm");
        Object logo = m.newSprite();
        for (Object sprite : new Object[] {logo, m.newSprite(), m.newSprite()}) {
            // Each sprite block in /cm follows a 4-byte prefix, skipped here; load must stop
            // exactly at its block's end so the next readInt lands on the next prefix.
            cm.readInt();
            m.callOn(sprite, "load", cm);
        }
        String[] texts = (String[]) m.call("readStringArray", cm);
        assertEquals(87, texts.length);
        assertEquals("Enable sound?", texts[33]);
        assertEquals("end of /cm", -1, cm.read());

        DataInputStream sp = open("/sp");
        int length = sp.readInt();
        // available() before and after load gives the bytes load consumed, which must equal the
        // prefix value.
        int before = sp.available();
        m.callOn(m.newSprite(), "load", sp);
        assertEquals("block 1 of /sp is as long as its prefix says", length, before - sp.available());
        sp.readInt();
        m.callOn(m.newSprite(), "load", sp);
        assertEquals("end of /sp", -1, sp.read());

        DataInputStream pz = open("/minigame"); // indexed (kind 2) frames
        pz.readInt();
        m.callOn(m.newSprite(), "load", pz);
        assertEquals("Time", ((String[]) m.call("readStringArray", pz))[16]);
        assertEquals("end of /minigame", -1, pz.read());

        // Two zero counts, then a frame count, width and height of 1, zero offsets and kind byte
        // 3, which load rejects with IOException before it assigns any field.
        byte[] kind3 = {0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 3}; // no colours, one 1x1 frame of kind 3
        try {
            m.callOn(logo, "load", new DataInputStream(new ByteArrayInputStream(kind3)));
            fail("kind 3 was accepted");
        } catch (IOException expected) {
        }
        // logo still holds the first /cm block, because the failed load threw before free() and
        // before any field was replaced.
        assertEquals("animations kept", 3, m.callOn(logo, "getAnimCount"));
        assertEquals("frames kept", 120, m.callOn(logo, "getFrameWidth", 3));
    }

    @Test
    public void textWrapsAtSpacesSlashesDashesAndNewlinesWithinTheWidth() throws Exception {
        m = Mid.booted();
        m.freeze();
        Object font = m.get("textRenderer");
        int w3 = width(font, "aaa");
        // The width fits "aaa bbb c", so the second 'c' overflows and the line breaks at the space
        // at index 7, which is dropped, giving "aaa bbb" and "ccc".
        assertLines(font, "aaa bbb|ccc", "aaa bbb ccc", width(font, "aaa bbb c"));
        assertLines(font, "aaa/|bbb", "aaa/bbb", width(font, "aaa/bb"));
        assertLines(font, "aaa-|bbb", "aaa-bbb", width(font, "aaa-bb"));
        assertLines(font, "aa|bb", "aa\nbb", 1000);
        // With no space, '/' or '-' to break at, each line is cut just before the character that
        // overflows: 3, 3 and 1 characters.
        assertLines(font, "aaa|aaa|a", "aaaaaaa", w3);
        // Width 1 is assumed below any glyph's advance, yet each line still keeps one character,
        // which is why assertLines accepts single-character lines.
        assertLines(font, "a|a", "aa", 1);
        int line = (Integer) m.callOn(font, "getWrappedHeight", "a", 1000);
        assertTrue(line > 0);
        // A single line measures lineHeight - 2, so three lines are 3 * lineHeight minus the one
        // trailing gap of 2.
        assertEquals("3 lines, no gap after the last", 3 * (line + 2) - 2,
                m.callOn(font, "getWrappedHeight", "aaa aaa aaa", w3));
        assertEquals(0, m.callOn(font, "getWrappedHeight", "", 100));
    }

    @Test
    public void aGradientGivesEachRowOfItsRectangleItsOwnAlpha() throws Exception {
        m = Mid.booted();
        m.freeze();
        // A newly created mutable image is white, so a partly transparent red on the top row
        // blends to a colour that is not opaque red.
        Image image = Image.createImage(3, 2);
        m.call("fillGradientRect", image.getGraphics(), 0, 0, 3, 2, 0xff0000, 0, 255);
        int[] px = new int[6];
        image.getRGB(px, 0, 3, 0, 0, 3, 2);
        assertTrue("top row half red on white", px[0] == px[1] && px[1] == px[2] && px[0] != 0xffff0000);
        assertEquals("bottom row opaque red", Arrays.asList(0xffff0000, 0xffff0000, 0xffff0000),
                Arrays.asList(px[3], px[4], px[5]));
    }

    @Test
    public void textIdsPickTheLevelMainOrPuzzleBank() throws Exception {
        m = Mid.booted();
        m.freeze();
        // Ids 1000 and up index the main bank: its 87 strings cover 1000 to 1086, so 1087 falls
        // past its end.
        assertEquals("Game", m.text(1000));
        assertEquals("* More games", m.text(1086));
        assertEquals("past the main bank", "", m.text(1087));
        assertEquals("no level bank", "", m.text(5));
        assertEquals("no puzzle bank", "", m.text(2000));
        m.set("labels2", new String[] {"L0", "L1"});
        m.set("messages", new String[] {"P0"});
        // Ids below 1000 index labels2 and ids from 2000 index messages; an id outside either
        // array gives "".
        assertEquals("L1", m.text(1));
        assertEquals("", m.text(2));
        assertEquals("", m.text(-1));
        assertEquals("P0", m.text(2000));
        assertEquals("", m.text(2001));
        assertEquals("Game", m.text(1000));
    }

    private DataInputStream open(String name) throws Exception {
        return new DataInputStream((InputStream) m.call("openCompressedResource", name));
    }

    /**
     * measureString returns nothing and leaves its result in the static Sprite.textWidth, read
     * back here by name.
     */
    private int width(Object font, String s) throws Exception {
        m.callOn(font, "measureString", s);
        return m.i("Sprite.textWidth");
    }

    /** The lines layout gives, joined with '|'. */
    private void assertLines(Object font, String expected, String s, int width) throws Exception {
        int n = (Integer) m.callOn(font, "layout", s, width);
        int[] lines = (int[]) m.get("Sprite.lines");
        // Every substring is taken before the width checks below, because width calls
        // measureString, whose layout call overwrites the shared lines array.
        List<String> got = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            got.add(s.substring(lines[2 * i], lines[2 * i + 1]));
        }
        assertEquals(s + " at " + width, expected, String.join("|", got));
        for (String line : got) {
            assertTrue(line + " is wider than " + width, line.length() == 1 || width(font, line) <= width);
        }
    }
}
