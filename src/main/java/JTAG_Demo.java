/*
 * Builds a small Swing-style control window with buttons for the DE0-Nano board, each running a
 * JTAG sequence through the inherited JTAG methods. Every handler starts with reset(), walks to
 * IRSHIFT, shifts a 10-bit instruction, then works in the data register. The demo button loops,
 * sending an 8-bit LFSR pattern and echoing what comes back, until a stop interrupts it.
 */
import info.relm.JTAG;
import info.relm.SVFPlayer;

public class JTAG_Demo extends JTAG {

    public static void main (String[] args) {

        GUI.title("JTAG Demo for DE0-Nano");

        // Reconfigure the FPGA
        new GUI("Reset FPGA") { public void onClick() {
            reset();
            state("RESET", "IRSHIFT");
            shift(10, 1);
            state("IREXIT1", "IRUPDATE");
            text.append("Reconfiguration done.\n");
        }};

        new GUI("IDCODE") { public void onClick() {
            reset();
            state("RESET", "IRSHIFT");
            shift(10, 6);
            state("IREXIT1", "DRSHIFT");
            readBytes(4, 0);
            // OR-ing in the high 32 ones forces toBinaryString to give 64 digits, so substring(32)
            // yields the low 32 bits with leading zeros kept; a value of 5 prints 29 zeros then
            // 101.
            text.append("IDCODE: " + Long.toBinaryString(0xffffffff00000000L | read(4)[0]).substring(32) + '\n');
        }};

        // Configure the FPGA
        new SVFPlayer("Config FPGA", "jtag_led.svf");

        // Start demo application
        new GUI("Start Demo", "Stop Demo") { public void onClick() {
            reset();
            state("RESET", "IRSHIFT");
            shift(10, 14);
            state("IREXIT1", "DRSHIFT");
            // A 9-bit shift of 256 sends eight zeros and a set ninth bit; the same shift on stop
            // at the catch block mirrors it.
            shift(9, 256);
            state("DREXIT1", "DRSHIFT");
            flush();

            int data_out = 1;
            try {
                while (true) {
                    // The byte requested here is collected by read(1) after the shift and state
                    // change below.
                    readBytes(1, data_out);
                    shift(1, 1);
                    state("DREXIT1", "DRSHIFT");
                    // OR with 0x100 pads to nine digits and substring(1) drops the marker, giving
                    // eight digits: 5 prints 00000101.
                    text.append("out: " + Integer.toBinaryString(data_out | 0x100).substring(1) + "\tin: "
                            + Integer.toBinaryString(read(1)[0] | 0x100).substring(1) + '\n');

                    data_out = data_out << 1;
                    // When the shift carries into bit 8, XOR 0x171 clears that bit and folds in
                    // taps 0x71: 0x80 becomes 0x100, then 0x071.
                    if ((data_out & 0x100) != 0)
                        data_out ^= 0x171; // use an 8-bit LFSR
                    
                    // The sleep paces the loop and is where a stop usually arrives as
                    // InterruptedException, ending the loop.
                    Thread.sleep(10);
                }
            } catch (InterruptedException | Error e) {
                // demo is stopped 
                // (a stop that comes while the Console is written arrives as Swing's Error
                // "Interrupted attempt to acquire write lock")
                shift(9, 256);
                state("DREXIT1", "DRUPDATE");
            }
        }};
    }
}
