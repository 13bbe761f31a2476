/*
 * Plays a Serial Vector Format file read from the classpath when its button is clicked, driving
 * the TAP through the inherited JTAG calls. The reader gathers text until a semicolon, strips
 * comments, and handles one upper-cased, whitespace-split statement per pass. The string current
 * tracks the TAP state, and each state() call passes it as the start and stores the target back.
 * Only ENDDR, ENDIR, RUNTEST, SDR, SIR and STATE act; every statement's name is echoed to the text
 * area.
 */
package info.relm;

import java.io.BufferedReader;
import java.io.InputStreamReader;

// Play Serial Vector Format files
public class SVFPlayer extends JTAG.GUI {

    /**
     * The resource is opened through the system class loader anew on each click.
     */
    String resource;

    public SVFPlayer(String button, String resource) {
        super(button);
        this.resource = resource;
    }

    // This example does not support TRST and SIR<->SDR
    // It is only suitable for simple jobs
    public void onClick() throws Exception {

        reset();

        String current = "RESET";
        String enddr = "IDLE";
        String endir = "IDLE";
        String runstate = "IDLE";
        String endstate = "IDLE";

        BufferedReader reader = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(resource)));
        StringBuilder buffer = new StringBuilder();

        while (true) {
            String[] split;
            // A limit of 2 returns two parts only once the buffer holds a semicolon, so reading
            // continues until a whole statement is present.
            while ((split = buffer.toString().split(";", 2)).length < 2) {
                String line = reader.readLine();

                // At end of file, any text left without a terminating semicolon is dropped.
                if (line == null) {
                    reader.close();
                    text.append("Configuration done.\n");
                    return;
                }

                buffer.append(line = line.split("!", 2)[0].split("//", 2)[0]); // remove comments

                if (line.indexOf(';') < 0)
                    continue;
                split = buffer.toString().split(";", 2);
                break;
            }
            // Text after the first semicolon is kept, so several statements on one line are
            // handled one per pass.
            buffer = new StringBuilder(split[1]);
            // For example "sdr 8 tdi (a5)" becomes SDR, 8, TDI, (A5).
            split = split[0].trim().toUpperCase().split("\\s+");

            text.append(split[0] + ' ');
            if (split[0].equals("ENDDR")) {
                text.append(enddr = split[1]);

            } else if (split[0].equals("ENDIR")) {
                text.append(endir = split[1]);

            } else if (split[0].equals("RUNTEST")) {
                int i = 1;
                if ("RESET IDLE DRPAUSE IRPAUSE".indexOf(split[1]) >= 0) {
                    // The end state defaults to the run state, so without ENDSTATE the TAP stays
                    // where it clocked.
                    runstate = endstate = split[1];
                    text.append(current + ' ');
                    ++i;
                }
                state(current, current = runstate);

                while (i < split.length) {
                    if (split[i].equals("TCK")) {
                        // The clock count is the token before TCK, rounded up to whole bytes: 1001
                        // gives (1008 >> 3) = 126 bytes of zeros.
                        int count = Integer.parseInt(split[i - 1]);
                        writeBytes((count + 7) >> 3, 0);
                        text.append(split[i - 1] + ' ' + split[i] + ' ');
                    } else if (split[i].equals("ENDSTATE")) {
                        endstate = split[++i];
                        text.append(split[i - 1] + ' ' + split[i] + ' ');
                    }
                    ++i;
                }
                state(current, current = endstate);

            } else if (split[0].equals("SDR") || split[0].equals("SIR")) {

                boolean sdr = split[0].equals("SDR");
                int length = Integer.parseInt(split[1]);
                text.append(split[1]);
                state(current, sdr ? "DRSHIFT" : "IRSHIFT");

                // Only TDI is used; TDO, MASK and SMASK tokens are skipped by the break after TDI.
                for (int i = 2; i < split.length; ++i) {
                    if (split[i].equals("TDI")) {
                        text.append(" TDI " + split[i + 1]);
                        // Hex data split by whitespace is rejoined until a token ends in ")", so
                        // "(12" and "34)" become 1234 after the parentheses are cut.
                        StringBuilder tdi = new StringBuilder(split[++i]);
                        while (!split[i].endsWith(")")) {
                            tdi.append(split[++i]);
                        }
                        shift(length, tdi.substring(1, tdi.length() - 1));
                        break;
                    }
                }
                // The move starts from the EXIT1 state, the same state this code expects after a
                // shift, and ends in the ENDDR or ENDIR target.
                state(sdr ? "DREXIT1" : "IREXIT1", current = sdr ? enddr : endir);

            } else if (split[0].equals("STATE")) {
                for (int i = 1; i < split.length; ++i) {
                    // Each listed state is reached in turn, so a path walks step by step.
                    state(current, current = split[i]);
                    text.append(current + ' ');
                }
            }

            text.append("\n");
        }
    }
}
