/*
 * Wraps the static JSONWebKeySetHelper lookups in instance methods so HandlerService can hold them
 * as a replaceable dependency.
 */
package me.jvt.jwksical.gcloud.facade;

import io.fusionauth.jwks.JSONWebKeySetHelper;
import io.fusionauth.jwks.domain.JSONWebKey;

import java.util.List;

public class JSONWebKeySetHelperFacade {

    public List<JSONWebKey> retrieveKeysFromConfiguration(String endpoint) {
        // Fetches keys via a well-known configuration document.
        return JSONWebKeySetHelper.retrieveKeysFromWellKnownConfiguration(endpoint);
    }

    public List<JSONWebKey> retrieveKeysFromIssuer(String endpoint) {
        return JSONWebKeySetHelper.retrieveKeysFromIssuer(endpoint);
    }

    public List<JSONWebKey> retrieveKeysFromJWKS(String url) {
        return JSONWebKeySetHelper.retrieveKeysFromJWKS(url);
    }
}
