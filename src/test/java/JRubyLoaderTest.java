/*
 * Checks that a program started without JRuby on its class path fetches the JRuby jar over HTTPS.
 * It serves a copy of the test's own JRuby jar from a temporary repository through
 * RepositoryServer, run as a separate JVM. It then runs JTAG_Demo in another JVM and compares the
 * downloaded file byte for byte with the original. The server must be accepting connections before
 * the program starts, and it is killed in the finally block because it never exits on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jruby.embed.ScriptingContainer;
import org.junit.Test;

public class JRubyLoaderTest {

    // The first start without JRuby downloads jruby-complete.jar through the stand-in for the
    // repository server in stubs/, reached as the JVM's HTTPS proxy, and checks it against the
    // repository's SHA-1; the jar lands beside the program's classes, not in the working folder
    @Test
    public void downloadsJRubyOnTheFirstStart() throws Exception {
        // The jar or folder on this test's class path that holds ScriptingContainer is the file
        // that gets served and that the download must match.
        Path jruby = Path.of(ScriptingContainer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path repository = Files.createTempDirectory(Path.of("target"), "repository");
        Path version = Files.createDirectories(repository.resolve("org/jruby/jruby-complete/9.4.14.0"));
        Files.copy(jruby, version.resolve("jruby-complete-9.4.14.0.jar"));
        // This expects a .sha1 file beside that jar, as a Maven local repository keeps one, and
        // publishes it under the name the checksum is fetched by.
        Files.copy(jruby.resolveSibling(jruby.getFileName() + ".sha1"), version.resolve("jruby-complete-9.4.14.0.jar.sha1"));
        Path work = Files.createTempDirectory(Path.of("target"), "first-start");
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed at once so the server can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // This is made absolute because the program runs with work as its folder while the server
        // runs in this one; the server writes the trust store here.
        Path truststore = work.toAbsolutePath().resolve("stand-in.p12");
        Process server = new ProcessBuilder(java, "stubs/RepositoryServer.java", "" + port, repository.toString(),
                truststore.toString()).inheritIO().start();
        try {
            // RepositoryServer writes the trust store before it listens, so the first accepted
            // connection also means the trust store exists; this polls up to 300 × 100 ms, about
            // 30 s.
            for (int i = 0;; i++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException e) {
                    assertTrue(i < 300);
                    Thread.sleep(100);
                }
            }
            Path program = Files.createTempDirectory(Path.of("target"), "program");
            Path classes = Files.createSymbolicLink(program.toAbsolutePath().resolve("classes"),
                    Path.of(JTAG_Demo.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            // The class path holds only the program's classes, so JRuby is missing and must be
            // downloaded.
            Process first = new ProcessBuilder(java, "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + port,
                    "-Djavax.net.ssl.trustStore=" + truststore, "-Djavax.net.ssl.trustStorePassword=changeit", "-cp",
                    classes.toString(), "JTAG_Demo").directory(work.toFile()).inheritIO().start();
            boolean ended = first.waitFor(120, TimeUnit.SECONDS);
            // This ends the process even if it timed out, so a hung program does not outlive the
            // test.
            first.destroyForcibly();
            assertTrue(ended);
            // Files.mismatch gives -1 only when both files are identical.
            assertEquals(-1, Files.mismatch(jruby, program.resolve("jruby-complete.jar")));
            assertTrue(Files.notExists(work.resolve("jruby-complete.jar")));
        } finally {
            server.destroy();
        }
    }
}
