// Stand-in for the sign-in server that LesService calls, for local runs and tests. It answers the
// four SOAP calls the client makes, checks passwords against a plain users file and keeps its
// sessions and remember-me tokens in memory only.
package les;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class LesStandInServer
{
    private static final Namespace SOAP_NS = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    private static final Namespace TNS = Namespace.getNamespace("tns", "http://tempuri.org/");

    private final Properties users = new Properties();
    // session id -> username, and remember-me token -> username
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private LesStandInServer(Path usersFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8))
        {
            users.load(reader);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path usersFile = Path.of(args.length > 1 ? args[1] : "stubs/les/users.properties");
        start(port, usersFile);
        System.out.println("Sign-in stand-in listening on http://localhost:" + port + "/les");
    }

    /**
     * Starts serving POSTs on localhost at /les; stop it with server.stop(0).
     */
    public static HttpServer start(int port, Path usersFile) throws IOException
    {
        LesStandInServer standIn = new LesStandInServer(usersFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/les", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Element call;
            try (InputStream in = exchange.getRequestBody())
            {
                SAXBuilder saxBuilder = new SAXBuilder();
                saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // The method element is the first child of the SOAP Body.
                call = saxBuilder.build(in).getRootElement().getChild("Body", SOAP_NS).getChildren().get(0);
            }
            catch (Exception e)
            {
                send(exchange, 400, "text/plain; charset=utf-8", "Bad SOAP request");
                return;
            }

            String method = call.getName();
            Content result;
            switch (method)
            {
                case "InitializeWithVersion" ->
                {
                    String username = param(call, "username");
                    String password = users.getProperty(username);
                    if (password != null && password.equals(param(call, "password")))
                    {
                        result = new Text(newSession(username));
                    }
                    else
                    {
                        result = new Text("Error: Invalid username or password");
                    }
                }
                case "InitializeWithRememberMeToken" ->
                {
                    String username = tokens.get(param(call, "token"));
                    result = username != null ? new Text(newSession(username)) : error("Invalid remember-me token");
                }
                case "GetRememberMeToken" ->
                {
                    String username = sessions.get(param(call, "sessionId"));
                    if (username != null)
                    {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, username);
                        result = new Text(token);
                    }
                    else
                    {
                        result = error("Unknown session");
                    }
                }
                case "ClearRememberMeToken" ->
                {
                    String username = sessions.get(param(call, "sessionId"));
                    tokens.values().removeIf(user -> user.equals(username));
                    result = new Text("");
                }
                default ->
                {
                    send(exchange, 404, "text/plain; charset=utf-8", "Unknown method: " + method);
                    return;
                }
            }
            send(exchange, 200, "text/xml; charset=utf-8", response(method, result));
        }
    }

    private String newSession(String username)
    {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, username);
        return sessionId;
    }

    private static String param(Element call, String name)
    {
        String value = call.getChildText(name, TNS);
        return value != null ? value : "";
    }

    /**
     * The error form the client reads: response and error carry no namespace.
     */
    private static Element error(String message)
    {
        return new Element("response").addContent(new Element("error").setText(message));
    }

    /**
     * Envelope/Body/tns:XResponse/tns:return with the result as the only content, so the client
     * reads the text back without surrounding whitespace.
     */
    private static String response(String method, Content result)
    {
        Element envelope = new Element("Envelope", SOAP_NS);
        envelope.addNamespaceDeclaration(TNS);
        Element returnElement = new Element("return", TNS).addContent(result);
        envelope.addContent(new Element("Body", SOAP_NS)
                .addContent(new Element(method + "Response", TNS).addContent(returnElement)));
        return new XMLOutputter(Format.getRawFormat()).outputString(new Document(envelope));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
