/*
 * Lists every book name from BookManager except "我的生词本" and lets the user delete books. The manage
 * menu item flips the public managing flag, which switches the adapter's edit mode and, through
 * invalidateOptionsMenu, the item's title. A delete click asks for confirmation, removes the book
 * from BookManager and from the shared name list, and moves the selected book and the current book
 * to "我的生词本" when either was the deleted one. Leaving by Back outside manage mode, or by Up, posts
 * an Intent with the "tableDelted" flag to ActivityEventBus under code 2 and then finishes.
 */
package zoz.reciteword.frame.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import zoz.reciteword.R;
import zoz.reciteword.analytics.EventLogger;
import zoz.reciteword.frame.ActivityEventBus;
import zoz.reciteword.frame.ThemeManager;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;

/**
 * 词库管理
 */
public class BookManageActivity extends AppCompatActivity {

	//是否正在管理
	public boolean managing = false;
	
	private Context context;
	private SharedPreferences preferences;
	private BookManageAdapter adapter;
	private List<String> bookNames;
	private ListView listView;
	
	private boolean tableDeleted; //是否删除过词本
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.list_table);       
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the name is shown in the toolbar's own TextView.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        context = this;
        preferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        bookNames = new ArrayList<>();
		LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_view);
		listView = (ListView) findViewById(R.id.table_list);
        listView.setEmptyView(emptyView);
        toolbarTitle.setText("词库管理");

        loadBookNames();
        setupList();
        initPlaceholder();
	}

	@Override
    protected void onResume() {
	    super.onResume();
	    EventLogger.onResume(this);
    }

    @Override
    protected void onPause() {
	    super.onPause();
	    EventLogger.onPause(this);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ciku_manage_action, menu);
		return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	//修改管理状态按键文字
    	MenuItem manageItem = menu.findItem(R.id.ciku_action_manage);
    	if(managing) {
    		manageItem.setTitle("完成");
    	} else {
    		manageItem.setTitle("管理");
    	}
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.ciku_action_manage) {
			// invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, which swaps
			// the title between "管理" and "完成".
			managing = !managing;
			adapter.setEditable(managing);
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		} else if(item.getItemId() == android.R.id.home){
			// Up closes the screen like Back does, so the receiver learns of any deletion too.
			Intent data = new Intent();
			data.putExtra("tableDelted", tableDeleted);
			ActivityEventBus.getInstance().post(2, data);
			finish();
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}
    
    //load book name list
	private void loadBookNames() {
		bookNames.clear();
		List<Book> books = BookManager.getInstance(this).getBooks();
		for (Book book : books) {
			// Keeping this book off the list means it can never be deleted here, which deleteBook
			// relies on when it falls back to it.
			if (!book.getBookName().equals("我的生词本")) {
				bookNames.add(book.getBookName());
			}
		}
	}
	
	public void setupList() {
        // The adapter gets the same bookNames list, so removing a name and calling
        // notifyDataSetChanged is enough to drop its row. The adapter starts in the current manage
        // mode.
        adapter = new BookManageAdapter(context, bookNames, managing, new ItemDeleteListener());
        listView.setAdapter(adapter);
	}
    
    class ItemDeleteListener implements View.OnClickListener {
		@Override
        public void onClick(final View v) {
            // The clicked view's tag must hold the row index as an Integer. It is captured before
            // the dialog opens, so the confirm button deletes that row.
            final int position = (int) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(BookManageActivity.this);
            builder.setTitle(getString(R.string.setting_delete_tabble))
                    .setMessage(getString(R.string.setting_delete_tabble_str))
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    deleteBook(position);
                                }
                            }).
                    setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).
                    create().
                    show();
		}
    }
    
    //delete the tabble at the position
    private void deleteBook(int position) {
        // The name is read before the list entry is removed, since both the removal from
        // BookManager and the fallback checks below need it.
        String bookName = bookNames.get(position);
        BookManager.getInstance(this).removeBook(bookName);

        // Sent back when the screen closes (Back or Up) so the receiver knows whether any book was
        // removed.
        tableDeleted = true;
        bookNames.remove(position);
        adapter.notifyDataSetChanged();

        //判断是否为当前默认表
        if(bookName.equals(BookManager.getInstance(this).getSelectedBook())) {
            BookManager.getInstance(this).setSelectedBook("我的生词本");
        }

        if(bookName.equals(BookManager.getInstance(this).getCurrentBook().getBookName())) {
            BookManager.getInstance(this).setCurrentBook("我的生词本");
        }
    }
    
	@Override
    public void onBackPressed() {
		//删除状态按返回键—停止删除，非管理状态下按返回键—关闭
		if(managing) {
			// In manage mode, Back only leaves manage mode, so the screen stays open and nothing
			// is posted.
			managing = !managing;
			adapter.setEditable(managing);
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		} else {
			Intent data = new Intent();
			data.putExtra("tableDelted", tableDeleted);
			
			ActivityEventBus.getInstance().post(2, data);
			finish();
		}
    }

    private void initPlaceholder() {
    }

}
