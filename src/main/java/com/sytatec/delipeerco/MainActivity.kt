/*
 * Launcher screen. It starts analytics and a banner ad, writes the server base address into the
 * shared "Preferencias" store, then forwards an already signed-in user to the panel for the stored
 * type. Otherwise its buttons open the sign-in screens, passing the user type as an extra, or open
 * a WhatsApp chat to ask about joining. onRestart repeats the signed-in check, so coming back to
 * this screen while signed in moves on to the panel. Configuracion_interna runs before any button
 * is usable, so the "url" key is set when Login_Cliente reads it.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = Firebase.analytics

        // The empty callback ignores the initialization result; the ad request below is made right
        // away without waiting for it.
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Runs on every launch and overwrites "url" and "versionDb", so the stored address always
        // comes from this method.
        Configuracion_interna()


        val sharePref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        val logeado = "${sharePref.getString("logeado","No")}"
        val tipoUser = "${sharePref.getString("tipoUsuario","")}"
        // Only the exact types "Aliado", "Cliente" and "Driver" redirect; any other stored type
        // leaves this screen open, unlike Login_Cliente, which sends unknown types to
        // Panel_Aliado. Setup continues after finish.
        if(logeado == "Si"){
            when (tipoUser){
                "Aliado" ->{
                    val intent = Intent(this, Panel_Aliado::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                "Cliente" ->{
                    val intent = Intent(this, Panel_Cliente::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                "Driver" ->{
                    val intent = Intent(this, Panel_Driver::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
            }
        }


        findViewById<Button>(R.id._btn_Aliado).setOnClickListener {
            // The same Login screen serves partners and drivers; only the lower-case "tipoUsuario"
            // extra differs.
            val intent = Intent(this, Login::class.java)
            intent.putExtra("tipoUsuario", "aliado")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<Button>(R.id._btnDriver).setOnClickListener {
            val intent = Intent(this, Login::class.java)
            intent.putExtra("tipoUsuario", "driver")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<Button>(R.id._btnCliente).setOnClickListener {
            val intent = Intent(this, Login_Cliente::class.java)
            intent.putExtra("tipoUsuario", "cliente")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<Button>(R.id._btnAfiliar).setOnClickListener {
            // Opens WhatsApp through its send URI with a number and a prefilled message; if no app
            // handles that scheme, startActivity throws ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=+15555550100" +"&text=Buenas, Quiero informacion para afiliarme a DELIPEER"))
            startActivity(intent)
        }


    }

    /**
     * Devices newer than KitKat get the https address, and KitKat and older the http one; for
     * example API 19 is KITKAT itself and takes http, while API 21 takes https.
     */
    private fun Configuracion_interna(){
        val shareInternalConfig = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        val editor = shareInternalConfig.edit()
        editor.putInt("versionDb", 1)
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            editor.putString("url", "https://servidor.example/delipeer/")
        }else{
            editor.putString("url", "http://servidor.example/delipeer/")
        }
        // commit writes at once, so the address is saved before any sign-in screen can open.
        editor.commit()
    }

    /**
     * Repeats the redirect from onCreate, because a restarted activity does not run onCreate
     * again; a user who signed in and then came back here is sent to the panel.
     */
    override fun onRestart() {
        super.onRestart()
        val sharePref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        val logeado = "${sharePref.getString("logeado","No")}"
        val tipoUser = "${sharePref.getString("tipoUsuario","")}"
        if(logeado == "Si"){
            when (tipoUser){
                "Aliado" ->{
                    val intent = Intent(this, Panel_Aliado::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                "Cliente" ->{
                    val intent = Intent(this, Panel_Cliente::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                "Driver" ->{
                    val intent = Intent(this, Panel_Driver::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
            }
        }
    }
}
