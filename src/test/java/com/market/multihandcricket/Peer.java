/*
 * Drives one extra registered user over its own socket.io connection to the server on localhost at
 * StandIn.PORT, so tests can play multi-player games with several users. The constructor registers
 * the user, gives each listed event its own queue and blocks until the socket connects. After
 * that, ask and send emit events stamped with the token, and next, nextObject and got read what
 * the server pushed, in arrival order for each event. Queues are filled on the client library's
 * threads and drained on the test thread, so each is a blocking queue held in a concurrent map.
 */
package com.market.multihandcricket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Another player, as their own app would drive the game: a registered user on a socket of the same
 * client library, keeping every event the stand-in sends it.
 */
final class Peer {

    /**
     * Only these names get a queue, so next and got must be called with one of them.
     */
    private static final String[] EVENTS = {"playerJoined", "playerLeft", "hostConfirmedPlayers",
        "hostSelectedCaptains", "selectCaptainResponse", "playerToTeam", "hostConfirmedTeams", "playerToLineup",
        "beginToss", "tossResult", "beginGame", "matchUpdate", "playerToBot", "hostOffline", "captainOffline"};

    final String username;
    final String fullName;
    final String authToken;
    private final Socket socket;
    /**
     * Maps each event name to its payloads, oldest first; entries are all added in the constructor
     * and none are added later.
     */
    private final Map<String, LinkedBlockingQueue<Object>> received = new ConcurrentHashMap<>();

    Peer(String prefix, String fullName) throws Exception {
        this.username = StandIn.newUsername(prefix);
        this.fullName = fullName;
        this.authToken = StandIn.register(username, "secret1", fullName).getString("authToken");
        IO.Options options = new IO.Options();
        // forceNew gives each Peer a connection of its own instead of sharing one with other
        // sockets to the same address, so peers in one test act as separate users.
        options.forceNew = true;
        socket = IO.socket("http://localhost:" + StandIn.PORT, options);
        // Listeners are attached before connect, so events that arrive right after connecting are
        // still queued; an event with no arguments is stored as JSONObject.NULL because a
        // LinkedBlockingQueue refuses null.
        for (String event : EVENTS) {
            LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
            received.put(event, queue);
            socket.on(event, args -> queue.add(args.length > 0 ? args[0] : JSONObject.NULL));
        }
        CountDownLatch connected = new CountDownLatch(1);
        socket.once(Socket.EVENT_CONNECT, args -> connected.countDown());
        socket.connect();
        // Fails the test if the connect event has not fired within 10 seconds.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
    }

    JSONObject player() throws Exception {
        return new JSONObject().put("username", username).put("fullName", fullName);
    }

    /** Sends an event with this player's token and returns the acknowledgement. */
    JSONObject ask(String event, JSONObject data) throws Exception {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        // The caller's JSONObject itself gains the authToken key; the acknowledgement's first
        // argument completes the future, and get throws a TimeoutException if nothing arrives
        // within 10 seconds.
        socket.emit(event, data.put("authToken", authToken), (Ack) args -> answer.complete((JSONObject) args[0]));
        return answer.get(10, TimeUnit.SECONDS);
    }

    /**
     * No acknowledgement is awaited, so any outcome must be read with next.
     */
    void send(String event, JSONObject data) throws Exception {
        socket.emit(event, data.put("authToken", authToken));
    }

    /** The next event of that name this player got, waiting for it. */
    Object next(String event) throws Exception {
        // poll returns null after 10 seconds with nothing queued, and the assert turns that into a
        // failure naming the event and user.
        Object data = received.get(event).poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + event + " for " + username, data);
        return data;
    }

    JSONObject nextObject(String event) throws Exception {
        return (JSONObject) next(event);
    }

    /**
     * Checks without waiting and without taking the payload off the queue.
     */
    boolean got(String event) {
        return !received.get(event).isEmpty();
    }

    /** Hosts a game and returns its ID. */
    String host() throws Exception {
        JSONObject answer = ask("hostGame", new JSONObject().put("username", username));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("gameDetails").getString("gameID");
    }

    JSONObject join(String gameID) throws Exception {
        return ask("joinGame", new JSONObject().put("username", username).put("gameID", gameID));
    }

    void lineup(Peer mate, String lineup) throws Exception {
        send("playerToLineup", new JSONObject().put("player", mate.player()).put("lineup", lineup));
    }

    void pick(int number) throws Exception {
        send("handNumberSelection", new JSONObject().put("numberSelected", number));
    }

    /** Goes offline, as a closed app does. */
    void leave() {
        socket.disconnect();
    }
}
