package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat
import java.util.Locale

/**
 * Checkout: shows this store's cart and total with the client's data, sends the order to the
 * store's phone as a WhatsApp message and empties that cart.
 */
class Procesar_Pedido_Cliente : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_procesar_pedido_cliente)

        // A missing extra makes getStringExtra return null, and toString then yields the text null
        // instead of failing.
        val id_aliado = intent.getStringExtra("id_aliado").toString()
        val telefono = intent.getStringExtra("telefono").toString()
        val simbolo_moneda = intent.getStringExtra("simbolo_moneda").toString()
        // Already formatted by Productos_Aliado, for example "1,234.50".
        val total_pedido = intent.getStringExtra("total_pedido").toString()
        findViewById<TextView>(R.id._txtNombreLocal).text = intent.getStringExtra("nombre_local").toString()
        findViewById<TextView>(R.id._txtSimboloMoneda).text = simbolo_moneda
        findViewById<TextView>(R.id._txtTotalPedido).text = total_pedido

        val db = DataBaseHandler(this)
        // Read once; the same list feeds both the rows shown and the message built when sending.
        val items = db.leerPedidoAliado(id_aliado, simbolo_moneda)
        val lista = findViewById<RecyclerView>(R.id.lista_pedido)
        lista.layoutManager = LinearLayoutManager(this)
        lista.adapter = Productos_Procesar_Custom_Adapter(items)

        val prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        val nombre = findViewById<EditText>(R.id._txtNombreCliente)
        val direccion = findViewById<EditText>(R.id._txtDireccionCliente)
        val telefono_cliente = findViewById<EditText>(R.id._txtTelefonoCliente)
        nombre.setText(prefs.getString("nombre_cliente", ""))
        direccion.setText(prefs.getString("direccion_cliente", ""))
        telefono_cliente.setText(prefs.getString("telefono_cliente", ""))

        findViewById<Button>(R.id._btnEnviarPedido).setOnClickListener {
            // isBlank rejects fields holding only spaces as well as empty ones; in that case
            // nothing is opened or deleted.
            if (nombre.text.isBlank() || direccion.text.isBlank() || telefono_cliente.text.isBlank()) {
                Toast.makeText(applicationContext, "Datos incompletos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Line totals are stored as Double text ("7.5"); shown with two decimals like the total.
            val formato = NumberFormat.getNumberInstance(Locale.US)
            formato.minimumFractionDigits = 2
            formato.maximumFractionDigits = 2
            // Example: a row with cantidadcarrito 2 and totalitem 15.0 becomes "2 x Pizza: 15.00
            // $", while the Total line reuses the total text exactly as received.
            val mensaje = "Pedido de: " + nombre.text + "\nDireccion: " + direccion.text + "\nTelefono: " + telefono_cliente.text + "\n" +
                    items.joinToString("\n") { it.cantidadcarrito + " x " + it.nombre + ": " + formato.format(it.totalitem.toDouble()) + " " + simbolo_moneda } +
                    "\nTotal: " + total_pedido + " " + simbolo_moneda
            // The message is percent-encoded so newlines and spaces survive inside the query; the
            // phone is inserted as it came in the extra.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + telefono + "&text=" + Uri.encode(mensaje))))
            // This store's cart is cleared as soon as the chat is opened, and the screen then
            // closes.
            db.BorrarPedidoAliado(id_aliado)
            finish()
        }
    }
}
