/*
 * Robolectric UI tests that drive MainActivity through Console clicks, typing and keys against one
 * local server shared by the class. They cover favourites and settings kept per profile, the
 * accent colour and background pattern as seen in rendered pixels, and parental control with its
 * PIN and lockout. They also cover a photo and a launch sound imported from picked files. After
 * each UI step Console.settle() is called, and later steps and assertions depend on it. The
 * helpers withSecondProfile and background are shared by several tests.
 */
package fr.meltator.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The 1280×720 landscape qualifiers give the TV layout; StartTest shows that these qualifiers make
 * Device.start() return a non-phone activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ProfilesTest {
    /**
     * Started once before any test of the class and destroyed after the last, so every test signs
     * in to the same server and sample data.
     */
    static Provider provider;

    @BeforeClass public static void startProvider() throws Exception { provider = new Provider(); }
    @AfterClass public static void stopProvider() { provider.close(); }

    /** Signs in as Principal, adds the profile Léo and stays on the profile screen. */
    static MainActivity withSecondProfile() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        // The profile button's label carries the current profile's name after the "·", so the
        // label to click changes with the active profile.
        Console.click("Profils · Principal"); Console.settle();
        Console.click("＋ Ajouter"); Console.settle();
        Console.type("Léo");
        Console.click("Enregistrer"); Console.settle();
        return activity;
    }

    /**
     * Principal adds Le Sommet to its list and switches to the geometric grid. Léo must then see
     * neither change, and switching back must restore both.
     */
    @Test public void twoProfilesKeepTheirOwnFavouritesAndSettings() throws Exception {
        MainActivity activity = withSecondProfile();
        Console.click("Principal"); Console.settle();
        Console.click("Le Sommet"); Console.settle();
        Console.click("＋ Ma liste"); Console.settle();
        activity.accountMenu(); Console.settle();
        Console.click("Motif du fond"); Console.settle();
        Console.click("Grille géométrique"); Console.settle();
        // BACK closes the pattern choice before the profile button is used.
        Console.key("BACK"); Console.settle();

        Console.click("Profils · Principal"); Console.settle();
        Console.click("Léo"); Console.settle();
        assertEquals("home", activity.screen);
        assertTrue(activity.favorites.isEmpty());
        // "signal" is also the fallback passed to getString, so this holds whether Léo stored the
        // default or stored nothing at all.
        assertEquals("signal", activity.profilePrefs().getString("interfacePattern", "signal"));

        Console.click("Profils · Léo"); Console.settle();
        Console.click("Principal"); Console.settle();
        // The favourite added earlier for Le Sommet is expected back under the key vod:202.
        assertTrue(activity.favorites.contains("vod:202"));
        assertEquals("grid", activity.profilePrefs().getString("interfacePattern", "signal"));
    }

    /** Draws the home screen's background layer. */
    static Bitmap background(View view) {
        // Depth-first search: a PersonalStyle view is drawn at its current size into an ARGB
        // bitmap. Any other ViewGroup has its children searched in order, and the first match
        // found wins.
        if (view instanceof PersonalStyle) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap found = background(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        // Callers dereference the result, so a tree with no PersonalStyle view makes the test fail
        // with a NullPointerException.
        return null;
    }

    /**
     * Native graphics mode makes draw() produce real pixels, so sameAs compares actual rendering.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileColourAndBackgroundPatternChangeTheScreen() throws Exception {
        MainActivity activity = LoginTest.signIn(provider.address);
        Console.settle();
        Bitmap first = background(activity.getWindow().getDecorView());
        // Two draws in the same state must match, so any later difference comes from the setting
        // changes and not from the drawing itself.
        assertTrue(first.sameAs(background(activity.getWindow().getDecorView())));

        activity.accountMenu(); Console.settle();
        Console.click("Couleur de profil"); Console.settle();
        Console.click("Rouge"); Console.settle();
        assertEquals(AppTheme.accent("red"), activity.ACCENT);
        // Goes back home so that the background is rendered again with the red accent before it is
        // captured.
        activity.home(); Console.settle();
        Bitmap red = background(activity.getWindow().getDecorView());
        assertFalse(red.sameAs(first));

        activity.accountMenu(); Console.settle();
        Console.click("Motif du fond"); Console.settle();
        Console.click("Grille géométrique"); Console.settle();
        Console.key("BACK"); Console.settle();
        // The pattern change alone must also change the pixels compared with the red background.
        assertFalse(background(activity.getWindow().getDecorView()).sameAs(red));
    }

    /**
     * Principal sets the PIN 1234 and limits Léo to 10 years, applied together with Films ·
     * Aventure. Léo must then see La Grande Traversée but not the two other titles.
     */
    @Test public void aChildProfileHidesTitlesAboveItsAgeUntilThePinIsGivenAndFiveWrongPinsWaitAMinute() throws Exception {
        MainActivity activity = withSecondProfile();
        Console.click("Principal"); Console.settle();
        activity.accountMenu(); Console.settle();
        Console.click("Contrôle parental"); Console.settle();
        Console.type("1234"); Console.click("Valider"); Console.settle();
        Console.click("Léo · adulte"); Console.settle();
        Console.click("10 ans"); Console.settle();
        Console.click("Films · Aventure"); Console.click("Appliquer"); Console.settle();

        Console.click("Léo"); Console.settle();
        String child = Console.screen();
        assertTrue(child, child.contains("La Grande Traversée"));
        assertFalse(child.contains("Le Sommet"));
        assertFalse(child.contains("Vacances au Camping"));

        Console.click("Profils · Léo"); Console.settle();
        Console.click("Principal"); Console.settle();
        // Leaving the limited profile for Principal asks for the PIN. A wrong code shows a toast
        // and stays on the profile screen, and the right code opens home with all titles.
        Console.type("0000"); Console.click("Valider"); Console.settle();
        assertEquals("Code incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals("profiles", activity.screen);
        Console.click("Principal"); Console.settle();
        Console.type("1234"); Console.click("Valider"); Console.settle();
        assertEquals("home", activity.screen);
        assertTrue(Console.screen().contains("Le Sommet"));

        Console.click("Profils · Principal"); Console.settle();
        // Five wrong PINs in a row; the sixth attempt is refused as soon as Principal is opened,
        // before any code can be typed.
        for (int i = 0; i < 5; i++) { Console.click("Principal"); Console.settle(); Console.type("9999"); Console.click("Valider"); Console.settle(); }
        Console.click("Principal"); Console.settle();
        assertEquals("Patiente une minute avant de réessayer.", ShadowToast.getTextOfLatestToast());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedFilesBecomeTheProfilesPhotoAndTheLaunchSoundAndACancelChangesNothing() throws Exception {
        MainActivity activity = Device.start();
        // The picture is a 40×30 red PNG and the sound file holds the three bytes 1, 2, 3, so both
        // can be recognised after import.
        File folder = Files.createTempDirectory("picked").toFile(), picture = new File(folder, "photo.png"), sound = new File(folder, "son.ogg");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) { red.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Files.write(sound.toPath(), new byte[] {1, 2, 3});
        Console.click("Gérer les profils"); Console.settle();
        // The empty answer acts as a cancelled picker and must leave no avatar file. The picture's
        // path must then create one.
        for (String answer : new String[] {"", picture.getPath()}) {
            Console.click("Principal"); Console.settle();
            Console.click("Choisir une photo"); Console.settle();
            Console.click("Importer ma photo"); Console.settle();
            Device.pick(answer); Console.settle();
            assertEquals(!answer.isEmpty(), activity.profiles.avatarFile("principal").isFile());
        }
        // Pixel (128, 128) lies outside the 40×30 source, so reading red there shows that the
        // saved avatar is at least 129 pixels on each side and filled from the picture.
        assertEquals(Color.RED, BitmapFactory.decodeFile(activity.profiles.avatarFile("principal").getPath()).getPixel(128, 128));
        activity.options.audio(); Console.settle();
        Console.click("Importer un court extrait audio"); Console.settle();
        Device.pick(sound.getPath()); Console.settle();
        // The launch sound must be stored byte for byte as picked.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(activity.profiles.soundFile().toPath()));
    }
}
