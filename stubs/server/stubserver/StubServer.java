// Stands in for the panel's servers (API, campaign check, translation rules), which can't be had
// here. Serves on 127.0.0.1 only; every reply is computed from the request and the files in the
// data directory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final long TOKEN_SECONDS = 86400;

    private record Reply(int status, String type, String body) {}

    private final File dataDir;
    /** Issued tokens and when each expires (epoch millis). */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Every bidc handed out with a question set. */
    private final Set<String> bidcs = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
                case "POST /api/AccessToken" -> token(ex);
                case "GET /api/Demos" -> authorized(ex) ? questions(ex) : unauthorized();
                case "POST /api/Demos" -> authorized(ex) ? submit(ex) : unauthorized();
                case "POST /api/demoValidation" -> authorized(ex) ? validate(ex) : unauthorized();
                case "GET /CampaignCheck.aspx" -> campaignCheck(ex);
                case "GET /rules" -> rules(ex);
                default -> new Reply(404, TEXT, "Not found");
            };
        } catch (IllegalArgumentException | SAXException e) {
            reply = new Reply(400, TEXT, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = new Reply(500, TEXT, e.toString());
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // POST /api/AccessToken: form grant_type=password&username=..&password=..
    private Reply token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Any non-empty username and password get a token here, because nothing checks them
        // against stored accounts; an OAuth 2.0 password grant is defined to reject credentials
        // that do not match an account, with an invalid_grant error.
        if (!"password".equals(form.get("grant_type")) || isEmpty(form.get("username")) || isEmpty(form.get("password"))) {
            return new Reply(400, JSON, "{\"error\":\"invalid_request\"}");
        }
        String token = randomHex(16);
        tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        // Values stay free of ',' and ':', which the app's reply parser splits on.
        return new Reply(200, JSON, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":" + TOKEN_SECONDS + "}");
    }

    // GET /api/Demos: the question-set template with the request's country and language and a fresh bidc.
    private Reply questions(HttpExchange ex) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Locale locale = Locale.forLanguageTag(query.getOrDefault("language", ""));
        Document doc = builder().parse(new File(dataDir, "questions.xml"));
        doc.setXmlStandalone(true);
        NodeList sets = doc.getElementsByTagName("questionset");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            String bidc = randomDigits(12);
            bidcs.add(bidc);
            set.setAttribute("bidc", bidc);
            set.setAttribute("country", query.getOrDefault("country", ""));
            set.setAttribute("languageid", locale.toLanguageTag());
            set.setAttribute("languagename", locale.getDisplayLanguage(Locale.ENGLISH));
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return new Reply(200, "application/xml; charset=utf-8", out.toString());
    }

    // POST /api/demoValidation: each response against its rule in validation.properties.
    private Reply validate(HttpExchange ex) throws Exception {
        Properties rules = properties("validation.properties");
        NodeList responses = parseXml(ex.getRequestBody()).getElementsByTagName("response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String key = response.getAttribute("key");
            String pattern = rules.getProperty(key + ".pattern");
            if (pattern != null && !response.getTextContent().matches(pattern)) {
                String message = rules.getProperty(key + ".message", "Invalid answer");
                // A terminating rule takes the answer ("1") and ends the survey.
                return Boolean.parseBoolean(rules.getProperty(key + ".terminate"))
                        ? result("1", message, ",\"TriggerTermination\":true")
                        : result("0", message, "");
            }
        }
        return result("1", "OK", "");
    }

    // POST /api/Demos: the final responses; a known bidc gets the panelist id.
    private Reply submit(HttpExchange ex) throws Exception {
        String bidc = parseXml(ex.getRequestBody()).getAttribute("bidc");
        return bidcs.contains(bidc) ? result("valid_bidc", "P" + bidc, "") : result("invalid_bidc", "Unknown bidc", "");
    }

    // GET /CampaignCheck.aspx: Base64 of the CampaignCheck XML.
    private Reply campaignCheck(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        boolean known = Files.readAllLines(new File(dataDir, "campaigns.txt").toPath()).stream()
                .map(String::trim).anyMatch(line -> !line.isEmpty() && line.equals(query.get("utm_campaign")));
        String country = properties("countries.properties")
                .getProperty(ex.getRemoteAddress().getAddress().getHostAddress(), "");
        String xml = "<CampaignCheck><Status>" + (known ? "1" : "0") + "</Status><ip_country>" + country
                + "</ip_country></CampaignCheck>";
        return new Reply(200, TEXT, Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\n");
    }

    // GET /rules?lang=xx: translations/<xx>.json, falling back to en.json.
    private Reply rules(HttpExchange ex) throws IOException {
        String lang = form(ex.getRequestURI().getRawQuery()).getOrDefault("lang", "");
        File file = new File(dataDir, "translations/" + lang + ".json");
        if (!lang.matches("[a-z]{2}") || !file.isFile()) {
            file = new File(dataDir, "translations/en.json");
        }
        return new Reply(200, JSON, Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        Long expiry = tokens.get(header.substring(7).trim());
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static Reply unauthorized() {
        return new Reply(401, JSON, "{\"error\":\"invalid_token\"}");
    }

    private static Reply result(String code, String text, String extra) {
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
        return new Reply(200, JSON, "{\"MessageCode\":\"" + code + "\",\"MessageText\":\"" + escaped + "\"" + extra + "}");
    }

    private static Element parseXml(InputStream in) throws Exception {
        return builder().parse(in).getDocumentElement();
    }

    /** A parser that throws on bad XML without printing it to stderr. */
    private static DocumentBuilder builder() throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }

    private Properties properties(String name) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(new File(dataDir, name), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        return props;
    }

    /** Decodes k=v&... (a query string or a form body). */
    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append(1 + random.nextInt(9));
        while (sb.length() < n) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** Args: port (default 8080), data directory (default stubs/data). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        int bound = new StubServer(data).start(port);
        System.out.println("Stub server on http://127.0.0.1:" + bound + " serving " + data);
    }
}
