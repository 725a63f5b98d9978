// Stand-in for the survey server, which is not part of this code: it serves the form definitions (FIF)
// and takes the surveys that the phone posts. Run: java stubs/SurveyServer.java PORT FORMS_FILE SUBMISSIONS_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class SurveyServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path forms = Path.of(args[1]);
        Path submissions = Files.createDirectories(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // the phone uses this server as its HTTP proxy, so paths are matched by their ending
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.endsWith("/mobile/FIF/fif.xml")) {
                reply(exchange, 200, Files.readAllBytes(forms));
            } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/mobile/mobile/process.php")) {
                receive(exchange, submissions);
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("survey server stand-in on port " + port);
    }

    static void receive(HttpExchange exchange, Path submissions) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null ? "" : type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte of a photo as one char
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> answers = new LinkedHashMap<>();
        Map<String, String> photos = new LinkedHashMap<>();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            if (headers.contains("form-data;")) {
                answers.put(quoted(headers, "name=\""), content);
            } else if (headers.contains("file;")) {
                photos.put(quoted(headers, "filename=\""), content);
            }
        }
        if (!answers.containsKey("surveyId")) {
            reply(exchange, 400, "surveyId missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path folder = Files.createTempDirectory(submissions, "survey-" + answers.get("surveyId") + "-");
        StringBuilder text = new StringBuilder();
        answers.forEach((name, value) -> text.append(name).append('=').append(value).append('\n'));
        Files.writeString(folder.resolve("answers.txt"), text, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> photo : photos.entrySet()) {
            Files.write(folder.resolve(photo.getKey()), photo.getValue().getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println("survey " + answers.get("surveyId") + " from phone " + answers.get("phoneId") + ": "
                + answers.size() + " answers, " + photos.size() + " photos");
        reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    static String quoted(String headers, String key) {
        int start = headers.indexOf(key) + key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
