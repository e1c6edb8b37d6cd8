/*
 * Performs a GET with HttpURLConnection and returns the body as one string, mapping every outcome
 * other than a 200 answer to null. Request failures are logged through the LogController reached
 * via utilController.bunGateway.
 */
package net.fenmetia.bungateway.model.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import net.fenmetia.bungateway.controller.UtilController;

/**
 * Plain HTTP requests.
 */
public class WebUtil {
    private UtilController utilController;

    public WebUtil(UtilController utilController) {
        this.utilController = utilController;
    }

    /**
     * Returns the body of a 200 answer, or null for any other status or a failed request.
     */
    public String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // getResponseCode sends the request; an answer such as 404 gives null without
                // reading the body.
                if(connection.getResponseCode() != 200) {
                    return null;
                }
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // The body is decoded as UTF-8 and its lines joined with \n, so line endings
                    // become \n and a trailing newline is dropped.
                    return reader.lines().collect(Collectors.joining("\n"));
                }
            } finally {
                // finally disconnects on every path, including the early null return and a failed
                // read.
                connection.disconnect();
            }
        } catch(IOException e) {
            utilController.bunGateway.getLogController().log("Request to " + url + " failed: " + e.getMessage(), true);
            return null;
        }
    }
}
