/*
 * Fetches a full address as an Observable; @Streaming leaves the body unbuffered, so callers must
 * read and close it.
 */
package zoz.reciteword.network.retrofit;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface RetroService {

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String fileUrl);    // 因为url是完整地址，所以只需传入地址即可！
}
