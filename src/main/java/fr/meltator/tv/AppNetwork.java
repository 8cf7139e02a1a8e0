/*
 * Builds the OkHttp client from the profile's "dns" and "ipv4" preferences, with a Resolver that
 * can send its own UDP DNS queries and cache answers for 60 s. rebuild swaps in a new client,
 * stops any media relay and retires the old client. request, catalogueRequest and open issue calls
 * through the current client; catalogue calls carry a tag so cancelCatalogue can abort them
 * together. playback returns the URL unchanged unless a custom DNS or IPv4-only is set, in which
 * case it starts a LocalMedia relay and returns the address that relay gives.
 */
package fr.meltator.tv;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Client HTTP, résolution DNS personnalisée et relais local limité au média courant. */
final class AppNetwork {
    final MainActivity a;
    volatile OkHttpClient client;
    TimeShift shift;
    LocalMedia relay;

    /**
     * Stale TimeShift data in both the cache and files directories is cleared before the first
     * client is built.
     */
    AppNetwork(MainActivity a) { this.a = a; TimeShift.clearStale(a.getCacheDir()); TimeShift.clearStale(a.getFilesDir()); rebuild(); }

    void rebuild() {
        OkHttpClient old = client;
        String dns = a.profilePrefs().getString("dns", "");
        boolean v4 = a.profilePrefs().getBoolean("ipv4", false);
        client = new OkHttpClient.Builder().dns(new Resolver(dns, v4)).connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(true).followSslRedirects(true).build();
        // The new client is published before the old one is retired; active media is stopped on
        // every rebuild.
        stopMedia(); NetworkCleanup.retire(old);
    }

    Response request(String url, String range, boolean head) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).header("User-Agent", "Meltator-TV/0.1");
        if (range != null) builder.header("Range", range);
        if (head) builder.head();
        return client.newCall(builder.build()).execute();
    }

    Response catalogueRequest(String url) throws IOException {
        // A cancelled worker fails here with InterruptedIOException before opening a connection.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        Call call = client.newCall(new Request.Builder().url(url).header("User-Agent", "Meltator-TV/0.1").tag("soothes-catalogue").build());
        // A 45 s limit on the whole call, on top of the 15 s connect and 30 s read timeouts.
        call.timeout().timeout(45, TimeUnit.SECONDS);
        return call.execute();
    }

    void cancelCatalogue() { NetworkCleanup.cancelCalls(client, "soothes-catalogue"); }

    /**
     * A non-success status closes the response and throws with its code; on success the caller
     * owns the stream, and closing it also closes the response.
     */
    InputStream open(String url) throws IOException {
        final Response response = request(url, null, false);
        if (!response.isSuccessful()) {
            int code = response.code(); response.close(); throw new IOException("HTTP " + code + " : contenu refusé par le fournisseur.");
        }
        return new FilterInputStream(response.body().byteStream()) {
            @Override public void close() throws IOException {
                try { super.close(); } finally { response.close(); }
            }
        };
    }

    String playback(String url) throws IOException {
        stopMedia();
        // Non-HTTP URLs go straight to the player, though any previous relay has already been
        // stopped.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return url;
        boolean customDns = !a.profilePrefs().getString("dns", "").isEmpty();
        if (!customDns && !a.profilePrefs().getBoolean("ipv4", false)) return url;
        relay = new LocalMedia(this); return relay.start(url);
    }

    void stopMedia() {
        TimeShift oldShift = shift; shift = null; if (oldShift != null) oldShift.close();
        LocalMedia oldRelay = relay; relay = null; if (oldRelay != null) oldRelay.close();
    }

    void close() { stopMedia(); NetworkCleanup.retire(client); }

    static boolean validDns(String value) {
        if (!value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        for (String part : value.split("\\.")) if (Integer.parseInt(part) > 255) return false;
        return true;
    }

    static final class Resolver implements Dns {
        /**
         * Entries expire 60000 ms after they are created.
         */
        static class Entry { List<InetAddress> ips; long until; Entry(List<InetAddress> i) { ips=i; until=System.currentTimeMillis()+60000L; } }
        final String address; final boolean ipv4; final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();
        Resolver(String address, boolean ipv4) { this.address=address; this.ipv4=ipv4; }

        @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
            Entry cached = cache.get(host); if (cached != null && cached.until > System.currentTimeMillis()) return cached.ips;
            List<InetAddress> result = new ArrayList<InetAddress>();
            try {
                // The system resolver handles the case with no server set, hosts made of digits
                // and dots, and hosts containing a colon; otherwise an A query (type 1) is sent,
                // plus an AAAA query (type 28) unless IPv4-only, whose failure is ignored.
                if (address.isEmpty() || host.matches("[0-9.]+") || host.contains(":")) result.addAll(Dns.SYSTEM.lookup(host));
                else { result.addAll(query(address, host, 1)); if (!ipv4) try { result.addAll(query(address, host, 28)); } catch (IOException ignored) { } }
                // The IPv4 filter also applies to system resolver results.
                if (ipv4) { Iterator<InetAddress> it = result.iterator(); while (it.hasNext()) if (!(it.next() instanceof Inet4Address)) it.remove(); }
                // An empty result, like any other exception here, surfaces as
                // UnknownHostException.
                if (result.isEmpty()) throw new IOException();
                // The cache is emptied wholesale once it exceeds 500 hosts.
                if (cache.size()>500) cache.clear(); cache.put(host, new Entry(result)); return result;
            } catch (Exception error) { throw new UnknownHostException("Résolution DNS impossible"); }
        }

        static List<InetAddress> query(String dns, String host, int type) throws IOException {
            if (!validDns(dns)) throw new IOException("DNS invalide");
            // The random 16-bit id must come back unchanged in the reply.
            int id = new SecureRandom().nextInt(65536); ByteArrayOutputStream out = new ByteArrayOutputStream(); DataOutputStream data = new DataOutputStream(out);
            // Standard DNS header: flags 0x0100 ask for recursion, one question, no other records.
            data.writeShort(id); data.writeShort(0x0100); data.writeShort(1); data.writeShort(0); data.writeShort(0); data.writeShort(0);
            // Each label must be 1 to 63 bytes, so an empty label such as the one in "a..b" makes
            // the query fail.
            for (String part : IDN.toASCII(host).split("\\.")) { byte[] bytes = part.getBytes("US-ASCII"); if (bytes.length < 1 || bytes.length > 63) throw new IOException(); data.writeByte(bytes.length); data.write(bytes); }
            // A zero byte ends the name, followed by the query type and class 1 (Internet).
            data.writeByte(0); data.writeShort(type); data.writeShort(1); byte[] packet = out.toByteArray();
            // The socket is connected to the server's port 53, and receive gives up after 3.5 s.
            try (DatagramSocket socket = new DatagramSocket()) { socket.connect(InetAddress.getByName(dns), 53); socket.setSoTimeout(3500); socket.send(new DatagramPacket(packet, packet.length));
                byte[] reply = new byte[4096]; DatagramPacket response = new DatagramPacket(reply, reply.length); socket.receive(response); return parse(Arrays.copyOf(reply, response.getLength()), id, type); }
        }
        /**
         * Reads a big-endian 16-bit value, rejecting offsets that would run past the end.
         */
        static int word(byte[] data, int offset) throws IOException { if (offset < 0 || offset + 1 >= data.length) throw new IOException(); return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff); }
        static int skip(byte[] data, int offset) throws IOException {
            // Returns the offset just past a name: for bytes 3 'w' 'w' 'w' 0 it advances 5; a
            // compression pointer ends the name after its second byte; more than 127 labels is
            // rejected.
            for (int count = 0; offset < data.length; count++) { if (count >= 127) throw new IOException(); int length = data[offset++] & 0xff; if (length == 0) return offset; if ((length & 0xc0) == 0xc0) { if (offset >= data.length) throw new IOException(); return offset + 1; } if (length > 63 || offset + length > data.length) throw new IOException(); offset += length; }
            throw new IOException();
        }
        static List<InetAddress> parse(byte[] data, int id, int type) throws IOException {
            // The reply must echo the id, have the response bit set and the truncation bit clear;
            // code 3 (no such name) yields an empty list, which lookup turns into a failure.
            if (data.length < 12 || word(data, 0) != id || (word(data,2) & 0x8000) == 0 || (word(data,2) & 0x0200) != 0) throw new IOException(); int code = word(data,2) & 0x000f; if (code != 0 && code != 3) throw new IOException();
            int offset = 12; List<InetAddress> found = new ArrayList<InetAddress>(); if (code == 3) return found;
            // Each question is a name followed by 4 bytes of type and class.
            for (int index=0; index<word(data,4); index++) offset = skip(data,offset)+4;
            // Each answer is a name, then type, class, a 4-byte TTL, the data length at +8 and the
            // data at +10; only Internet records of the requested type with 4 or 16 bytes are
            // kept, so CNAME answers are skipped.
            for (int index=0; index<word(data,6); index++) { offset = skip(data,offset); int recordType=word(data,offset), recordClass=word(data,offset+2), length=word(data,offset+8); int start=offset+10; offset=start+length; if (offset>data.length) throw new IOException(); if (recordClass==1 && recordType==type && ((type==1&&length==4)||(type==28&&length==16))) found.add(InetAddress.getByAddress(Arrays.copyOfRange(data,start,offset))); }
            return found;
        }
    }

}
