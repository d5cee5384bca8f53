/*
 * Stand-in for the outside web sites the crawlers read, which these machines cannot reach, served
 * from files in a data folder: the USPC classification list (/uspc/, from uspc/classes.txt with
 * lines "number<TAB>title" and uspc/<number>.txt with lines "level<TAB>key<TAB>description"), the
 * CPC bulk page (/cpc/Bulk, a "CPC Title List" link for each file in cpc/, served as a zip) and the
 * bulk patent pages (/patents/<year>/, a link for each file in patents/<year>/, served as a zip).
 * Started with the data folder and a port: java StandInSite DATA PORT.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInSite {

    final File data;
    final HttpServer server;

    public StandInSite(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/uspc/", this::uspc);
        server.createContext("/cpc/", this::cpc);
        server.createContext("/patents/", this::patents);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StandInSite(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("[INFO] Stand-in sites at http://localhost:" + args[1] + "/ from " + args[0]);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The list of classes, and each class page of subclass tables. */
    void uspc(HttpExchange exchange) throws IOException {
        String name = last(exchange);
        StringBuilder page = new StringBuilder("<html><body>");
        if (name.equals("selectnumwithtitle.htm")) {
            page.append("<table><tr><th>Class</th><th>Schedule</th><th>Number</th><th>Title</th></tr>");
            List<String> classes = lines(new File(data, "uspc/classes.txt"));
            for (int i = 0; i < classes.size(); i++) {
                String[] row = classes.get(i).split("\t");
                page.append("<tr bgcolor=\"#").append(i % 2 == 0 ? "ffffff" : "eeeeee").append("\"><td><a style=\"display:block\" href=\"sched")
                        .append(row[0]).append(".htm\">Class</a></td><td>Schedule</td><td>").append(row[0]).append("</td><td>")
                        .append(escape(row[1])).append("</td></tr>");
            }
            page.append("</table>");
        } else if (name.startsWith("sched") && new File(data, "uspc/" + name.substring(5).replace(".htm", ".txt")).isFile()) {
            for (String line : lines(new File(data, "uspc/" + name.substring(5).replace(".htm", ".txt")))) {
                String[] row = line.split("\t");
                page.append("<table><tbody><tr><td></td><td></td><td></td><td><a href=\"#").append(escape(row[1])).append("\">")
                        .append(escape(row[1])).append("</a></td><td>").append(row[0].equals("0") ? "" : "<img src=\"" + row[0] + ".gif\">")
                        .append(escape(row[2])).append("</td></tr></tbody></table>");
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The CPC bulk page and its title lists. */
    void cpc(HttpExchange exchange) throws IOException {
        String name = last(exchange);
        if (name.equals("Bulk")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Bulk</h1>");
            for (String file : names(new File(data, "cpc"))) {
                page.append("<p><a href=\"").append(file).append(".zip\">CPC Title List ").append(escape(file)).append("</a></p>");
            }
            send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            zip(exchange, new File(data, "cpc/" + name.replace(".zip", "")));
        }
    }

    /** Each year's page of bulk files, and the files. */
    void patents(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File year = new File(data, "patents/" + path[2]);
        if (path.length == 3) {
            StringBuilder page = new StringBuilder("<html><body><h1>" + escape(path[2]) + "</h1>");
            for (String file : names(year)) {
                page.append("<p><a href=\"").append(file).append(".zip\">").append(escape(file)).append(".zip</a></p>");
            }
            send(exchange, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            zip(exchange, new File(year, path[3].replace(".zip", "")));
        }
    }

    /** Sends the file packed in a zip of its own name, as a download. */
    void zip(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + ".zip\"");
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    static String last(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static List<String> lines(File file) throws IOException {
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    static List<String> names(File folder) {
        String[] names = folder.list();
        if (names == null) {
            return List.of();
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type.startsWith("text") ? type + "; charset=UTF-8" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
