/*
 * Lists interface languages, showing each LangEntity's full name and checking the row whose light
 * value equals MyApp.currentLang. Tapping a row saves that light value through
 * UserSetting.updateLangSetting, shows a confirmation toast and calls notifyDataSetChanged so
 * every row is rebuilt and the check mark moves.
 */
package com.torroren.honyaku.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.R
import com.torroren.honyaku.UserSetting
import com.torroren.honyaku.entity.LangEntity
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

class LangAdapter : BaseAdapter {
    var context: Context
    var contents: List<LangEntity> = ArrayList()
    constructor(context: Context, contents: List<LangEntity> = ArrayList()){
        this.context = context
        this.contents = contents
    }
    @SuppressLint("InflateParams")
    override fun getView(pos: Int, view: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowItem = inflater.inflate(R.layout.lang_row_item, null)

        val label = rowItem.findViewById<TextView>(R.id.langName)
        val checkMark = rowItem.findViewById<ImageView>(R.id.checkMark)

        val item = contents.get(pos)
        label.text = item.full

        // Only a row whose light value matches gets the mark; if none match, no row is checked.
        if (MyApp.currentLang == item.light) {
            checkMark.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so the names stay aligned.
            checkMark.visibility = View.INVISIBLE
        }

        // updateLangSetting sets MyApp.currentLang before notifyDataSetChanged, so the redraw
        // already sees the new selection.
        rowItem.setOnClickListener{
            UserSetting.updateLangSetting(item.light)

            context?.let {
                toast(it, rstr(R.string.registered))
            }
            notifyDataSetChanged()
        }

        // 反映後のViewを返す
        return rowItem
    }
    override fun getItem(pos: Int): LangEntity {
        return contents.get(pos)
    }
    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }
    override fun getCount(): Int {
        return contents.size
    }
}
