/*
 * Builds five sample Question_old entries, each of type 0 with a MultiChoiceAnswer prompt and its
 * choices, logs them, then returns them. showQuestions walks the list in order and hands each
 * entry to showQuestion, which logs details only for type 0. Every call creates new question,
 * answer and choice objects, so callers may change the returned list freely.
 */
package pt.pelbelix.exames.testdata;

import java.util.ArrayList;

import pt.pelbelix.exames.models.Question_old;
import pt.pelbelix.exames.models.answers.Choice;
import pt.pelbelix.exames.models.answers.MultiChoiceAnswer;
import pt.taltero.lib.util.Show;

public class Questions {
	
	private static final String TAG = "Questions";
		
	/**
	 * Question 1 gets four choices A to D, question 2 three worded choices, and questions 3 to 5
	 * four choices A to D. Choice ids restart at 1 within each question.
	 */
	public static ArrayList<Question_old> getQuestions() {		
		
		ArrayList<Question_old> questions = new ArrayList<Question_old>();
		Question_old q;
		
		// ------------------------------------------------	
		
		q = new Question_old();
		q.setId(1);
		q.setText("Em duas retas paralelas marcam-se, respetivamente, 4 e 3 pontos. Sabendo que 3 pontos não colineares definem uma circunferência e uma só," +
		" calcula o número total de circunferencias distitnas que se podem definir por cada 3 desses pontos.");
		// Type 0 is the only value showQuestion logs in detail, so a different type here logs the
		// error line instead.
		q.setType(0);
		
		MultiChoiceAnswer answer = new MultiChoiceAnswer();
		answer.setText("Seleciona a resposta correta");
		ArrayList<Choice> choices = new ArrayList<Choice>();		
		
		Choice c;
		
		c = new Choice();
		c.setId(1);
		c.setText("A");
		choices.add(c);
		
		c = new Choice();
		c.setId(2);
		c.setText("B");
		choices.add(c);
		
		c = new Choice();
		c.setId(3);
		c.setText("C");
		choices.add(c);
		
		c = new Choice();
		c.setId(4);
		c.setText("D");
		choices.add(c);
		
		answer.setChoices(choices);
		q.setAnswer(answer);
		
		questions.add(q);		
		
		// ------------------------------------------------		
		
		q = new Question_old();
		q.setId(2);
		q.setText("Esta pergunta é de facto uma pergunta, se responder está exatamente a responder a uma pergunta.");
		q.setType(0);
						
		answer = new MultiChoiceAnswer();
		answer.setText("Seleciona a resposta correta");
		// A new list is needed per question. Appending to the old one would also change question
		// 1's choices if setChoices keeps the list it is given.
		choices = new ArrayList<Choice>();	
		
		c = new Choice();
		c.setId(1);
		c.setText("Extremamente Satifeito");
		choices.add(c);
		
		c = new Choice();
		c.setId(2);
		c.setText("Mutíssimo Satisfeito");
		choices.add(c);
		
		c = new Choice();
		c.setId(3);
		c.setText("Bastante Satifeito");
		choices.add(c);
		
		answer.setChoices(choices);
		q.setAnswer(answer);		
		
		questions.add(q);
		
		// ------------------------------------------------
		
		q = new Question_old();
		q.setId(3);
		q.setText("Pergunta 3.");
		q.setType(0);
		MultiChoiceAnswer answer3 = new MultiChoiceAnswer();
		answer3.setText("Seleciona a resposta correta");
		// Here the answer is attached before its choices are filled. The choices reach the
		// question only if setAnswer keeps this same answer object.
		q.setAnswer(answer3);
		
		choices = new ArrayList<Choice>();
		
		c = new Choice();
		c.setId(1);
		c.setText("A");
		choices.add(c);
		
		c = new Choice();
		c.setId(2);
		c.setText("B");
		choices.add(c);
		
		c = new Choice();
		c.setId(3);
		c.setText("C");
		choices.add(c);
		
		c = new Choice();
		c.setId(4);
		c.setText("D");
		choices.add(c);
		
		answer3.setChoices(choices);		
		
		questions.add(q);
		
		// ------------------------------------------------
		
		q = new Question_old();
		q.setId(4);
		q.setText("Pergunta 4.");
		q.setType(0);
		MultiChoiceAnswer answer4 = new MultiChoiceAnswer();
		answer4.setText("Seleciona a resposta correta");
		q.setAnswer(answer4);
		
		choices = new ArrayList<Choice>();
		
		c = new Choice();
		c.setId(1);
		c.setText("A");
		choices.add(c);
		
		c = new Choice();
		c.setId(2);
		c.setText("B");
		choices.add(c);
		
		c = new Choice();
		c.setId(3);
		c.setText("C");
		choices.add(c);
		
		c = new Choice();
		c.setId(4);
		c.setText("D");
		choices.add(c);
		
		answer4.setChoices(choices);		
		
		questions.add(q);
		
		
		// ------------------------------------------------
		
		q = new Question_old();
		q.setId(5);
		q.setText("Pergunta 5.");
		q.setType(0);
		MultiChoiceAnswer answer5 = new MultiChoiceAnswer();
		answer5.setText("Seleciona a resposta correta");
		q.setAnswer(answer5);
		
		choices = new ArrayList<Choice>();
		
		c = new Choice();
		c.setId(1);
		c.setText("A");
		choices.add(c);
		
		c = new Choice();
		c.setId(2);
		c.setText("B");
		choices.add(c);
		
		c = new Choice();
		c.setId(3);
		c.setText("C");
		choices.add(c);
		
		c = new Choice();
		c.setId(4);
		c.setText("D");
		choices.add(c);
		
		answer5.setChoices(choices);		
		
		questions.add(q);
		
		// ------------------------------------------------
		
		showQuestions(questions);
		
		return questions;
	}
	
	// DEBUG METHODS
	
	public static void showQuestions(ArrayList<Question_old> questions) {
		
		// Prints one header line, then one line per question in list order.
		Show.i(TAG, "showQuestions() - [id, text, type, answerText]");
		for (int i = 0; i < questions.size(); i++) {
			
			Question_old question = questions.get(i);
			showQuestion(question);
		}
		
	}
	
	/**
	 * For type 0 it logs the id, the text in quotes and the type, but not the answer text. Any
	 * other type logs a single error line with no question data.
	 */
	public static void showQuestion(Question_old q) {
		
		switch (q.getType()) {
		
			case 0 :
				Show.i(TAG, "showQuestion() - [" + q.getId() + ", \"" + q.getText() + "\", " + q.getType() + "]");
				break;
							
			default:
				Show.i(TAG, "showQuestion() - ERROR, switch didnt enter any of the cases.");
				break;
		}
	}
}
