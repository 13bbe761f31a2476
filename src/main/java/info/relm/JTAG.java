/*
 * Drives JTAG operations through a Ruby script loaded into the shared JRuby container, and
 * supplies a small Swing window for tools built on it. The static methods forward each operation
 * to the object the script returns; open creates that object on first use. GUI subclasses add
 * buttons to one shared frame. A click runs the subclass on a new thread, which opens the
 * connection unless disabled, calls onClick, closes it and re-enables the buttons.
 */
package info.relm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class JTAG extends JRubyLoader {

	static Object jtag = null;

	/**
	 * Each arg1 or arg2 call overwrites the same static array, so the result must be passed on
	 * before the next call.
	 */
	static final Object arg1[] = new Object[1];

	static Object[] arg1(Object o0) {
		arg1[0] = o0;
		return arg1;
	}

	static final Object arg2[] = new Object[2];

	static Object[] arg2(Object o0, Object o1) {
		arg2[0] = o0;
		arg2[1] = o1;
		return arg2;
	}

	public static synchronized boolean open() {

		// The first call adds the path of jtag.rb to the load path and runs the script; its value
		// is the object that every later call targets.
		if (jtag == null) {
			ArrayList<String> paths = new ArrayList<String>();
			URL url = ClassLoader.getSystemResource("jtag.rb");
			paths.add(url.getPath());
			setLoadPaths(paths);
			try {
				jtag = runScriptlet(url.openStream(), paths.get(0));
			} catch (IOException e) {
				// A script that cannot be read leaves jtag null, so the next call retries.
				return false;
			}
		}
		return callMethod(jtag, "open", Boolean.class);
	}

	public static synchronized void close() {
		callMethod(jtag, "close");
	}

	public static void reset() {
		callMethod(jtag, "reset");
	}

	public static void flush() {
		callMethod(jtag, "flush");
	}

	public static int writeBytes(int bytes, int data) {
		return callMethod(jtag, "writeBytes",
				arg2(bytes, data), Integer.class);
	}

	public static int readBytes(int bytes, int data) {
		return callMethod(jtag, "readBytes",
				arg2(bytes, data), Integer.class);
	}

	public static int[] read(int bytes) {
		return callMethod(jtag, "read",
				arg1(bytes), int[].class);
	}

	public static int read() {
		return callMethod(jtag, "read", Integer.class);
	}

	public static void shift(int bits, int data) {
		callMethod(jtag, "shift",
				arg2(bits, data));
	}

	public static void shift(int bits, long data) {
		callMethod(jtag, "shift",
				arg2(bits, data));
	}

	/**
	 * Does nothing here; a negative value announces the total number of bits, a positive one the
	 * bits left, and zero means done.
	 */
	protected void progress(int value) {
	}

	/**
	 * data is hex with its last bit at the end. Groups of six digits are sent from the end until
	 * at most 32 bits remain, and the rest goes in one shift. With 40 bits, the last six digits go
	 * by writeBytes and the first four by shift(16, ...).
	 */
	public void shift(int bits, String data) {
		if (bits <= 0)
			return;
		progress(-bits);
		long timer = System.currentTimeMillis() + 1000l;
		int index = data.length();
		while (bits > 32) {
			bits -= 24;
			writeBytes(3, Integer.parseInt(
					data.substring(index - 6, index), 16));
			index -= 6;
			if (System.currentTimeMillis() - timer >= 0) {
				timer += 1000l;
				progress(bits);
			}
		}
		shift(bits, Long.parseLong(data.substring(0, index), 16));
		progress(0);
	}

	public static void state(String from, String to) {
		// Builds a Ruby call with both names as symbols: state("a","b") runs JTAG.state :a,:b.
		runScriptlet("JTAG.state :" + from + ",:" + to);
	}

	public static class JScrollText extends JScrollPane {
		public JScrollText(JTextArea text) {
			super(text);
			this.text = text;
		}

		public JTextArea text;
	};

	public static abstract class GUI extends JTAG implements Runnable {

		public static JFrame frame = null;
		public static JProgressBar bar = null;
		public static JTabbedPane tab = null;
		public static JTextArea text = null;
		public static JPanel rows = null;
		public static JPanel panel = null;

		public static void title(String title) {
			// The window is built only once; later calls just change its title.
			if (frame != null) {
				frame.setTitle(title);
				return;
			}
			frame = new JFrame(title);
			frame.add(bar = new JProgressBar(0, 1), BorderLayout.NORTH);
			frame.add(tab = new JTabbedPane(), BorderLayout.CENTER);
			tab.addTab("Console",
					new JScrollPane(text = new JTextArea(25, 80)));
			text.setFont(new Font("Monospaced", Font.PLAIN, 14));
			((DefaultCaret) text.getCaret())
					.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			text.setLineWrap(true);
			frame.add(rows = new JPanel(), BorderLayout.SOUTH);
			rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
			rows.add(panel = new JPanel());
			frame.setVisible(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// From here on, all Ruby output and error text is appended to the console.
			new JRubyLoader.JRubyWriter() {
				@Override
				public void write(char[] value, int offset, int count)
						throws IOException {
					text.append(new String(value, offset, count));
				}
			};
		}

		public static JTextArea openScratch(String name) {
			JTextArea text = new JTextArea(25, 80);
			text.setFont(new Font("Monospaced", Font.PLAIN, 14));
			if (name == null) {
				name = "*Scratch*";
				text.setText("ReLM.run do\n\t\nend\n");
				// Offset 13 is just after the tab, inside the template's block.
				text.setCaretPosition(13);
			}
			JScrollText c = new JScrollText(text);
			tab.addTab(name, c);
			tab.setSelectedComponent(c);
			text.requestFocus();
			return text;
		}

		public static void openRuby(String filename) {
			int index = tab.indexOfTab(filename);
			if (index >= 0) {
				tab.setSelectedIndex(index);
				return;
			}
			JTextArea text = openScratch(filename);
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					ClassLoader.getSystemResourceAsStream(filename)));
			try {
				while ((line = reader.readLine()) != null) {
					text.append(line + '\n');
				}
				reader.close();
			} catch (IOException e) {
			}
			text.setCaretPosition(0);
			// The recursive call now finds the new tab and selects it.
			openRuby(filename);
		}

		public static void add(final Component component) {
			// Adding before any title call builds the frame with an empty title.
			if (panel == null)
				title("");
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						panel.add(component);
						frame.pack();
					}
				});
			} catch (Exception e) {
			}
		}

		public static void newLine() throws InvocationTargetException,
				InterruptedException {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Later add calls fill this new row below the previous ones.
					rows.add(panel = new JPanel());
				}
			});
		}

		protected void progress(final int value) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (value < 0) {
						bar.setValue(0);
						bar.setMaximum(-value);
					} else {
						// The bar shows bits done: with a maximum of 100 and 40 bits left, it
						// reads 60.
						bar.setValue(bar.getMaximum() - value);
					}
				}
			});
		}

		public abstract void onClick() throws Exception;

		Runnable onStop = new Runnable() {
			@Override
			public void run() {
			}
		};

		boolean disableJTAG = false;

		public void disableJTAG() {
			disableJTAG = true;
		}

		@Override
		public void run() {
			// The message appears only until the script has been loaded once.
			if (!disableJTAG && jtag == null) {
				text.setText("Initializing...\n");
				tab.setSelectedIndex(0);
			}
			if (!disableJTAG && !open()) {
				text.append("Can't open USB-Blaster.\n");
				tab.setSelectedIndex(0);
			} else {
				try {
					onClick();
				} catch (Exception e1) {
					text.append(e1.toString() + '\n');
					e1.printStackTrace();
					tab.setSelectedIndex(0);
				}
				// onClick failures are caught, so close follows them too.
				if (!disableJTAG) {
					close();
				}
			}
			onStop.run();
		}

		/**
		 * Shared by all GUI instances, so starting any task disables every button.
		 */
		static ArrayList<JButton> buttons = new ArrayList<JButton>();

		static void setEnabled(boolean enabled) {
			for (JButton b: buttons) {
				b.setEnabled(enabled);
			}
		}

		Thread thread = null;

		public GUI(final String start, final String stop) {
			final JButton button = new JButton(start);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A second click while the task runs only interrupts its thread; the task has
					// to check for the interrupt itself.
					if (thread != null) {
						thread.interrupt();
						return;
					}
					setEnabled(false);
					thread = new Thread(GUI.this);
					thread.start();
					// The pressed button is re-enabled under the stop label so it can act as the
					// stop control.
					button.setText(stop);
					button.setEnabled(true);
				}
			});
			add(button);
			buttons.add(button);
			onStop = new Runnable() {
				@Override
				public void run() {
					thread = null;
					setEnabled(true);
					button.setText(start);
				}
			};
		}

		/**
		 * This button cannot stop its task; all buttons stay disabled until run finishes.
		 */
		public GUI(String start) {
			final JButton button = new JButton(start);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setEnabled(false);
					new Thread(GUI.this).start();
				}
			});
			add(button);
			buttons.add(button);
			onStop = new Runnable() {
				@Override
				public void run() {
					JTAG.GUI.setEnabled(true);
				}
			};
		}

	}
}
