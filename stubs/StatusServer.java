// A stand-in for the programme's status web service, which can't be had here. It answers
// GET /consulta?nis=<digits> from an editable data file, re-read on every request, so a status
// edited there shows on the next sync. An unknown NIS gets 404 and a "not found" page.
//
// Run from the project root: java stubs/StatusServer.java [port] [dataFile]
// (defaults: 18089 and stubs/status-data.txt). The app's address is R.string.statusServiceUrl.
//
// Data file, one field per "|", blank lines and lines starting with # skipped:
//   R|nis|name|programme|status          starts a responsible
//   B|name|birth date|status|city|state  a beneficiary of the responsible above
//   P|month|value                        a payment to the responsible above
//
// Answer for a known NIS (the importer reads it by its tags):
//   <html><body>
//   <responsible><nis/><name/><program/><status/></responsible>
//   <beneficiary><name/><birthdate/><status/><city/><state/></beneficiary>   (one per beneficiary)
//   <payment><month/><value/></payment>                                      (one per payment)
//   </body></html>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class StatusServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/status-data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/consulta", exchange -> answer(exchange, data));
        server.start();
        System.out.println("Status stand-in on http://127.0.0.1:" + port + "/consulta?nis= reading " + data.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException
    {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String nis = query.startsWith("nis=") ? query.substring(4) : "";
        String page = find(Files.readAllLines(data, StandardCharsets.UTF_8), nis);
        int code = 200;

        if (page == null)
        {
            code = 404;
            page = "<html><body><error>NIS não encontrado</error></body></html>\n";
        }

        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);

        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * The page for the responsible with that NIS, or null when the file has none.
     */
    private static String find(List<String> lines, String nis)
    {
        StringBuilder page = null;

        for (String line : lines)
        {
            String[] f = line.split("\\|");

            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();

            if (f[0].isEmpty() || f[0].startsWith("#")) continue;

            if (f[0].equals("R"))
            {
                // the next responsible ends the one found
                if (page != null) break;
                if (! f[1].equals(nis)) continue;

                page = new StringBuilder("<html><body>\n");
                page.append("<responsible><nis>").append(f[1]).append("</nis><name>").append(f[2])
                    .append("</name><program>").append(f[3]).append("</program><status>").append(f[4])
                    .append("</status></responsible>\n");
            }
            else if (page != null && f[0].equals("B"))
            {
                page.append("<beneficiary><name>").append(f[1]).append("</name><birthdate>").append(f[2])
                    .append("</birthdate><status>").append(f[3]).append("</status><city>").append(f[4])
                    .append("</city><state>").append(f[5]).append("</state></beneficiary>\n");
            }
            else if (page != null && f[0].equals("P"))
            {
                page.append("<payment><month>").append(f[1]).append("</month><value>").append(f[2])
                    .append("</value></payment>\n");
            }
        }

        return page == null ? null : page.append("</body></html>\n").toString();
    }
}
