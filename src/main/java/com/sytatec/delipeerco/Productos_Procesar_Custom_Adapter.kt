/*
 * Lists Productos_Aliado_Data items in a RecyclerView using card_producto_procesar cards, with no
 * tap callback to the caller. onBindViewHolder takes the item at the position, and
 * ViewHolder.initialize copies its id, name, description, price, cart quantity and line total into
 * the card's text views. The items list is read directly, so any change to it needs RecyclerView's
 * notify calls.
 */
package com.sytatec.delipeerco

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.util.ArrayList

class Productos_Procesar_Custom_Adapter(val items : ArrayList<Productos_Aliado_Data>)
    : RecyclerView.Adapter<Productos_Procesar_Custom_Adapter.ViewHolder>(){

    override fun getItemCount(): Int {
       return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row; the parent is passed only
        // so layout params resolve.
        val root = LayoutInflater.from(parent.context).inflate(R.layout.card_producto_procesar, parent,false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.initialize(item)
    }

    class ViewHolder (view : View): RecyclerView.ViewHolder(view) {
        var _id = itemView.findViewById<TextView>(R.id._id)
        var _Txt_Nombre = itemView.findViewById<TextView>(R.id._Txt_Nombre)
        var _Txt_Descripcion = itemView.findViewById<TextView>(R.id._Txt_Descripcion)
        var _Txt_Precio = itemView.findViewById<TextView>(R.id._Txt_Precio)
        var _Txt_Moneda = itemView.findViewById<TextView>(R.id._Txt_Moneda)
        var _txtTotalItem = itemView.findViewById<TextView>(R.id._txtTotalItem)
        var _txtSimboloItem = itemView.findViewById<TextView>(R.id._txtSimboloItem)
        var foto_card_producto = itemView.findViewById<ImageView>(R.id.foto_card_producto)
        val picasso = Picasso.get()
        var _txtCantidadCarrito = itemView.findViewById<TextView>(R.id._txtCantidadCarrito)



        fun initialize(item: Productos_Aliado_Data){
            _id.text = item.id
            _Txt_Nombre.text = item.nombre
            _Txt_Descripcion.text = item.descripcion
            _Txt_Precio.text = item.precio
            _Txt_Moneda.text = item.simbolo_moneda
            // Quantity and line total are shown exactly as the strings stored in the item; no
            // multiplication or number formatting happens here.
            _txtCantidadCarrito.text = item.cantidadcarrito
            _txtTotalItem.text = item.totalitem
            // The same simbolo_moneda fills both the unit price's currency view and the line
            // total's currency view.
            _txtSimboloItem.text = item.simbolo_moneda

            itemView.setOnClickListener{
                // Taps are ignored
            }
        }
    }
}
