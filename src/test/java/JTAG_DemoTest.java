/*
 * Drives the JTAG_Demo window in this JVM as a user would and checks what appears in its Console
 * and in the state of the board's JTAG TAP. The window is started once for the whole class, so all
 * tests share GUI's static components, and the Console text builds up from test to test. click
 * presses a button on the event thread and waits until every button is enabled again. It then
 * returns only the text added meanwhile. tap reads a value of the board's TAP by evaluating Ruby
 * through JTAG.runScriptlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import info.relm.JRubyLoader;
import info.relm.JTAG;
import info.relm.JTAG.GUI;
import info.relm.SVFPlayer;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs against the stand-in for the board in stubs/ (RUBYLIB, set by the build)
public class JTAG_DemoTest {

    /**
     * main runs once for the class, so every test works on the same window and Console.
     */
    @BeforeClass
    public static void start() {
        JTAG_Demo.main(new String[0]);
    }

    /**
     * Each component of GUI.rows is taken to be a JPanel row holding only JButtons; the list is in
     * layout order, row by row.
     */
    static List<JButton> buttons() {
        List<JButton> buttons = new ArrayList<JButton>();
        for (Component row : GUI.rows.getComponents())
            for (Component c : ((JPanel) row).getComponents())
                buttons.add((JButton) c);
        return buttons;
    }

    static JButton button(String name) {
        // get() throws when no button has this text, which fails the test.
        return buttons().stream().filter(b -> b.getText().equals(name)).findFirst().get();
    }

    /**
     * Polls up to 600 × 50 ms, about 30 s, then asserts so that a timeout fails rather than hangs.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    // Clicks a button as a user does; waits until the job ends and returns what it wrote
    static String click(String name) throws Exception {
        String before = GUI.text.getText();
        SwingUtilities.invokeAndWait(button(name)::doClick);
        // A job counts as ended when every button is enabled again.
        waitFor(() -> buttons().stream().allMatch(JButton::isEnabled));
        String after = GUI.text.getText();
        // If the Console no longer starts with the earlier text, the whole text is returned
        // instead of the added part.
        return after.startsWith(before) ? after.substring(before.length()) : after;
    }

    static Object tap(String key) {
        // For example, tap("state") evaluates USBBlaster::TAP[:state].to_s and gives a string such
        // as "DRSHIFT".
        return JTAG.runScriptlet("USBBlaster::TAP[:" + key + "].to_s");
    }

    @Test
    public void opensTheWindowWithItsButtons() {
        assertEquals("JTAG Demo for DE0-Nano", GUI.frame.getTitle());
        assertEquals("Console", GUI.tab.getTitleAt(0));
        assertTrue(GUI.bar.isShowing());
        List<String> names = new ArrayList<String>();
        for (JButton b : buttons())
            names.add(b.getText());
        // Only the first four buttons are checked because other tests add buttons, such as "Below"
        // and "rules.svf".
        assertEquals(List.of("Reset FPGA", "IDCODE", "Config FPGA", "Start Demo"), names.subList(0, 4));
    }

    @Test
    public void readsTheIdcode() throws Exception {
        assertTrue(click("IDCODE").endsWith("IDCODE: 00000010000011110011000011011101\n"));
    }

    @Test
    public void resetsTheFpga() throws Exception {
        assertTrue(click("Reset FPGA").endsWith("Reconfiguration done.\n"));
        assertEquals("1", tap("ir"));
    }

    @Test
    public void runsAndStopsTheDemo() throws Exception {
        String before = GUI.text.getText();
        JButton demo = button("Start Demo");
        SwingUtilities.invokeAndWait(demo::doClick);
        // n occurrences of "out: " split into n+1 pieces, so more than 5 pieces means at least
        // five output lines.
        waitFor(() -> GUI.text.getText().split("out: ").length > 5);
        assertEquals("Stop Demo", demo.getText());
        assertFalse(button("IDCODE").isEnabled());
        // Stop while the Console is read, as when Swing paints it
        AbstractDocument console = (AbstractDocument) GUI.text.getDocument();
        // While this thread holds the read lock, any write to the Console must wait. If Stop wrote
        // to it on the event thread, the invokeAndWait below would never return, and the test
        // would hang.
        console.readLock();
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(demo::doClick);
        Thread.sleep(100);
        console.readUnlock();
        waitFor(() -> demo.getText().equals("Start Demo") && button("IDCODE").isEnabled());
        String out = "00000000";
        // Each "out:" line's second tab field must echo the previous out value, starting from
        // 00000000; characters 5 to 12 are the eight digits after "out: ".
        for (String line : GUI.text.getText().substring(before.length()).split("\n")) {
            if (!line.startsWith("out: "))
                continue;
            assertEquals("in: " + out, line.split("\t")[1]);
            out = line.substring(5, 13);
        }
        // An output that is still all zeros means the demo never changed it.
        assertFalse(out.equals("00000000"));
    }

    // jtag.rb: every state reached from every other
    @Test
    public void movesBetweenAllTapStates() {
        String states[] = { "RESET", "IDLE", "DRSELECT", "DRCAPTURE", "DRSHIFT", "DREXIT1", "DRPAUSE", "DREXIT2",
                "DRUPDATE", "IRSELECT", "IRCAPTURE", "IRSHIFT", "IREXIT1", "IRPAUSE", "IREXIT2", "IRUPDATE" };
        assertTrue(JTAG.open());
        JTAG.reset();
        String current = "RESET";
        // This checks 16 × 16 = 256 moves, including moves from a state to itself.
        for (String from : states)
            for (String to : states) {
                // This moves first from the state last reached to from, so each move to `to`
                // starts in its own from state.
                JTAG.state(current, from);
                JTAG.state(from, current = to);
                JTAG.flush();
                assertEquals(from + " to " + to, to, tap("state"));
            }
        JTAG.close();
    }

    // jtag.rb: a shift wider than 32 bits ends in DREXIT1, back to DRSHIFT with no capture,
    // and more than 63 bytes read back, packed little-endian into signed ints
    @Test
    public void shiftsAndReadsBackTheDataRegister() {
        assertTrue(JTAG.open());
        JTAG.reset();
        JTAG.state("RESET", "DRSHIFT");
        JTAG.shift(40, 0xAB12345678L);
        JTAG.flush();
        assertEquals("DREXIT1", tap("state"));
        JTAG.state("DREXIT1", "DRSHIFT");
        // The 70 bytes read back pack into 18 ints, since 70 / 4 rounds up to 18.
        assertEquals(70, JTAG.readBytes(70, 0));
        int expected[] = new int[18];
        // The four bytes 56 34 12 AB, packed little-endian, make 0xAB123456; the other 66 bytes
        // read as zero.
        expected[0] = 0xAB123456;
        assertArrayEquals(expected, JTAG.read(70));
        assertEquals("DRSHIFT", tap("state"));
        JTAG.close();
    }

    @Test
    public void configuresTheFpga() throws Exception {
        String out = click("Config FPGA");
        assertTrue(out, out.contains("RUNTEST IRPAUSE 25000 TCK ENDSTATE IDLE \n"));
        assertTrue(out, out.endsWith("STATE IDLE \nConfiguration done.\n"));
        assertFalse(out, out.contains("Exception"));
        // The progress bar is read on the event thread and must be full once the configuration
        // ends.
        SwingUtilities.invokeAndWait(() -> assertEquals(GUI.bar.getMaximum(), GUI.bar.getValue()));
    }

    // SVFPlayer: the 32 ones reach USER1, and RUNTEST in DRPAUSE shifts nothing into it
    @Test
    public void playsTheRulesOfSvf() throws Exception {
        // The player adds a button named after the file, which click then presses.
        new SVFPlayer("rules.svf", "rules.svf");
        assertEquals("SIR 10 TDI (00E)\nSDR 32 TDI (FFFFFFFF)\nRUNTEST 4 TCK \n"
                + "RUNTEST IDLE 16 TCK ENDSTATE IRPAUSE \nConfiguration done.\n", click("rules.svf"));
        assertEquals("511", tap("user1"));
        assertEquals("IRPAUSE", tap("state"));
    }

    @Test
    public void opensRubyTabs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTextArea scratch = GUI.openScratch(null);
            assertEquals("*Scratch*", GUI.tab.getTitleAt(GUI.tab.getSelectedIndex()));
            assertEquals("ReLM.run do\n\t\nend\n", scratch.getText());
            // The caret sits at 13, the length of "ReLM.run do\n\t", just after the tab inside the
            // block.
            assertEquals(13, scratch.getCaretPosition());
            GUI.openRuby("jtag.rb");
            int tabs = GUI.tab.getTabCount();
            assertTrue(((JTAG.JScrollText) GUI.tab.getSelectedComponent()).text.getText()
                    .startsWith("# JTAG through the USB-Blaster"));
            GUI.tab.setSelectedIndex(0);
            // Opening a file that already has a tab selects that tab rather than adding a new one.
            GUI.openRuby("jtag.rb");
            assertEquals(tabs, GUI.tab.getTabCount());
            assertEquals("jtag.rb", GUI.tab.getTitleAt(GUI.tab.getSelectedIndex()));
        });
    }

    @Test
    public void startsANewRowOfButtons() throws Exception {
        // Buttons made after newLine go into a new row, whose panel lies below the first row.
        GUI.newLine();
        new GUI("Below") {
            public void onClick() {
            }
        };
        assertTrue(button("Below").getParent().getY() > button("IDCODE").getParent().getY());
    }

    @Test
    public void writesRubyOutputToTheConsole() {
        // Output from Ruby's puts is sent to the Console text area.
        JRubyLoader.runScriptlet("puts 'x'");
        assertTrue(GUI.text.getText().endsWith("x\n"));
    }
}
