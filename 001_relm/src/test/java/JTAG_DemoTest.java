import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import info.relm.JTAG.GUI;
import org.junit.BeforeClass;
import org.junit.Test;

public class JTAG_DemoTest {

    @BeforeClass
    public static void start() {
        JTAG_Demo.main(new String[0]);
    }

    static List<String> buttons() {
        List<String> names = new ArrayList<String>();
        for (Component c : ((JPanel) GUI.rows.getComponent(0)).getComponents())
            names.add(((JButton) c).getText());
        return names;
    }

    @Test
    public void opensTheWindowWithItsButtons() {
        assertEquals("JTAG Demo for DE0-Nano", GUI.frame.getTitle());
        assertEquals("Console", GUI.tab.getTitleAt(0));
        assertTrue(GUI.bar.isShowing());
        assertEquals(List.of("Reset FPGA", "IDCODE", "Config FPGA", "Start Demo"), buttons().subList(0, 4));
    }
}
