/*
 * Lists template folders in a two-column grid that narrows as the user types in the action-bar
 * search field. Tapping a folder or the trend card opens ViewTemplt, but only when a network is
 * available. The local card goes through a storage-permission check below Android R, then shows a
 * dialog of three styles. Style 1 picks one image with the system gallery, and styles 2 and 3 pick
 * two images with UwMediaPicker. The `type` field carries the chosen style from the dialog to
 * whichever picker callback starts ActivityEditor.
 */
package com.privevik.araby.templates

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anilokcun.uwmediapicker.UwMediaPicker
import com.privevik.araby.R
import com.privevik.araby.editphoto.ActivityEditor
import com.privevik.araby.home.Database
import com.privevik.araby.home.Utility
import com.permissionx.guolindev.PermissionX

class MainTemplt : AppCompatActivity() {
    private lateinit var context: Context

    lateinit var trend: CardView
    lateinit var local: CardView
    lateinit var recyclerView: RecyclerView
    lateinit var myAdapter: DataAdpter
    var dataList: ArrayList<ItemTemp> = ArrayList()
    lateinit var searchView: AutoCompleteTextView

    lateinit var launchGallery: ActivityResultLauncher<Intent>
    lateinit var galleryOne: Intent
    /**
     * Starts at 1 and is overwritten by each dialog option before a picker launches, so the picker
     * callbacks read the style the user just chose.
     */
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is forced left-to-right whatever the device locale is.
        window.decorView.layoutDirection=View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.main_templts)
        context=this

        // The `!!` throws if the theme gives this activity no action bar.
        val actionBar=supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setCustomView(R.layout.actionbar_search)

        trend=findViewById(R.id.trend)
        local=findViewById(R.id.local)

        recyclerView=findViewById(R.id.recycler)
        myAdapter=DataAdpter(dataList,context)
        searchView=findViewById(R.id.searchView)
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each text change runs the adapter's filter again on the whole current text, not
                // only on the typed character.
                myAdapter.filter.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        recyclerView.layoutManager = GridLayoutManager(context,2)
        recyclerView.adapter=myAdapter
        // item.id is the row's position in Database.temp_folders_id, set in getNewData, so clicks
        // still open the right folder after filtering. Column 1 is passed as the folder id and
        // column 0 as the name.
        myAdapter.onItemClick = { item ->
            goToView(Database.temp_folders_id[item.id][1],Database.temp_folders_id[item.id][0])
        }

        trend.setOnClickListener{
            // The trend card skips Database.temp_folders_id and passes a fixed folder id and a
            // fixed name.
            goToView(Database.temp_folder_trend,"الترند")
        }


        galleryOne = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // This is registered in onCreate because an activity-result launcher must be registered
        // before the activity is started, so chooseShape only launches it.
        launchGallery=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result: ActivityResult ->
            if (result.resultCode==Activity.RESULT_OK){
                // The `!!` throws if an OK result comes back without a URI.
                val uri1:Uri=result.data?.data!!
                    val intent = Intent(this, ActivityEditor::class.java)
                    intent.putExtra("style",type)
                    intent.putExtra("uri1", uri1.toString())
                    intent.putExtra("uri2",  "")
                    startActivity(intent)

            }
        }
        local.setOnClickListener{
            // From API 30 the dialog opens with no permission request. Below that, read and write
            // storage must both be granted, or an error message is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                chooseShape()
            }else{
                PermissionX.init(this)
                    .permissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    .request { allGranted, _, _ ->
                        if (allGranted) chooseShape()
                        else Utility.showError(context, context.getString(R.string.app_ic_6))
                    }
            }
        }

        getNewData()
    }
    private fun chooseShape(){
        val dialog= Dialog(context)
        dialog.setContentView(R.layout.dialog_choose)
        dialog.window?.decorView?.layoutDirection=View.LAYOUT_DIRECTION_LTR
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.setCancelable(true)
        dialog.show()
        // The attributes are set after show(), so the full width and wrapped height apply to the
        // dialog as it is displayed.
        dialog.window!!.attributes = lp

        val shape1: LinearLayout =dialog.findViewById(R.id.shape_1)
        val shape2: LinearLayout =dialog.findViewById(R.id.shape_2)
        val shape3: LinearLayout =dialog.findViewById(R.id.shape_3)


        // Each option stores `type` before it launches a picker, because the callbacks read the
        // field later, not a captured value.
        shape1.setOnClickListener{dialog.dismiss();type=1; launchGallery.launch(galleryOne)}
        shape2.setOnClickListener{dialog.dismiss();type=2;startIntent()}
        shape3.setOnClickListener{dialog.dismiss();type=3;startIntent()}
    }
    private fun startIntent(){
        UwMediaPicker
            .with(this)
            .setGalleryMode(UwMediaPicker.GalleryMode.ImageGallery)
            .setGridColumnCount(3)
            .setMaxSelectableMediaCount(2)
            .setLightStatusBar(false)
            .launch { list ->
                if (!list.isNullOrEmpty() && list.size==2) {
                    val intent = Intent(context, ActivityEditor::class.java)
                    intent.putExtra("style",type)
                    // Here raw media paths are sent, while the gallery branch sends
                    // `uri.toString()` under the same keys.
                    intent.putExtra("uri1", list[0].mediaPath)
                    intent.putExtra("uri2", list[1].mediaPath)
                    startActivity(intent)
                }
                else Utility.showError(context, context.getString(R.string.app_ic_31))

            }

    }
    private fun goToView(id: String, name:String){
        // When there is no network, the tap does nothing and shows no message.
        if (Utility.isNetworkAvailable(context)){
            val intent = Intent(this, ViewTemplt::class.java)
            intent.putExtra("folderID", id)
            intent.putExtra("folderName", name)
            intent.putExtra("withBack", false)
            startActivity(intent)
        }
    }
    private fun getNewData() {
        // Each row becomes ItemTemp(column 0, row index, column 2). For example, row 3 gives an id
        // of 3, which the click handler uses to look up that row again.
        for (i in Database.temp_folders_id.indices){
            val row=Database.temp_folders_id[i]
            dataList.add(ItemTemp(row[0], i,row[2]))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow goes through onBackPressed, so it also clears the search before it leaves.
        onBackPressed()
        return true
    }
    override fun onBackPressed() {
        // While there is search text, back clears it and keeps the screen open. A second back with
        // an empty field finishes the activity.
        if (searchView.text.isEmpty()){
            super.onBackPressed()
        }else {
            closeSearch()
        }
    }
    private fun closeSearch() {
        searchView.setText("")
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
