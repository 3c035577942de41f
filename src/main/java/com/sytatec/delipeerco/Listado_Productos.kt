/*
 * Lists the signed-in store's products. onCreate builds the request URL from the url and id_aliado
 * preferences and fetches it with httpGet inside lifecycleScope. It parses the resultado array
 * into the shared list and refreshes the adapter; a tap on a row starts Crear_Productos with that
 * product's id. Rows appear only after the whole reply is parsed, because notifyDataSetChanged
 * runs once on the main thread at the end.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * The store's own products from listado_productos.php; a tap opens Crear_Productos on that product.
 */
class Listado_Productos : AppCompatActivity(), Productos_Custom_Adapter.OnDetalleItemClickListner {

    /**
     * Filled by the coroutine in onCreate; the adapter is built on this same list, so adding here
     * and notifying the adapter go together.
     */
    val list = ArrayList<Productos_Data>()
    lateinit var adapter: Productos_Custom_Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_listado_productos)

        adapter = Productos_Custom_Adapter(list, this)
        val lista = findViewById<RecyclerView>(R.id.lista_productos)
        lista.layoutManager = LinearLayoutManager(this)
        lista.adapter = adapter

        val prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        // Both preferences default to empty text, so before a login this yields only
        // listado_productos.php?id_aliado= with no host, which httpGet turns into Error.
        val url = prefs.getString("url", "").toString() + "listado_productos.php?id_aliado=" + prefs.getString("id_aliado", "").toString()

        lifecycleScope.launch {
            // httpGet suspends while the IO work runs; the rest of the block resumes on the main
            // thread, where touching the adapter and showing a Toast are allowed.
            val result = httpGet(url)
            try {
                // httpGet's "Error" is not JSON either, so a failed request also ends in the catch.
                val array = JSONObject(result).getJSONArray("resultado")
                for (i in 0 until array.length()) {
                    val p = array.getJSONObject(i)
                    list.add(
                        Productos_Data(
                            p.getString("id"), p.getString("nombre"), p.getString("precio"), p.getString("disponible"),
                            p.getString("foto"), p.getString("simbolo_moneda"), p.getString("descripcion")
                        )
                    )
                }
                // A single refresh after the loop; an empty resultado array leaves the list empty
                // without any message.
                adapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(applicationContext, "Error: Verifique su conexion", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onItemClick(item: Productos_Data, position: Int) {
        val i = Intent(this@Listado_Productos, Crear_Productos::class.java)
        i.putExtra("id_producto", item.id)
        startActivity(i)
    }

    /**
     * Returns the whole response body as text, or the literal Error on any exception, such as a
     * malformed URL, a timeout or a status of 400 or more, where inputStream throws.
     */
    suspend fun httpGet(myURL: String): String =
        try {
            withContext(Dispatchers.IO) {
                // Only spaces are escaped, for example in a query value; any other reserved
                // character passes unchanged.
                val conn = URL(myURL.replace(" ", "%20")).openConnection() as HttpURLConnection
                // Connecting may take up to 15 s and each read waits up to 10 s before throwing,
                // which the catch turns into Error.
                conn.readTimeout = 10000
                conn.connectTimeout = 15000
                conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            "Error"
        }
}
