package zoz.reciteword.frame.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zoz.reciteword.R;
import zoz.reciteword.frame.base.BaseActivity;
import zoz.reciteword.util.StorageHelper;
import zoz.reciteword.util.UserPrefs;

/**
 * 帮助页面
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView.setText(R.string.help);

        //加载HTML页
        WebView webView = (WebView) findViewById(R.id.help_web);
        // Transparent so the page shows over the screen's own theme background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        loadHelpPage(webView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button only closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadHelpPage(final WebView webView) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                //帮助文件
                String html = StorageHelper.readAssetText(HelpActivity.this, "www/help.html");
                if(!TextUtils.isEmpty(html)) {
                    subscriber.onNext(html);
                } else {
                    subscriber.onError(new IOException());
                }
                subscriber.onCompleted();
            }
        }).flatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String html) {
                //匹配夜间模式
                if(UserPrefs.isNightMode()) {
                    html = applyDarkStyle(html);
                }
                return Observable.just(html);
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<String>() {
                @Override
                public void onNext(String html) {
                    showHtml(html);
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable t) {
                }

                private void showHtml(String html) {
                    // The text is passed as data with UTF-8 encoding; no history URL is set.
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                }
            });
    }

    private String applyDarkStyle(String html) {
        // Replaces exact text only: "body{color:#000" becomes "body{color:#aaaaaa" and
        // "background-color:#FFFFFF;" becomes "background-color:#444444;". A page written with
        // other spacing or case keeps its light colors.
        return html.replace("body{color:#000", "body{color:#aaaaaa").replace("background-color:#FFFFFF;", "background-color:#444444;");
    }
}
