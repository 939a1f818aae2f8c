/*
 * Menu screen for memorizing words: each of seven entries opens another screen. Five of them first
 * check the current word book and show a short toast instead of opening when it has no words.
 * onResume runs the DataManager group recalculation when it reports one is needed, then reads the
 * current book name from the "USER_DATA" preferences into tableName. The click checks use that
 * name, so they rely on onResume having run before any click, which the activity lifecycle
 * guarantees.
 */
package zoz.reciteword.frame.remember;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import zoz.reciteword.R;
import zoz.reciteword.data.DataManager;
import zoz.reciteword.data.WordUtil;
import zoz.reciteword.frame.quiz.QuizActivity;
import zoz.reciteword.frame.review.ReviewSettingActivity;

public class RememberActivity extends AppCompatActivity
{
    /**
     * Name of the current word book, re-read on every resume so a book chosen on another screen is
     * in effect when the user comes back here.
     */
    private String tableName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remember_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(R.string.remember);
        setSupportActionBar(toolbar);
        // The built-in title is hidden so only the custom toolbar_title view shows the screen
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView glance = findViewById(R.id.remember_quick_view);
        TextView card = findViewById(R.id.remember_card);
        TextView sound = findViewById(R.id.remember_sound);
        TextView write = findViewById(R.id.remember_write);
        TextView quiz = findViewById(R.id.remember_quiz);
        TextView review = findViewById(R.id.remember_review);
        TextView read = findViewById(R.id.remember_read);

        glance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening a study mode on an empty book is blocked here; the same check guards
                // card, sound, write and quiz.
                if (isBookEmpty())
                {
                    showEmptyAlert();
                }
                else
                {
                    Intent intent = new Intent(RememberActivity.this, GlanceActivity.class);
                    startActivity(intent);
                }
            }
        });

        card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isBookEmpty())
                {
                    showEmptyAlert();
                }
                else
                {
                    Intent intent = new Intent(RememberActivity.this, CardActivity.class);
                    startActivity(intent);
                }
            }
        });

        sound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isBookEmpty())
                {
                    showEmptyAlert();
                }
                else
                {
                    Intent intent = new Intent(RememberActivity.this, SoundActivity.class);
                    startActivity(intent);
                }
            }
        });

        write.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isBookEmpty())
                {
                    showEmptyAlert();
                }
                else
                {
                    Intent intent = new Intent(RememberActivity.this, WriteActivity.class);
                    startActivity(intent);
                }
            }
        });

        quiz.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isBookEmpty())
                {
                    showEmptyAlert();
                }
                else
                {
                    Intent intent = new Intent(RememberActivity.this, QuizActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Review and read open without the empty-book check, so they stay reachable even when the
        // current book has no words.
        review.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RememberActivity.this, ReviewSettingActivity.class);
                startActivity(intent);
            }
        });

        read.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(RememberActivity.this, ReadSourceActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Groups are recalculated before the book name is read, and only when DataManager flags
        // it, so most resumes skip the work.
        if (DataManager.getInstance(this).isNeedReCalc())
        {
            DataManager.getInstance(this).reCalcGroups();
        }

        SharedPreferences prefs = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        // Falls back to a built-in default book name when none has been stored yet.
        tableName = prefs.getString("TABLE_NAME", "我的生词本");
    }

    private boolean isBookEmpty()
    {
        // Uses the tableName from the latest onResume, not one read at click time.
        return WordUtil.isEmptyBook(this, tableName);
    }

    private void showEmptyAlert()
    {
        // Short, non-blocking notice; the user stays on this menu.
        Toast.makeText(this, getString(R.string.empty_book_alert), Toast.LENGTH_SHORT).show();
    }
}
