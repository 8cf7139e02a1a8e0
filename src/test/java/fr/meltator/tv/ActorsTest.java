/*
 * Signs in through Console against two Provider instances and checks the actor search, with and
 * without a TMDB key. The second instance is built from stubs/tmdb, and its address goes into the
 * tmdb.api and tmdb.images system properties. One test saves a key, searches "Claire" and checks
 * the people list, then the titles matched to the catalogue. The other searches the catalogue's
 * own actors without a key, then saves a different key and expects a refusal message.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ActorsTest {
    static Provider provider, tmdb;

    /**
     * Runs once before every test of the class, so the properties are in place before any sign-in.
     */
    @BeforeClass public static void startServers() throws Exception {
        provider = new Provider();
        tmdb = new Provider("stubs/tmdb");
        System.setProperty("tmdb.api", tmdb.address + "/3/");
        System.setProperty("tmdb.images", tmdb.address + "/t/p/w185");
    }

    @AfterClass public static void stopServers() {
        provider.close(); tmdb.close();
        System.clearProperty("tmdb.api"); System.clearProperty("tmdb.images");
    }

    /** Saves the key in the actors settings, then opens the search. */
    static void searchWithKey(MainActivity activity, String key) throws Exception {
        // Each step is followed by settle (15 ticks of 100 ms), so results posted from the
        // background appear before the next click looks its text up; type fills the focused field
        // or else the first shown field.
        activity.accountMenu(); Console.settle();
        Console.click("Acteurs · Photos et recherche"); Console.settle();
        Console.type(key); Console.click("Enregistrer"); Console.settle();
        activity.home(); Console.settle();
        Console.click("Recherche"); Console.settle();
    }

    @Test public void anActorSearchListsTmdbPeopleAndTheirTitlesInTheCatalogue() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        searchWithKey(activity, "0123456789abcdef0123456789abcdef");
        Console.type("Claire"); Console.settle();
        String people = Console.screen();
        // Passing the screen as the message makes a failure print everything that was shown.
        assertTrue(people, people.contains("Choisis un acteur") && people.contains("Claire Fleuve") && people.contains("Claire Fontaine"));
        Console.click("Claire Fleuve"); Console.settle();
        String titles = Console.screen();
        assertTrue(titles, titles.contains("Claire Fleuve · 2 titres rapprochés du catalogue."));
        assertTrue(titles.contains("Le Sommet") && titles.contains("Quai des Enquêtes"));
        // Only titles the catalogue also holds are listed, hence "2 titres" with this third title
        // absent.
        assertFalse(titles.contains("La Grande Traversée"));
    }

    @Test public void withoutAKeyOnlyTheCataloguesActorsAreSearchedAndARefusedKeyIsReported() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("Recherche"); Console.settle();
        Console.type("Anne Marin"); Console.settle();
        String local = Console.screen();
        // Compares with the summary the app itself builds, not with a literal.
        assertTrue(local, local.contains(activity.tv.providerActors.summary()));
        assertTrue(local.contains("Vacances au Camping") && !local.contains("Le Sommet"));

        // Reuses the same signed-in activity, going from the search through the account menu to
        // replace the key.
        searchWithKey(activity, "not-the-key-of-this-account");
        Console.type("Claire"); Console.settle();
        assertTrue(Console.screen().contains("Clé TMDB refusée : vérifie Paramètres → Acteurs."));
    }
}
