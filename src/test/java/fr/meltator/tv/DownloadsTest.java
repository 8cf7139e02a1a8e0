/*
 * Drives the app through Console on a TV-sized landscape screen, against a local Provider server
 * that is started once for the class and closed after its last test. The tests cover film
 * downloads through the system download manager, retry and removal, and the Wi-Fi share server
 * sending and receiving files. They also cover playback through the loopback relay when IPv6 is
 * off. enqueueTheFilm and downloadAndOpenIt are shared steps. Each test signs in on a fresh
 * device, so download requests are numbered from 0 in enqueue order, and the tests rely on this
 * when they look up requests 0 and 1.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DownloadsTest {
    static Provider provider;
    /**
     * Read through a relative path, so it resolves against the working directory, which must
     * contain stubs/. The downloaded, shared and relayed bytes are all compared with it.
     */
    static final byte[] FILM = read("stubs/provider/data/media/film.ts");

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    static byte[] read(String path) {
        // Wraps checked exceptions so the method can initialise a static final field.
        try { return Files.readAllBytes(new File(path).toPath()); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Signs in and asks for "Le Sommet" from its details; the download manager gets request 0. */
    static MainActivity enqueueTheFilm() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("Le Sommet"); Console.settle();
        // The label "Télécharger" is clicked on two successive screens, with a settle after each
        // so that the next screen exists before the click.
        Console.click("↓ Télécharger"); Console.settle();
        Console.click("Télécharger"); Console.settle();
        return activity;
    }

    /** Downloads "Le Sommet" from its details and opens the finished download's actions. */
    static MainActivity downloadAndOpenIt() throws Exception {
        MainActivity activity = enqueueTheFilm();
        // Request 0 is the first download on the fresh device, and its file must hold exactly the
        // film's bytes.
        assertArrayEquals(FILM, Files.readAllBytes(SystemDownloads.file(activity, 0).toPath()));
        activity.openDownloads(); Console.settle();
        // Passing the screen as the message shows what was displayed if the finished entry is
        // missing.
        assertTrue(Console.screen(), Console.screen().contains("Le Sommet\nTerminé"));
        Console.click("Le Sommet\nTerminé"); Console.settle();
        return activity;
    }

    @Test public void aFilmDownloadsAndPlaysFromTheDownloadsList() throws Exception {
        MainActivity activity = downloadAndOpenIt();
        Console.click("Lire dans SoothesIPTV");
        Console.until(() -> activity.playerReady);
        // The player reads the finished download through the download provider's URI for id 0, not
        // from the server.
        assertEquals("content://downloads/all_downloads/0", activity.video.uri.toString());
    }

    @Test public void aFailedDownloadIsStartedAgainAndARemovedOneLeavesTheList() throws Exception {
        MainActivity activity = enqueueTheFilm();
        // Forces request 0 into the failed state, so the list labels the entry "Échec".
        Shadows.shadowOf(SystemDownloads.manager(activity).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        activity.openDownloads(); Console.settle();
        Console.click("Le Sommet\nÉchec"); Console.settle();
        // "Relancer" is clicked on two successive screens. The retry enqueues a new request, id 1,
        // for the film's /movie/<user>/<password>/202.mp4 address.
        Console.click("Relancer"); Console.settle();
        Console.click("Relancer"); Console.settle();
        assertEquals(provider.address + "/movie/demo/secret/202.mp4", Shadows.shadowOf(SystemDownloads.manager(activity).getRequest(1)).getUri().toString());

        activity.openDownloads(); Console.settle();
        Console.click("Le Sommet\nÉchec"); Console.settle();
        Console.click("Supprimer ce téléchargement"); Console.settle();
        Console.click("Supprimer"); Console.settle();
        // The profile keeps download ids as strings in its "downloads" set, and only request 1 may
        // remain after the removal.
        assertEquals(Collections.singleton("1"), activity.profiles.registry.getStringSet("downloads", null));
        assertFalse(Console.screen().contains("Le Sommet\nÉchec"));
    }

    @Test public void theShareServerSendsADownloadToABrowserOnTheNetwork() throws Exception {
        MainActivity activity = downloadAndOpenIt();
        Console.click("Envoyer par Wi-Fi"); Console.settle();
        // The URL carries the server's token and ends with a slash, since "download" is appended
        // directly.
        String url = activity.exchange.server.url();
        assertTrue(Console.screen().contains(url));
        HttpURLConnection download = (HttpURLConnection) new URL(url + "download").openConnection();
        // Spaces in the file name appear as %20 in the Content-Disposition header.
        assertTrue(download.getHeaderField("Content-Disposition").contains(SystemDownloads.file(activity, 0).getName().replace(" ", "%20")));
        try (InputStream in = download.getInputStream()) { assertArrayEquals(FILM, in.readAllBytes()); }
        // Replacing the token with "x" gets a 404, so the token in the path is what gives access
        // to the file.
        HttpURLConnection guessed = (HttpURLConnection) new URL(url.replace(activity.exchange.server.token, "x") + "download").openConnection();
        assertEquals(404, guessed.getResponseCode());
        Console.click("Fermer le partage"); Console.settle();
        // Closing the share drops the server, leaving the field null.
        assertTrue(activity.exchange.server == null);
    }

    @Test public void withIPv6OffAFilmPlaysThroughTheLoopbackRelay() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        activity.accountMenu(); Console.settle();
        Console.click("Connexion et serveur"); Console.settle();
        Console.click("IPv6 : autorisé"); Console.settle();
        assertTrue(Console.screen().contains("IPv6 : désactivé"));
        activity.home(); Console.settle();
        Console.click("Le Sommet"); Console.settle();
        Console.click("▶ Lecture");
        Console.until(() -> activity.playerReady);
        String relayed = activity.video.uri.toString();
        assertTrue(relayed, relayed.startsWith("http://127.0.0.1:") && !relayed.startsWith(provider.address));
        try (InputStream in = new URL(relayed).openStream()) { assertArrayEquals(FILM, in.readAllBytes()); }
    }

    @Test public void theShareServerReceivesFilesFromItsOwnPageOnlyAndOneIsExportedIntoAPickedFolder() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        activity.accountMenu(); Console.settle();
        Console.click("Transfert de fichiers Wi-Fi"); Console.settle();
        Console.click("Recevoir depuis un téléphone"); Console.settle();
        String url = activity.exchange.server.url();
        assertEquals(200, upload(url, null));
        // A second upload under the same name also succeeds. It is stored with a "2-" prefix
        // instead of overwriting the first.
        assertEquals(200, upload(url, null));
        // A request whose Origin header names another site is refused with 403. An upload without
        // Origin is accepted.
        assertEquals(403, upload(url, "http://elsewhere.example"));
        File inbox = FileExchange.folder(activity, "Recus");
        // The percent-encoded X-File-Name is decoded, and its apostrophe becomes an underscore in
        // the saved name.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(inbox, "Vacances d_été.ts").toPath()));
        assertTrue(new File(inbox, "2-Vacances d_été.ts").isFile());
        // Exactly two files are written to the inbox for the three requests, since the refused one
        // stores nothing.
        assertEquals(2, inbox.list().length);

        Console.click("Fermer le partage"); Console.settle();
        activity.exchange.browse(inbox); Console.settle();
        Console.click("Vacances d_été.ts"); Console.settle();
        Console.click("Exporter dans un dossier"); Console.settle();
        File folder = Files.createTempDirectory("export").toFile();
        // Given a folder for a create-document request, Device.pick appends the title the app
        // asked for, so the export lands at folder/Vacances d_été.ts.
        Device.pick(folder.getPath()); Console.settle();
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "Vacances d_été.ts").toPath()));
    }

    @Test public void aPickedFileIsSentByTheShareServer() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        activity.exchange.menu(); Console.settle();
        Console.click("Envoyer un fichier de cet appareil"); Console.settle();
        // Relative to the working directory. The picker answers with a Device.Documents URI for
        // that file, which the share server then sends.
        Device.pick("stubs/provider/data/media/film.ts"); Console.settle();
        try (InputStream in = new URL(activity.exchange.server.url() + "download").openStream()) { assertArrayEquals(FILM, in.readAllBytes()); }
    }

    static int upload(String url, String origin) throws Exception {
        // A null media type sends the body with no Content-Type, and the header value stays ASCII
        // because the name is percent-encoded.
        okhttp3.Request.Builder post = new okhttp3.Request.Builder().url(url + "upload").header("X-File-Name", "Vacances%20d'%C3%A9t%C3%A9.ts")
                .post(okhttp3.RequestBody.create(new byte[] {1, 2, 3}, null));
        if (origin != null) post.header("Origin", origin);
        // Only the status code is returned, and try-with-resources closes the response.
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(post.build()).execute()) { return response.code(); }
    }
}
