package com.valrono.zyntra.util;

import com.valrono.zyntra.ZyntraMod;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Zyntra
 * Environment Type: Common (server + client)
 *
 * Network helpers: the machine's public IP, for the address players connect to.
 */
public final class NetworkUtils {

    private static final String IP_ECHO_URL = "https://api.ipify.org";
    private static final Duration TIMEOUT = Duration.ofSeconds(3);
    /**
     * This bounds only the connection; the request timeout below bounds waiting for the response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private NetworkUtils() {}

    /** The machine's public IP, from a plain-text IP echo service; "" on any failure. */
    public static String getPublicIp() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(IP_ECHO_URL)).timeout(TIMEOUT).GET().build();
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            String ip = resp.body().trim();
            return resp.statusCode() == 200 && ip.matches("[0-9A-Fa-f.:]{2,45}") ? ip : "";
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it; an interruption is not
            // logged as a failure.
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            ZyntraMod.LOGGER.warn("[Zyntra] Could not detect the public IP: {}", e.toString());
            return "";
        }
    }
}
