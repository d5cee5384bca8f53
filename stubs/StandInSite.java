/*
 * Stand-in for the outside web sites the crawlers read, which these machines cannot reach, served
 * from files in a data folder: the USPC classification list (/uspc/, from uspc/classes.txt with
 * lines "number<TAB>title", a row without a title cell where the title is left out, and
 * uspc/<number>.txt with lines "level<TAB>key<TAB>description", a table without rows for a blank
 * line), the CPC bulk page (/cpc/Bulk, a "CPC Title List" link for each file in cpc/, served as a
 * zip) and the bulk patent pages (/patents/<year>/, a link for each file in patents/<year>/, served
 * as a zip, stalling halfway for pause milliseconds as a large file on a slow line does), and Web
 * of Science (/wos/): a sign-in that takes any account (a stand-in for a sign-in service) and
 * offers to establish a new session when an earlier one exists, the advanced search matched
 * against the records of wos/records.tsv (a header of field tags, a record a line), the refine by
 * publication year, the Marked List and its export as an .xls, with the search, the refined years
 * and the Marked List kept per browser.
 * Started with the data folder and a port: java StandInSite DATA PORT.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInSite {

    final File data;
    final HttpServer server;
    /** Milliseconds each bulk patent file stalls halfway; 0, the default, sends it at once. */
    volatile long pause;

    public StandInSite(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/uspc/", this::uspc);
        server.createContext("/cpc/", this::cpc);
        server.createContext("/patents/", this::patents);
        server.createContext("/wos/", this::wos);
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
                        .append(row[0]).append(".htm\">Class</a></td><td>Schedule</td><td>").append(row[0]).append("</td>")
                        .append(row.length > 1 ? "<td>" + escape(row[1]) + "</td>" : "").append("</tr>");
            }
            page.append("</table>");
        } else if (name.startsWith("sched") && new File(data, "uspc/" + name.substring(5).replace(".htm", ".txt")).isFile()) {
            for (String line : lines(new File(data, "uspc/" + name.substring(5).replace(".htm", ".txt")))) {
                String[] row = line.split("\t");
                if (line.isBlank()) {
                    page.append("<table><tbody></tbody></table>");
                    continue;
                }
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
            zip(exchange, new File(data, "cpc/" + name.replace(".zip", "")), 0);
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
            zip(exchange, new File(year, path[3].replace(".zip", "")), pause);
        }
    }

    /** The export column of each field tag of the records file, in the layout WOSImporter reads. */
    static final Map<String, Integer> COLUMNS = new LinkedHashMap<>();
    static {
        String[] tags = {"AU", "TI", "SO", "DT", "DE", "ID", "AB", "C1", "FU", "FX", "NR", "TC", "U1", "U2", "PU", "PI", "PA", "PD", "PY", "PG", "WC", "SC", "DI"};
        int[] columns = {5, 8, 9, 13, 19, 20, 21, 22, 27, 28, 30, 31, 32, 33, 35, 36, 37, 43, 44, 57, 58, 59, 61};
        for (int i = 0; i < tags.length; i++) {
            COLUMNS.put(tags[i], columns[i]);
        }
    }
    static final List<Integer> NUMBERS = List.of(30, 31, 32, 33, 44, 57);
    /** The fields each search tag looks in; a plain term looks in all. */
    static final Map<String, List<String>> SEARCHED = Map.of("TS", List.of("TI", "AB", "DE", "ID"), "SU", List.of("SC"), "WC", List.of("WC"),
            "AU", List.of("AU"), "TI", List.of("TI"), "PY", List.of("PY"), "DO", List.of("DI"));
    static final int PAGE = 10;

    /** One browser's search, refined years and Marked List. */
    static class Session {
        String query = "";
        TreeSet<String> years = new TreeSet<>();
        List<Map<String, String>> marked = new ArrayList<>();
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    int exports;

    void wos(HttpExchange exchange) throws IOException {
        String name = last(exchange);
        Map<String, String> form = form(exchange);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Session session = cookie == null ? null : sessions.get(cookie.replaceAll(".*WOSSESSION=(\\w+).*", "$1"));
        String back = "<a title=\"Back to Search\" href=\"search\">Back</a> <a title=\"Marked List\" href=\"marked\">Marked List</a> "
                + "<a title=\"Results\" href=\"results\">Results</a>";
        if (name.equals("session")) {
            String id = String.valueOf(sessions.size() + 1);
            sessions.put(id, new Session());
            exchange.getResponseHeaders().add("Set-Cookie", "WOSSESSION=" + id + "; Path=/wos");
            if (id.equals("1")) {
                redirect(exchange, "search");
            } else {
                page(exchange, "Web of Science", "<a href=\"search\">continue and establish a new session</a>");
            }
        } else if (session == null) {
            page(exchange, "Web of Science - Please Sign In to Access Web of Science", "<form><input name=\"username\">"
                    + "<input name=\"password\" type=\"password\"></form><a class=\"no-focus-style\" href=\"session\">Sign In</a>");
        } else if (name.equals("advanced")) {
            page(exchange, "Web of Science", "<form action=\"history\"><textarea class=\"Adv_formBoxesSearch\" name=\"query\"></textarea>"
                    + "<button id=\"search-button\" type=\"submit\">Search</button></form>");
        } else if (name.equals("history")) {
            session.query = form.getOrDefault("query", "");
            session.years.clear();
            page(exchange, "Web of Science", "<p>" + escape(session.query) + ": <a id=\"hitCount\" href=\"results\">"
                    + results(session.query, session.years).size() + "</a></p>" + back);
        } else if (name.equals("refine")) {
            session.years.clear();
            for (String year : form.getOrDefault("year", "").split(",")) {
                session.years.add(year.replace("PublicationYear_", ""));
            }
            redirect(exchange, "results");
        } else if (name.equals("mark")) {
            List<Map<String, String>> results = results(session.query, session.years);
            int to = Math.min(Integer.parseInt(form.get("markTo").trim()), results.size());
            for (int i = Integer.parseInt(form.get("markFrom").trim()); i <= to; i++) {
                if (!session.marked.contains(results.get(i - 1))) {
                    session.marked.add(results.get(i - 1));
                }
            }
            redirect(exchange, "results");
        } else if (name.equals("results")) {
            List<Map<String, String>> results = results(session.query, session.years);
            TreeSet<String> years = new TreeSet<>();
            for (Map<String, String> record : results(session.query, new TreeSet<>())) {
                years.add(record.getOrDefault("PY", ""));
            }
            int pages = Math.max(1, (results.size() + PAGE - 1) / PAGE);
            int current = Math.min(pages, Math.max(1, Integer.parseInt(form.getOrDefault("page", "1").trim())));
            StringBuilder body = new StringBuilder("<a id=\"PublicationYear\" href=\"#\" onclick=\"document.getElementById('years')"
                    + ".style.display='block';return false;\">Publication Years</a><form id=\"years\" action=\"refine\" style=\"display:none\">");
            for (String year : years) {
                body.append("<label><input type=\"checkbox\" name=\"year\" value=\"PublicationYear_").append(escape(year)).append("\">")
                        .append(escape(year)).append("</label>");
            }
            body.append("<button title=\"Refine\" type=\"submit\">Refine</button></form><p>Page <span id=\"pageCount.top\">").append(pages)
                    .append("</span></p><form action=\"results\"><input name=\"page\" value=\"").append(current).append("\"></form>");
            for (int i = (current - 1) * PAGE; i < Math.min(results.size(), current * PAGE); i++) {
                body.append("<div class=\"search-results-number-align\">").append(i + 1).append(".</div><p>")
                        .append(escape(results.get(i).getOrDefault("TI", ""))).append("</p>");
            }
            body.append("<span class=\"onload-secondary-button\" onclick=\"document.getElementById('mark').style.display='block'\">"
                    + "Add to Marked List</span><form id=\"mark\" action=\"mark\" style=\"display:none\"><input type=\"radio\" "
                    + "id=\"numberOfRecordsRange\" name=\"range\"><input id=\"markFrom\" name=\"markFrom\"><input id=\"markTo\" name=\"markTo\">"
                    + "<button class=\"onload-primary-button\" type=\"submit\">Add</button></form>").append(back);
            page(exchange, "Web of Science Results", body.toString());
        } else if (name.equals("marked")) {
            page(exchange, "Marked List", "<input type=\"checkbox\" id=\"value(select_All)\"><input type=\"checkbox\" id=\"CONFERENCE_INFO_fields\">"
                    + "<span class=\"umlProdListText\">" + session.marked.size() + " total records on the Marked List</span>"
                    + "<form action=\"export\"><input id=\"markFrom\" name=\"markFrom\"><input id=\"markTo\" name=\"markTo\">"
                    + "<input type=\"radio\" id=\"record_select_type_range\" name=\"type\"><button type=\"button\" title=\"Excel\">Excel</button>"
                    + "<button type=\"submit\" name=\"saveToExcel\">Export</button></form><button class=\"snowplow-wos-markedlist-clear-click\" "
                    + "onclick=\"if (confirm('Clear the Marked List?')) location.href='clear';\">Clear</button>" + back);
        } else if (name.equals("export")) {
            int to = Math.min(Integer.parseInt(form.get("markTo").trim()), session.marked.size());
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"savedrecs" + (++exports) + ".xls\"");
            send(exchange, 200, "application/vnd.ms-excel", xls(session.marked.subList(Integer.parseInt(form.get("markFrom").trim()) - 1, to)));
        } else if (name.equals("clear")) {
            session.marked.clear();
            redirect(exchange, "marked");
        } else {
            page(exchange, "Web of Science", "<a title=\"Advanced Search\" href=\"advanced\">Advanced Search</a>");
        }
    }

    /** The records of the search, in the order of the file, within the refined years if any. */
    List<Map<String, String>> results(String query, TreeSet<String> years) throws IOException {
        List<String> lines = lines(new File(data, "wos/records.tsv"));
        List<Map<String, String>> results = new ArrayList<>();
        String[] header = lines.isEmpty() ? new String[0] : lines.get(0).split("\t");
        for (int r = 1; r < lines.size(); r++) {
            Map<String, String> record = new HashMap<>();
            String[] cells = lines.get(r).split("\t");
            for (int c = 0; c < header.length && c < cells.length; c++) {
                record.put(header[c], cells[c]);
            }
            if (matches(query, record) && (years.isEmpty() || years.contains(record.get("PY")))) {
                results.add(record);
            }
        }
        return results;
    }

    /** Clauses joined by AND must all match, terms joined by OR one of them; TAG=(term) looks in that tag's fields. */
    static boolean matches(String query, Map<String, String> record) {
        // Only AND and OR are split here, with no grouping by parentheses, and a term matches as a
        // substring anywhere in a field, so "steel" also finds "steelmaking". The real Web of
        // Science advanced search also takes NOT, NEAR and SAME and matches whole words unless a
        // term carries a wildcard.
        for (String clause : query.split("(?i)\\s+AND\\s+")) {
            boolean any = false;
            for (String term : clause.split("(?i)\\s+OR\\s+")) {
                String tag = term.matches("\\s*\\(*\\s*[A-Za-z]{2}\\s*=.*") ? term.substring(0, term.indexOf('=')).replaceAll("[\\s(]", "").toUpperCase() : "";
                String value = term.substring(term.indexOf('=') + 1).replaceAll("[()\"']", "").trim().toLowerCase();
                for (Map.Entry<String, String> field : record.entrySet()) {
                    if ((tag.isEmpty() || SEARCHED.getOrDefault(tag, List.of(tag)).contains(field.getKey())) && field.getValue().toLowerCase().contains(value)) {
                        any = true;
                    }
                }
            }
            if (!any) {
                return false;
            }
        }
        return !query.isBlank();
    }

    /** The records as an export sheet: a header row, then a row a record with every column. */
    static byte[] xls(List<Map<String, String>> records) throws IOException {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFRow header = workbook.createSheet("savedrecs").createRow(0);
        for (Map.Entry<String, Integer> column : COLUMNS.entrySet()) {
            header.createCell(column.getValue()).setCellValue(column.getKey());
        }
        for (int r = 0; r < records.size(); r++) {
            HSSFRow row = workbook.getSheetAt(0).createRow(r + 1);
            for (int c = 0; c < 62; c++) {
                row.createCell(c).setCellValue("");
            }
            for (Map.Entry<String, Integer> column : COLUMNS.entrySet()) {
                String value = records.get(r).getOrDefault(column.getKey(), "");
                if (NUMBERS.contains(column.getValue())) {
                    row.getCell(column.getValue()).setCellValue(value.isEmpty() ? 0 : Double.parseDouble(value));
                } else {
                    row.getCell(column.getValue()).setCellValue(value);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        return bytes.toByteArray();
    }

    /** The query's fields; a name given more than once holds its values joined by commas. */
    static Map<String, String> form(HttpExchange exchange) {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            form.merge(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8), value, (a, b) -> a + "," + b);
        }
        return form;
    }

    static void page(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html", ("<html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /** Sends the file packed in a zip of its own name, as a download that stalls halfway for stall milliseconds. */
    void zip(HttpExchange exchange, File file, long stall) throws IOException {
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
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        byte[] body = bytes.toByteArray();
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            Thread.sleep(stall);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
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
