/*
 * Builds two Retrofit instances that differ only in base URL and share one OkHttp client derived
 * from the caller's. An interceptor on that client passes every transport IOException through
 * ResultHandler.onFailure and reports it, with every non-2xx reply, to the ErrorHandler. One
 * converter factory, shared by both instances, hands reply text to ResultHandler.onResult and
 * writes request bodies as fastjson text. initialize must run before getInstance returns an
 * engine, and each call replaces the engine; services created earlier keep the Retrofit they came
 * from.
 */
package cn.galbelor.appbase.network;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.schedulers.Schedulers;

/**
 * Builds the Retrofit services of the app: one set on the base URL, one on the extra base URL,
 * all sharing one OkHttp client and the result and error handlers.
 */
public class HttpEngine {

    /**
     * Content type of every request body the converter builds; RequestBody.create encodes the
     * String in this charset, UTF-8.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * volatile, so a thread calling getInstance sees an engine fully built by initialize on
     * another thread.
     */
    private static volatile HttpEngine instance;

    private final Retrofit retrofit;
    private final Retrofit extraRetrofit;

    private HttpEngine(String baseUrl, String extraBaseUrl, OkHttpClient client,
                       final ResultHandler resultHandler, final ErrorHandler errorHandler) {
        // Transport failures and non-2xx replies of every call reach the handlers here.
        OkHttpClient engineClient = client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response;
                try {
                    // addInterceptor appends this after the interceptors the given client already
                    // has, so it sees the request as they left it and the reply before they change
                    // it.
                    response = chain.proceed(chain.request());
                } catch (IOException e) {
                    // The handler may swap the exception. That replacement is both reported and
                    // thrown, so subscribers receive the same error the ErrorHandler saw.
                    IOException error = resultHandler.onFailure(e);
                    errorHandler.onException(error);
                    throw error;
                }
                // The reply is still returned, and Retrofit treats it as a failed response. The
                // body converter never runs for it, so a non-2xx reply reaches the handler only
                // through onError.
                if (!response.isSuccessful()) {
                    errorHandler.onError(response);
                }
                return response;
            }
        }).build();

        // Reply bodies go to the result handler; request bodies go out as JSON text. Retrofit
        // itself keeps ResponseBody and Void results, so downloads get the raw body.
        Converter.Factory converterFactory = new Converter.Factory() {
            // Offered for every result type, so onResult must be able to build any type the
            // services declare. For Observable<Foo>, type is Foo.
            @Override
            public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
                return new Converter<ResponseBody, Object>() {
                    @Override
                    public Object convert(ResponseBody body) throws IOException {
                        try {
                            String text;
                            try {
                                // string() reads the whole body into memory and closes it. A read
                                // failure goes through onFailure just like a transport failure.
                                text = body.string();
                            } catch (IOException e) {
                                throw resultHandler.onFailure(e);
                            }
                            return resultHandler.onResult(text, type);
                        } catch (IOException | RuntimeException e) {
                            // Catches the onFailure exception and anything onResult throws. Each
                            // is reported once here, not in the interceptor, which only watches
                            // proceed. It is then rethrown so Retrofit delivers it to the
                            // subscriber.
                            errorHandler.onException(e);
                            throw e;
                        }
                    }
                };
            }

            @Override
            public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                  Annotation[] methodAnnotations, Retrofit retrofit) {
                return new Converter<Object, RequestBody>() {
                    @Override
                    public RequestBody convert(Object value) {
                        // Covers every @Body parameter whatever its type. A String goes out as a
                        // quoted JSON string, so "abc" is sent as "\"abc\"", not as raw text.
                        return RequestBody.create(JSON_TYPE, JSON.toJSONString(value));
                    }
                };
            }
        };

        // Both instances share engineClient, and with it the connection pool, the interceptor and
        // the handlers.
        retrofit = buildRetrofit(baseUrl, engineClient, converterFactory);
        extraRetrofit = buildRetrofit(extraBaseUrl, engineClient, converterFactory);
    }

    private static Retrofit buildRetrofit(String baseUrl, OkHttpClient client, Converter.Factory converterFactory) {
        // Retrofit rejects a base URL that does not parse, or whose path does not end in "/", with
        // IllegalArgumentException, so initialize fails on such a URL.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                // Calls run on an io thread, whatever thread subscribes (a device refuses the main one).
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(converterFactory)
                .build();
    }

    /**
     * Has no guard: every call builds a new engine and replaces the old one.
     */
    public static void initialize(String baseUrl, String extraBaseUrl, OkHttpClient client,
                                  ResultHandler resultHandler, ErrorHandler errorHandler) {
        instance = new HttpEngine(baseUrl, extraBaseUrl, client, resultHandler, errorHandler);
    }

    // Null until initialize has run.
    public static HttpEngine getInstance() {
        return instance;
    }

    // A service on the base URL.
    public <T> T create(Class<T> service) {
        // Retrofit.create throws IllegalArgumentException when service is not an interface.
        return retrofit.create(service);
    }

    // A service on the extra base URL; relative paths resolve against it.
    public <T> T createExtra(Class<T> service) {
        return extraRetrofit.create(service);
    }
}
