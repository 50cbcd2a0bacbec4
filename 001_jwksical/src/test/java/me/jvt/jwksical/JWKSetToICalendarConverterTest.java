/*
 * Checks that the key-set converter, fed the JSON key set under stubs through Jackson, yields one
 * calendar event per certificate with fixed UTC hours, an optional summary prefix and three
 * reminders. It also checks that an x5c entry that cannot be parsed surfaces as
 * IllegalArgumentException. Each test builds its own converter from a JWKToVEventConverter and an
 * X509StringParser, so the file read by stubKeys is the only input the tests share.
 */
package me.jvt.jwksical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biweekly.component.VEvent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.fusionauth.jwks.domain.JSONWebKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import me.jvt.jwksical.facade.X509StringParser;

import org.junit.jupiter.api.Test;

class JWKSetToICalendarConverterTest {

    // the stand-in identity provider's key set: k1 and k2 hold a certificate, k3 an empty x5c, k4 none
    static List<JSONWebKey> stubKeys() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // The path is relative, so the working directory must have stubs as a sibling;
        // convertValue maps the keys array node straight into JSONWebKey objects without parsing
        // the text a second time.
        return mapper.convertValue(
                mapper.readTree(new File("../stubs/idp/jwks.json")).get("keys"),
                new TypeReference<List<JSONWebKey>>() {}
        );
    }

    @Test
    void givesOneEventPerCertificateOnItsNotAfterDayInUtc() throws IOException {
        JWKSetToICalendarConverter converter = new JWKSetToICalendarConverter(
                new JWKToVEventConverter(new X509StringParser(), "prod")
        );

        List<VEvent> events = converter.convert(stubKeys()).getEvents();

        // Keys without a certificate add nothing to the calendar.
        assertEquals(2, events.size());
        VEvent event = events.get(0);
        // k1's notAfter is 2028-01-05 23:30 UTC
        assertEquals("2028-01-05T08:00:00Z", event.getDateStart().getValue().toInstant().toString());
        // The event spans 08:00 to 20:00 UTC of the expiry day whatever time the certificate
        // lapses, so a notAfter of 23:30 stays on that same day instead of spilling into the next.
        assertEquals("2028-01-05T20:00:00Z", event.getDateEnd().getValue().toInstant().toString());
        // The second event also opens at 08:00 UTC, on its own certificate's expiry day.
        assertEquals("2027-06-03T08:00:00Z", events.get(1).getDateStart().getValue().toInstant().toString());
        // The "prod" passed to the two-argument constructor becomes the summary prefix, joined by
        // one space.
        assertEquals("prod Certificate expiry for k1", event.getSummary().getValue());
        assertTrue(event.getDescription().getValue().startsWith(
                "The certificate for kid k1 (with use: `sig` and subject: `CN=signing.example.com`) is expiring on "
        ));
        // Each alarm is rendered as its action, what its trigger is related to, and its offset,
        // which pins three display reminders: one at the start, one a day before and one a week
        // before.
        assertEquals(
                List.of("display START P0D", "display START -P1D", "display START -P1W"),
                event.getAlarms().stream()
                        .map(alarm -> alarm.getAction().getValue().toLowerCase() + " " + alarm.getTrigger().getRelated()
                                + " " + alarm.getTrigger().getDuration())
                        .collect(Collectors.toList())
        );
    }

    @Test
    void summaryHasNoPrefixThroughTheOneArgumentConstructor() throws IOException {
        JWKSetToICalendarConverter converter = new JWKSetToICalendarConverter(
                new JWKToVEventConverter(new X509StringParser())
        );

        VEvent event = converter.convert(stubKeys()).getEvents().get(0);

        // Without a prefix the summary starts straight with the fixed text, with no leading space.
        assertEquals("Certificate expiry for k1", event.getSummary().getValue());
    }

    @Test
    void anEntryThatIsNotACertificateThrows() {
        JSONWebKey jwk = new JSONWebKey();
        // This single x5c entry decodes to bytes that are not a certificate, so the parser turns
        // the CertificateException into IllegalArgumentException, which propagates out of convert.
        jwk.x5c = List.of("bm90IGEgY2VydGlmaWNhdGU=");

        JWKSetToICalendarConverter converter = new JWKSetToICalendarConverter(
                new JWKToVEventConverter(new X509StringParser())
        );

        assertThrows(IllegalArgumentException.class, () -> converter.convert(List.of(jwk)));
    }
}
