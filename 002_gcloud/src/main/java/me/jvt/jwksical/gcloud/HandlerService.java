/*
 * Sits between the HTTP handler and the key-fetching and conversion code. Each retrieve method
 * logs the source, delegates to the facade and turns any exception into an
 * IllegalArgumentException whose message names the source. The handler answers that exception with
 * a 400 response. Conversion builds a converter configured with the requested prefix.
 */
package me.jvt.jwksical.gcloud;

import biweekly.ICalendar;

import io.fusionauth.jwks.domain.JSONWebKey;

import java.util.List;

import me.jvt.jwksical.facade.X509StringParser;
import me.jvt.jwksical.gcloud.facade.JSONWebKeySetHelperFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HandlerService.class);

    private final JSONWebKeySetHelperFacade facade;
    private final JWKSetToICalendarConverterFactory converterFactory;

    /**
     * Package-private so the facade and factory can be supplied directly; the public constructor
     * wires the defaults with an X509StringParser.
     */
    HandlerService(JSONWebKeySetHelperFacade facade, JWKSetToICalendarConverterFactory converterFactory) {
        this.facade = facade;
        this.converterFactory = converterFactory;
    }
    public HandlerService() {
        this.facade = new JSONWebKeySetHelperFacade();
        this.converterFactory = new JWKSetToICalendarConverterFactory(
            new X509StringParser()
        );
    }

    /**
     * Every Exception is caught, logged at warn with the cause, and rethrown without it, so the
     * caller's message names only the configuration endpoint that failed.
     */
    public List<JSONWebKey> retrieveFromConfiguration(String configurationEndpoint) throws IllegalArgumentException {
        try {
            LOGGER.info("Received request to retrieve JWKS for the configuration endpoint `{}`", configurationEndpoint);
            return facade.retrieveKeysFromConfiguration(configurationEndpoint);
        } catch (Exception e) {
            LOGGER.warn("Something went wrong while trying to get the JWKS from the configuration endpoint `{}`: {}", configurationEndpoint, e);
            throw new IllegalArgumentException(String.format(
                "Something went wrong while trying to get the JWKS from the configuration endpoint `%s`",
                configurationEndpoint
            ));
        }

    }

    /**
     * Same catch-log-rethrow handling as the configuration route, with a message naming the
     * issuer.
     */
    public List<JSONWebKey> retrieveFromIssuer(String issuer) throws IllegalArgumentException {
        try {
            LOGGER.info("Received request to retrieve JWKS for the issuer `{}`", issuer);
            return facade.retrieveKeysFromIssuer(issuer);
        } catch (Exception e) {
            LOGGER.warn("Something went wrong while trying to get the JWKS for the issuer `{}`: {}", issuer, e);
            throw new IllegalArgumentException(String.format(
                "Something went wrong while trying to get the JWKS for the issuer `%s`",
                issuer
            ));
        }

    }

    /**
     * Same handling again, for a JWKS URL fetched directly.
     */
    public List<JSONWebKey> retrieveFromJWKSUri(String url) throws IllegalArgumentException {
        try {
            LOGGER.info("Received request to retrieve JWKS for `{}`", url);
            return facade.retrieveKeysFromJWKS(url);
        } catch (Exception e) {
            LOGGER.warn("Something went wrong while trying to get the JWKS `{}`: {}", url, e);
            throw new IllegalArgumentException(String.format(
                "Something went wrong while trying to get the JWKS `%s`",
                url
            ));
        }
    }

    /**
     * A converter is created on each call because the prefix is fixed when the per-key event
     * converter is built.
     */
    public ICalendar convert(List<JSONWebKey> jwkSet, String prefix) {
        return this.converterFactory.create(prefix).convert(jwkSet);
    }
}
