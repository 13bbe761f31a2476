/*
 * Provides the program with one shared JRuby scripting container. The static initializer first
 * checks whether the container class can be loaded. If it cannot, it downloads the latest release
 * jar next to the running jar, verifies its SHA-1, launches a new JVM on the running jar and
 * exits. Once loading succeeds, the container is created. The static wrappers forward script runs
 * and method calls to it, and JRubyWriter subclasses redirect its output.
 */
package info.relm;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jruby.embed.ScriptingContainer;

public class JRubyLoader {

	/**
	 * Stays null until the static initializer has run to its end; every wrapper below relies on
	 * it.
	 */
	static ScriptingContainer container = null;

	static {
		try {
			ClassLoader.getSystemClassLoader().loadClass(
					"org.jruby.embed.ScriptingContainer");
		} catch (Exception e) {
			do {
				JFrame frame = new JFrame(
						"Loading jruby-complete.jar - Close to Cancel");
				JLabel label = new JLabel();
				label.setFont(new Font("Serif", Font.PLAIN, 50));
				frame.add(label, BorderLayout.CENTER);
				long time = System.currentTimeMillis() + 1000l;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Makes the parser reject any metadata that carries a DOCTYPE declaration.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					String v = factory
							.newDocumentBuilder()
							.parse("https://repository.codehaus.org/org/jruby/jruby-complete/maven-metadata.xml")
							.getElementsByTagName("release").item(0)
							.getTextContent();
					URL url = new URL(
							"https://repository.codehaus.org/org/jruby/jruby-complete/"
									+ v
									+ "/jruby-complete-"
									+ v
									+ ".jar");
					URLConnection conn = url.openConnection();
					int clen = conn.getContentLength();
					JProgressBar bar = new JProgressBar(0, clen);
					frame.add(bar, BorderLayout.SOUTH);
					final InputStream in = conn.getInputStream();
					// Treats the whole class path as a single jar file; the download is saved in
					// that jar's directory.
					final File jar = new File(
							System.getProperty("java.class.path"))
							.getAbsoluteFile();
					final File file = new File(jar.getParentFile(),
							"jruby-complete.jar");
					final FileOutputStream out = new FileOutputStream(file,
							false);
					// Closing the window cancels the download: the streams are closed, the partial
					// file is deleted and the JVM stops.
					frame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent w) {
							try {
								out.close();
								file.delete();
								in.close();
							} catch (Exception e) {
							}
							System.exit(0);
						}
					});
					MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
					byte b[] = new byte[512];
					int len, sum = 0;
					while ((len = in.read(b)) >= 0) {
						out.write(b, 0, len);
						sha1.update(b, 0, len);
						// A read that fills the buffer doubles it, so 512 grows to 1024, then
						// 2048, while data keeps coming.
						if (len == b.length) {
							b = new byte[len << 1];
						}
						sum += len;
						// Progress is redrawn at most once a second, and the frame only appears
						// after the first second, so short downloads never show it.
						if (System.currentTimeMillis() > time) {
							time += 1000l;
							label.setText(" Loading JRuby... " + (sum >> 10)
									+ " / " + (clen >> 10) + " KiB ");
							bar.setValue(sum);
							frame.pack();
							frame.setVisible(true);
						}
					}
					out.close();
					in.close();
					// Run the jar only when it is the one the repository lists
					if (!new String(new URL(url + ".sha1").openStream()
							.readAllBytes()).trim().split("\\s+")[0]
							.equalsIgnoreCase(HexFormat.of().formatHex(sha1.digest()))) {
						file.delete();
						throw new IOException("SHA-1 mismatch: " + url);
					}
					// The running jar is started again in a new JVM, and this one exits after the
					// block.
					Runtime.getRuntime()
							.exec(new String[] { "java", "-jar", jar.getPath() });
				} catch (Exception e1) {
					// error rethrows, so a failure leaves the static initializer and the exit
					// below runs only after a successful relaunch.
					error(e1);
				}
			} while (false);
			System.exit(0);
		}
		container = new ScriptingContainer();
	}

	/**
	 * Shows the exception in a modal dialog, then wraps it and throws; the declared return value
	 * is never produced.
	 */
	static Object error(Exception e) {
		JOptionPane.showMessageDialog(null, e);
		throw new RuntimeException(e);
	}

	public abstract static class JRubyWriter extends Writer {
		/**
		 * Each new instance replaces the container's output and error streams, so the latest
		 * writer receives all script output.
		 */
		public JRubyWriter() {
			container.setOutput(this);
			container.setError(this);
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

	}

	public static void setLoadPaths(List<String> paths) {
		container.setLoadPaths(paths);
	}

	public static Object runScriptlet(InputStream istream, String filename) {
		return container.runScriptlet(istream, filename);
	}

	public static Object runScriptlet(String script) {
		return container.runScriptlet(script);
	}

	public static Object callMethod(Object receiver, String methodName) {
		// Passes an empty argument array for methods that take none.
		return container.callMethod(receiver, methodName, new Object[0]);
	}

	public static Object callMethod(Object receiver, String methodName,
			Object[] args) {
		return container.callMethod(receiver, methodName, args);
	}

	public static <T> T callMethod(Object receiver, String methodName,
			Class<T> returnType) {
		return container.callMethod(receiver, methodName, returnType);
	}

	public static <T> T callMethod(Object receiver, String methodName,
			Object[] args, Class<T> returnType) {
		return container.callMethod(receiver, methodName, args, returnType);
	}

}
