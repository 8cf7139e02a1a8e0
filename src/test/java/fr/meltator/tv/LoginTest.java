/*
 * Checks sign-in, starting from the profile choice opened by Device.start. Xtream credentials and
 * an M3U playlist URL must both fill home from the local Provider. The Xtream server must be
 * remembered for the next start. An empty address or a wrong password must leave the login form
 * with nothing loaded. chooseProfile, xtream and signIn are reused by the other test classes as
 * their way in.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    /**
     * Device.start opens on the profile choice, and "Principal" selects the main profile.
     */
    static MainActivity chooseProfile() throws Exception {
        MainActivity activity = Device.start();
        Console.click("Principal");
        Console.settle();
        return activity;
    }

    /**
     * Fields are found by their hint text and typed into in order. Nothing waits here, so callers
     * wait for the outcome themselves.
     */
    static void xtream(String server, String password) {
        Console.click("Serveur (http://adresse:port)"); Console.type(server);
        Console.click("Username"); Console.type("demo");
        Console.click("Mot de passe"); Console.type(password);
        Console.click("Se connecter");
    }

    static MainActivity signIn(String server) throws Exception {
        MainActivity activity = chooseProfile();
        xtream(server, "secret");
        Console.until(() -> activity.screen.equals("home"));
        return activity;
    }

    /**
     * Counts the loaded catalogue items whose kind equals the given section name.
     */
    static long count(MainActivity activity, String kind) { return activity.all.stream().filter(i -> i.kind.equals(kind)).count(); }

    static void assertHomeFilled(MainActivity activity) throws Exception {
        Console.until(() -> activity.screen.equals("home"));
        // The stub catalogue gives three channels and three films either way. The series count
        // depends on the source: 1 through Xtream, 3 through M3U.
        assertEquals(3, count(activity, "TV"));
        assertEquals(3, count(activity, "Films"));
        String screen = Console.screen();
        assertTrue(screen, screen.contains("Stade Direct") && screen.contains("Le Sommet") && screen.contains("Quai des Enquêtes"));
    }

    @Test public void xtreamAccountFillsHomeAndIsUsedAgainAtNextStart() throws Exception {
        MainActivity activity = chooseProfile();
        xtream(provider.address, "secret");
        assertHomeFilled(activity);
        assertEquals(1, count(activity, "Séries"));
        activity.finish();
        // A new start on the same profile must go straight to home with the saved server, without
        // the form being filled again.
        MainActivity again = chooseProfile();
        assertHomeFilled(again);
        assertEquals(provider.address, again.server);
    }

    @Test public void m3uPlaylistFillsHome() throws Exception {
        MainActivity activity = chooseProfile();
        Console.click("Playlist M3U");
        Console.type(provider.address + "/get.php?username=demo&password=secret&type=m3u_plus");
        Console.click("Charger");
        assertHomeFilled(activity);
        assertEquals(3, count(activity, "Séries"));
    }

    @Test public void emptyServerOrWrongPasswordStaysOnTheForm() throws Exception {
        MainActivity activity = chooseProfile();
        xtream("", "secret");
        // An empty address is rejected at once, before any request, so no wait is needed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Adresse du serveur invalide"));
        xtream(provider.address, "wrong");
        // String.valueOf turns a missing toast (null) into "null" so the check keeps polling. The
        // wrong password yields a message containing "auth=0".
        Console.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("auth=0"));
        assertEquals("login", activity.screen);
        assertTrue(activity.all.isEmpty());
    }
}
