/*
 * Launches zalritec.Runner as a child Java process with a base URL, an optional --w3c flag and
 * documents, then checks its exit code and captured output. A local HTTP server, started once
 * before all tests and stopped after them, serves the resource documents so the URI cases have
 * something to fetch. The tests expect each document to print as its name, a colon and a newline,
 * followed by the service's reply. They also expect exit code 1 as soon as a document fails or a
 * request errors, with later documents skipped.
 */
package zalritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs zalritec.Runner in a child JVM against the validator services that start-validators.sh
 * starts. Their base URLs come from the system properties nu.url and w3c.url.
 */
public class RunnerTest {
    /**
     * The defaults apply when the build passes no nu.url or w3c.url property.
     */
    private static final String NU = System.getProperty("nu.url", "http://localhost:8888");
    private static final String W3C = System.getProperty("w3c.url", "http://localhost/w3c-validator");
    private static final String DOCS = "src/test/resources/";
    private static HttpServer server;

    /** Serves the test documents over http://localhost, without a charset header. */
    @BeforeClass
    public static void serveDocuments() throws Exception {
        // Port 0 lets the OS choose a free port, and served() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path begins with a slash, so /valid.html resolves to a file under
            // src/test/resources.
            byte[] body = Files.readAllBytes(Paths.get(DOCS + exchange.getRequestURI().getPath()));
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The exact body length is given, so the response is sent with a fixed length rather
            // than chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String served(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private static final class Run {
        int code;
        String out;
        String err;
    }

    /**
     * The child runs on the same java binary and classpath as the test JVM, so it loads the Runner
     * under test.
     */
    private static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "zalritec.Runner"));
        command.addAll(Arrays.asList(args));
        // Output goes to temp files instead of pipes, so a large reply cannot fill a pipe buffer
        // and stall the child while waitFor blocks.
        File out = File.createTempFile("runner", ".out");
        File err = File.createTempFile("runner", ".err");
        out.deleteOnExit();
        err.deleteOnExit();
        Run run = new Run();
        run.code = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        run.out = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        run.err = new String(Files.readAllBytes(err.toPath()), "UTF-8");
        return run;
    }

    @Test
    public void nuChecksLocalFiles() throws Exception {
        Run run = run(NU, DOCS + "valid.html", DOCS + "also-valid.html");
        // The captured output is the failure message, so a wrong exit code shows what Runner
        // printed.
        assertEquals(run.out + run.err, 0, run.code);
        // Valid documents get an empty reply from the Nu service, so only the name lines appear.
        assertEquals(DOCS + "valid.html:\n" + DOCS + "also-valid.html:\n", run.out);
        assertEquals("", run.err);
    }

    @Test
    public void nuChecksUris() throws Exception {
        Run run = run(NU, served("valid.html"), served("invalid.html"));
        assertEquals(run.out + run.err, 1, run.code);
        assertTrue(run.out.startsWith(served("valid.html") + ":\n" + served("invalid.html") + ":\n"));
        assertTrue(run.out, run.out.contains("Error: Unclosed element “div”."));
    }

    @Test
    public void w3cChecksLocalFiles() throws Exception {
        Run run = run(W3C, "--w3c", DOCS + "valid-4.01.html", DOCS + "invalid-4.01.html");
        assertEquals(run.out + run.err, 1, run.code);
        assertTrue(run.out.startsWith(DOCS + "valid-4.01.html:\n" + DOCS + "invalid-4.01.html:\n"));
        // A local file reaches the W3C service as an upload, so its JSON reports the upload URL
        // rather than a path.
        assertTrue(run.out, run.out.contains("\"url\": \"upload://Form Submission\""));
        assertTrue(run.out, run.out.contains("element \\\"BLINK\\\" undefined"));
    }

    @Test
    public void w3cChecksUris() throws Exception {
        Run run = run(W3C, "--w3c", served("valid-4.01.html"), served("invalid-4.01.html"));
        assertEquals(run.out + run.err, 1, run.code);
        // A URI is fetched by the service itself, so the JSON reports the served address.
        assertTrue(run.out.contains("\"url\": \"" + served("invalid-4.01.html") + "\""));
        assertTrue(run.out, run.out.contains("element \\\"BLINK\\\" undefined"));
    }

    @Test
    public void runStopsAtTheFirstFailingDocument() throws Exception {
        Run run = run(NU, DOCS + "invalid.html", DOCS + "valid.html");
        assertEquals(1, run.code);
        assertTrue(run.out.startsWith(DOCS + "invalid.html:\nError: "));
        assertFalse(run.out, run.out.contains(DOCS + "valid.html:"));
    }

    @Test
    public void w3cFlagCountsInAnyPositionAfterTheBaseUrl() throws Exception {
        // The flag comes after the document but still selects the W3C validator and is not treated
        // as a document.
        Run run = run(W3C, DOCS + "invalid-4.01.html", "--w3c");
        assertEquals(run.out + run.err, 1, run.code);
        assertTrue(run.out, run.out.startsWith(DOCS + "invalid-4.01.html:\n{"));
        assertFalse(run.out, run.out.contains("--w3c"));
    }

    @Test
    public void aFailedRequestFailsTheRun() throws Exception {
        Run missing = run(NU, DOCS + "missing.html", DOCS + "valid.html");
        assertEquals(1, missing.code);
        // A missing file prints "error: " with the exception and ends the run before the next
        // document.
        assertTrue(missing.out, missing.out.startsWith(DOCS + "missing.html:\nerror: java.io.FileNotFoundException"));
        assertFalse(missing.out, missing.out.contains(DOCS + "valid.html:"));

        int closed;
        // The socket is closed before use, so the port is most likely unbound and connecting to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Run uri = run("http://localhost:" + closed, served("valid.html"));
        assertEquals(1, uri.code);
        assertTrue(uri.out, uri.out.startsWith(served("valid.html") + ":\nerror: java.net.ConnectException"));
        Run w3cFile = run("http://localhost:" + closed, "--w3c", DOCS + "valid-4.01.html");
        assertEquals(1, w3cFile.code);
        assertTrue(w3cFile.out, w3cFile.out.startsWith(DOCS + "valid-4.01.html:\nerror: java.net.ConnectException"));
    }
}
