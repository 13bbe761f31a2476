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
    // repository server in stubs/, reached as the JVM's HTTP proxy
    @Test
    public void downloadsJRubyOnTheFirstStart() throws Exception {
        Path jruby = Path.of(ScriptingContainer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path repository = Files.createTempDirectory(Path.of("target"), "repository");
        Path version = Files.createDirectories(repository.resolve("org/jruby/jruby-complete/9.4.14.0"));
        Files.copy(jruby, version.resolve("jruby-complete-9.4.14.0.jar"));
        Path work = Files.createTempDirectory(Path.of("target"), "first-start");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/RepositoryServer.java", "" + port, repository.toString())
                .inheritIO().start();
        try {
            for (int i = 0;; i++) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException e) {
                    assertTrue(i < 300);
                    Thread.sleep(100);
                }
            }
            String classes = Path.of(JTAG_Demo.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toString();
            Process first = new ProcessBuilder(java, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port, "-cp",
                    classes, "JTAG_Demo").directory(work.toFile()).inheritIO().start();
            boolean ended = first.waitFor(120, TimeUnit.SECONDS);
            first.destroyForcibly();
            assertTrue(ended);
            assertEquals(-1, Files.mismatch(jruby, work.resolve("jruby-complete.jar")));
        } finally {
            server.destroy();
        }
    }
}
