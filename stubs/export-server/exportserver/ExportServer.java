// Stand-in for the memorial export server, which can't be had here: a small HTTPS server on this machine
// (127.0.0.1:443) serving GET /app/memorial/{hallId}/export from a data folder of its own. It checks the
// Bearer token against the hall's owner (401 unknown or missing token, 404 no such hall, 403 not the
// owner) and answers the hall's files zipped, as application/zip with the length declared. Its key and
// trust come from the javax.net.ssl.* settings; the README says how to start it.
package exportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public class ExportServer implements HttpHandler {
    public static final String CONTEXT = "/app/memorial/";
    private static final Pattern EXPORT = Pattern.compile(CONTEXT + "([0-9]+)/export");
    private final Path data;
    private final Properties users;
    private final Properties halls;

    public ExportServer(Path data) throws IOException {
        this.data = data;
        users = load(data.resolve("users.properties"));
        halls = load(data.resolve("halls.properties"));
    }

    public static HttpsServer start(Path data) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(CONTEXT, new ExportServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/export-server/data"));
        System.out.println("export server stand-in on https://127.0.0.1:443" + CONTEXT);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher export = EXPORT.matcher(exchange.getRequestURI().getPath());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String user = authorization != null && authorization.startsWith("Bearer ")
                    ? users.getProperty(authorization.substring(7)) : null;
            String owner = export.matches() ? halls.getProperty(export.group(1)) : null;
            int status = user == null ? 401 : owner == null ? 404 : owner.equals(user) ? 200 : 403;
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] archive = zip(data.resolve("halls").resolve(export.group(1)));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive);
        } finally {
            exchange.close();
        }
    }

    private static byte[] zip(Path hall) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(hall)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(hall.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }
}
