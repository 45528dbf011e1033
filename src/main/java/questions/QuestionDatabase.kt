/*
 * Stores consent answers as key and answer text rows in one SQLite table. The table is created by
 * the helper callbacks, and an upgrade drops it and creates it empty, so saved answers do not
 * survive a version change. loadQuestions reads every row into a Question.
 */
package questions

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.consent.Question

class QuestionDatabase(context: Context) : SQLiteOpenHelper(context, "questions.db", null, 1) {

    companion object {
        fun dropTable(sqLiteDatabase: SQLiteDatabase?) {
            sqLiteDatabase?.execSQL("DROP TABLE IF EXISTS questions")
        }

        fun loadQuestions(sqLiteDatabase: SQLiteDatabase?) : ArrayList<Question> {

            // The database must not be null; the !! throws otherwise.
            val cursor: Cursor = sqLiteDatabase!!.rawQuery("SELECT * FROM questions", null)

            val questions = arrayListOf<Question>()


            // An empty table skips the loop and returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    val columns = cursor.columnNames
                    val row = hashMapOf<String, String>()

                    for (column in columns) {
                        // The column names come from the cursor itself, so their indexes are
                        // valid; a SQL NULL value is stored as null.
                        val str = cursor.getString(cursor.getColumnIndex(column))
                        row[column] = str
                    }

                    val key = row["key"]
                    val answer = row["answer"]

                    // A row with a NULL key or answer throws a NullPointerException here.
                    val question = Question(key!!, answer!!)

                    questions += question

                } while (cursor.moveToNext())
            }

            cursor.close()

            return questions
        }
    }


    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        sqLiteDatabase?.execSQL("CREATE TABLE questions (key TEXT PRIMARY KEY,answer TEXT)")
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        dropTable(sqLiteDatabase)
        onCreate(sqLiteDatabase)
    }

}
