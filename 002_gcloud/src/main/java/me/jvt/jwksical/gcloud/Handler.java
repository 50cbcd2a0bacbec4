/*
 * Serves an HTTP function that reads a key-set source from the query string, fetches the JSON Web
 * Key set through HandlerService, converts it to an iCalendar and writes it back as text/calendar.
 * Three source parameters are tried in a fixed order. Any retrieval failure becomes a 400 response
 * carrying the service's message. A missing source also becomes a 400 response.
 */
package me.jvt.jwksical.gcloud;

import biweekly.Biweekly;
import biweekly.ICalendar;

import com.google.cloud.functions.HttpFunction;
import com.google.cloud.functions.HttpRequest;
import com.google.cloud.functions.HttpResponse;

import io.fusionauth.jwks.domain.JSONWebKey;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Handler implements HttpFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(Handler.class);

    private final HandlerService service;

    public Handler() {
        this(new HandlerService());
    }
    /**
     * Package-private so a different HandlerService can be supplied; the public no-argument
     * constructor builds the default one.
     */
    Handler(HandlerService service) {
        this.service = service;
    }

    public void service(HttpRequest request, HttpResponse response) throws IOException {
        Optional<String> configuration = request.getFirstQueryParameter("configuration_endpoint");
        Optional<String> issuer = request.getFirstQueryParameter("issuer");
        Optional<String> jwksUri = request.getFirstQueryParameter("jwks_uri");

        // A holder is needed because the lambdas below can only capture effectively final locals;
        // it ends up holding the set from the last source that ran.
        AtomicReference<List<JSONWebKey>> jwkSet = new AtomicReference<>();

        // when several sources are given, the last one present wins
        try {
            configuration.ifPresent(endpoint ->
                jwkSet.set(service.retrieveFromConfiguration(endpoint))
            );
            issuer.ifPresent(endpoint ->
                jwkSet.set(service.retrieveFromIssuer(endpoint))
            );
            jwksUri.ifPresent(endpoint ->
                jwkSet.set(service.retrieveFromJWKSUri(endpoint))
            );
        } catch (IllegalArgumentException e) {
            // HandlerService wraps every retrieval failure in IllegalArgumentException, so the
            // first failing source stops the request here and any later sources are never fetched.
            badRequest(response, e.getMessage());
            return;
        }


        // Still null only when none of the three source parameters was present.
        if (null == jwkSet.get()) {
            badRequest(response, "Missing required parameters: `configuration_endpoint`, `issuer`, or `jwks_uri`");
            return;
        }

        Optional<String> optionalPrefix = request.getFirstQueryParameter("prefix");
        // With no `prefix` parameter, the empty string is passed to the converter.
        String prefix = "";
        if (optionalPrefix.isPresent()) {
            prefix = optionalPrefix.get();
        }

        ICalendar ical = service.convert(jwkSet.get(), prefix);

        // Biweekly serializes the calendar to its text form, which becomes the response body.
        response.getWriter().write(Biweekly.write(ical).go());
        response.setContentType("text/calendar");
    }

    private void badRequest(HttpResponse response, String body) throws IOException {
        response.getWriter().write(body);
        response.setStatusCode(400);
    }
}
