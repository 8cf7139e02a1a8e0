/*
 * Builds the settings screens inside the activity's TV scene. show() draws a two-column page: a
 * description on the left and a scrollable list of option buttons on the right. Titles starting
 * with "Paramètres" go to tiles() instead, which lays the same labels out as a grid of icon tiles.
 * In both layouts, labels beginning with "#" become section headers but keep their index, so the
 * number passed to choice.pick is always the position in the labels array. The static currentTitle
 * and mainPage record the page last drawn, and back() reads mainPage to decide where to return.
 */
package fr.meltator.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class SettingsPage {
 static String currentTitle = ""; static boolean mainPage;
 /**
  * From the tile page, back goes to login when activity.all is empty and to home otherwise; from a
  * list page it reopens the options screen.
  */
 static void back(MainActivity activity) { if (mainPage) { if(activity.all.isEmpty())activity.login();else activity.home(); } else activity.options.show(); }
 static void show(MainActivity activity, String title, String[] labels, AppOptions.Choice choice) {
  if(title.startsWith("Paramètres")){ tiles(activity,title,labels,choice); return; }
  // Titles starting with "Paramètres" already returned above, so mainPage is always false here;
  // any live playback is stopped before prepareScene sets up the scene.
  currentTitle=title; mainPage=title.startsWith("Paramètres"); if(activity.live!=null)activity.live.stop();activity.screen="settings";activity.tv.prepareScene();
  LinearLayout body=activity.row();body.setPadding(activity.dp(40),activity.dp(26),activity.dp(40),activity.dp(20));activity.tv.scene.addView(body,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
  LinearLayout info=new LinearLayout(activity);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(0,activity.dp(24),activity.dp(30),0);
  // Width 0 with weights .9 and 1.5 splits the row so the description takes about 37% of the width
  // (.9 of 2.4) and the option column the rest.
  body.addView(info,new LinearLayout.LayoutParams(0,MATCH_PARENT,.9f));
  info.addView(activity.text(title.equals("VPN")?"◎":"☷",90,activity.ACCENT));TextView h=activity.text(title,29,activity.WHITE);h.setTypeface(null,Typeface.BOLD);info.addView(h);
  info.addView(activity.text("Personnalise SoothesIPTV pour "+activity.profiles.name()+".\n\nChoisis une option avec la télécommande, puis valide avec OK.",17,activity.MUTED));
  // Stays empty until a button gains focus, then shows that button's full label.
  final TextView help=activity.text("",20,activity.WHITE);info.addView(help);
  LinearLayout side=new LinearLayout(activity);side.setOrientation(LinearLayout.VERTICAL);body.addView(side,new LinearLayout.LayoutParams(0,MATCH_PARENT,1.5f));
  ScrollView scroll=new ScrollView(activity);side.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);scroll.addView(box);Button first=null;
  // Clicking re-reads the detected VPN state instead of keeping the switch's own toggle, so its
  // checked mark follows only what VpnOptions.active reports before NordVPN is opened.
  if(title.equals("VPN")){ Switch sw=new Switch(activity);sw.setText("VPN · ouvrir NordVPN  ");sw.setTextColor(activity.WHITE);sw.setTextSize(18);sw.setChecked(VpnOptions.active(activity));sw.setFocusable(true);sw.setPadding(activity.dp(16),activity.dp(12),activity.dp(16),activity.dp(12));sw.setBackground(activity.focusSelector());sw.setOnClickListener(v->{sw.setChecked(VpnOptions.active(activity));VpnOptions.open(activity);});box.addView(sw,new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(60)));
   box.addView(activity.text("Activation et déconnexion dans NordVPN. État détecté par Android, sans affiliation officielle.",13,activity.MUTED));}
  // A "#" label only adds a muted header without the '#', and continue skips the button while
  // later labels keep their own indices.
  for(int i=0;i<labels.length;i++){ if(labels[i].startsWith("#")){TextView hd=activity.text(labels[i].substring(1),12,activity.MUTED);hd.setPadding(activity.dp(12),activity.dp(18),0,activity.dp(7));box.addView(hd);continue;}
   // n captures the label's array position, so for labels {"#Audio","Langue"} choosing Langue
   // calls pick(1).
   final int n=i; Button b=activity.button(labels[i]+"  ›",()->choice.pick(n));
   // The text is centred vertically at the start of the 53dp row.
   b.setAllCaps(false);b.setTextSize(16);b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);b.setPadding(activity.dp(16),0,activity.dp(12),0);b.setBackground(activity.focusSelector());
   b.setOnFocusChangeListener((v,f)->{if(f)help.setText(labels[n]);});
   LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(53));lp.bottomMargin=activity.dp(7);box.addView(b,lp);if(first==null)first=b;}
  // The first real button takes focus so the remote can navigate at once; with no buttons, nothing
  // is focused.
  side.addView(activity.button("‹ Retour",()->{if(title.startsWith("Paramètres"))activity.home();else activity.options.show();}));if(first!=null)first.requestFocus();}

 /**
  * Sets mainPage, so back() returns to home or login; unlike show(), it does not call live.stop()
  * itself.
  */
 static void tiles(MainActivity activity,String title,String[] labels,AppOptions.Choice choice){
  currentTitle=title;mainPage=true;activity.screen="settings";activity.tv.prepareScene();
  LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(activity.dp(activity.phone?12:32),activity.dp(20),activity.dp(activity.phone?12:32),activity.dp(12));activity.tv.scene.addView(root,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
  LinearLayout top=activity.row();top.addView(new ProfileLogo(activity),new LinearLayout.LayoutParams(activity.dp(46),activity.dp(46)));top.addView(activity.text("PARAMÈTRES",activity.phone?22:27,activity.WHITE));root.addView(top);
  ScrollView scroll=new ScrollView(activity);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout grid=new LinearLayout(activity);grid.setOrientation(LinearLayout.VERTICAL);scroll.addView(grid);
  // Icon names are consumed one per tile in order, headers excluded; tiles past the 17th all use
  // "cache".
  String[] icons={"account","profiles","tv","login","palette","shield","network","cache","update","download","episodes","badge","record","transfer","categories","profiles","cache"};
  // Two columns on a phone, four otherwise; count holds the tiles placed since the last header and
  // decides when a new row begins.
  int columns=activity.phone?2:4;LinearLayout row=null;int count=0,icon=0;View focus=null;
  for(int i=0;i<labels.length;i++){ if(labels[i].startsWith("#")){
    // pad the unfinished row so the tiles keep their width
    if(row!=null&&count%columns!=0)for(int x=count%columns;x<columns;x++)row.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1));
    // After padding, row and count reset so the next section starts on a fresh row.
    TextView hd=activity.text(labels[i].substring(1),12,activity.MUTED);hd.setPadding(activity.dp(6),activity.dp(18),0,activity.dp(4));grid.addView(hd);row=null;count=0;continue;}
   // With four columns, tiles 0, 4, 8 and so on open a new row.
   if(count%columns==0){row=activity.row();grid.addView(row);}
   LinearLayout tile=new LinearLayout(activity);tile.setOrientation(LinearLayout.VERTICAL);tile.setGravity(Gravity.CENTER);tile.setFocusable(true);tile.setClickable(true);tile.setContentDescription(labels[i]);tile.setPadding(activity.dp(8),activity.dp(10),activity.dp(8),activity.dp(10));tile.setBackground(activity.bg(activity.PANEL));
   // The drawable is found by name, e.g. setting_account for the first tile.
   ImageView image=new ImageView(activity);int id=activity.getResources().getIdentifier("setting_"+(icon<icons.length?icons[icon++]:"cache"),"drawable",activity.getPackageName());image.setImageResource(id);image.setColorFilter(activity.ACCENT);tile.addView(image,new LinearLayout.LayoutParams(activity.dp(32),activity.dp(32)));
   TextView text=activity.text(labels[i],activity.phone?13:15,activity.WHITE);text.setGravity(Gravity.CENTER);text.setMaxLines(2);tile.addView(text);
   final int value=i;tile.setOnClickListener(v->choice.pick(value));
   // Focus turns the tile red, lifts it 8dp and enlarges it by 2.5%; losing focus restores the
   // panel look.
   tile.setOnFocusChangeListener((v,f)->{tile.setBackground(activity.bg(f?activity.RED:activity.PANEL));tile.setElevation(activity.dp(f?8:0));tile.setScaleX(f?1.025f:1);tile.setScaleY(f?1.025f:1);});
   LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,activity.dp(112),1);lp.setMargins(activity.dp(5),activity.dp(5),activity.dp(5),activity.dp(5));row.addView(tile,lp);if(focus==null)focus=tile;count++;}
  // Same padding for the last section, e.g. 6 tiles in 4 columns leave 2 spacers in the second
  // row.
  if(row!=null&&count%columns!=0)for(int x=count%columns;x<columns;x++)row.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1));
  // The first tile is focused only when not on a phone; phones get no initial focus.
  root.addView(activity.button("‹ Retour",()->{if(activity.all.isEmpty())activity.login();else activity.home();}));if(focus!=null&&!activity.phone)focus.requestFocus();}
}
