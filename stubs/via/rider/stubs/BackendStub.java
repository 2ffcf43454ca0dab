/*
 * Serves the rider app's three backend calls over HTTP on the loopback address, answering from a
 * JSON file of riders read once in the constructor. Each request body is parsed as a JSON object
 * and handed to a handler, and a runtime exception while parsing or handling becomes a 400 answer
 * carrying errorMessage. Because answer is synchronized, executed actions are appended to the
 * in-memory data one at a time, and they are never written back to the file.
 */
package via.rider.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the rider app's backend, which is not to be had here: an HTTP server on this
 * machine that answers the app's three calls (a rider's tickets, a ride's support actions,
 * executing one support action) from a JSON data file of riders, each with its tickets and rides.
 * Unknown riders, rides and actions get an error answer.
 */
public class BackendStub {
    private final JsonObject riders;
    private final HttpServer server;

    public BackendStub(String dataFile, int port) throws IOException {
        riders = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("riders");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tickets/get", exchange -> answer(exchange, this::tickets));
        server.createContext("/support_actions/get", exchange -> answer(exchange, this::supportActions));
        server.createContext("/support_actions/execute", exchange -> answer(exchange, this::execute));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject tickets(JsonObject request) {
        JsonObject rider = rider(request.get("rider_id"));
        JsonObject response = new JsonObject();
        for (String key : new String[]{"ticketsTitle", "ticketsSubTitle", "noTicketsMessage", "ticketsList"}) {
            response.add(key, rider.get(key));
        }
        return response;
    }

    private JsonObject supportActions(JsonObject request) {
        JsonObject response = new JsonObject();
        response.add("actions", ride(request).get("actions"));
        return response;
    }

    /** Records the executed action on its ride. */
    private JsonObject execute(JsonObject request) {
        JsonObject ride = ride(request);
        String actionId = request.get("action_id").getAsString();
        for (JsonElement action : ride.getAsJsonArray("actions")) {
            if (actionId.equals(action.getAsJsonObject().get("id").getAsString())) {
                if (!ride.has("executed")) ride.add("executed", new JsonArray());
                ride.getAsJsonArray("executed").add(request);
                JsonObject response = new JsonObject();
                response.addProperty("success", true);
                return response;
            }
        }
        throw new IllegalArgumentException("Unknown support action " + actionId);
    }

    private JsonObject rider(JsonElement riderId) {
        JsonObject rider = riderId == null ? null : riders.getAsJsonObject(riderId.getAsString());
        if (rider == null) throw new IllegalArgumentException("Unknown rider " + riderId);
        return rider;
    }

    private JsonObject ride(JsonObject request) {
        JsonObject rides = rider(request.getAsJsonObject("whoami").get("id")).getAsJsonObject("rides");
        String rideId = request.get("ride_id").getAsString();
        JsonObject ride = rides == null ? null : rides.getAsJsonObject(rideId);
        if (ride == null) throw new IllegalArgumentException("Unknown ride " + rideId);
        return ride;
    }

    private interface Handler {
        JsonObject handle(JsonObject request);
    }

    private synchronized void answer(HttpExchange exchange, Handler handler) throws IOException {
        int code = 200;
        JsonObject response;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            response = handler.handle(JsonParser.parseReader(body).getAsJsonObject());
        } catch (RuntimeException e) {
            code = 400;
            response = new JsonObject();
            response.addProperty("errorMessage", e.getMessage());
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the data file and the port (0 for a free one). */
    public static void main(String[] args) throws IOException {
        System.out.println("Backend stand-in at " + new BackendStub(args[0], Integer.parseInt(args[1])).getBaseUrl());
    }
}
