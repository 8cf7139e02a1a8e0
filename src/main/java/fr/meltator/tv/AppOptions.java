/*
 * Builds the settings screens as chains of dialogs. Nearly every submenu's handler reopens its own
 * menu or a parent through menu() or show() after acting, so the user comes back to a list instead
 * of leaving settings. Per-profile choices are stored in activity.profilePrefs() under keys such
 * as "hidden:<kind>", "order:<kind>", "dns", "auto", "ipv4" and "introSound". categories() and
 * visible() read the two category keys back to filter and sort groups. Network edits are followed
 * by activity.network.rebuild() and category edits by activity.tv.resetCatalogue(), so changes
 * take effect at once.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * Every menu reads and writes state through the host activity given at construction.
 */
final class AppOptions {
    final MainActivity activity;
    AppOptions(MainActivity host) { activity = host; }
    /**
     * An item is shown only when the family filter allows it and its group is absent from the
     * hidden set for its kind; with no saved set, the empty default hides nothing.
     */
    boolean visible(MainActivity.Item i){return Family.allow(activity,i)&&!activity.profilePrefs().getStringSet("hidden:"+i.kind,Collections.emptySet()).contains(i.group);}
    // Groups of the given kind, sorted by the saved order; unordered groups go last.
    ArrayList<String> categories(String k,boolean all){LinkedHashSet<String> s=new LinkedHashSet<>();for(MainActivity.Item i:activity.all)if(i.kind.equals(k)&&(all||visible(i)))s.add(i.group);ArrayList<String>o=new ArrayList<>(s);ArrayList<String>order=new ArrayList<>();try{JSONArray a=new JSONArray(activity.profilePrefs().getString("order:"+k,"[]"));for(int i=0;i<a.length();i++)order.add(a.getString(i));}catch(Exception ignored){}Collections.sort(o,(a,b)->{int ia=order.indexOf(a),ib=order.indexOf(b);ia=ia<0?Integer.MAX_VALUE:ia;ib=ib<0?Integer.MAX_VALUE:ib;return Integer.compare(ia,ib);});return o;}
    // Entries starting with '#' are section headers of the settings page.
    void show(){if(Family.child(activity)){activity.profiles.show(false);return;}menu("Paramètres · "+activity.profiles.name(),new String[]{"#MON COMPTE","Compte SoothesIPTV · Synchronisation","Profils et démarrage","#PLAYLIST ET HISTORIQUE","TV · Catalogue et stockage","Connexion et serveur","#INTERFACE ET LECTURE","Couleur de profil","#RÉSEAU","VPN · NordVPN","DNS","#APPLICATION","Vider le cache des images","Mettre à jour l’application","Mes téléchargements","Lecture des séries","Progression flottante des téléchargements","Enregistrements et programmation","Transfert de fichiers Wi-Fi","Organiser les catégories","Acteurs · Photos et recherche","Rapport du dernier arrêt","Motif du fond","Personnaliser l’accueil","Exporter un diagnostic","#FAMILLE ET SUIVI","Contrôle parental","Alertes nouveautés","File et nettoyage","Diagnostic en direct","Lecteur des films et séries"},i->{if(i==1)activity.cloud.show();else if(i==2)profileMenu();else if(i==4)tvMenu();else if(i==5)networkMenu();else if(i==7)AppTheme.colors(activity);else if(i==9)VpnOptions.show(activity);else if(i==10)dnsChoices();else if(i==12){activity.tv.artwork.clear();activity.message("Le cache des affiches sera reconstruit à la prochaine navigation.");}else if(i==13)updateApp();else if(i==14)Downloads.show(activity);else if(i==15)SeriesPreferences.show(activity,null);else if(i==16)DownloadBadge.enable(activity);else if(i==17)activity.recorder.menu();else if(i==18)activity.exchange.menu();else if(i==19)chooseCategoryKind();else if(i==20)activity.tv.actors.settings();else if(i==21)StartupDiagnostic.show(activity);else if(i==22)AppTheme.patterns(activity);else if(i==23)Comfort.home(activity);else if(i==24)Comfort.diagnostic(activity);else if(i==26)Family.menu(activity);else if(i==27)News.menu(activity);else if(i==28)DownloadQueue.menu(activity);else if(i==29)PlayerWatch.dashboard(activity);else if(i==30)Duo.settings(activity);});}
    void dnsChoices(){menu("DNS",new String[]{"Automatique · réseau / VPN","Google · 8.8.8.8","Cloudflare · 1.1.1.1","Quad9 · 9.9.9.9","Personnalisé"},i->{if(i==4)dns();else{activity.profilePrefs().edit().putString("dns",new String[]{"","8.8.8.8","1.1.1.1","9.9.9.9"}[i]).apply();activity.network.rebuild();dnsChoices();}});}
    /**
     * The index counts every entry of the array given to menu(), section headers included; in the
     * main settings list, headers sit at 0, 3, 6, 8, 11 and 25, so inserting an entry shifts every
     * later index the show() handler tests.
     */
    interface Choice{void pick(int i);}
    // The main settings menu is shown as a full page, other menus as dialogs.
    void menu(String t,String[] v,Choice c){if(t.startsWith("Paramètres")){SettingsPage.show(activity,t,v,c);return;}new AlertDialog.Builder(activity).setTitle(t).setItems(v,(d,i)->c.pick(i)).setNegativeButton("Fermer",null).show();}
    /**
     * Clearing history asks for confirmation first and reopens this menu only after "Effacer";
     * "Annuler" just closes the dialog.
     */
    void profileMenu(){menu("Profils et démarrage",new String[]{"Gérer les profils et leurs photos","Choix du profil au démarrage","Son de lancement","Effacer l’historique de ce profil"},i->{if(i==0)activity.profiles.show(false);else if(i==1)startupProfile();else if(i==2)audio();else new AlertDialog.Builder(activity).setTitle("Effacer l’historique ?").setMessage("Uniquement pour "+activity.profiles.name()).setPositiveButton("Effacer",(d,w)->{activity.profiles.clearHistory();profileMenu();}).setNegativeButton("Annuler",null).show();});}
    /**
     * Refreshing empties both EPG caches before reloading, so guide data is fetched again; the
     * reload follows the Xtream path only when mode is "xtream", otherwise the saved M3U. Index 3
     * only shows usage help.
     */
    void tvMenu(){menu("TV et bibliothèque",new String[]{"Organiser les catégories","Actualiser le catalogue","Stockage du contrôle du direct","Guide TV et replay · mode d’emploi"},i->{if(i==0)chooseCategoryKind();else if(i==1){activity.live.epgCache.clear();activity.live.epgTimes.clear();if(activity.mode.equals("xtream"))activity.loadXtream();else activity.loadSavedM3u();}else if(i==2)storage();else activity.message("Sur TV : ouvre une chaîne dans TV en direct puis Guide complet · Replay. Sur téléphone : touche une chaîne puis Guide TV · Replay. Les programmes et archives dépendent du fournisseur Xtream.");});}
    /**
     * The toggle labels are computed when the menu is built, so each toggle reopens networkMenu()
     * to show the new value. The "ipv4" flag is inverted in the label: true reads as IPv6
     * "désactivé", and flipping it also rebuilds the network.
     */
    void networkMenu(){menu("Connexion et réseau",new String[]{"Changer de Username","Connexion automatique : "+(activity.profilePrefs().getBoolean("auto",true)?"oui":"non"),"DNS personnalisé","IPv6 : "+(activity.profilePrefs().getBoolean("ipv4",false)?"désactivé":"autorisé"),"Importer une playlist M3U"},i->{if(i==0)activity.login();else if(i==1){activity.profilePrefs().edit().putBoolean("auto",!activity.profilePrefs().getBoolean("auto",true)).apply();networkMenu();}else if(i==2)dns();else if(i==3){activity.profilePrefs().edit().putBoolean("ipv4",!activity.profilePrefs().getBoolean("ipv4",false)).apply();activity.network.rebuild();networkMenu();}else if(i==4)activity.m3uForm();});}
    void updateApp(){AppUpdater.show(activity);}
    /**
     * Each checkbox change is written immediately through autoLastProfile(v); "Terminé" only
     * returns to the main settings.
     */
    void startupProfile(){new AlertDialog.Builder(activity).setTitle("Choix du profil au démarrage").setMultiChoiceItems(new String[]{"Ouvrir directement le dernier profil et passer le choix"},new boolean[]{activity.profiles.autoLastProfile()},(d,i,v)->activity.profiles.autoLastProfile(v)).setPositiveButton("Terminé",(d,i)->show()).show();}
    /**
     * v and l are parallel, so choosing "50 % · équilibré" (index 1) stores 50. No entry is
     * preselected (-1). The value goes to profiles.registry, not to the per-profile preferences,
     * so it is shared across profiles.
     */
    void storage(){int[] v={30,50,70,85};String[] l={"30 % · prudent","50 % · équilibré","70 % · prolongé (par défaut)","85 % · maximal"};new AlertDialog.Builder(activity).setTitle("Espace réservé au contrôle du direct").setMessage("Aucune limite de durée fixe. L’enregistrement dépend du débit et de l’espace libre sur l’appareil. La pause conserve son point de reprise ; si la mémoire est saturée, la réception s’arrête pour protéger la pause.").setSingleChoiceItems(l,-1,(d,i)->{activity.profiles.registry.edit().putInt("buffer_percent",v[i]).apply();d.dismiss();show();}).setNegativeButton("Retour",(d,i)->show()).show();}
    // The positive button is rebound after showing so an invalid address keeps the dialog open.
    void dns(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(activity.dp(24),activity.dp(12),activity.dp(24),activity.dp(12));l.addView(activity.text("Adresse IPv4 du résolveur DNS (vide = DNS du réseau). Ce réglage concerne les catalogues, images et vidéos de SoothesIPTV uniquement.",15,activity.WHITE));EditText e=new EditText(activity);e.setSingleLine(true);e.setText(activity.profilePrefs().getString("dns",""));e.setHint("Ex. 1.1.1.1");l.addView(e);AlertDialog d=new AlertDialog.Builder(activity).setTitle("DNS personnalisé").setView(l).setPositiveButton("Enregistrer",null).setNeutralButton("Automatique",(x,y)->{activity.profilePrefs().edit().putString("dns","").apply();activity.network.rebuild();show();}).setNegativeButton("Annuler",(x,y)->show()).create();d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String s=e.getText().toString().trim();if(!s.isEmpty()&&!AppNetwork.validDns(s)){e.setError("Saisis une adresse IPv4 valide.");return;}activity.profilePrefs().edit().putString("dns",s).apply();activity.network.rebuild();d.dismiss();show();}));d.show();}
    /**
     * The visible label is also used as the kind, so items are matched against Item.kind equal to
     * "TV", "Films" or "Séries", and keys such as "order:Films" are built from it.
     */
    void chooseCategoryKind(){String[] k={"TV","Films","Séries"};new AlertDialog.Builder(activity).setTitle("Organiser les catégories").setItems(k,(d,i)->categoryMenu(k[i])).setNegativeButton("Retour",(d,i)->show()).show();}
    /**
     * Child profiles get nothing here. Resetting removes both the hidden set and the saved order
     * for this kind, so categories() falls back to first-seen order with every group visible.
     */
    void categoryMenu(String k){if(Family.child(activity))return;new AlertDialog.Builder(activity).setTitle(k+" · Catégories").setItems(new String[]{"Afficher / masquer","Changer l’ordre","Réinitialiser l’affichage et l’ordre"},(d,i)->{if(i==0)visibility(k);else if(i==1)reorder(k);else{activity.profilePrefs().edit().remove("hidden:"+k).remove("order:"+k).apply();activity.tv.resetCatalogue();categoryMenu(k);}}).setNegativeButton("Retour",(d,i)->chooseCategoryKind()).show();}
    /**
     * Lists all groups (all=true) so hidden ones can be ticked again. The stored set is copied
     * into a new HashSet before editing, because Android requires that the set returned by
     * getStringSet not be modified; "Annuler" discards the copy.
     */
    void visibility(String k){ArrayList<String>c=categories(k,true);Set<String>hidden=new HashSet<>(activity.profilePrefs().getStringSet("hidden:"+k,Collections.emptySet()));boolean[] ok=new boolean[c.size()];for(int i=0;i<ok.length;i++)ok[i]=!hidden.contains(c.get(i));new AlertDialog.Builder(activity).setTitle("Catégories visibles · "+k).setMultiChoiceItems(c.toArray(new String[0]),ok,(d,i,v)->{String g=c.get(i);if(v)hidden.remove(g);else hidden.add(g);}).setPositiveButton("Enregistrer",(d,i)->{activity.profilePrefs().edit().putStringSet("hidden:"+k,hidden).apply();activity.tv.resetCatalogue();categoryMenu(k);}).setNegativeButton("Annuler",(d,i)->categoryMenu(k)).show();}
    /**
     * The group is removed first and the target index is computed on the shortened list. Example
     * with [A,B,C,D] and C (i=2): "Monter" gives t=1, so [A,C,B,D]; "Descendre" gives
     * t=min(3,3)=3, so [A,B,D,C]; D at the end stays last. The whole list is saved, so every group
     * gets an explicit position, and reorder(k) then rebuilds the list from that saved order.
     */
    void reorder(String k){ArrayList<String>c=categories(k,true);new AlertDialog.Builder(activity).setTitle("Choisir la catégorie à déplacer").setItems(c.toArray(new String[0]),(d,i)->new AlertDialog.Builder(activity).setTitle(c.get(i)).setItems(new String[]{"Tout en haut","Monter d’une place","Descendre d’une place","Tout en bas"},(x,w)->{String g=c.remove(i);int t=w==0?0:w==1?Math.max(0,i-1):w==2?Math.min(c.size(),i+1):c.size();c.add(t,g);activity.profilePrefs().edit().putString("order:"+k,new JSONArray(c).toString()).apply();reorder(k);}).setNegativeButton("Retour",(x,y)->reorder(k)).show()).setNegativeButton("Terminer",(d,i)->categoryMenu(k)).show();}
    /**
     * The sound toggle reopens this dialog so its label updates. Import opens the system document
     * picker for audio with request code 42 and shows a message if no picker can be launched. The
     * third choice deletes the profile's sound file.
     */
    void audio(){boolean on=activity.profilePrefs().getBoolean("introSound",true);new AlertDialog.Builder(activity).setTitle("Son de lancement").setItems(new String[]{"Son : "+(on?"activé":"désactivé"),"Importer un court extrait audio","Utiliser Soothes · Pulse (son original)"},(d,i)->{if(i==0){activity.profilePrefs().edit().putBoolean("introSound",!on).apply();audio();}else if(i==1)try{Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT);it.setType("audio/*");it.addCategory(Intent.CATEGORY_OPENABLE);activity.startActivityForResult(it,42);}catch(Exception e){activity.message("Aucun sélecteur de fichiers disponible sur cette Fire TV.");}else{activity.profiles.soundFile().delete();activity.message("Le son original Soothes · Pulse sera utilisé au prochain lancement.");}}).setNegativeButton("Retour",(d,i)->show()).show();}
}
