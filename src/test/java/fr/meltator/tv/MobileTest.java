/*
 * Runs the app on Robolectric's default phone screen against a local Provider. The tests check
 * accent-insensitive search, the trailer link, recent searches and the last menu entry. They check
 * a series resuming where an episode stopped, and the player's pause, cast and lock controls, with
 * the title listed under "Reprendre la lecture". They also check the home-screen widget opening
 * the downloads list. Each test signs in on a fresh device through LoginTest.signIn.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Phone mode, Robolectric's default screen. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    @Test public void homeAndSearchFindTitlesWhateverTheirAccentsAndTheMenuReachesItsLastEntry() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        String home = Console.screen();
        assertTrue(home, home.contains("Bienvenue sur SoothesIPTV") && home.contains("Le Sommet") && home.contains("Stade Direct"));
        Console.click("Paramètres"); Console.settle();
        Console.click("Rechercher partout"); Console.settle();
        // The query has no accents and must still find "La Grande Traversée", while unrelated
        // titles drop out.
        Console.type("traversee"); Console.click("Rechercher"); Console.settle();
        String found = Console.screen();
        assertTrue(found, found.contains("La Grande Traversée"));
        assertFalse(found.contains("Le Sommet"));
        Console.click("La Grande Traversée"); Console.settle();
        Console.click("Bande-annonce"); Console.settle();
        Intent trailer = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        // The trailer opens a YouTube search for the title, with the space as %20 and é as %C3%A9.
        assertTrue(trailer.getDataString().startsWith("https://www.youtube.com/results?search_query=La%20Grande%20Travers%C3%A9e"));
        Console.click("Paramètres"); Console.settle();
        Console.click("Recherches récentes"); Console.settle();
        assertTrue(Console.screen().contains("traversee"));
        // BACK leaves the recent searches and returns to the screen beneath.
        Console.key("BACK"); Console.settle();
        Console.click("Paramètres"); Console.settle();
        String menu = Console.screen();
        // In the menu, "Paramètres" must follow "Transfert de fichiers Wi-Fi". Clicking it opens
        // the settings screen headed "PARAMÈTRES".
        assertTrue(menu, menu.contains("Transfert de fichiers Wi-Fi\nParamètres"));
        Console.click("Paramètres"); Console.settle();
        assertTrue(Console.screen().contains("PARAMÈTRES"));
    }

    @Test public void aSeriesListsItsEpisodesAndOneResumesWhereItStopped() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("Séries"); Console.settle();
        // The phone layout records the chosen section in mobile.section.
        assertEquals("Séries", activity.mobile.section);
        Console.click("Quai des Enquêtes"); Console.settle();
        Console.click("Voir les épisodes"); Console.settle();
        CatalogueTest.assertOrder(Console.screen(), "S1E1 · La Noyade", "S1E2 · Le Témoin", "S2E1 · Le Retour");
        // Returns the position saved when the episode was left. The episode list then marks the
        // episode "En cours".
        int saved = CatalogueTest.playAndLeaveTheSecondEpisode(activity);
        Console.click("Quai des Enquêtes"); Console.settle();
        Console.click("Voir les épisodes"); Console.settle();
        assertTrue(Console.screen().contains("S1E2 · Le Témoin\nEn cours · "));
        Console.click("S1E2 · Le Témoin");
        Console.until(() -> activity.playerReady);
        // Resuming must start at or after the saved position.
        assertTrue(activity.video.getCurrentPosition() >= saved);
    }

    @Test public void thePlayerControlsPauseCastAndLockAndTheTitleWaitsInReprendre() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Console.click("La Grande Traversée"); Console.settle();
        Console.click("Lire / reprendre");
        Console.until(() -> activity.playerReady);
        Console.settle();
        // Leaving the player with back keeps the title in progress, so it appears under "Reprendre
        // la lecture" with its resume point.
        activity.onBackPressed(); Console.settle();
        Console.click("Paramètres"); Console.settle();
        Console.click("Reprendre la lecture"); Console.settle();
        assertTrue(Console.screen(), Console.screen().contains("La Grande Traversée\nAventure\n · Reprise : "));
        Console.click("La Grande Traversée"); Console.settle();
        Console.click("Lire / reprendre");
        Console.until(() -> activity.playerReady);
        // The ⏯ control toggles between pause and play.
        Console.click("⏯"); Console.settle();
        assertFalse(activity.video.isPlaying());
        Console.click("⏯"); Console.settle();
        assertTrue(activity.video.isPlaying());

        Console.click("Diffuser"); Console.settle();
        Console.click("Récepteur local"); Console.settle();
        // Choosing the local receiver announces the cast in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Diffusion vers Récepteur local"));

        Console.click("Verrouiller"); Console.settle();
        // Locking sets the player's locked flag and shows that unlocking takes a long press.
        assertTrue(activity.mediaPlayer.locked);
        assertTrue(Console.screen().contains("Déverrouiller (appui long)"));
    }

    @Test public void theWidgetOpensTheDownloadsList() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(activity));
        // The layout and view ids are looked up by name through the resources at run time.
        int id = widgets.createWidget(MobileWidget.class, activity.getResources().getIdentifier("mobile_widget", "layout", activity.getPackageName()));
        widgets.getViewFor(id).findViewById(activity.getResources().getIdentifier("widget_downloads", "id", activity.getPackageName())).performClick();
        // Clicking the widget's downloads button starts an activity with the widget_downloads
        // action. The test hands that intent to the running activity through onNewIntent.
        Intent opened = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("fr.meltator.tv.widget_downloads", opened.getAction());
        activity.onNewIntent(opened); Console.settle();
        assertTrue(Console.screen().contains("Mes téléchargements"));
    }
}
