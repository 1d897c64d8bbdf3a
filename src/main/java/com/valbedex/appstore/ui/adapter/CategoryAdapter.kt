/*
 * Renders category names as MaterialButton items, preceded by an extra first item that stands for
 * all categories and is passed to the callback as null. Adapter positions are the list's indices
 * shifted by one. Each bind recolors its button by comparing its category with the selection given
 * at construction, which stays fixed for this adapter instance. Clicks are only reported through
 * onCategoryClick, and the adapter never changes its own highlight.
 */
package com.valbedex.appstore.ui.adapter

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valbedex.appstore.R
import com.valbedex.appstore.util.TranslationHelper

class CategoryAdapter(
    private val categories: List<String>,
    private val selectedCategory: String?,
    private val onCategoryClick: (String?) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private fun isDarkTheme(context: Context): Boolean {
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        // The root of item_category must be a MaterialButton, or the holder's cast throws.
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // Позиция 0 — пункт «Все категории» (null)
        val category = if (position == 0) null else categories[position - 1]
        // Named categories are translated through TranslationHelper, while the all item uses a
        // fixed string resource.
        val displayText = if (category == null) {
            holder.itemView.context.getString(R.string.category_all)
        } else {
            TranslationHelper.translateCategory(holder.itemView.context, category)
        }

        holder.categoryButton.text = displayText

        // A null selection highlights the all item, since null equals null here.
        val isSelected = category == selectedCategory

        // Обновляем внешний вид кнопки
        val context = holder.itemView.context
        // Both branches set background, text colour and stroke width, so a recycled button never
        // keeps the look of the item it showed before.
        if (isSelected) {
            holder.categoryButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
            holder.categoryButton.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.categoryButton.strokeWidth = 0
        } else {
            holder.categoryButton.setBackgroundColor(ContextCompat.getColor(context, R.color.surface_light))
            holder.categoryButton.setTextColor(ContextCompat.getColor(context, R.color.text_light))
            // Обводка основным цветом
            holder.categoryButton.strokeColor = ContextCompat.getColorStateList(context, R.color.primary)
            holder.categoryButton.strokeWidth = 1
        }

        holder.itemView.setOnClickListener {
            onCategoryClick(category)
        }
    }

    /**
     * One extra slot holds the all item. With categories Games and Tools there are three rows, and
     * position 2 binds categories[1], which is Tools.
     */
    override fun getItemCount(): Int = categories.size + 1

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val categoryButton: com.google.android.material.button.MaterialButton = itemView as com.google.android.material.button.MaterialButton
    }
}
