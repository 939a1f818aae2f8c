/*
 * Lets the user pick two word books and one of four combination modes, then creates a new book
 * under a typed name and fills its table from the two chosen tables. onCreateView binds the views,
 * and onActivityCreated then fills both spinners from the BookManager book list. The spinner
 * listeners store the chosen table names in fields, and the start button reads those fields
 * through onClick and mergeBook. The database work runs on an RxJava io thread, and a main-thread
 * subscriber closes the progress dialog and shows a result toast. Each merge subscription is kept
 * so onDestroy can stop delivery.
 */
package zoz.reciteword.frame.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseFragment;
import zoz.reciteword.model.Book;
import zoz.reciteword.model.BookManager;
import zoz.reciteword.model.WordDatabase;
import zoz.reciteword.util.ToastUtils;

/**
 * Book merging
 */
public class BookMergeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Collects every merge subscription so one unsubscribe call in onDestroy covers all merges
     * started from this screen.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private Spinner book1Spinner;
    private Spinner book2Spinner;
    private TextView startButton;
    private EditText dstBookName;
    private RadioGroup radioGroup;
    /**
     * Table names of the two selected books, written only by the spinner listeners and read later
     * by the background merge task.
     */
    private String book1Table;
    private String book2Table;
    /**
     * Replaced by a new dialog on each merge and null until the first one, which is why
     * dismissProgress checks for null.
     */
    private ProgressDialog progressDialog;

    public static BookMergeFragment newInstance() {
        return new BookMergeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are bound here, before onActivityCreated runs, so the adapter and listener
        // setup there can use these fields.
        View rootView = inflater.inflate(R.layout.frag_book_merge, container, false);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        book1Spinner = (Spinner) rootView.findViewById(R.id.spinner_book1);
        book2Spinner = (Spinner) rootView.findViewById(R.id.spinner_book2);
        startButton = (TextView) rootView.findViewById(R.id.btn_start);
        dstBookName = (EditText) rootView.findViewById(R.id.et_dst_book);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captured as final so the spinner listeners can map a selected position back to its Book
        // and table name.
        final List<Book> books = BookManager.getInstance(getActivity()).getBooks();
        List<String> bookNames = new ArrayList<>();
        for (Book book : books) {
            bookNames.add(book.getBookName());
        }

        // Names are added in the same order as the books list, so a spinner position indexes both
        // lists; for example, position 2 names books.get(2).
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinnerlayout_left, bookNames);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        // Both spinners share one adapter and one list, so the user may choose the same book for
        // both.
        book1Spinner.setAdapter(adapter);
        book2Spinner.setAdapter(adapter);

        book1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Book book = books.get(position);
                if (book != null) {
                    book1Table = book.getTableName();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        book2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Book book = books.get(position);
                if (book != null) {
                    book2Table = book.getTableName();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops delivery from a merge still in flight; a CompositeSubscription that has been
        // unsubscribed also unsubscribes anything added to it later. onNext will then never close
        // the progress dialog, so it is closed here.
        subscriptions.unsubscribe();
        dismissProgress();
    }

    // 1 = merge, 2 = common, 3 = diff, 4 = subtract
    private int getMergeType() {
        int mergeType = 1;
        // Any checked id not matched below keeps the default of 1, so the result is always between
        // 1 and 4 and mergeBook always takes one branch.
        int checkId = radioGroup.getCheckedRadioButtonId();
        if (checkId == R.id.radio_merge) {
            mergeType = 1;
        } else if (checkId == R.id.radio_diff) {
            mergeType = 3;
        } else if (checkId == R.id.radio_same) {
            mergeType = 2;
        } else if (checkId == R.id.radio_sub) {
            mergeType = 4;
        }
        return mergeType;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start) {
            // Trimmed so a name of only spaces counts as empty and shows the hint toast instead of
            // starting a merge.
            final String newBookName = dstBookName.getText().toString().trim();
            if (!TextUtils.isEmpty(newBookName)) {
                final int mergeType = getMergeType();
                mergeBook(newBookName, mergeType);
            } else {
                ToastUtils.showToast(getActivity(), getString(R.string.merge_hint_new_book_name));
            }
        }
    }

    private void mergeBook(final String name, final int mergeType) {
        showProgress();

        // Emits a single result code, 1 for a finished merge or 2 for a name clash, then
        // completes; an exception from the book or database calls goes to onError.
        subscriptions.add(Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                // The name is checked before any book is created, so a clash adds no book and
                // leaves both source tables untouched.
                if (BookManager.getInstance(getActivity()).hasBook(name)) {// name of book is exist
                    subscriber.onNext(2);// already exist book
                } else {
                    if (mergeType == 1) {// merge
                        // Every mode first registers the new book through addBookType3 and then
                        // writes rows into the table that call returns.
                        Book newBook = BookManager.getInstance(getActivity()).addBookType3(name);
                        // Copies all of the first book's words, then passes both tables to
                        // insertNewWordsFromSecond to add rows from the second book into the same
                        // new table.
                        WordDatabase.getInstance(getActivity()).copyWordsInto(book1Table, newBook.getTableName());
                        WordDatabase.getInstance(getActivity()).insertNewWordsFromSecond(book1Table, book2Table
                                , newBook.getTableName());
                        subscriber.onNext(1);// merge success
                    } else if (mergeType == 2) {// common
                        Book newBook = BookManager.getInstance(getActivity()).addBookType3(name);
                        WordDatabase.getInstance(getActivity()).insertCommonWords(book1Table, book2Table
                                , newBook.getTableName());
                        subscriber.onNext(1);// merge success
                    } else if (mergeType == 3) {// diff
                        Book newBook = BookManager.getInstance(getActivity()).addBookType3(name);
                        WordDatabase.getInstance(getActivity()).mergeTablesBothWays(book1Table, book2Table
                                , newBook.getTableName());
                        subscriber.onNext(1);// merge success
                    } else if (mergeType == 4) {// subtract
                        Book newBook = BookManager.getInstance(getActivity()).addBookType3(name);
                        WordDatabase.getInstance(getActivity()).insertNewWordsFromFirst(book1Table, book2Table
                                , newBook.getTableName());
                        subscriber.onNext(1);// merge success
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Closes the dialog here because onNext is never called when the task
                        // throws.
                        dismissProgress();

                        ToastUtils.showToast(getActivity(), getString(R.string.merge_fail));
                    }

                    @Override
                    public void onNext(Integer result) {
                        // Runs once per merge because the task emits exactly one value, so the
                        // dialog is closed whether the result is success or a name clash.
                        dismissProgress();
                        if (result == 1) {
                            ToastUtils.showToast(getActivity(), getString(R.string.merge_success));
                        } else if (result == 2) {
                            ToastUtils.showToast(getActivity(), getString(R.string.already_exist_book));
                        }
                    }
                }));
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
    }

    private void dismissProgress() {
        // The isShowing check lets onDestroy and the callbacks both call this safely, even if no
        // merge was ever started or the dialog is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
