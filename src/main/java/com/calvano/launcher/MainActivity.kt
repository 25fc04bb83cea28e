/*
 * Shows a grid of app shortcuts and two text labels, with all content loaded from Firestore.
 * onCreate inflates the layout and calls getFireBaseData. That method runs two asynchronous
 * queries. The Apps results, sorted by Order, go into an AppsAdapter for the grid, and the Text
 * results fill the header and exit-button labels. Tapping a cell launches that package if it is
 * installed and otherwise opens a market URI for it.
 */
package com.calvano.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.QuerySnapshot
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import wellelor.com.launcher.Apps
import wellelor.com.launcher.LauncherText

class MainActivity : AppCompatActivity() {

    /**
     * Grid adapter that keeps the list it is given, so its rows follow that list's order and size.
     */
    class AppsAdapter(context: Context, appsList: ArrayList<Apps>) : BaseAdapter() {
        var appsList = arrayListOf<Apps>()
        var context: Context? = null
        /**
         * Shared by all rows and overwritten on every tap before it is used.
         */
        var intent : Intent ?= null
        /**
         * Recomputed on each tap, so it only holds the result of the most recent tap.
         */
        protected var isAppInstalled : Boolean = false

        init {
            this.context = context
            this.appsList = appsList
        }

        override fun getCount(): Int {
            return appsList.size
        }

        override fun getItem(position: Int): Any {
            return appsList.get(position)
        }

        /**
         * The id is just the position, so ids change if the list is reordered.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val apps = appsList[position]
            // A new row is inflated on every call and the passed-in convertView is not reused; the
            // local name hides the parameter.
            val convertView= (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.app_item, null)
            convertView.findViewById<TextView>(R.id.appName).setText(apps.getAppName())
            // The placeholder shows until Picasso loads the image reference, and both callbacks do
            // nothing.
            Picasso.with(context).load(apps.getImageIdle())
                    .placeholder(R.drawable.progress_animation)
                    .into(convertView.findViewById<ImageView>(R.id.appImage), object : Callback {
                        override fun onSuccess() {

                        }

                        override fun onError() {
                        }

                    })

            convertView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {

                    /* Check if app is installed or not. If already installed then open app directly from our app,
                   otherwise redirect user to the PlayStore */

                    isAppInstalled = apps.getPackageName() != null && appInstalledOrNot(apps.getPackageName()!!)

                    // If the entry has no package name, a tap does nothing.
                    if (apps.getPackageName() != null) {
                        if(isAppInstalled){
                            intent = context!!.getPackageManager().getLaunchIntentForPackage(apps.getPackageName()!!)
                        }else{
                            intent = Intent(Intent.ACTION_VIEW)
                            intent!!.setData(Uri.parse("market://details?id=" + apps.getPackageName()))
                        }
                        // If no activity handles the intent, such as when no store app handles the
                        // market: scheme, the exception is swallowed and the tap has no visible
                        // effect.
                        try { context!!.startActivity(intent) } catch (e: android.content.ActivityNotFoundException) { }
                    }

                }
            })
            return convertView
        }


       /**
        * Returns true when getPackageInfo finds the package and false on NameNotFoundException;
        * the activity list requested by GET_ACTIVITIES is not read.
        */
       private fun appInstalledOrNot(packageName: String): Boolean {
            val pm = context!!.getPackageManager()
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before the queries, because their callbacks look up views
        // in this layout.
        setContentView(R.layout.activity_main)
        getFireBaseData()

        findViewById<TextView>(R.id.btnExit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) { finish() }
        })
    }

    private fun getFireBaseData() {

        // Initialisation has to come before getInstance.
        FirebaseApp.initializeApp(this)
        val db = FirebaseFirestore.getInstance()

        //Enabling Offline Cache
        db.firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .build()

        // Data of "APPS" Section
        db.collection("Apps").orderBy("Order").get()
                .addOnSuccessListener(OnSuccessListener<QuerySnapshot>{ documentSnapshots ->
                    val appsData: List<Apps> = documentSnapshots.toObjects(Apps::class.java)
                    // Copied into an ArrayList because the AppsAdapter constructor needs one.
                    val appsList: java.util.ArrayList<Apps> = java.util.ArrayList<Apps>()
                    appsList.addAll(appsData)
                    // Inside this lambda, this is the activity, which the adapter uses for
                    // inflating rows and starting intents.
                    findViewById<GridView>(R.id.appsGridView).adapter = AppsAdapter(this, appsList)
                })

                .addOnFailureListener(OnFailureListener {
                 })

        //Data of "TEXT" Section
        db.collection("Text").get()
                .addOnSuccessListener ({ documentSnapshots ->
                    val launcherText: List<LauncherText> = documentSnapshots.toObjects(LauncherText::class.java)
                    // The labels depend on the order of the unsorted Text query: the second
                    // document is the header and the first is the exit label, and fewer than two
                    // documents makes get throw IndexOutOfBoundsException.
                    findViewById<TextView>(R.id.header).setText(launcherText.get(1).getText())
                    findViewById<TextView>(R.id.btnExit).setText(launcherText.get(0).getText())
                })

                .addOnFailureListener ({

                })
    }


}
