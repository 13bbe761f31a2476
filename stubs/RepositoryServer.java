// Stand-in for the Maven repository server that JRubyLoader downloads JRuby from: serves a
// repository folder over HTTP on 127.0.0.1 to requests sent to it as to an HTTP proxy
// (only the path counts). A maven-metadata.xml is made from the version folders beside it.
// Run: java stubs/RepositoryServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RepositoryServer {

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = null;
            if (Files.isRegularFile(file))
                body = Files.readAllBytes(file);
            else if (file.endsWith("maven-metadata.xml") && Files.isDirectory(file.getParent()))
                body = metadata(file.getParent());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static byte[] metadata(Path artifact) throws IOException {
        List<String> versions;
        try (Stream<Path> files = Files.list(artifact)) {
            versions = files.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .sorted(Comparator.comparing(Version::parse)).collect(Collectors.toList());
        }
        if (versions.isEmpty())
            return null;
        return ("<metadata><versioning><release>" + versions.get(versions.size() - 1) + "</release><versions>"
                + versions.stream().map(v -> "<version>" + v + "</version>").collect(Collectors.joining())
                + "</versions></versioning></metadata>\n").getBytes();
    }
}
