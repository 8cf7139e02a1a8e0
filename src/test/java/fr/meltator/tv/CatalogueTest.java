/*
 * Signs in through Console against a Provider built by default, and checks the catalogue screens
 * by the texts they show. The tests cover film details and playback, and a missing stream that
 * brings up the playback diagnostic. They also cover an episode's saved resume position and
 * sorting and search in the film list. Every test except the missing-stream one starts from
 * home(), and each step waits on Console.settle or Console.until before reading the screen.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class CatalogueTest {
    /**
     * Shared by every test and started once for the class; the missing-stream test uses its own
     * instance instead.
     */
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    static MainActivity home() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        return activity;
    }

    /**
     * Compares the first index of each neighbouring pair, so ("A", "B", "C") checks A before B,
     * then B before C.
     */
    static void assertOrder(String screen, String... titles) {
        for (int i = 1; i < titles.length; i++) assertTrue(screen, screen.indexOf(titles[i - 1]) < screen.indexOf(titles[i]));
    }

    @Test public void filmDetailsOpenAndItPlays() throws Exception {
        MainActivity activity = home();
        Console.click("Le Sommet"); Console.settle();
        assertEquals("details", activity.screen);
        assertTrue(Console.screen().contains("Une cordée face à la tempête."));
        Console.click("▶ Lecture");
        Console.until(() -> activity.playerReady);
        // Playback takes a URI built from the provider's address, so the test checks the exact
        // stream path.
        assertEquals(provider.address + "/movie/demo/secret/202.mp4", activity.video.uri.toString());
        assertFalse(Console.screen().contains("Diagnostic de lecture"));
    }

    @Test public void aFilmWhoseStreamIsMissingOffersThePlaybackDiagnostic() throws Exception {
        // Copies the stub data into a temporary directory without film.ts, so this provider serves
        // everything except that stream.
        Path source = Paths.get("stubs/provider/data"), data = Files.createTempDirectory("provider");
        // Files.walk gives each directory before its contents, so copying a directory first
        // creates it in the copy.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) if (!file.endsWith("film.ts")) Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Closing the resource stops this provider even if an assertion fails.
        try (Provider missing = new Provider("stubs/provider", data.toString())) {
            LoginTest.signIn(missing.address);
            Console.settle();
            Console.click("Le Sommet"); Console.settle();
            Console.click("▶ Lecture");
            Console.until(() -> Console.screen().contains("Diagnostic de lecture"));
            assertTrue(Console.screen().contains("Lecteur : VLC"));
            Console.click("Tester l’accès au flux");
            // String.valueOf turns a missing toast into "null", so the wait keeps polling instead
            // of failing.
            Console.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404"));
        }
    }

    /** Plays S1E2 from the episode list, leaves it after 0.8 s and returns the position it keeps. */
    static int playAndLeaveTheSecondEpisode(MainActivity activity) throws Exception {
        Console.click("S1E2 · Le Témoin");
        Console.until(() -> activity.playerReady);
        // Advances the main looper's clock by 800 ms so the player counts that time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        activity.onBackPressed(); Console.settle();
        int saved = activity.profilePrefs().getInt("resume:ep:3012", 0);
        // The saved value is a position in milliseconds, kept under the episode's key; it must
        // cover at least the 800 ms played.
        assertTrue(saved >= 800);
        return saved;
    }

    @Test public void seriesListsEpisodesAndAWatchedOneShowsProgressAndResumes() throws Exception {
        MainActivity activity = home();
        Console.click("Quai des Enquêtes"); Console.settle();
        Console.click("Voir les épisodes"); Console.settle();
        String episodes = Console.screen();
        assertOrder(episodes, "S1E1 · La Noyade", "S1E2 · Le Témoin", "S2E1 · Le Retour");
        int saved = playAndLeaveTheSecondEpisode(activity);
        // After leaving, the episode list marks the resumable episode with "▶" and two spaces.
        assertTrue(Console.screen().contains("▶  S1E2 · Le Témoin"));
        Console.click("▶  S1E2 · Le Témoin");
        Console.until(() -> activity.playerReady);
        // Resuming starts at or after the position kept when leaving.
        assertTrue(activity.video.getCurrentPosition() >= saved);
        activity.onBackPressed(); Console.settle();
        activity.home(); Console.settle();
        assertTrue(Console.screen().contains("S1 · Épisode 2 · Reprise à"));
    }

    @Test public void sortingAndSearchChangeTheList() throws Exception {
        home();
        Console.click("Films"); Console.settle();
        // With the default sort, these three films appear in this order.
        assertOrder(Console.screen(), "La Grande Traversée", "Le Sommet", "Vacances au Camping");
        Console.click("Trier · Ordre du fournisseur"); Console.settle();
        Console.click("Nom Z → A"); Console.settle();
        assertOrder(Console.screen(), "Vacances au Camping", "Le Sommet", "La Grande Traversée");
        // Clicking the field first gives it focus, so Console.type fills it rather than another
        // field.
        Console.click("Titre ou acteur · films"); Console.type("sommet"); Console.settle();
        String found = Console.screen();
        assertTrue(found, found.contains("Le Sommet") && !found.contains("Vacances au Camping"));
    }
}
