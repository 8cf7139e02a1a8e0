/*
 * Keeps per-profile hidden flags for the recently watched and resume lists in profilePrefs, keyed
 * by prefix plus item id. It also offers a per-item menu to hide titles, edit the favorite list or
 * hand off to Comfort, while played() clears both flags so a played title shows up again.
 */
package fr.meltator.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

final class TitleHistory {
 static final String RECENT="hidden:history:recent:", RESUME="hidden:history:resume:";
 /**
  * A missing key counts as visible.
  */
 static boolean visible(MainActivity a,MainActivity.Item item,boolean resume){return !a.profilePrefs().getBoolean((resume?RESUME:RECENT)+item.id,false);}
 static void played(MainActivity a,MainActivity.Item item){a.profilePrefs().edit().remove(RECENT+item.id).remove(RESUME+item.id).apply();}
 static void menu(MainActivity a,MainActivity.Item item){
  if(item==null)return;
  // TV items get no menu; the call toggles the favorite right away.
  if(item.kind.equals("TV")){a.toggleFavorite(item);return;}
  String[] choices={a.favorites.contains(item.id)?"Retirer de Ma liste":"Ajouter à Ma liste","Retirer de Récemment regardés","Retirer de Reprendre","Retirer des deux listes","Recommencer la lecture","Marquer comme vu"};
  new AlertDialog.Builder(a).setTitle(item.name).setItems(choices,(dialog,which)->{
   // Indices follow choices: 4 and 5 go to Comfort, 0 toggles the list, and 1 to 3 set hidden
   // flags.
   if(which==4){Comfort.restart(a,item);return;}if(which==5){Comfort.seen(a,item);return;}
   if(which==0){a.toggleFavorite(item);return;}SharedPreferences.Editor edit=a.profilePrefs().edit();
   if(which==1||which==3)edit.putBoolean(RECENT+item.id,true);if(which==2||which==3)edit.putBoolean(RESUME+item.id,true);edit.apply();
   // On home the browser is redrawn so the hidden title disappears at once.
   Toast.makeText(a,which==3?"Retiré des deux listes pour ce profil":which==1?"Retiré de Récemment regardés pour ce profil":"Retiré de Reprendre pour ce profil",Toast.LENGTH_SHORT).show();if(a.screen.equals("home"))a.tv.showBrowser();
  }).setNegativeButton("Fermer",null).show();}
}
