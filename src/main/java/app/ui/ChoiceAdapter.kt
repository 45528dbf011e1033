/*
 * Binds one choice question into a view that must contain questionText and answerList, creating a
 * new AnswerAdapter on each bind.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.consent.ChoiceQuestion
import com.galtatix.mms.R

/**
 * Fills a choice-question layout: the question text and its answer list, as a list or a
 * two-column grid.
 */
class ChoiceAdapter(private val context: Context) {

    fun bind(
        question: ChoiceQuestion,
        view: View,
        grid: Boolean,
        observer: RecyclerView.AdapterDataObserver
    ) {
        view.findViewById<TextView>(R.id.questionText).text = question.text
        val answerList = view.findViewById<RecyclerView>(R.id.answerList)
        // grid gives two equal columns, filled row by row.
        answerList.layoutManager =
            if (grid) GridLayoutManager(context, 2) else LinearLayoutManager(context)
        val adapter = AnswerAdapter(question)
        // Registered before the adapter is attached, so the observer hears every selection change.
        adapter.registerAdapterDataObserver(observer)
        answerList.adapter = adapter
    }
}
