/*
 * Hosts a navigation drawer that swaps fragments in one container, and lets the user add a server
 * through a dialog. onCreate wires up the drawer menu and shows CategoryFragment first. Every menu
 * choice and every saved server goes through loadFrag, which clears the back stack before it
 * replaces the fragment. The add dialog checks the name, portal URL and MAC address, stores an
 * ItemServer through ServerPrefs, copies its tokens into the static Constant fields and then opens
 * ServerGenresItemActivity with the same values. A back press first closes the drawer, then pops
 * fragments, and leaves only on a second press within two seconds.
 */
package com.dorvirex.kshlibinfatica.a;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.dorvirex.kshlibinfatica.MyApplication;
import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.ServerGenresItemActivity;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.fragment.CategoryFragment;
import com.dorvirex.kshlibinfatica.fragment.FavoriteFragment;
import com.dorvirex.kshlibinfatica.item.ItemServer;
import com.dorvirex.kshlibinfatica.util.Constant;
import com.dorvirex.kshlibinfatica.util.IsRTL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServersActivity extends BaseActivity {

    DrawerLayout drawer;
    NavigationView navigationView;
    private FragmentManager fragmentManager;
    /**
     * The first back press with nothing to pop sets this flag, and a delayed task clears it again,
     * so only a second press inside that window leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    MyApplication MyApp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IsRTL.ifSupported(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();
        MyApp=MyApplication.getInstance();

        navigationView = findViewById(R.id.nav_view);
        drawer = findViewById(R.id.drawer_layout);

        navigationView.setItemIconTintList(null);
        // The drawer is closed before any item is handled. The home and favorites entries replace
        // the whole fragment stack through loadFrag, and every branch, an unmatched id included,
        // reports the item as handled.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            drawer.closeDrawers();
            int id = menuItem.getItemId();
            if (id == R.id.menu_go_live) {
                loadFrag(new CategoryFragment(),getString(R.string.menu_home),fragmentManager);
                return true;
            } else if (id == R.id.favorite) {
                loadFrag(new FavoriteFragment(),getString(R.string.Favorite_list),fragmentManager);
                return true;
            } else if(id == R.id.share_app){
                // The share text goes only to the package named in resources. If no activity there
                // accepts it, startActivity throws ActivityNotFoundException and a toast is shown
                // instead of a crash.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.pskshaw_link));
                sharingIntent.setType(getString(R.string.tp));
                sharingIntent.setPackage(getString(R.string.fbPckname));
                try {
                    ServersActivity.this.startActivity(sharingIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.insFb), Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (id == R.id.menu_go_setting) {
                startActivity(new Intent(ServersActivity.this, SettingActivity.class));
            }
            return true;
        });

        // The toggle ties the toolbar's drawer icon to the drawer. syncState sets the icon to
        // match whether the drawer is open or closed right now.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // This runs on every creation, so the home list is the first screen. Its tag is the home
        // title, which onBackPressed later reads back as a toolbar title.
        loadFrag(new CategoryFragment(),getString(R.string.menu_home),fragmentManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * popBackStack only queues a pop, so the count does not drop inside the loop, and one pop is
     * queued for each entry present at the start. The replace is committed without addToBackStack,
     * so the new fragment becomes the root. The name is used as the fragment tag.
     */
    public void loadFrag(Fragment f1, String name, FragmentManager fm) {
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.Container, f1, name);
        ft.commit();
    }

    /**
     * Does nothing when there is no support action bar.
     */
    public void setToolbarTitle(String title) {
        if(getSupportActionBar()!=null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The order matters. An open drawer takes the press first, then any back stack entry is
        // popped, and only with an empty back stack does the two-press exit apply.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (fragmentManager.getBackStackEntryCount() != 0) {
            // Reads the tag of the fragment at index count minus one in the manager's fragment
            // list and shows it as the title before popping. The tags are the names given to
            // loadFrag.
            String fragment_title = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1).getTag();
            setToolbarTitle(fragment_title);
            super.onBackPressed();
        } else if (doubleBackToExitPressedOnce){
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.bck), Toast.LENGTH_SHORT).show();
            // After 2000 ms the flag resets. For example, two presses 1.5 s apart leave the
            // activity, while presses 3 s apart only show the toast again.
            new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce =false,2000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search action from the shared menu is hidden on this screen. The add action opens
        // the server dialog, and returning false lets normal menu dispatch go on.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.add).setOnMenuItemClickListener(item -> {
            displayAddDialog();
            return false;
        });
        return super.onCreateOptionsMenu(menu);
    }

    public void displayAddDialog(){
        View v = LayoutInflater.from(ServersActivity.this)
                .inflate(R.layout.add_dialog, null);
        AlertDialog.Builder b = new AlertDialog.Builder(ServersActivity.this);
        b.setTitle(R.string.addServer);
        b.setView(v);

        final EditText name,portal,mac;
        name=v.findViewById(R.id.serverName);
        portal=v.findViewById(R.id.serverPortal);
        mac=v.findViewById(R.id.serverMac);
        Button more=v.findViewById(R.id.more);
        EditText username=v.findViewById(R.id.username),password=v.findViewById(R.id.password);
        // The button switches the username and password fields together between GONE and VISIBLE.
        // The save handler below never reads their contents.
        more.setOnClickListener(v12 -> {
            if(username.getVisibility()==View.GONE){
                username.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);
            }else{
                username.setVisibility(View.GONE);
                password.setVisibility(View.GONE);
            }
        });

        // An empty listener is registered so that the dialog creates a positive button. That
        // button's click handler is replaced after show() below.
        b.setPositiveButton(getString(R.string.Ok), (dialog, which) -> {

        });

        final AlertDialog d = b.create();
        d.show();

        // The button exists only once the dialog is shown, so this has to follow d.show(). A
        // listener set directly on the button keeps the dialog open when input is invalid, and the
        // dialog closes only through d.cancel() on success.
        Button positive = d.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(v1 -> {
            // Each empty field gets its own error at once. The format checks run only when all
            // three fields have text.
            if(name.getText().length()==0)
                name.setError(getString(R.string.fldReq));
            if(portal.getText().length()==0)
                portal.setError(getString(R.string.fldReq));
            if(mac.getText().length()==0)
                mac.setError(getString(R.string.fldReq));
            if(name.getText().length()!=0 &&
                    portal.getText().length()!=0 &&
                    mac.getText().length()!=0){
                if(!Patterns.WEB_URL.matcher(portal.getText()).matches())
                    portal.setError(getString(R.string.ntValidUrl));
                {
                    // The MAC is upper-cased, then must be six two-digit hex pairs, with each of
                    // the first five followed by ':' or '-'. So "00:1a:79:ab:cd:ef" passes, while
                    // a missing pair or a stray space fails. The separators may even differ from
                    // pair to pair.
                    String PATTERN = "^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$";
                    Pattern pattern = Pattern.compile(PATTERN);
                    Matcher matcher = pattern.matcher(mac.getText().toString().toUpperCase());
                    if(!matcher.matches())
                        mac.setError(getString(R.string.ntValidMac));
                }
                String PATTERN = "^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$";
                Pattern pattern = Pattern.compile(PATTERN);
                Matcher matcher = pattern.matcher(mac.getText().toString().toUpperCase());
                // Saving needs both the MAC and the URL check to pass. Otherwise the errors set
                // above stay on screen and the dialog stays open.
                if(matcher.matches() && Patterns.WEB_URL.matcher(portal.getText()).matches()) {
                    ServerPrefs serverPrefs = new ServerPrefs(this);
                    ItemServer itemServer = new ItemServer();
                    // The dialog is dismissed before its fields are read. The EditText views still
                    // hold their text, so the values read below are not affected.
                    d.cancel();
                    itemServer.setCategoryName(name.getText().toString());
                    // Only a marker at the very end of the address is cut, by its 3 or 2
                    // characters.
                    String portalStr=portal.getText().toString();
                    // Cut the trailing portal suffix off so only the base address is stored
                    if(portalStr.contains(getString(R.string.slshcslsh)) && portalStr.endsWith(getString(R.string.slshcslsh)))
                        itemServer.setToken1( portalStr.substring(0,portalStr.length()-3));
                    else if(portalStr.contains(getString(R.string.slshc)) && portalStr.endsWith(getString(R.string.slshc)))
                        itemServer.setToken1(portalStr.substring(0,portalStr.length()-2));
                    else
                        itemServer.setToken1(portalStr);

                    // The MAC is kept upper-cased as token2 but stored as typed in the category
                    // id, so a lower-case entry gives different case in the two fields.
                    itemServer.setToken2(mac.getText().toString().toUpperCase());
                    itemServer.setType(getString(R.string.type2));
                    itemServer.setCategoryId(mac.getText().toString());
                    // The server is stored first, and then the home fragment is rebuilt from
                    // scratch through loadFrag.
                    serverPrefs.addInJSONArray(itemServer);
                    loadFrag(new CategoryFragment(),getString(R.string.menu_home),fragmentManager);
                    // The same two tokens are written to the static Constant fields and also
                    // passed as intent extras to the next activity.
                    Constant.token1 = itemServer.getToken1();
                    Constant.token2 = itemServer.getToken2();
                    Intent in = new Intent(ServersActivity.this, ServerGenresItemActivity.class);
                    in.putExtra(getString(R.string.Id), getString(R.string.type1));
                    in.putExtra(getString(R.string.name), name.getText().toString());
                    in.putExtra(getString(R.string.token1), itemServer.getToken1());
                    in.putExtra(getString(R.string.token2), itemServer.getToken2());
                    startActivity(in);
                }
            }
        });
    }
}
