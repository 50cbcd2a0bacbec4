/*
 * Builds one calendar from a list of JSON Web Keys by passing each key to the per-key converter
 * and adding only the events it returns.
 */
package me.jvt.jwksical;

import biweekly.ICalendar;
import biweekly.component.VEvent;

import io.fusionauth.jwks.domain.JSONWebKey;

import java.util.List;
import java.util.Optional;

public class JWKSetToICalendarConverter {

    private final JWKToVEventConverter delegate;

    public JWKSetToICalendarConverter(JWKToVEventConverter delegate) {
        this.delegate = delegate;
    }

    /**
     * An empty list gives an empty calendar, and events keep the list's order.
     */
    public ICalendar convert(List<JSONWebKey> jwkSet) {
        ICalendar calendar = new ICalendar();

        for (JSONWebKey jwk : jwkSet) {
            Optional<VEvent> optionalEvent = delegate.convert(jwk);
            optionalEvent.ifPresent(calendar::addEvent);
        }

        return calendar;
    }
}
