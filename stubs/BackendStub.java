// Stand-in for the app's backend, which cannot be had here: a small HTTP server written from what
// Session sends and reads, keeping accounts, sessions, CSRF tokens and devices in memory.
// Start: java stubs/BackendStub.java PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub
{
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, List<String>> devices = new HashMap<>();
    /** Login token to the e-mail it was made for. */
    private static final Map<String, String> loginTokens = new HashMap<>();
    /** Session id to {e-mail, CSRF token}. */
    private static final Map<String, String[]> sessions = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    record Reply(int status, String body, String cookie, String csrf)
    {
    }

    public static void main(String[] args) throws IOException
    {
        for (int i = 1; i < args.length; i++)
        {
            String[] account = args[i].split(":", 2);
            passwords.put(account[0], account[1]);
            devices.put(account[0], new ArrayList<>());
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1")))
        {
            System.out.println("BackendStub serving " + passwords.size() + " account(s) on http://127.0.0.1:" + server.getLocalPort());
            while (true)
            {
                try (Socket socket = server.accept())
                {
                    handle(socket);
                }
                catch (IOException ex)
                {
                    System.err.println(ex);
                }
            }
        }
    }

    private static void handle(Socket socket) throws IOException
    {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        Reply reply = answer(requestLine[0] + " " + requestLine[1], headers, new String(body, StandardCharsets.UTF_8));

        byte[] replyBody = reply.body().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status() + " " + reason(reply.status()) + "\r\n");
        head.append("Content-Type: application/json\r\nContent-Length: ").append(replyBody.length).append("\r\nConnection: close\r\n");
        if (reply.cookie() != null)
        {
            head.append("Set-Cookie: session=").append(reply.cookie()).append("; Path=/; HttpOnly\r\n");
        }
        if (reply.csrf() != null)
        {
            head.append("X-CSRF-Token-Native-App: ").append(reply.csrf()).append("\r\n");
        }
        socket.getOutputStream().write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(replyBody);
        System.out.println(String.join(" ", requestLine) + " -> " + reply.status());
    }

    private static Reply answer(String route, Map<String, String> headers, String body)
    {
        switch (route)
        {
            case "POST /login":
            {
                String email = field(body, "email");
                String password = field(body, "password");
                if (email == null || password == null)
                {
                    return error(400, "email and password are required");
                }
                return password.equals(passwords.get(email)) ? login(email) : error(401, "wrong e-mail or password");
            }
            case "PUT /login":
            {
                String email = headers.get("x-app-login-email");
                boolean known = email != null && email.equals(loginTokens.get(headers.get("x-app-login-token")));
                return known ? login(email) : error(401, "unknown login token");
            }
            case "POST /password-reset":
            {
                String email = field(body, "email");
                if (email == null)
                {
                    return error(400, "email is required");
                }
                return passwords.containsKey(email) ? new Reply(200, "{}", null, null) : error(404, "unknown e-mail");
            }
            case "POST /devices":
            case "GET /keepalive":
            case "GET /customer":
            {
                Matcher id = Pattern.compile("(?:^|;)\\s*session=([^;]*)").matcher(headers.getOrDefault("cookie", ""));
                String[] session = id.find() ? sessions.get(id.group(1)) : null;
                if (session == null)
                {
                    return error(401, "no live session");
                }
                if (!session[1].equals(headers.get("x-csrf-token-native-app")))
                {
                    return error(403, "wrong CSRF token");
                }
                List<String> kept = devices.get(session[0]);
                if (route.equals("POST /devices"))
                {
                    kept.add(body);
                    return new Reply(201, "{}", null, session[1]);
                }
                if (route.equals("GET /customer"))
                {
                    String customer = "{\"email\":" + quote(session[0]) + ",\"devices\":[" + String.join(",", kept) + "]}";
                    return new Reply(200, customer, null, session[1]);
                }
                return new Reply(200, "{}", null, session[1]);
            }
            default:
                return error(404, "not found");
        }
    }

    /** A new session and login token for the e-mail. */
    private static Reply login(String email)
    {
        String id = newToken();
        String csrf = newToken();
        String loginToken = newToken();
        sessions.put(id, new String[] {email, csrf});
        loginTokens.put(loginToken, email);
        return new Reply(200, "{\"email\":" + quote(email) + ",\"token\":" + quote(loginToken) + "}", id, csrf);
    }

    private static Reply error(int status, String message)
    {
        return new Reply(status, "{\"error\":" + quote(message) + "}", null, null);
    }

    private static String newToken()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A string field of a flat JSON object, or null when it has none. */
    private static String field(String json, String name)
    {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value)
    {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String reason(int status)
    {
        return switch (status)
        {
            case 200 -> "OK";
            case 201 -> "Created";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            default -> "Not Found";
        };
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
        {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).replace("\r", "");
    }
}
