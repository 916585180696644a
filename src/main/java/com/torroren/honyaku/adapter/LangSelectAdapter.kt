/*
 * Lists speech languages. LangEntity's fields play the opposite roles from LangAdapter: light is
 * displayed, while full is stored and compared with MyApp.currentSpeechLang. Tapping a row saves
 * its full value through UserSetting.updateSpeechLangSetting and rebuilds the rows without a
 * toast.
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

class LangSelectAdapter : BaseAdapter {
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
        label.text = item.light

        // Only the row whose full value equals the current speech language is checked; if none
        // matches, every row is unchecked.
        if (MyApp.currentSpeechLang == item.full) {
            checkMark.visibility = View.VISIBLE
        } else {
            checkMark.visibility = View.INVISIBLE
        }

        // updateSpeechLangSetting sets MyApp.currentSpeechLang before notifyDataSetChanged, so the
        // rebuilt rows move the check mark to this item.
        rowItem.setOnClickListener{
            UserSetting.updateSpeechLangSetting(item.full)

            notifyDataSetChanged()
        }

        // 反映後のViewを返す
        return rowItem
    }
    override fun getItem(pos: Int): LangEntity {
        return contents.get(pos)
    }
    override fun getItemId(pos: Int): Long {
        // The id is the position, as in the other adapters.
        return pos.toLong()
    }
    override fun getCount(): Int {
        return contents.size
    }
}
