package com.sytatec.delipeerco

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import org.json.JSONObject
import org.junit.Before
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Driver screens: the ring the device has, the driver's way in and the store's request. */
abstract class DriverTest : AppTest() {

    @Before
    fun ringOnDevice() {
        // MediaPlayer.create(context, R.raw.ring) plays "android.resource://<package>/<id>" under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.ring}"),
            ShadowMediaPlayer.MediaInfo(300, 0))
    }

    /** MainActivity -> Driver -> Login with [usuario]; returns the Login screen after Ingresar. */
    fun signIn(main: MainActivity, usuario: String, clave: String = "1234") =
        ingresar(main, R.id._btnDriver, Login::class.java, usuario, clave)

    /**
     * The default driver is the one in zona Centro, who sees store 1's requests.
     */
    fun driverPanel(usuario: String = "carlos@delipeer.test"): Panel_Driver {
        val login = signIn(startApp(), usuario)
        waitFor("driver login") { prefs.getString("logeado", "") == "Si" }
        return next(login, Panel_Driver::class.java)
    }

    /** A request to the stand-in server as another phone would send it. */
    fun get(query: String): String = URL(server.url() + query).readText()

    /** Store 1 (zona Centro) asks for a delivery as its Solicitar_Delivery screen does; returns the order id. */
    fun storeRequestsDelivery(): String = JSONObject(get("pedir_delivery_inmediato.php?id_aliado=1&tipo_pedido=Inmediato" +
            "&hora=10:30&fecha=20240601&zona=Centro&nombre_cliente=Jose+Diaz&direccion_entrega=Calle+9+Casa+4" +
            "&telefono_cliente=%2B15555550999&zona_entrega=zona_entrega&observacion=Tocar+timbre"))
        .getJSONArray("response").getJSONObject(0).getString("id")

    /** Lays the list out as the screen would and returns the row whose [idView] shows [id]. */
    fun Activity.row(list: Int, idView: Int, id: String): View? =
        findViewById<RecyclerView>(list).rows().firstOrNull { it.findViewById<TextView>(idView).text.toString() == id }

    /** Waits for the panel's poll to list order [id] and taps it. */
    fun tapOrder(panel: Panel_Driver, id: String) {
        // Looked up again after the wait because waitFor returns no value.
        waitFor("order $id listed") { panel.row(R.id.lista_recicle, R.id._txtIdDelivery, id) != null }
        panel.row(R.id.lista_recicle, R.id._txtIdDelivery, id)!!.performClick()
    }
}
