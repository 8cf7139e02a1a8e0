package fr.meltator.tv;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs a stand-in server (stubs/provider or stubs/tmdb: server.py) with its sample data, or the given data folder, on a free port. */
final class Provider implements AutoCloseable {
    final Process process;
    final String address;

    Provider() throws Exception { this("stubs/provider"); }

    Provider(String folder) throws Exception { this(folder, folder + "/data"); }

    Provider(String folder, String data) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        address = "http://127.0.0.1:" + port;
        // stderr is merged into stdout and the whole output discarded, so the child never blocks
        // on a full pipe.
        process = new ProcessBuilder("python3", folder + "/server.py", String.valueOf(port), data)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 100 connection attempts 100 ms apart, about ten seconds in all, before startup is
        // declared failed.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) { return; } catch (IOException notYet) { Thread.sleep(100); }
        }
        throw new IllegalStateException("the provider stand-in did not start");
    }

    @Override public void close() { process.destroy(); }
}
