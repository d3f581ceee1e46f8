// Stand-in for the game server (the real one is not part of this project): a relay for the app's
// sync traffic. Run it with the JDK alone: java stubs/Relay.java 7777
// Each line is one JSON object whose first field is "type". {"type":"auth",...} is answered with
// {"type":"auth_ok"}; a {"type":"sync",...} line from an authenticated connection goes unchanged to
// every other authenticated connection. Other lines are ignored.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Relay {
    private static final Pattern TYPE = Pattern.compile("^\\s*\\{\\s*\"type\"\\s*:\\s*\"(\\w+)\"");
    private static final Set<PrintWriter> authenticated = new CopyOnWriteArraySet<>();

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("relay listening on port " + server.getLocalPort());
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    private static void serve(Socket s) {
        PrintWriter out = null;
        try (s) {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = TYPE.matcher(line);
                String type = m.find() ? m.group(1) : "";
                if (type.equals("auth")) {
                    authenticated.add(out);
                    synchronized (out) { out.println("{\"type\":\"auth_ok\"}"); }
                } else if (type.equals("sync") && authenticated.contains(out)) {
                    for (PrintWriter other : authenticated) {
                        if (other != out) synchronized (other) { other.println(line); }
                    }
                }
            }
        } catch (IOException e) {
            // The connection dropped; it is forgotten below.
        } finally {
            if (out != null) authenticated.remove(out);
        }
    }
}
