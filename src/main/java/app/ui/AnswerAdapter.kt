/*
 * Shows a choice question's answer options as tappable rows and keeps the selection and the
 * question's comma-joined answerInput in step. The init block rebuilds the selection from
 * answerInput, each tap goes through choose, and onBindViewHolder paints every row from the
 * selection.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.consent.AnswerOption
import app.consent.ChoiceQuestion
import app.util.UiHelper

/**
 * One row per answer option. A tap updates the selection and question.answerInput, then notifies
 * the registered observers.
 */
class AnswerAdapter(private val question: ChoiceQuestion) :
    RecyclerView.Adapter<AnswerAdapter.AnswerHolder>() {

    /**
     * The chosen options in the order they were chosen.
     */
    val selected = LinkedHashSet<AnswerOption?>()

    init {
        // Shows a restored answer.
        question.answerInput?.split(",")?.forEach { value ->
            question.answers.firstOrNull { it.value == value }?.let { selected.add(it) }
        }
    }

    class AnswerHolder(val text: TextView, val selectedColor: Int) : RecyclerView.ViewHolder(text) {
        /**
         * Captured at creation, before any white is applied, so an unselected row can return to
         * its original text colours.
         */
        val defaultColors: ColorStateList = text.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerHolder {
        val text = TextView(parent.context)
        val padding = (16 * parent.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.gravity = Gravity.CENTER_VERTICAL
        text.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val holder = AnswerHolder(text, UiHelper.getThemeColor(parent.context))
        text.setOnClickListener {
            // Read at tap time, so a reused row picks the option it now shows; NO_POSITION means
            // the holder currently has no adapter position.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                choose(question.answers[position])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: AnswerHolder, position: Int) {
        val option = question.answers[position]
        val chosen = selected.contains(option)
        holder.text.text = option.displayTxt
        holder.text.isSelected = chosen
        holder.text.setBackgroundColor(if (chosen) holder.selectedColor else Color.TRANSPARENT)
        holder.text.setTextColor(if (chosen) ColorStateList.valueOf(Color.WHITE) else holder.defaultColors)
    }

    override fun getItemCount(): Int = question.answers.size

    /**
     * A single choice replaces the selection; a multiple choice toggles the option.
     */
    private fun choose(option: AnswerOption) {
        if (question.allowsMultiple) {
            // remove returns false when the option was absent, so this toggles: [a] plus b gives
            // [a,b], then a again gives [b].
            if (!selected.remove(option)) {
                selected.add(option)
            }
        } else {
            selected.clear()
            selected.add(option)
        }
        question.answerInput =
            if (selected.isEmpty()) null else selected.joinToString(",") { it!!.value }
        // Redraws every row and fires onChanged on observers such as the one ChoiceAdapter
        // registers.
        notifyDataSetChanged()
    }
}
