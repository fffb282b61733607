/*
 * Talks to a game lobby server over HTTP to list, create and delete sessions. Each operation first
 * fetches a locator URL to learn the server address, then sends its request there with a new HTTP
 * client that is closed afterwards. JSON responses are mapped to session objects with Jackson.
 * Listing turns I/O failures into an empty array, while create and delete wrap them in a checked
 * session exception.
 */
package com.calsatro.d20.common.live.lobby;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calsatro.lf.SwingSafe;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;

public final class GameLobbySessionClient {
    private static final Logger lg = Logger.getLogger(GameLobbySessionClient.class);
    private static final String SERVER_LOCATOR_URL = "http://gamelobby.example/lobby.locator";

    private GameLobbySessionClient() {
    }

    /**
     * Any IOException, whether from locating the server, the request itself or JSON parsing,
     * produces an empty array rather than an exception.
     */
    static GameLobbySession[] listAll() {
        SwingSafe.throwIfEventThread();
        lg.debug("Listing all sessions...");
        try {
            HttpGet request = new HttpGet(getGameLobbyServerUrl());
            try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
                HttpResponse response = httpClient.execute(request);
                return new ObjectMapper()
                        .readValue(response.getEntity().getContent(), GameLobbySession[].class);
            }

        } catch (IOException e) {
            lg.error("Failed to list Sessions", e);
            return new GameLobbySession[0];
        }
    }

    public static GameLobbySession create(String name, String user)
            throws GameLobbySessionException {
        try {
            // HTML tags are dropped via Jsoup text extraction and then quotes are stripped, so
            // "<b>Bob's</b>" becomes "Bobs"; the error message reports this cleaned name.
            name = Jsoup.parse(name).text();
            name = name.replaceAll("['\"]", "");
            HttpPost request = new HttpPost(getGameLobbyServerUrl());
            ArrayList<BasicNameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("name", name));
            list.add(new BasicNameValuePair("user", user));
            request.setEntity(new UrlEncodedFormEntity(list));
            try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
                HttpResponse response = httpClient.execute(request);
                GameLobbySession session =
                        new ObjectMapper().readValue(response.getEntity().getContent(), GameLobbySession.class);
                // Jackson returns null for a JSON null body, so that case is reported as a failure
                // rather than returned.
                if (null == session) {
                    throw new GameLobbySessionException("Unable to read Session value");
                }
                return session;
            }
        } catch (IOException e) {
            throw new GameLobbySessionException("Error to create session with name " + name, e);
        }
    }

    public static void delete(long sessionId) throws GameLobbySessionException {
        try {
            // The id becomes a path segment, so id 42 targets ".../game-session/42"; the response
            // is ignored, and only I/O failures surface.
            HttpDelete request = new HttpDelete(getGameLobbyServerUrl() + "/" + sessionId);
            try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
                httpClient.execute(request);
            }
        } catch (IOException e) {
            throw new GameLobbySessionException("Error deleting Session by ID: " + sessionId, e);
        }
    }

    private static String getGameLobbyServerUrl() throws IOException {
        HttpGet request = new HttpGet(SERVER_LOCATOR_URL);
        try (DefaultHttpClient httpClient = new DefaultHttpClient()) {
            HttpResponse response = httpClient.execute(request);
            String serverUrl = EntityUtils.toString(response.getEntity());
            serverUrl = serverUrl.replaceAll("\n", "");
            return "http://" + serverUrl + "/game-session";
        }
    }
}
