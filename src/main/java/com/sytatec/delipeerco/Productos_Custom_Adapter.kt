/*
 * Shows a list of Productos_Data items in a RecyclerView, one card_productos card per item, and
 * passes taps back to the caller. The adapter reads the items list it was given directly, so
 * whoever changes that list must call RecyclerView's notify methods afterwards. onBindViewHolder
 * hands the item at a position and the listener to ViewHolder.initialize, which copies the text
 * fields, starts the photo load and wires up the tap.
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

class Productos_Custom_Adapter (val items : ArrayList<Productos_Data>, var clickListner: OnDetalleItemClickListner)
    : RecyclerView.Adapter<Productos_Custom_Adapter.ViewHolder>(){

    override fun getItemCount(): Int {
       return items.size
    }

    /**
     * Called with the tapped item and the position it has when the tap happens.
     */
    interface OnDetalleItemClickListner {
        fun onItemClick(item: Productos_Data, position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the card's layout params resolve against it.
        val root = LayoutInflater.from(parent.context).inflate(R.layout.card_productos, parent,false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.initialize(item, clickListner)
    }

    class ViewHolder (view : View): RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once when the holder is created, not on every bind.
         */
        var _Txt_id = itemView.findViewById<TextView>(R.id._Txt_id)
        var _Txt_Nombre_Producto = itemView.findViewById<TextView>(R.id._Txt_Nombre_Producto)
        var _Txt_Precio = itemView.findViewById<TextView>(R.id._Txt_Precio)
        var _Txt_Moneda = itemView.findViewById<TextView>(R.id._Txt_Moneda)
        var foto_card_producto = itemView.findViewById<ImageView>(R.id.foto_card_producto)
        val picasso = Picasso.get()
        val _Txt_Descripcion = itemView.findViewById<TextView>(R.id._Txt_Descripcion)
        val _txtDisponible = itemView.findViewById<TextView>(R.id._txtDisponible)

        fun initialize(item: Productos_Data, action : OnDetalleItemClickListner){
            _Txt_id.text = item.id
            _Txt_Nombre_Producto.text = item.nombre
            _Txt_Precio.text = item.precio
            _Txt_Moneda.text = item.simbolo_moneda
            _Txt_Descripcion.text = item.descripcion
            _txtDisponible.text = item.disponible
            // Picasso loads asynchronously and cancels any earlier request into the same
            // ImageView, so a recycled row won't end up showing the previous item's photo.
            // An empty path makes Picasso throw: the row is then shown without its photo.
            try {
                picasso.load(item.foto).into(foto_card_producto)
            } catch (e: Exception) {}

            // Set again on every bind, replacing the listener from any earlier item, and
            // adapterPosition is read at tap time, so a recycled row reports the item and position
            // it shows now.
            itemView.setOnClickListener{
                action.onItemClick(item, adapterPosition)
            }
        }
    }
}
