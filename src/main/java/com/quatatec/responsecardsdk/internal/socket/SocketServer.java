package com.quatatec.responsecardsdk.internal.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP socket server for one client at a time: each line read is one JSON Request, each line
 * written is one JSON Message (replies and events). It runs until a SHUTDOWN request.
 */
public class SocketServer extends AbstractSocketServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServer.class);

    /**
     * Outlives every client; closing it is what ends serve().
     */
    private final ServerSocket serverSocket;

    /** The connected client, or null between clients. */
    private volatile Socket client;

    /**
     * Binds the server on all interfaces.
     *
     * @param port the TCP port, 0 for any free port
     * @throws IOException if the port cannot be bound
     */
    public SocketServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    /**
     * Starts a server on the port given as the only argument and serves until SHUTDOWN.
     *
     * @param args the port
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: SocketServer <port>");
            System.exit(2);
        }
        // A non-numeric argument throws NumberFormatException here instead of printing the usage.
        SocketServer server = new SocketServer(Integer.parseInt(args[0]));
        LOGGER.info("Listening on port " + server.getPort());
        server.serve();
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Serves clients one after the other until shutdown; returns when the server has stopped.
     */
    public void serve() {
        // Started once for the whole server, not once per client, so successive clients share one
        // processor.
        startProcessor();
        try {
            while (continueListeningToClient) {
                // Blocks until a client connects. The next accept() only runs after this client's
                // read loop ends, so clients are served one at a time.
                Socket socket = serverSocket.accept();
                // Stored so that shutdown() on another thread can close this connection and
                // unblock readLine().
                client = socket;
                // Each client gets a new writer thread, and every writer takes from the same
                // responseQueue.
                Thread writer = new Thread(new ResponseWriter(socket), "socket-response-writer");
                writer.start();
                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // readLine() returns null when the client closes its end, which ends this
                    // client. The flag is only checked between lines.
                    while (continueListeningToClient && (line = in.readLine()) != null) {
                        requestQueue.offer(line);
                    }
                } catch (IOException e) {
                    LOGGER.debug("client connection ended", e);
                } finally {
                    // Ends a writer waiting in take(). A write already in progress instead fails
                    // with IOException once the socket closes on the next line.
                    writer.interrupt();
                    closeQuietly(socket);
                    // Cleared only after the close, so shutdown() sees only a connection that may
                    // still be open.
                    client = null;
                }
            }
        } catch (IOException e) {
            // accept() fails once shutdown has closed the server socket
            LOGGER.debug("server socket closed", e);
        } finally {
            // Runs however the loop ends. It may repeat a shutdown() already made from another
            // thread; closing a closed socket again has no effect.
            shutdown();
        }
    }

    /**
     * Stops the processor and closes the server socket and the client connection.
     */
    @Override
    void shutdown() {
        super.shutdown();
        try {
            // Makes a blocked accept() in serve() throw, which ends the outer loop.
            serverSocket.close();
        } catch (IOException e) {
            LOGGER.debug("closing server socket", e);
        }
        // The volatile field is read once into a local, so serve() setting it to null between the
        // check and the close cannot cause a NullPointerException.
        Socket socket = client;
        if (socket != null) {
            // Makes a blocked readLine() in serve() throw; the next accept() then fails on the
            // closed server socket, so serve() returns.
            closeQuietly(socket);
        }
    }

    /**
     * A failed close is only logged at debug; the socket is given up either way.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            LOGGER.debug("closing client socket", e);
        }
    }

    /**
     * Writes the queued messages to one client, one JSON line each, until interrupted or the
     * connection fails.
     */
    private class ResponseWriter implements Runnable {

        private final Socket socket;

        ResponseWriter(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                while (true) {
                    Message msg = responseQueue.take();
                    String line;
                    try {
                        line = msg.serialize();
                    } catch (IOException e) {
                        LOGGER.error("Error serializing message", e);
                        // A message that cannot be serialized is dropped, and the writer goes on
                        // with the next one.
                        continue;
                    }
                    out.write(line);
                    // The newline ends each message, so a serialized message must hold no line
                    // break of its own.
                    out.write('\n');
                    // Flushed after every message, so the client gets each line at once rather
                    // than when a buffer fills.
                    out.flush();
                }
            } catch (InterruptedException e) {
                LOGGER.debug("response writer stopped");
            } catch (IOException e) {
                LOGGER.debug("response writer failed", e);
            }
        }
    }
}
