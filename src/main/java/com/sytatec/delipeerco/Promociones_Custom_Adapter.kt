/*
 * Shows Promociones_Data entries as card_promociones cards with the product name, price,
 * id_aliado, promo image and company logo, and forwards taps to onItemClickPromo. onBindViewHolder
 * passes the item and the listener to ViewHolder.initialize, which fills the text, starts two
 * separate Picasso loads and sets the tap listener.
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

class Promociones_Custom_Adapter (val items : ArrayList<Promociones_Data>, var clickListner: OnDetalleItemClickListner)
    : RecyclerView.Adapter<Promociones_Custom_Adapter.ViewHolder>(){

    override fun getItemCount(): Int {
       return items.size
    }

    interface OnDetalleItemClickListner {
        fun onItemClickPromo(item: Promociones_Data, position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.card_promociones, parent,false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.initialize(item, clickListner)
    }

    class ViewHolder (view : View): RecyclerView.ViewHolder(view) {
        var id_aliado = itemView.findViewById<TextView>(R.id.id_aliado)
        var imagePromo = itemView.findViewById<ImageView>(R.id.imagePromo)
        var logo_empresa = itemView.findViewById<ImageView>(R.id.logo_empresa)
        var _txt_Nombre = itemView.findViewById<TextView>(R.id._txt_Nombre)
        var _txt_Precio = itemView.findViewById<TextView>(R.id._txt_Precio)
        /**
         * Picasso.get() returns the shared singleton, so every holder uses the same instance and
         * image cache.
         */
        val picasso = Picasso.get()

        fun initialize(item: Promociones_Data, action : OnDetalleItemClickListner){
            id_aliado.text = item.id_aliado
            _txt_Precio.text = item.precio
            _txt_Nombre.text = item.nombre_producto
            // Throwable also covers Picasso's IllegalArgumentException for an empty path.
            try{
                picasso.load(item.foto).into(imagePromo)
            }catch (e:Throwable){}

            // In its own try block, so a failed promo image call doesn't skip the logo load.
            try{
                picasso.load(item.logo).into(logo_empresa)
            }catch (e:Throwable){}


            // Re-set on each bind so a recycled card reports the item it now shows;
            // adapterPosition is read only when tapped.
            itemView.setOnClickListener{
                action.onItemClickPromo(item, adapterPosition)
            }
        }
    }
}
