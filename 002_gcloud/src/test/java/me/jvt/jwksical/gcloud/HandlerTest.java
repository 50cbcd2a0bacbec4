/*
 * Drives the Cloud Functions Handler against a local HTTP server that is started once for the
 * class and serves files from stubs with its own origin patched in. Each test goes through call,
 * which fakes the request's query parameters from a map and captures what the handler writes. The
 * test then checks the body, parsed as iCalendar where it should be one, along with the status and
 * content type set on the mocked response.
 */
package me.jvt.jwksical.gcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import biweekly.Biweekly;

import com.google.cloud.functions.HttpRequest;
import com.google.cloud.functions.HttpResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HandlerTest {

    private static HttpServer server;
    private static String base;

    /**
     * This is an instance field, so JUnit's new instance per test gives each test a fresh mock and
     * verify sees only that test's calls.
     */
    private final HttpResponse response = mock(HttpResponse.class);

    /**
     * Serves stubs/ as the README's stand-in identity provider does, with its configuration pointing
     * at this port, and an empty key set at /empty.
     */
    @BeforeAll
    static void startIdentityProvider() throws IOException {
        // Port 0 lets the operating system pick a free port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = Path.of("../stubs", path);
            // Served files have the fixed origin they were written with replaced by base, so
            // discovery documents lead the handler back to this server; /empty is answered inline
            // with no keys, and any other path without a file gets a 404.
            String body = path.equals("/empty") ? "{\"keys\": []}"
                    : Files.isRegularFile(file) ? Files.readString(file).replace("http://localhost:8000", base)
                    : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the empty 404 reply needs
            // because 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopIdentityProvider() {
        server.stop(0);
    }

    private String call(Map<String, String> query) throws IOException {
        HttpRequest request = mock(HttpRequest.class);
        // Every parameter lookup answers from the map, and a key the map lacks gives an empty
        // Optional, as a missing query parameter would.
        when(request.getFirstQueryParameter(anyString()))
                .thenAnswer(invocation -> Optional.ofNullable(query.get(invocation.getArgument(0))));
        StringWriter body = new StringWriter();
        BufferedWriter writer = new BufferedWriter(body);
        // The handler writes through a BufferedWriter, so its text reaches the StringWriter only
        // after the flush below; without it the returned body could be empty.
        when(response.getWriter()).thenReturn(writer);

        new Handler().service(request, response);

        writer.flush();
        return body.toString();
    }

    private static int events(String calendar) {
        // Parses the answer and counts the events of its first calendar, so a body that yields no
        // calendar fails the test.
        return Biweekly.parse(calendar).first().getEvents().size();
    }

    @ParameterizedTest
    @CsvSource({"jwks_uri, /idp/jwks.json", "issuer, /idp", "configuration_endpoint, /idp/.well-known/openid-configuration"})
    void answersTheCalendarOfEachSource(String parameter, String path) throws IOException {
        // Whether the source is a key set, an issuer or a configuration document, it must lead to
        // the same two certificates with no status code set.
        String calendar = call(Map.of(parameter, base + path));

        assertEquals(2, events(calendar));
        verify(response).setContentType("text/calendar");
        verify(response, never()).setStatusCode(anyInt());
    }

    @Test
    void putsThePrefixBeforeEachSummary() throws IOException {
        String calendar = call(Map.of("jwks_uri", base + "/idp/jwks.json", "prefix", "prod"));

        assertTrue(calendar.contains("SUMMARY:prod Certificate expiry for k1"), calendar);
    }

    @Test
    void theLastSourcePresentWins() throws IOException {
        // With both issuer and jwks_uri present, zero events show that the empty set at jwks_uri
        // was used instead of the issuer's two certificates.
        String calendar = call(Map.of("issuer", base + "/idp", "jwks_uri", base + "/empty"));

        assertEquals(0, events(calendar));
    }

    @Test
    void rejectsARequestWithoutSource() throws IOException {
        String body = call(Map.of("prefix", "prod"));

        // The body is the plain error text, not a calendar.
        assertEquals("Missing required parameters: `configuration_endpoint`, `issuer`, or `jwks_uri`", body);
        verify(response).setStatusCode(400);
    }

    @Test
    void rejectsASourceThatCannotBeRead() throws IOException {
        String body = call(Map.of("issuer", base + "/missing"));

        // The stub server answers 404 for this path, and the handler reports it as 400, names the
        // issuer in the message and sets no content type.
        assertEquals("Something went wrong while trying to get the JWKS for the issuer `" + base + "/missing`", body);
        verify(response).setStatusCode(400);
        verify(response, never()).setContentType(anyString());
    }
}
