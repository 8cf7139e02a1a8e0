/*
 * VPN helpers for the menu: reading whether Android reports a VPN transport on the active network,
 * showing a five-entry menu, and launching the VPN app, its store page or the system VPN settings,
 * each with a fallback message.
 */
package fr.meltator.tv;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

final class VpnOptions {
    /**
     * Returns false when the active network has no capabilities or any call throws.
     */
    static boolean active(MainActivity a) { try { ConnectivityManager c = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities n = c.getNetworkCapabilities(c.getActiveNetwork()); return n!= null && n.hasTransport(NetworkCapabilities.TRANSPORT_VPN); } catch (Exception ignored) { return false; } }
    /**
     * Choice 0 explains the status, 1 opens the app, 2 opens the store, 3 opens system VPN
     * settings or explains their absence; the last clears the dns preference and ipv4 flag,
     * rebuilds the network and reopens the menu so the status line is rebuilt.
     */
    static void show(MainActivity a) { a.options.menu("VPN", new String[]{"État : "+(active(a)? "VPN détecté pour le réseau actif" : "aucun VPN détecté"), "Ouvrir NordVPN", "Installer / mettre à jour NordVPN", "Paramètres VPN de l’appareil", "Utiliser les DNS du VPN / du réseau"}, c -> { if (c==0) a.message("L’état est fourni par Android et ne garantit pas le routage de chaque flux. Dans NordVPN, vérifie que SoothesIPTV n’est pas exclu du VPN. La connexion et le choix du pays se font dans NordVPN."); else if (c==1) open(a); else if (c==2) store(a); else if (c==3) { try{a.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));}catch(Exception e){a.message("Ce menu n’est pas proposé par cette Fire TV. Ouvre NordVPN pour gérer la connexion.");} } else { a.profilePrefs().edit().putString("dns","").putBoolean("ipv4",false).apply(); a.network.rebuild(); show(a); } }); }
    /**
     * Tries the TV launcher intent, then the standard one, and falls back to the store when the
     * app is not installed.
     */
    static void open(MainActivity a) { Intent i = a.getPackageManager().getLeanbackLaunchIntentForPackage("com.nordvpn.android"); if (i==null) i=a.getPackageManager().getLaunchIntentForPackage("com.nordvpn.android"); if (i==null) { store(a); return; } try{a.startActivity(i);}catch(Exception e){a.message("Impossible d’ouvrir NordVPN sur cet appareil.");} }
    /**
     * Tries the app store deep link first, then the web download page, and only shows a message if
     * both fail to start.
     */
    static void store(MainActivity a) { try{a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.nordvpn.android")));}catch(Exception ignored){try{a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://nordvpn.com/download/android/")));}catch(Exception e){a.message("Recherche NordVPN dans l’Appstore de ta Fire TV. Un abonnement NordVPN est nécessaire.");}} }
}
