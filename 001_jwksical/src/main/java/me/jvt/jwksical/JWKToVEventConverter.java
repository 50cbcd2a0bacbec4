/*
 * Turns one JSON Web Key into a calendar event on the UTC date its first x5c certificate expires,
 * running 08:00 to 20:00 UTC, with display alarms at the start, one day before and one week
 * before. The parser facade supplies the certificate, and the optional prefix changes only the
 * summary.
 */
package me.jvt.jwksical;

import biweekly.component.VAlarm;
import biweekly.component.VEvent;
import biweekly.parameter.Related;
import biweekly.property.Trigger;
import biweekly.util.Duration;

import io.fusionauth.jwks.domain.JSONWebKey;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Optional;

import me.jvt.jwksical.facade.X509StringParser;

public class JWKToVEventConverter {

    /**
     * Filled in order with kid, use, subject name and the raw expiry Date, so the time and zone
     * text comes from Date.toString and not from the UTC day used for the event.
     */
    private static final String EVENT_DESCRIPTION = "The certificate for kid %s (with use: `%s` and subject: `%s`) is expiring on %s";

    private static final String ALARM_PREFIX = "Certificate for kid %s is expiring %s";
    /**
     * The prefix argument already carries its trailing space, so none is written before
     * "Certificate".
     */
    public static final String EVENT_SUMMARY = "%sCertificate expiry for %s";

    private final String prefix;
    private final X509StringParser parser;

    public JWKToVEventConverter(X509StringParser parser) {
        this.parser = parser;
        this.prefix = "";
    }

    public JWKToVEventConverter(X509StringParser parser, String prefix) {
        this.parser = parser;
        // The space keeps prefix and summary apart: prefix "prod" gives "prod Certificate expiry
        // for k1". An empty prefix, like the other constructor, adds no leading space.
        this.prefix = prefix.isEmpty() ? "" : prefix + " "; // add one space after a prefix
    }

    /**
     * Keys with no or an empty x5c chain give no event; otherwise only the first certificate in the
     * chain sets the expiry.
     */
    public Optional<VEvent> convert(JSONWebKey jwk) {
        if (jwk.x5c == null || jwk.x5c.isEmpty()) {
            return Optional.empty();
        }

        X509Certificate cert = parser.parse(jwk.x5c.get(0));

        VEvent event = new VEvent();

        LocalDate notAfterDate = notAfter(cert);
        // For example, a notAfter of 2030-03-05T23:30Z gives the date 2030-03-05, so the event
        // runs from 08:00 to 20:00 UTC on that day.
        Instant eventStart = notAfterDate.atStartOfDay()
                .withHour(8)
                .toInstant(ZoneOffset.UTC);
        Instant eventEnd = notAfterDate.atStartOfDay()
                .withHour(20)
                .toInstant(ZoneOffset.UTC);

        event.setDateStart(Date.from(eventStart));
        event.setDateEnd(Date.from(eventEnd));
        event.setDescription(
                String.format(EVENT_DESCRIPTION, jwk.kid, jwk.use, cert.getSubjectDN().getName(), cert.getNotAfter())
        );
        event.setSummary(String.format(EVENT_SUMMARY, prefix, jwk.kid));

        addReminders(jwk, event);

        return Optional.of(event);
    }

    /**
     * Reads the expiry in UTC, not the default zone, so the calendar day doesn't shift with the
     * host's time zone, and the time of day is dropped.
     */
    private LocalDate notAfter(X509Certificate certificate) {
        return Instant.ofEpochMilli(certificate.getNotAfter().getTime())
                .atZone(ZoneOffset.UTC)
                .toLocalDate();
    }


    /**
     * Each trigger is relative to the 08:00 UTC start, so the alarms fire at 08:00 UTC on the
     * expiry day, the day before, and seven days before.
     */
    private void addReminders(JSONWebKey jwk, VEvent event) {
        event.addAlarm(
                VAlarm.display(
                        new Trigger(Duration.builder().days(0).build(), Related.START),
                        String.format(ALARM_PREFIX, jwk.kid, "today")
                )
        );
        // reminders fire before the event start
        event.addAlarm(
                VAlarm.display(
                        new Trigger(Duration.builder().prior(true).days(1).build(), Related.START),
                        String.format(ALARM_PREFIX, jwk.kid, "tomorrow")
                )
        );

        event.addAlarm(
                VAlarm.display(
                        new Trigger(Duration.builder().prior(true).weeks(1).build(), Related.START),
                        String.format(ALARM_PREFIX, jwk.kid, "next week")
                )
        );
    }
}
