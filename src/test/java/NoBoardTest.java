/*
 * Starts JTAG_Demo with no USB-Blaster attached. It checks that a JTAG job reports the failure to
 * open it and that a job which disables JTAG still runs. Both tests reuse JTAG_DemoTest.click,
 * which needs the window started once in start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.relm.JTAG.GUI;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs in a JVM of its own without the stand-in: the real usb_blaster.rb, and no board
public class NoBoardTest {

    @BeforeClass
    public static void start() {
        JTAG_Demo.main(new String[0]);
    }

    @Test
    public void saysWhenTheUsbBlasterCantBeOpened() throws Exception {
        assertTrue(JTAG_DemoTest.click("IDCODE").endsWith("Can't open USB-Blaster.\n"));
    }

    @Test
    public void runsAJobWithJtagDisabledWithoutTheUsbBlaster() throws Exception {
        new GUI("No JTAG") {
            {
                // This runs in the instance initializer, so JTAG is off before the button can be
                // clicked.
                disableJTAG();
            }

            public void onClick() {
                text.append("onClick ran\n");
            }
        };
        assertEquals("onClick ran\n", JTAG_DemoTest.click("No JTAG"));
    }
}
