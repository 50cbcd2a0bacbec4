/*
 * Builds a set-to-calendar converter for a given prefix, sharing one X509StringParser across every
 * converter it creates.
 */
package me.jvt.jwksical.gcloud;

import me.jvt.jwksical.JWKSetToICalendarConverter;
import me.jvt.jwksical.JWKToVEventConverter;
import me.jvt.jwksical.facade.X509StringParser;

class JWKSetToICalendarConverterFactory {

    private final X509StringParser x509StringParser;

    public JWKSetToICalendarConverterFactory(X509StringParser x509StringParser) {
        this.x509StringParser = x509StringParser;
    }

    /**
     * Each call returns a new converter whose per-key event converter carries this prefix.
     */
    JWKSetToICalendarConverter create(String prefix) {
        JWKToVEventConverter eventConverter = new JWKToVEventConverter(
            this.x509StringParser,
            prefix
        );
        return new JWKSetToICalendarConverter(eventConverter);
    }
}
