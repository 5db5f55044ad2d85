/*
 * Sets up the home screen: it forces a left-to-right layout and wires four tappable views. The
 * template card starts MainTemplt and the logo shows a success toast. The comic and face cards act
 * only when Utility.isNetworkAvailable reports a connection. The context field holds this activity
 * and is set before any listener can run, so every listener shows its toast or starts its activity
 * through it.
 */
package com.privevik.araby.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.privevik.araby.R
import com.privevik.araby.templates.MainTemplt
import es.dmoral.toasty.Toasty

class MainActivity : AppCompatActivity() {

    lateinit var context : Context
    lateinit var comic : CardView
    lateinit var temp : CardView
    lateinit var logo : ImageView
    lateinit var face:CardView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView, so the inflated layout is laid out left-to-right even under a
        // right-to-left locale.
        window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        setContentView(R.layout.activity_main)

        context = this
        supportActionBar?.hide()
        comic = findViewById(R.id.comic)
        temp = findViewById(R.id.temp)
        logo = findViewById(R.id.imageLogo)
        face = findViewById(R.id.face)

        comic.setOnClickListener{
            // The error toast appears only when the network check returns true; with no connection
            // the tap does nothing.
            if (Utility.isNetworkAvailable(context)){
                Toasty.error(context , "نأسف هذه الخدمة غير متاحة حاليا" , Toast.LENGTH_LONG , false).show()
            }

        }

        temp.setOnClickListener{
            val intent = Intent(this , MainTemplt::class.java)
            startActivity(intent)
        }
        logo.setOnClickListener{
            // The last argument turns off the icon.
            Toasty.success(context , getString(R.string.app_ic_0) , Toast.LENGTH_LONG , false).show()
        }

        face.setOnClickListener {
            if (Utility.isNetworkAvailable(context)){
                // A main-selector intent limits the choice to browser apps, which open the URL
                // given as the intent's data.
                val facebookSelectorIntent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN,
                    Intent.CATEGORY_APP_BROWSER
                )
                facebookSelectorIntent.data = Uri.parse("https://www.facebook.com/ExamplePage")
                context.startActivity(facebookSelectorIntent)
            }
        }
    }
}
