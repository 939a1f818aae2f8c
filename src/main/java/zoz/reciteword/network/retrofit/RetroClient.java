/*
 * Builds one shared Retrofit client lazily and hands out the RetroService proxy created from it,
 * so every caller of getInstance gets the same client, timeouts and converters.
 */
package zoz.reciteword.network.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    private OkHttpClient client;
    private Retrofit retrofit;
    private RetroService service;
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed client to
     * other threads.
     */
    private static volatile RetroClient instance;

    public static RetroClient getInstance() {
        if (instance == null) {
            synchronized (RetroClient.class) {
                if (instance == null) {
                    instance = new RetroClient();
                }
            }
        }
        return instance;
    }

    private RetroClient() {
        // okhttpClient初始化
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .build();

        // retrofit 初始化
        retrofit = new Retrofit.Builder()
                .baseUrl("http://www.cn.bing.com")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()) // 使用Gson解析
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()) // 发射RxJava的调用
                .build();
        service = retrofit.create(RetroService.class);
    }

    public RetroService getService() {
        return this.service;
    }
}
