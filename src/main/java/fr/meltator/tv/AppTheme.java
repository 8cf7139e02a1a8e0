/*
 * Holds the profile accent palette as three parallel tables, IDS, NAMES and COLORS, where one
 * index describes one theme. Lookups map an id or a color int to that index and fall back to entry
 * 0 when nothing matches. tint() recolors base colors toward the chosen accent, and the dialogs
 * let a profile pick its color or background pattern.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.graphics.Color;

final class AppTheme {
    /**
     * Entry 0 of COLORS, so it is what every failed lookup resolves to.
     */
    static final int SIMPSON=-9969;
    /**
     * IDS, NAMES and COLORS must keep the same length and order, since one index is read across
     * all three.
     */
    static final String[] IDS={"simpson","green","blue","violet","rose","orange","cyan","red","gold","coral","indigo","teal","amber","mauve","royal_blue","lime","raspberry"};
    static final String[] NAMES={"Jaune Simpson","Vert","Bleu","Violet","Rose","Orange","Turquoise","Rouge","Jaune","Corail","Indigo","Vert lagon","Ambre","Mauve","Bleu royal","Vert anis","Framboise"};
    static final int[] COLORS={SIMPSON,-12976248,-9914881,-4484609,-31810,-19605,-11409952,-42652,-11413,-755117,-9670167,-14174050,-1068212,-4495158,-13074986,-7751352,-2137221};
    static boolean known(String id){for(String x:IDS)if(x.equals(id))return true;return false;}
    /**
     * Returns 0 for any color not in the table, so unknown colors collapse to the first theme.
     */
    static int index(int color){for(int i=0;i<COLORS.length;i++)if(COLORS[i]==color)return i;return 0;}
    static int normalize(int color){return COLORS[index(color)];}
    static String id(int color){return IDS[index(color)];}
    /**
     * A known id wins; otherwise the stored color is snapped to the palette, so an off-palette
     * value becomes SIMPSON.
     */
    static int legacyColor(String id,int color){return known(id)?accent(id):normalize(color);}
    static int accent(String id){for(int i=0;i<IDS.length;i++)if(IDS[i].equals(id))return COLORS[i];return COLORS[0];}
    // Shifts the hue of saturated greenish colors to the accent's hue; the green accent itself maps directly.
    static int tint(int base,int accent){if(base==-12976248)return accent;float[]b=new float[3],a=new float[3];Color.colorToHSV(base,b);if(b[1]<.08f||b[0]<75||b[0]>170)return base;Color.colorToHSV(accent,a);b[0]=a[0];return Color.HSVToColor(Color.alpha(base),b);}

    static void show(MainActivity a){new AlertDialog.Builder(a).setTitle("Apparence · "+a.profiles.name()).setItems(new String[]{"Couleur de profil","Motif du fond"},(d,i)->{if(i==0)colors(a);else patterns(a);}).setNegativeButton("Retour",(d,i)->a.options.show()).show();}
    static void colors(MainActivity a){a.profiles.chooseColor(a.profiles.active,()->a.options.show());}
    /**
     * The check mark starts at 0 when the stored id is not in ids. Choosing a pattern saves it,
     * redraws home and reopens this dialog to show the new selection; "Terminé" returns to the
     * appearance menu, not to the main settings.
     */
    static void patterns(MainActivity a){String[] ids={"signal","waves","plain","grid","stars"};String[] names={"Halo Soothes","Vagues","Uni · cinéma","Grille géométrique","Constellation"};int checked=0;for(int i=0;i<ids.length;i++)if(ids[i].equals(a.profilePrefs().getString("interfacePattern","signal")))checked=i;new AlertDialog.Builder(a).setTitle("Motif du fond").setSingleChoiceItems(names,checked,(d,w)->{a.profilePrefs().edit().putString("interfacePattern",ids[w]).apply();d.dismiss();a.home();patterns(a);}).setPositiveButton("Terminé",(d,w)->show(a)).show();}
}
