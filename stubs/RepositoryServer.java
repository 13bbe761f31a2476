// Stand-in for the Maven repository server that JRubyLoader downloads JRuby from over HTTPS:
// an HTTPS proxy on 127.0.0.1 that answers each CONNECT itself, with a certificate for the
// host asked for, signed by a CA of its own, and serves a repository folder (only the path
// counts). A maven-metadata.xml is made from the version folders beside it. keytool makes the
// CA and the certificates; the CA's certificate goes to TRUSTSTORE (password changeit), which
// the client takes as its trust store.
// Run: java stubs/RepositoryServer.java PORT FOLDER TRUSTSTORE
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RepositoryServer {

    static final char[] PASSWORD = "changeit".toCharArray();
    static final Map<String, SSLContext> contexts = new HashMap<>();
    static Path keystore;

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[1]);
        keystore = Files.createTempDirectory("repository-server").resolve("keys.p12");
        keytool("-genkeypair", "-keyalg", "RSA", "-alias", "ca", "-dname", "CN=RepositoryServer CA", "-ext", "bc:c");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("ca", KeyStore.getInstance(keystore.toFile(), PASSWORD).getCertificate("ca"));
        try (OutputStream out = Files.newOutputStream(Path.of(args[2]))) {
            trust.store(out, PASSWORD);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                try (socket) {
                    String host = head(socket.getInputStream()).split("\\s+")[1].split(":")[0];
                    // Any request head gets this reply, whatever its method, and the port asked
                    // for is never used.
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    Socket tls = context(host).getSocketFactory().createSocket(socket, null, true);
                    String path = URI.create(head(tls.getInputStream()).split("\\s+")[1]).getPath();
                    Path file = root.resolve(path.substring(1));
                    byte[] body = null;
                    if (Files.isRegularFile(file))
                        body = Files.readAllBytes(file);
                    else if (file.endsWith("maven-metadata.xml") && Files.isDirectory(file.getParent()))
                        body = metadata(file.getParent());
                    OutputStream out = tls.getOutputStream();
                    // Only one request is answered on each connection, and the method is not
                    // checked, so a HEAD would also get the body, unlike a standard HTTP server.
                    out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                            + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes());
                    if (body != null)
                        out.write(body);
                    out.flush();
                    tls.close();
                } catch (Exception e) {
                    System.err.println("RepositoryServer: " + e);
                }
            }).start();
        }
    }

    // A request's head, up to the empty line that ends it
    static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0)
                throw new EOFException("no request");
            head.append((char) c);
        }
        return head.toString();
    }

    // The server side of TLS for a host, with a certificate for it made on the first CONNECT
    static synchronized SSLContext context(String host) throws Exception {
        if (!contexts.containsKey(host)) {
            Path request = Files.createTempFile("request", ".csr"), reply = Files.createTempFile("reply", ".crt");
            keytool("-genkeypair", "-keyalg", "RSA", "-alias", host, "-dname", "CN=" + host);
            keytool("-certreq", "-alias", host, "-file", request.toString());
            keytool("-gencert", "-alias", "ca", "-ext", "san=dns:" + host, "-infile", request.toString(), "-outfile",
                    reply.toString());
            keytool("-importcert", "-alias", host, "-file", reply.toString());
            KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(PASSWORD);
            KeyStore one = KeyStore.getInstance("PKCS12");
            one.load(null);
            one.setEntry(host, KeyStore.getInstance(keystore.toFile(), PASSWORD).getEntry(host, protection), protection);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(one, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            contexts.put(host, context);
        }
        return contexts.get(host);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool")
                .toString(), "-keystore", keystore.toString(), "-storepass", new String(PASSWORD), "-noprompt"));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IOException("keytool failed: " + command);
    }

    static byte[] metadata(Path artifact) throws IOException {
        List<String> versions;
        try (Stream<Path> files = Files.list(artifact)) {
            versions = files.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .sorted(Comparator.comparing(Version::parse)).collect(Collectors.toList());
        }
        if (versions.isEmpty())
            return null;
        // This metadata has only release and versions, without the groupId, artifactId, latest and
        // lastUpdated elements that a Maven repository's metadata carries; versions are ordered by
        // ModuleDescriptor.Version, not by Maven's rules.
        return ("<metadata><versioning><release>" + versions.get(versions.size() - 1) + "</release><versions>"
                + versions.stream().map(v -> "<version>" + v + "</version>").collect(Collectors.joining())
                + "</versions></versioning></metadata>\n").getBytes();
    }
}
