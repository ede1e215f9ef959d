/*
 * The task screen of the app: it pairs a list tab and a map tab with a swipeable pager and serves
 * an options menu for clearing cached answers, logging out, syncing by hand and showing a colour
 * legend. A manual update calls onSync and swaps the tabs for a progress spinner. showSyncResult
 * later restores the tabs and either refreshes the first fragment or shows an error. Logout, once
 * a connection check passes, unsubscribes the Firebase topics built from database rows and then
 * calls startApplicationLoginActivity, which wipes preferences, the database and stored pictures
 * before opening the login screen.
 */
package com.example.android.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.example.android.R
import com.example.android.adapter_and_holder.TabAdapter
import com.example.android.fragment.TaskModeFragment
import com.example.android.model.GeoObject
import com.example.android.model.UserInFarmBSMS
import com.example.android.utility.ConnectionHelper
import com.example.android.utility.DbOpenHelper
import com.example.android.utility.SYNC_TYPE
import com.example.android.utility.deleteDirectoryPictureContent
import com.example.android.utility.deleteFileFromPathList
import com.example.android.utility.putInSharedPreferences
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.intentFor

class MainActivity : BaseActivity(), Logout {

    private var textFilter: EditText? = null
    internal var textLength: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setToolbar(true,R.string.my_tasks)

        // The returned instance is not kept; each later use calls getInstance again.
        DbOpenHelper.getInstance(this)

        //creation tabs
        findViewById<TabLayout>(R.id.tasks_tabs)!!.addTab(
            findViewById<TabLayout>(R.id.tasks_tabs)!!.newTab()
                .setText(this.getString(R.string.list_tabname))
        )
        // The tab order fixes the positions read back below: the list tab is 0 and the map tab is
        // 1.
        findViewById<TabLayout>(R.id.tasks_tabs)!!.addTab(
            findViewById<TabLayout>(R.id.tasks_tabs)!!.newTab()
                .setText(this.getString(R.string.map_tabname))
        )
        // GRAVITY_FILL spreads the two tabs across the whole width of the bar.
        findViewById<TabLayout>(R.id.tasks_tabs)!!.tabGravity = TabLayout.GRAVITY_FILL

        // The page count comes from the tabs just added, so the adapter gets 2 here.
        val adapter = TabAdapter(supportFragmentManager, findViewById<TabLayout>(R.id.tasks_tabs)!!.tabCount)
        findViewById<ViewPager>(R.id.view_pager)!!.adapter = adapter

        // Swiping the pager moves the tab selection; the tab listener below does the reverse, so
        // the two stay in step whichever one the user touches.
        findViewById<ViewPager>(R.id.view_pager)!!.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                findViewById(
                    R.id.tasks_tabs
                )
            )
        )
        findViewById<TabLayout>(R.id.tasks_tabs)!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewPager>(R.id.view_pager)!!.currentItem = tab.position
            }

        })

        // getTabAt returns null for an index with no tab, and the safe calls below then log the
        // text "null" instead of throwing.
        val listTab: TabLayout.Tab? = findViewById<TabLayout>(R.id.tasks_tabs)!!.getTabAt(0)
        val mapTab: TabLayout.Tab? = findViewById<TabLayout>(R.id.tasks_tabs)!!.getTabAt(1)

        Log.v(
            MAIN_ACTIVITY_TAG, listTab?.text.toString()
                    + " " + mapTab?.text.toString()
        )
    }

    /**
     * Runs a MANUAL_ALL sync and shows no progress bar, which is why hideProgressBar checks that
     * progressBar was set.
     */
    fun callSync() {
        onSync(SYNC_TYPE.MANUAL_ALL.value)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.option_menu, menu)
        val myDb = DbOpenHelper.getInstance(this)
        // When isOnlyBMSBUser returns true, the clear-cache entry is hidden, so that branch of
        // onOptionsItemSelected cannot be reached from the menu.
        if (myDb.isOnlyBMSBUser())
            menu!!.findItem(R.id.clear_cache).isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            R.id.clear_cache -> {
                showConfirmationDialog(
                    R.string.clear_cache,
                    R.string.clear_cache_message,
                    DialogInterface.OnClickListener { dialog, which ->
                        val myDb = DbOpenHelper.getInstance(applicationContext)

                        // The database is cleaned first because cleanAnswersInCache returns the
                        // file paths that deleteFileFromPathList then removes from storage.
                        val absolutePathList = myDb.cleanAnswersInCache()

                        deleteFileFromPathList(absolutePathList)

                    }
                )
                true
            }
            R.id.logout -> {
                showConfirmationDialog(
                    R.string.logout,
                    R.string.logout_message,
                    DialogInterface.OnClickListener { dialog, which ->

                        if(checkInternetConnection()){
                            val myDb = DbOpenHelper.getInstance(applicationContext)

                            myDb.use {
                                // unsubscribe from the topic of every geo object
                                val geo_object_list : List<GeoObject> = select("geo_object").parseList(classParser<GeoObject>())

                                // Each topic is "gid_" plus the object's gid, so gid 12 gives
                                // "gid_12".
                                geo_object_list.forEach {geo_object ->
                                    val topic = "gid_"+geo_object.gid.toString()

                                    // unsubscribeFromTopic returns a Task that completes later, so
                                    // the logout goes on without waiting, and a failure is only
                                    // logged.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                                        .addOnCompleteListener { task ->
                                            if(!task.isSuccessful) {
                                                Log.v(MAIN_ACTIVITY_TAG, "Error in unsubscribing from topic: $topic")
                                            }
                                        }
                                }

                                // unsubscribe from the user-in-farm topics of farm 4
                                val user_in_farm_list : List<UserInFarmBSMS> = select("user_in_farm").parseList(classParser<UserInFarmBSMS>())

                                // Only rows whose farm_id equals 4 are unsubscribed; for example,
                                // uif_id 7 gives the topic "uif_id_7".
                                user_in_farm_list.forEach {user_in_farm ->
                                    if(user_in_farm.farm_id == 4){
                                        val topic = "uif_id_"+user_in_farm.uif_id.toString()

                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                                            .addOnCompleteListener { task ->
                                                if(!task.isSuccessful) {
                                                    Log.v(MAIN_ACTIVITY_TAG, "Error in unsubscribing from topic: $topic")
                                                }
                                            }
                                    }
                                }
                            }
                            // This runs only after the connection check passed; without a
                            // connection, no local data is cleared and the user stays logged in.
                            startApplicationLoginActivity()
                        }
                        else{
                            showAlertDialog(R.string.logout_connection_error)
                        }



                    }
                )
                true
            }
            R.id.update -> {
                if (checkInternetConnection()) {
                    // The spinner goes up after the sync starts, and showSyncResult takes it down
                    // again through hideProgressBar.
                    onSync(SYNC_TYPE.MANUAL_ALL.value)
                    showProgressBar()
                } else {
                    showAlertDialog(R.string.sync_task_connection_error)
                }
                true
            }
            R.id.legend -> {
                val mBuilder = AlertDialog.Builder(this)
                val viewInflate = layoutInflater.inflate(R.layout.color_guide_alert, null)
                mBuilder.setView(viewInflate).setPositiveButton(R.string.ok, null)
                mBuilder.create()
                mBuilder.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The result of the connection check is not used here.
     */
    override fun onResume() {
        super.onResume()
        checkInternetConnection()
    }

    /**
     * Resets each stored login and sync key, setting "logged" to false and the badge count to 0,
     * and also clears the launcher icon badge so it matches.
     */
    override fun startApplicationLoginActivity() {


        putInSharedPreferences(applicationContext,Pair("logged",false))
        putInSharedPreferences(applicationContext,Pair("badge_count",0))
        ShortcutBadger.applyCount(applicationContext,0)
        putInSharedPreferences(applicationContext, Pair("togo_to_request", ""))
        putInSharedPreferences(applicationContext,Pair("reset_bmsb_togo",false))
        putInSharedPreferences(applicationContext,Pair("last_sync_timestamp",""))
        putInSharedPreferences(applicationContext,Pair("last_expired_check",""))

        val myDb = DbOpenHelper.getInstance(applicationContext)
        // The local database and the picture directory are deleted after the Firebase topics were
        // read from it in the logout handler, so that order must be kept.
        myDb.deleteDatabase()

        deleteDirectoryPictureContent(applicationContext)

        startActivity(intentFor<LoginActivity>())
        // finish() takes this activity off the back stack, so Back on the login screen does not
        // return to the wiped task list.
        finish()
    }

    override fun showSyncResult(statusCode: Int) {

        // Dispatchers.Main runs the block on the main thread, where the views in hideProgressBar
        // and the fragment update may be touched.
        GlobalScope.launch(Dispatchers.Main) {

            hideProgressBar()


            // Only SERVER_ERROR counts as a failed sync. Any other code refreshes the list.
            if (statusCode != ConnectionHelper.SERVER_ERROR) {
                val fragmentManager = supportFragmentManager
                //updating modified tasks list
                if (fragmentManager.fragments[0].javaClass == TaskModeFragment::class.java) {
                    val listFragment = fragmentManager.fragments[0] as TaskModeFragment
                    listFragment.updatePostSync()
                } else {
                    Log.v(MAIN_ACTIVITY_TAG, fragmentManager.fragments[0].javaClass.toString())
                }
            } else {
                showAlertDialog(R.string.sync_task_error)
            }
        }
    }

    companion object {
        /**
         * Tag shared by every Log call in this class.
         */
        const val MAIN_ACTIVITY_TAG = "[MainActivity]"
    }
    /*
     * private functions used for create and manage progress bar.
     * return : none
     */

    lateinit var progressBar: ProgressBar

    /**
     * Hides the tabs and pager while a spinner is shown in main_controls_layout.
     */
    private fun showProgressBar(){
        findViewById<TabLayout>(R.id.tasks_tabs).visibility = View.GONE
        findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
        // A new bar is created on each call, in place of the one an earlier call may have left.
        if(this::progressBar.isInitialized)
            findViewById<LinearLayout>(R.id.main_controls_layout).removeView(progressBar)
        progressBar = ProgressBar(this)
        findViewById<LinearLayout>(R.id.main_controls_layout).addView(progressBar)
    }

    /**
     * Reverses showProgressBar; when no bar was ever created, only the visibility is restored.
     */
    private fun hideProgressBar(){
        findViewById<TabLayout>(R.id.tasks_tabs).visibility = View.VISIBLE
        findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
        if(this::progressBar.isInitialized)
            findViewById<LinearLayout>(R.id.main_controls_layout).removeView(progressBar)
    }

    /*
     * in this way user hides the keyboard on touch
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch while a view has focus closes the soft keyboard, and the event is then passed
        // on unchanged, so the touched view still receives it.
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }
}
