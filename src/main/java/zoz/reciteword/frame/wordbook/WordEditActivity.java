/*
 * Lets the user edit one word's explanation. The word arrives as a serialized extra under
 * "newword". Its keyword and phonetic text are shown as plain text, and the explanation goes into
 * an editable field. Confirming with non-empty text writes the word to the current book's table,
 * returns it under the same key with RESULT_OK and closes the screen; empty text only shows a
 * toast. Back closes without setting a result.
 */
package zoz.reciteword.frame.wordbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import zoz.reciteword.R;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.NewWord;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.StringUtils;

public class WordEditActivity extends Activity {

	/**
	 * The word taken from the launching intent; it is updated in place on confirm and sent back as
	 * the result.
	 */
	private NewWord editWord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.word_edit);
		
		TextView titleTv = (TextView) findViewById(R.id.custom_title);
		final TextView nameTv = (TextView) findViewById(R.id.word_edit_name);
		TextView symTv = (TextView) findViewById(R.id.word_edit_ps);
		final EditText explanEt = (EditText) findViewById(R.id.word_edit_explan);
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.custom_title_back);
		ImageButton confirmBtn = (ImageButton) findViewById(R.id.custom_title_more);
		confirmBtn.setImageResource(R.drawable.ic_done);
		backBtn.setVisibility(View.VISIBLE);
		confirmBtn.setVisibility(View.VISIBLE);
		
		// Nothing is checked here, so the launching intent must carry a NewWord under "newword" or
		// the next lines fail.
		editWord = (NewWord) getIntent().getSerializableExtra("newword");
		titleTv.setText(getString(R.string.edit_explain));
		nameTv.setText(editWord.getKeyword());
		symTv.setText(editWord.getPs());
		// A newline is appended and the cursor is placed at the end, so typing continues on a
		// fresh line; the trim on confirm removes that newline again.
		explanEt.setText(editWord.getExplanation() + "\n");
		explanEt.setSelection(explanEt.getText().length());

		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptiness is judged on the trimmed text, so input made only of whitespace is
				// rejected.
				String explanation = explanEt.getText().toString().trim();
				String currentTable = BookManager.getInstance(WordEditActivity.this).getCurrentTableName();
				if (!StringUtils.isEmpty(explanation)) {
					editWord.setExplanation(explanEt.getText().toString().trim());
					// The word is saved to whichever table is current at the moment of confirming.
					WordDatabase.getInstance(WordEditActivity.this).updateWord(currentTable, editWord);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable("newword", editWord);
					// The edited word is put back on this activity's intent under the same
					// "newword" key, and that intent is the result.
					getIntent().putExtras(bundle);
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				} else {
					Toast.makeText(WordEditActivity.this, getString(R.string.empty_input), 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
