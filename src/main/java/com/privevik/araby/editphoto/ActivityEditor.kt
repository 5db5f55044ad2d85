/*
 * Builds a photo editor: it loads a base picture, lets the user lay movable text boxes and bitmap
 * stickers over it inside squareLayout, and saves the composed area as an image. onCreate reads
 * the "style" extra to choose how the base picture is loaded: from a URL, from one image, or from
 * two images joined side by side or stacked. It shows a wait dialog that setBitmap or the Glide
 * callbacks close, and it registers the result launchers that bring stickers back from the
 * gallery, the crop screens or the template screen. Text boxes are tracked in textList, with
 * lastTouched as the focused one, and stickers in mViews, with mCurrentView as the one in edit
 * mode. The height and space dialogs write shared height fields that updateLayout sums into one
 * size for every child of squareLayout.
 */
package com.privevik.araby.editphoto

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageView
import com.canhub.cropper.options
import com.privevik.araby.R
import com.privevik.araby.editphoto.freecrop.MainCropFree
import com.privevik.araby.home.Database
import com.privevik.araby.home.Utility
import com.privevik.araby.templates.ViewTemplt
import com.permissionx.guolindev.PermissionX
import com.xw.repo.BubbleSeekBar

import java.io.File

class ActivityEditor : AppCompatActivity() {
    /**
     * Every text box added so far, in creation order; deleteTextLayout moves focus to the first
     * entry.
     */
    private val textList: MutableList<TextLayout> = ArrayList()
    /**
     * Set to this activity in onCreate; every later use depends on that assignment.
     */
    lateinit var context:Context

    /**
     * Gallery pick intent built in onCreate and reused by both pick launchers.
     */
    lateinit var gallery:Intent

    lateinit var addText:ImageView
    lateinit var addImage:ImageView
    lateinit var addLogo:ImageView
    lateinit var addBar:ImageView

    lateinit var xheight:ImageView
    lateinit var xsave:ImageView

    /**
     * The editable area: it holds the base image, the space strip and all overlays, and it is the
     * region captured on save.
     */
    lateinit var squareLayout: SquareLayout
    /**
     * Extra strip whose height and visibility are set by showSpace.
     */
    lateinit var space:ImageView

    /**
     * Being in the companion object, imageView is one static reference for every instance of this
     * activity; each onCreate replaces it with its own view.
     */
    companion object{
        lateinit var imageView: ImageView
    }

    /**
     * The focused text box. getLastTouched asserts it is non-null, so showText, setTextFont and
     * deleteTextLayout need a box to have been added first.
     */
    private var lastTouched: TextLayout? = null
    /**
     * Created in onCreate; addStickerView appends to it and the sticker's delete callback removes
     * from it.
     */
    private var mViews: ArrayList<View>? = null // the stickers
    private var mCurrentView: StickerView? = null // the sticker in edit mode

    /**
     * launchCropPick and launchFullPick are started from showImages with the gallery intent;
     * launchSticker is started by the crop chain and by showTemplts.
     */
    lateinit var launchCropPick:ActivityResultLauncher<Intent>
    lateinit var launchFullPick:ActivityResultLauncher<Intent>
    lateinit var launchSticker:ActivityResultLauncher<Intent>

    /**
     * Created and shown by showWaiting at the start of onCreate, so it exists before setBitmap or
     * the Glide callbacks dismiss it.
     */
    lateinit var waitDialog:Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forces left-to-right layout so view positions are not mirrored under a right-to-left
        // locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.activity_editor)
        context = this

        supportActionBar?.hide()

        addText = findViewById(R.id.addtext)
        addImage = findViewById(R.id.addimage)
        addLogo = findViewById(R.id.logos)
        addBar = findViewById(R.id.addbar)

        xheight = findViewById(R.id.height)
        xsave = findViewById(R.id.save)

        squareLayout = findViewById(R.id.text_editor)
        space = findViewById(R.id.space)



        imageView = findViewById(R.id.image_view)
        mViews = ArrayList()

        // The wait dialog cannot be cancelled. It is closed by setBitmap or by the Glide
        // callbacks once an image is ready or loading fails.
        showWaiting(context)

        // The style defaults to 1. Style 0 treats uri1 as a URL for Glide; style 1 treats uri1 as
        // a URI string; styles 2 and 3 treat uri1 and uri2 as file paths. Only style 0 loads
        // asynchronously.
        val type:Int = intent.getIntExtra("style",1)
        val image1 = intent.getStringExtra("uri1")
        val image2 = intent.getStringExtra("uri2")
        when(type){
            0->{
                setBitmapUrl(image1!!)
            }
            1->{
                setBitmap(getBitmap(image1!!,false))
            }
            2->{
                val img1 = getBitmap(image1!!,true)
                val img2 = getBitmap(image2!!,true)
                setBitmap(combineBitmapsSide(img1,img2))
            }
            3->{
                val img1 = getBitmap(image1!!,true)
                val img2 = getBitmap(image2!!,true)
                setBitmap(combineBitmapsTop(img1,img2))
            }
        }

        // A tap on the empty editing area takes focus from the current text box and takes edit
        // mode from the current sticker.
        squareLayout.setOnClickListener {
            lastTouched?.setFocus(false)
            mCurrentView?.setInEdit(false)
        }


        addImage.setOnClickListener {
            // From Android 11 on, the gallery choice opens with no permission request. On older
            // versions, both storage permissions must be granted, or an error is shown instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showImages()
            } else {
                PermissionX.init(this)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            showImages()
                        }else{
                            Utility.showError(context,getString(R.string.app_ic_6))
                        }
                    }
            }
        }


        addLogo.setOnClickListener {
            showTemplts()
        }

        addText.setOnClickListener {
            addTextView()
        }

        addBar.setOnClickListener {
            showSpace()
        }

        xheight.setOnClickListener {
            showHeight()
        }

        // Focus and edit mode are cleared first. The capture then waits 100 ms, so the views can
        // redraw in that state before their pixels are copied.
        xsave.setOnClickListener {
            mCurrentView?.setInEdit(false)
            lastTouched?.setFocus(false)
            Handler().postDelayed({
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
                        getBitmapFromViewOld(squareLayout)
                    }else {
                        getBitmapFromView(squareLayout, this)
                    }
                } else {
                    // Below Android 11, the capture runs only after both storage permissions are
                    // granted. Versions before Android 9 use the drawing-cache path; later ones
                    // use PixelCopy.
                    PermissionX.init(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request { allGranted, _, _ ->
                            if (allGranted) {
                                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
                                    getBitmapFromViewOld(squareLayout)
                                }else {
                                    getBitmapFromView(squareLayout, this)
                                }
                            }else{
                                Utility.showError(context,getString(R.string.app_ic_6))
                            }
                        }
                }
            },100)

        }


        // ACTION_PICK on the external images collection, so the result's data is the chosen
        // image's content URI.
        gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // Crop flow: the cropped bitmap is placed in BitmapHelper before MainCropFree starts.
        // launchSticker then reads it from there on return.
        val cropImage = registerForActivityResult(CropImageContract()) { result ->
            if (result.isSuccessful) {
                val uriContent = result.uriContent
                val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uriContent)
                BitmapHelper.instance.bitmap = bitmap
                val intent = Intent(this, MainCropFree::class.java)
                launchSticker.launch(intent)
            }
        }

        // After a gallery pick, this opens the cropper on the picked URI with guidelines on and
        // flipping off. Output is PNG, so transparent areas survive into the sticker.
        launchCropPick = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                cropImage.launch(options(uri = result.data?.data) {
                    setGuidelines(CropImageView.Guidelines.ON)
                    setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                    setBorderLineColor(Color.RED)
                    setActivityTitle("تحديد الجزء")
                    setAllowFlipping(false)

                    setCropMenuCropButtonIcon(R.drawable.ic_done)
                })
            }
        }


        // The whole picked image becomes a sticker. The data!! and the decode both sit inside the
        // try, so a missing URI and a decode failure show the same error.
        launchFullPick = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                try {
                    val image = getBitmap("${result.data!!.data}", false)
                    addStickerView(image)
                }catch (e:Exception){
                    Utility.showError(context,getString(R.string.app_ic_9))
                }
            }
        }

        // Any RESULT_OK is handled by reading BitmapHelper.instance.bitmap, whichever screen was
        // launched. If that bitmap is null, the !! throws, the exception is caught and the error
        // is shown.
        launchSticker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                try {
                    val image = BitmapHelper.instance.bitmap!!
                    addStickerView(image)
                }catch (e:Exception){
                    Utility.showError(context,getString(R.string.app_ic_9))
                }
            }
        }

    }

    /**
     * The dialog has no title and a transparent window background, so only the dialog_wait layout
     * is visible. It cannot be cancelled by the user.
     */
    private fun showWaiting(context:Context) {
        waitDialog = Dialog(context)
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        waitDialog.setCancelable(false)
        waitDialog.setContentView(R.layout.dialog_wait)
        waitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        waitDialog.show()
    }

    /**
     * With file set, the string is a filesystem path wrapped as a file URI; otherwise it is parsed
     * as a URI. Android 9 and later decode with ImageDecoder and older versions with MediaStore.
     * Decoding errors are not caught here: launchFullPick wraps its call in try, while onCreate
     * does not.
     */
    private fun getBitmap(uri:String,file:Boolean):Bitmap{
        val imageUri = if (file){
            Uri.fromFile(File(uri))
        }else{
            Uri.parse(uri)
        }
        return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, imageUri))
        } else {
            MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri)
        }
    }

    /**
     * Only the width is changed, to the screen width; the height is left to the layout. The empty
     * catch lets the dismiss still run if the width change fails.
     */
    private fun setBitmap(bit:Bitmap){
        imageView.setImageBitmap(bit)
        try {
            val params = imageView.layoutParams
            params.width = getScreenWidth(this)
        }catch (e:Exception){
        }
        waitDialog.dismiss()
    }

    /**
     * The screen width is read once, before the asynchronous load. On failure, the wait dialog is
     * closed, an error is shown and the activity finishes. onLoadCleared is empty, so the
     * delivered bitmap stays on imageView.
     */
    private fun setBitmapUrl(url:String){
        val screenWidth = getScreenWidth(this)
        Glide.with(context)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    imageView.setImageBitmap(bitmap)
                    try {
                        val params = imageView.layoutParams
                        params.width = screenWidth
                    }catch (e:Exception){
                    }
                    waitDialog.dismiss()
                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    waitDialog.dismiss()
                    Utility.showError(context,context.getString(R.string.app_ic_9))
                    finish()
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * On Android 11 and later, the result is the window bounds width minus the left and right
     * system-bar insets. Those insets are counted even while the bars are hidden: a 2400 px wide
     * landscape window with a 126 px bar on the right gives 2274. Older versions return the
     * default display's widthPixels.
     */
    fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

    /**
     * Creates a box, makes it the focused one and fills it with default styling. lastTouched must
     * be assigned before showText runs, because showText reads the box's text and stored indexes
     * through getLastTouched.
     */
    fun addTextView() {
        val textLayout: TextLayout = TextLayout(context)
        textLayout.setFocus(true)
        textList.add(textLayout)
        lastTouched?.setFocus(false)
        lastTouched = textLayout
        updateOptions(textLayout)

        // These stored indexes match the styling applied below: font 0, size 18 sp,
        // text_edit_colors[15], stroke width 6 and stroke_text_colors[0]. showText therefore opens
        // with controls that match the box's look.
        lastTouched!!.fontNo = 0
        lastTouched!!.sizeNo = 18
        lastTouched!!.colorNo = 15
        lastTouched!!.strokeNo = 6
        lastTouched!!.strokeCNo = 0

        lastTouched!!.setColorStroke(Database.stroke_text_colors[0])
        lastTouched!!.setSizeStroke(6F)

        lastTouched!!.textView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,18F)
        lastTouched!!.textView!!.setTextColor(Database.text_edit_colors[15])

        // The box's container is sized to squareLayout at this moment; updateLayout resizes it
        // later if the heights change.
        val params =  RelativeLayout.LayoutParams(squareLayout.width,squareLayout.height)
        squareLayout.addView(textLayout.container,params)
        showText()

        textLayout.deleteIcon!!.setOnClickListener{ deleteTextLayout()}
        textLayout.sizeIcon!!.setOnClickListener{ showText()}
        // On ACTION_DOWN, focus moves to this box and the raw screen position is recorded. On
        // ACTION_MOVE, the box is shifted by the change in raw position, but only while it is
        // still the focused box. Raw coordinates keep the delta unaffected by the view moving
        // under the finger: from (100,200) to (130,190), the box moves 30 right and 10 up.
        // Returning true consumes every event.
        textLayout.textView!!.setOnTouchListener(object : View.OnTouchListener {
            var prevRawX = 0f
            var prevRawY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean{
                if (event.action == MotionEvent.ACTION_DOWN) {
                    getLastTouched().setFocus(false)
                    setLastTouched(textLayout)
                    textLayout.setFocus(true)
                    updateOptions(textLayout)
                    prevRawX = event.rawX
                    prevRawY = event.rawY
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    if(textLayout === getLastTouched()) {
                        val currRawX = event.rawX
                        val currRawY = event.rawY
                        val dx = currRawX - prevRawX
                        val dy = currRawY - prevRawY
                        prevRawX = currRawX
                        prevRawY = currRawY
                        textLayout.x = textLayout.x + dx
                        textLayout.y = textLayout.y + dy
                    }
                }
                return true
            }
        })
    }

    /**
     * Asserts a focused box exists; the !! throws when none has been added.
     */
    private fun getLastTouched():TextLayout{
        return lastTouched!!
    }
    private fun setLastTouched(tl:TextLayout){
        lastTouched = tl
    }

    private fun updateOptions(textLayout: TextLayout?)
    {
    }

    /**
     * Removes the focused box from both textList and squareLayout, then focuses the first
     * remaining box. When the list becomes empty, lastTouched is left as it was.
     */
    private fun deleteTextLayout() {
        val tl = getLastTouched()
        textList.remove(tl)
        squareLayout.removeView(tl.container)
        if(textList.size != 0) {
            setLastTouched(textList[0])
            getLastTouched().setFocus(true)
            updateOptions(getLastTouched())
        }
    }


    /**
     * Shows a confirmation after a successful save and closes it by itself after 1 second. Like
     * the other dialogs here, it copies the window attributes, widens them to match the parent and
     * applies them after show().
     */
    private fun showDoneDialog() {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_save)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams
        Handler().postDelayed({
            dialog.dismiss()
        }, 1000)
    }

    /**
     * PixelCopy reads the window's surface over the view's rectangle in window coordinates, for
     * example Rect(0,150,1080,1350) for a 1080x1200 view placed at (0,150). The callback runs on a
     * Handler for the current thread's looper. Saving happens only on PixelCopy.SUCCESS; other
     * results do nothing, and an exception from the request shows the save error.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun getBitmapFromView(view: View, activity: Activity) {
        val window = activity.window
        if (window != null) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val location = IntArray(2)
            view.getLocationInWindow(location)
            try {
                PixelCopy.request(window,Rect(location[0], location[1], location[0] + view.width, location[1] + view.height),bitmap,{ copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            val isSavedSuccessfully = Utility.saveImageToStorage(context,bitmap)
                            if (isSavedSuccessfully) {
                                showDoneDialog()
                            } else {
                                Utility.showError(context, getString(R.string.app_ic_8))
                            }
                        }
                    },Handler())
            } catch (e: Exception) {
                Utility.showError(context, getString(R.string.app_ic_8))
            }
        }
    }

    /**
     * Copies the drawing cache into a new bitmap of the same size and config, drawing it through
     * the layout's matrix. The cache is switched off again before the copy is saved.
     */
    private fun getBitmapFromViewOld(layout: ViewGroup) {
        layout.isDrawingCacheEnabled = true
        layout.buildDrawingCache(true)
        val drawingCache: Bitmap = layout.drawingCache
        var b: Bitmap? = null
        try {
            b = Bitmap.createBitmap(drawingCache.width, drawingCache.height, drawingCache.config)
            Canvas(b).drawBitmap(drawingCache, layout.matrix, null)
        } catch (e: Exception) {
        }
        layout.isDrawingCacheEnabled = false
        val isSavedSuccessfully = Utility.saveImageToStorage(context,b!!)
        if (isSavedSuccessfully) {
            showDoneDialog()
        } else {
            Utility.showError(context, getString(R.string.app_ic_8))
        }
    }

    /**
     * Offers two ways to add a picture: crop starts the chain through launchCropPick, and full
     * starts launchFullPick. Both use the same gallery intent.
     */
    private fun showImages(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_images)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams
        val full = dialog.findViewById<Button>(R.id.full)
        val crop = dialog.findViewById<Button>(R.id.crop)

        crop.setOnClickListener {
            dialog.dismiss()
            launchCropPick.launch(gallery)
        }

        full.setOnClickListener {
            dialog.dismiss()
            launchFullPick.launch(gallery)
        }

    }

    /**
     * Lists the first field of each temp_folders_edit entry. Tapping an entry opens ViewTemplt
     * with that entry's second field as folderID and its first field as folderName, and the result
     * comes back through launchSticker. Without a network connection, the tap only closes the
     * dialog.
     */
    private fun showTemplts(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_templts)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams

        val datalist: MutableList<String> = ArrayList()
        for (st in Database.temp_folders_edit){
            datalist.add(st[0])
        }

        val grid = dialog.findViewById<GridView>(R.id.dataList)
        val adapter = ArrayAdapter(this, R.layout.item_text_list, datalist)
        grid.adapter  = adapter

        grid.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            dialog.dismiss()
            if (Utility.isNetworkAvailable(context)) {
                val intent = Intent(this, ViewTemplt::class.java)
                intent.putExtra("folderID", Database.temp_folders_edit[position][1])
                intent.putExtra("folderName", Database.temp_folders_edit[position][0])
                intent.putExtra("withBack", true)
                launchSticker.launch(intent)
            }
        }
    }

    /**
     * Edits the focused box. Each control starts from the index stored on the box, so reopening
     * the dialog shows the current settings. Changes are applied only when OK is pressed.
     */
    @SuppressLint("SetTextI18n")
    private fun showText(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_text)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams

        val editText = dialog.findViewById<EditText>(R.id.text_editor)
        val sizebtn  = dialog.findViewById<BubbleSeekBar>(R.id.seekbar)
        val sizestr  = dialog.findViewById<BubbleSeekBar>(R.id.strSize)
        val strokec  = dialog.findViewById<Button>(R.id.strColor)
        val colorbtn = dialog.findViewById<ColorSlider>(R.id.color_slider)
        val okbtn  = dialog.findViewById<Button>(R.id.buttonsave)
        val radio  = dialog.findViewById<RadioGroup>(R.id.radio)
        val scroll = dialog.findViewById<HorizontalScrollView>(R.id.scroll)

        colorbtn.setColors(*Database.text_edit_colors)
        val tv = getLastTouched().textView!!

        val txt      = tv.text
        val strPos   = getLastTouched().strokeNo
        val sizePos  = getLastTouched().sizeNo
        val colorPos = getLastTouched().colorNo
        val fontPos  = getLastTouched().fontNo

        var currentStrC = getLastTouched().strokeCNo

        if (txt != null) {
            editText.setText("$txt")
        }
        sizebtn.setProgress(sizePos)
        sizestr.setProgress(strPos)

        colorbtn.setSelection(colorPos)

        strokec.setBackgroundColor(Database.stroke_text_colors[currentStrC])
        strokec.setOnClickListener {
            // The stroke colour cycles through stroke_text_colors and wraps to 0 after the last
            // one; with five colours, index 4 goes to 0.
            if (currentStrC == Database.stroke_text_colors.size -1){
                currentStrC = 0
            }else{
                currentStrC += 1
            }
            strokec.setBackgroundColor(Database.stroke_text_colors[currentStrC])
        }

        // Posted so the radio buttons are laid out, giving button.left a real value before
        // scrolling to it.
        scroll.post {
            val button = radio.getChildAt(fontPos) as RadioButton
            button.isChecked = true
            scroll.scrollTo(button.left, 0)
        }

        // The font index is the checked radio button's position among the group's children, so it
        // follows the same order as the cases in setTextFont.
        okbtn.setOnClickListener {

            val text =  editText.text.toString()
            val posSize     = sizebtn.progress
            val posColor    = colorbtn.getSelectedItem()

            val posSStr    = sizestr.progress

            val radioId = radio.checkedRadioButtonId
            val posFont  = radio.indexOfChild(radio.findViewById(radioId))

            // a blank text is removed by the dismiss listener below
            if(text.isNotBlank()){
                try {
                    // The text is trimmed and padded with one space on each side: "  hi " becomes
                    // " hi ". Any exception while styling deletes the box.
                    lastTouched?.textView!!.text = " "+text.trim()+" "
                    getLastTouched().colorNo = posColor
                    getLastTouched().sizeNo = posSize
                    getLastTouched().fontNo = posFont
                    getLastTouched().strokeNo = posSStr
                    getLastTouched().strokeCNo = currentStrC
                    getLastTouched().textView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,posSize.toFloat())
                    getLastTouched().setSizeStroke(posSStr.toFloat())
                    getLastTouched().setColorStroke(Database.stroke_text_colors[currentStrC])
                    getLastTouched().textView!!.setTextColor(Database.text_edit_colors[posColor])
                    setTextFont(posFont)
                    // The layout request is posted, so it runs after the size and stroke changes
                    // above have been applied.
                    getLastTouched().textView!!.post{
                        getLastTouched().textView!!.requestLayout()
                    }
                }catch (e:Exception){
                    deleteTextLayout()
                }
            }
            dialog.dismiss()
        }

        // Runs on every dismissal: after OK, on back, or on an outside tap. A new box that is
        // closed with blank text is therefore removed rather than left empty.
        dialog.setOnDismissListener {
            if (editText.text.toString().isBlank()){
                deleteTextLayout()
            }
        }

    }

    /**
     * Maps index 0 to 22 onto fonts f_1 to f_23. Any other index gives null, and font!! then
     * throws; inside showText's OK handler, that exception deletes the box.
     */
    fun setTextFont(id:Int) {
        val font = when (id) {
            0  ->  ResourcesCompat.getFont(context, R.font.f_1)!!
            1  ->  ResourcesCompat.getFont(context, R.font.f_2)!!
            2  ->  ResourcesCompat.getFont(context, R.font.f_3)!!
            3  ->  ResourcesCompat.getFont(context, R.font.f_4)!!
            4  ->  ResourcesCompat.getFont(context, R.font.f_5)!!
            5  ->  ResourcesCompat.getFont(context, R.font.f_6)!!
            6  ->  ResourcesCompat.getFont(context, R.font.f_7)!!
            7  ->  ResourcesCompat.getFont(context, R.font.f_8)!!
            8  ->  ResourcesCompat.getFont(context, R.font.f_9)!!
            9  -> ResourcesCompat.getFont(context, R.font.f_10)!!
            10 -> ResourcesCompat.getFont(context, R.font.f_11)!!
            11 -> ResourcesCompat.getFont(context, R.font.f_12)!!
            12 -> ResourcesCompat.getFont(context, R.font.f_13)!!
            13 -> ResourcesCompat.getFont(context, R.font.f_14)!!
            14 -> ResourcesCompat.getFont(context, R.font.f_15)!!
            15 -> ResourcesCompat.getFont(context, R.font.f_16)!!
            16 -> ResourcesCompat.getFont(context, R.font.f_17)!!
            17 -> ResourcesCompat.getFont(context, R.font.f_18)!!
            18 -> ResourcesCompat.getFont(context, R.font.f_19)!!
            19 -> ResourcesCompat.getFont(context, R.font.f_20)!!
            20 -> ResourcesCompat.getFont(context, R.font.f_21)!!
            21 -> ResourcesCompat.getFont(context, R.font.f_22)!!
            22 -> ResourcesCompat.getFont(context, R.font.f_23)!!
            else ->  null
        }
        getLastTouched().textView!!.typeface = font!!
    }

    /**
     * originalImageHeight is captured from imageView on the first height or space change and then
     * kept. Later changes add to that first height instead of compounding; newHeightImage and
     * newHeightSpace hold the added pixels.
     */
    private var originalImageHeight = 0
    private var newHeightImage:Int = 0
    private var newHeightSpace:Int = 0
    /**
     * The slider starts at the last extra height. On save, imageView's height becomes the original
     * plus the extra: 900 + 120 gives 1020.
     */
    private fun showHeight(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_height)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams

        val newSize = dialog.findViewById<BubbleSeekBar>(R.id.seekbar)
        val button = dialog.findViewById<Button>(R.id.buttonsave)

        newSize.setProgress(newHeightImage)
        button.setOnClickListener {
            newHeightImage = newSize.getProgress()
            if(originalImageHeight == 0)
                originalImageHeight = imageView.height
            val params  = imageView.layoutParams
            params.height = originalImageHeight + newHeightImage
            updateLayout()
            dialog.dismiss()
        }
    }

    /**
     * The strip is shown only when its height is above 0. Its layout params are replaced with
     * match-parent width and the chosen height.
     */
    private fun showSpace(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_space)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams

        val newSize = dialog.findViewById<BubbleSeekBar>(R.id.seekbar)
        val button = dialog.findViewById<Button>(R.id.buttonsave)

        newSize.setProgress(newHeightSpace)
        button.setOnClickListener {
            newHeightSpace = newSize.getProgress()
            if(originalImageHeight == 0)
                originalImageHeight = imageView.height
            if(newHeightSpace>0)
                space.visibility = View.VISIBLE
            else
                space.visibility = View.GONE

            space.layoutParams = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,newHeightSpace)
            updateLayout()
            dialog.dismiss()
        }
    }

    /**
     * One params object, with squareLayout's current width and height original + image extra +
     * space, for example 900 + 120 + 80 = 1100, is assigned to every child. That includes
     * imageView, space, the text boxes and the stickers.
     */
    private fun updateLayout(){
        val params = FrameLayout.LayoutParams(squareLayout.width, originalImageHeight + newHeightImage + newHeightSpace)
        for (i in 0 until squareLayout.childCount) {
            squareLayout.getChildAt(i).layoutParams = params
        }
    }


    /**
     * A bitmap whose height is at least 60% of imageView's height is scaled to that height,
     * keeping its ratio. With imageView at 1000, a 800x1200 bitmap becomes 400x600. The sticker
     * fills squareLayout, is added to mViews and takes edit mode.
     */
    private fun addStickerView(bitmap: Bitmap) {
        val maxHeight = (imageView.height * 0.6).toInt()
        val stickerBitmap = if (bitmap.height >= maxHeight) {
            resizeByHeight(bitmap,maxHeight)
        } else {
            bitmap
        }

        val stickerView = StickerView(context)
        stickerView.setBitmap(stickerBitmap)

        stickerView.setOperationListener(object : StickerView.OperationListener {

            override fun onDeleteClick() {
                mViews!!.remove(stickerView)
                squareLayout.removeView(stickerView)
            }

            // Edit mode moves to the sticker reported by the callback. The !! expects a current
            // sticker, which setCurrentEdit sets whenever one is added.
            override fun onEdit(stickerView: StickerView?) {
                mCurrentView!!.setInEdit(false)
                mCurrentView = stickerView
                mCurrentView!!.setInEdit(true)
            }

            // Each call steps the sticker's opacity 1 → 0.8 → 0.6 → 0.4 → 0.2 → 1. Any alpha
            // outside these exact values is left unchanged.
            override fun onTop(stickerView: StickerView?) {
                val alpha = stickerView!!.alpha
                if(alpha == 1f)
                    stickerView.alpha = 0.8f
                else if(alpha == 0.8f)
                    stickerView.alpha = 0.6f
                else if(alpha == 0.6f)
                    stickerView.alpha = 0.4f
                else if(alpha == 0.4f)
                    stickerView.alpha = 0.2f
                else if(alpha == 0.2f)
                    stickerView.alpha = 1.0f
            }
        })

        val params =  RelativeLayout.LayoutParams(squareLayout.width,squareLayout.height)
        squareLayout.addView(stickerView, params)
        mViews!!.add(stickerView)
        setCurrentEdit(stickerView)
    }

    /**
     * Keeps at most one sticker in edit mode by turning off the previous one before switching.
     */
    private fun setCurrentEdit(stickerView: StickerView) {
        if (mCurrentView != null) {
            mCurrentView!!.setInEdit(false)
        }
        mCurrentView = stickerView
        stickerView.setInEdit(true)
    }

    /**
     * Both inputs are copied as mutable ARGB_8888, and the taller one is scaled to the shorter
     * height. The result is their combined width on a white background: 600x800 beside 400x400
     * becomes 300x400 beside 400x400, giving 700x400.
     */
    private fun combineBitmapsSide(leftBit: Bitmap, rightBit: Bitmap): Bitmap {
        var bit1 = leftBit.copy(Bitmap.Config.ARGB_8888, true)
        var bit2 = rightBit.copy(Bitmap.Config.ARGB_8888,true)
        if (bit1.height > bit2.height){
            bit1 = resizeByHeight(bit1,bit2.height)
        }else if(bit2.height > bit1.height){
            bit2 = resizeByHeight(bit2,bit1.height)
        }
        val combineBitmap = Bitmap.createBitmap(bit1.width + bit2.width,bit1.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(combineBitmap)
        canvas.drawColor(ContextCompat.getColor(context, R.color.white))
        canvas.drawBitmap(bit1, 0f, 0f, null)
        canvas.drawBitmap(bit2, bit1.width.toFloat(), 0f, null)
        return combineBitmap
    }

    /**
     * The wider input is scaled to the narrower width, and the two are stacked on white: 1000x500
     * over 500x500 becomes 500x250 over 500x500, giving 500x750.
     */
    private fun combineBitmapsTop(topBit: Bitmap, bottomBit: Bitmap): Bitmap {
        var bit1 = topBit.copy(Bitmap.Config.ARGB_8888, true)
        var bit2 = bottomBit.copy(Bitmap.Config.ARGB_8888, true)
        if (bit1.width > bit2.width){
            bit1 = resizeByWidth(bit1,bit2.width)
        }else if(bit2.width > bit1.width){
            bit2 = resizeByWidth(bit2,bit1.width)
        }
        val combineBitmap = Bitmap.createBitmap(bit1.width,bit1.height + bit2.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(combineBitmap)
        canvas.drawColor(ContextCompat.getColor(context, R.color.white))
        canvas.drawBitmap(bit1, 0f, 0f, null)
        canvas.drawBitmap(bit2, 0f, bit1.height.toFloat(), null)
        return combineBitmap
    }

    /**
     * Keeps the aspect ratio: height = round(newWidth / (width/height)), so 1000x500 scaled to
     * width 500 becomes 500x250. Scaling is done without filtering.
     */
    private fun resizeByWidth(bit:Bitmap,newWidth:Int):Bitmap{
        val ratio = bit.width.toFloat()/bit.height
        val h = Math.round(newWidth/ratio)
        return Bitmap.createScaledBitmap(bit,newWidth,h,false)
    }

    /**
     * Keeps the aspect ratio: width = round(newHeight / (height/width)), so 600x800 scaled to
     * height 400 becomes 300x400.
     */
    private fun resizeByHeight(bit:Bitmap,newHeight:Int):Bitmap{
        val ratio = bit.height.toFloat()/bit.width
        val w = Math.round(newHeight/ratio)
        return Bitmap.createScaledBitmap(bit,w,newHeight,false)
    }

    /**
     * Back never leaves directly: super is not called, and only the yes button finishes the
     * activity, without saving the edit.
     */
    @Suppress("deprecation")
    override fun onBackPressed(){

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_exit)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.attributes = layoutParams

        val butno = dialog.findViewById<Button>(R.id.butno)
        val butyes = dialog.findViewById<Button>(R.id.butyes)

        butno.setOnClickListener {
            dialog.dismiss()
        }

        butyes.setOnClickListener {
            dialog.dismiss()
            finish()
        }

    }

}
