/*
 * Parses an XML stream of question sets into QuestionSet objects with their questions, validations
 * and answer options. parseQuestions scans the whole document and hands each questionset start tag
 * to readQuestionSet, which hands each question child to readQuestion; every reader returns with
 * the parser on its own element's end tag, which is what lets the caller's loop stop at the right
 * END_TAG. Missing attributes read as empty strings and are then defaulted by parseType, parseInt
 * and Boolean.parseBoolean.
 */
package app.network;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.consent.AnswerOption;
import app.consent.ChoiceQuestion;
import app.consent.Question;
import app.consent.QuestionSet;
import app.consent.QuestionType;
import app.consent.Validation;

/**
 * Reads the /Demos reply: one QuestionSet per questionset element, its questions in document
 * order. A question with answer children becomes a ChoiceQuestion. Text between elements is ignored.
 */
public class QuestionParser {

    public static List<QuestionSet> parseQuestions(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser detect it as the XML specification describes.
        parser.setInput(in, null);
        List<QuestionSet> sets = new ArrayList<>();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "questionset".equals(parser.getName())) {
                sets.add(readQuestionSet(parser));
            }
        }
        return sets;
    }

    private static QuestionSet readQuestionSet(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Question> questions = new ArrayList<>();
        QuestionSet set = new QuestionSet(attr(parser, "languagename"), attr(parser, "languageid"),
                attr(parser, "country"), attr(parser, "bidc"), attr(parser, "questionset"),
                attr(parser, "questionkeys"), questions);
        // The first END_TAG seen here is the questionset's own, because readQuestion and skip each
        // consume their element through its end tag; other children, including a nested
        // questionset, are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if ("question".equals(parser.getName())) {
                questions.add(readQuestion(parser));
            } else {
                skip(parser);
            }
        }
        return set;
    }

    private static Question readQuestion(XmlPullParser parser) throws XmlPullParserException, IOException {
        String text = attr(parser, "text");
        String key = attr(parser, "key");
        QuestionType type = parseType(attr(parser, "type"));
        String dataType = attr(parser, "dataType");
        // parseBoolean is true only for "true" in any letter case, so an absent or "yes" value
        // gives false.
        boolean required = Boolean.parseBoolean(attr(parser, "required"));
        String precondition = attr(parser, "precondition");
        boolean allowsMultiple = Boolean.parseBoolean(attr(parser, "allowsMultiple"));
        // An absent orderId becomes 0; a non-numeric one throws NumberFormatException out of
        // parseQuestions.
        int orderId = parseInt(attr(parser, "orderId"));
        boolean hasServerValidation = Boolean.parseBoolean(attr(parser, "hasServerValidation"));

        List<Validation> validations = new ArrayList<>();
        List<AnswerOption> answers = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("validation".equals(name)) {
                validations.add(new Validation(attr(parser, "pattern"), parseInt(attr(parser, "errorCode")),
                        Boolean.parseBoolean(attr(parser, "blocking")), attr(parser, "errorMessage")));
            } else if ("answer".equals(name)) {
                answers.add(new AnswerOption(attr(parser, "value"), attr(parser, "displayTxt")));
            }
            // Runs for every child, including validation and answer, because their attributes were
            // already read and the parser must still move past their contents and end tag.
            skip(parser);
        }

        if (answers.isEmpty()) {
            return new Question(text, key, type, dataType, required, precondition, allowsMultiple, orderId,
                    validations, hasServerValidation);
        }
        // ChoiceQuestion's constructor takes no validations; the server check is a settable flag.
        ChoiceQuestion choice = new ChoiceQuestion(text, key, type, dataType, required, precondition,
                allowsMultiple, orderId, answers);
        choice.setHasServerValidation(hasServerValidation);
        return choice;
    }

    /**
     * Moves past the current element and everything inside it.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Assumes the parser stands on a START_TAG: for <answer><x/></answer> depth goes 1, 2, 1,
        // 0 and stops on the answer's END_TAG.
        int depth = 1;
        while (depth != 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private static String attr(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    private static QuestionType parseType(String value) {
        try {
            // valueOf needs the exact constant name, so "TEXTBOX" matches but "textbox" or an
            // empty string gives NO_TYPE.
            return QuestionType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return QuestionType.NO_TYPE;
        }
    }

    private static int parseInt(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
