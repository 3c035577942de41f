/*
 * Lists businesses in a RecyclerView, each row built from card_empresas_inicio with id, name,
 * description, address, a logo and a product photo. The text fields are set directly, while both
 * images load asynchronously through Picasso. A tap on a row reports its record and current
 * position to the listener passed to the constructor.
 */
package com.sytatec.delipeerco

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import java.util.ArrayList

class Empresas_Custom_Adapter (items : ArrayList<Empresas_Data> , clickListner: OnDetalleItemClickListner) :
    RecyclerView.Adapter<Empresas_Custom_Adapter.ViewHolder>() {

    val items : ArrayList<Empresas_Data> = items
    var clickListner : OnDetalleItemClickListner = clickListner

    override fun getItemCount(): Int {
        return items.size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_empresas_inicio , parent,false)
        return  ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.initialize(item,clickListner)
    }
    class ViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView){
        var _Txt_Empresa = itemView.findViewById<TextView>(R.id._Txt_Empresa)
        var _txtid = itemView.findViewById<TextView>(R.id._id)
        var _Txt_Informacion = itemView.findViewById<TextView>(R.id._Txt_Informacion)
        var _Txt_Dirreccion = itemView.findViewById<TextView>(R.id._Txt_Dirreccion)
        var foto_producto = itemView.findViewById<ImageView>(R.id.foto_producto)
        var _Img_Logo = itemView.findViewById<ImageView>(R.id._Img_Logo)
        /**
         * Picasso.get() returns the shared instance, so every holder reuses one loader and its
         * memory cache.
         */
        val picasso = Picasso.get()
        fun initialize(item : Empresas_Data, action : OnDetalleItemClickListner){

            _txtid.text = item.id
            _Txt_Empresa.text = item.nombre_local
            _Txt_Informacion.text = item.descripcion
            _Txt_Dirreccion.text = item.direccion

             // The logo is fitted inside 200x200, keeping its aspect ratio and never enlarged:
             // 800x400 becomes 200x100, while 100x100 stays as it is. The custom transform then
             // gets the resized bitmap. An exception while starting the load is swallowed, so
             // binding goes on.
             try {
                 picasso.load( item.logo)
                     .resize(200, 200)
                     .transform(BorderedCircleTransform(5, Color.WHITE))
                     .onlyScaleDown()
                     .centerInside()
                     .into(_Img_Logo)
             }catch (e:Throwable){}

             // The photo is scaled to cover 1000x1000 and cropped around its center: 2000x1500
             // becomes 1333x1000, then 1000x1000.
             try {
                 picasso.load(item.foto_producto)
                     .resize(1000, 1000)
                     .onlyScaleDown()
                     .centerCrop()
                     .into(foto_producto)
             }catch (e:Throwable){}

            itemView.setOnClickListener {
                // The position is read at tap time, not when the row is bound.
                action.onItemClick(item,adapterPosition)
            }
        }
    }
    interface  OnDetalleItemClickListner{
        fun onItemClick(item: Empresas_Data, position: Int)
    }
}
