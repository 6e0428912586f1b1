/*
 * Declares the Retrofit endpoints the app calls. Each one returns a Call that the caller must
 * enqueue or execute. Paths are relative to the base URL set in APIServer.getServerInterface().
 * Fixed query parameters are written into the path strings, and the @Query arguments are appended
 * after them. Gson converts responses into the typed response classes, except checkCardBin and
 * getLocaleStrings, which return the raw ResponseBody.
 */
package com.zalvevo.server;

import android.support.annotation.NonNull;

import com.zalvevo.server.response.CancelOrderResponse;
import com.zalvevo.server.response.CheckUpdateResponse;
import com.zalvevo.server.response.CinemaDetailResponse;
import com.zalvevo.server.response.CinemaGroupsResponse;
import com.zalvevo.server.response.CinemaSiteResponse;
import com.zalvevo.server.response.ConcessionResponse;
import com.zalvevo.server.response.FilmsResponse;
import com.zalvevo.server.response.GroupSessionResponse;
import com.zalvevo.server.response.MemberResponse;
import com.zalvevo.server.response.OrderDetailResponse;
import com.zalvevo.server.response.OrderTicketResponse;
import com.zalvevo.server.response.TicketPriceResponse;
import com.zalvevo.server.response.WarningMessageResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIInterface {
    /*** Member ***/
    @NonNull
    @FormUrlEncoded
    @POST("api/v2/login")
    Call<MemberResponse> memberLogin(@Field("number") String memberID
            , @Field("password") String password);

    /**
     * Sends the member number with a token instead of a password, both as form-encoded fields like
     * memberLogin.
     */
    @NonNull
    @FormUrlEncoded
    @POST("api/v2/checkLogin")
    Call<MemberResponse> checkLogin(@Field("number") String memberID
            , @Field("token") String token);

    /*** Films ***/
    @NonNull
    @GET("api/v3/movies?ava=true&includeSessions=true&groupBy=0")
    Call<FilmsResponse> getNowShoingFilms(@Query("filmId") String filmId);

    @NonNull
    @GET("api/v3/movies?ava=true&includeSessions=false&groupBy=0")
    Call<FilmsResponse> getNowShoingFilms();

    /**
     * Unlike the overloads above, it leaves out groupBy, so the server's default grouping applies.
     */
    @NonNull
    @GET("api/v3/movies?ava=true&includeSessions=false")
    Call<FilmsResponse> getFilm(@Query("filmId") String filmId);

    /**
     * Uses ava=false, the opposite of the now-showing calls, and sends no session or grouping
     * flags.
     */
    @NonNull
    @GET("api/v3/movies?ava=false")
    Call<FilmsResponse> getComingSoonFilms();

    /*** Cinemas ***/
    @NonNull
    @GET("api/v2/cinemaSites")
    Call<CinemaSiteResponse> getCinemaList();

    @NonNull
    @GET("api/v2/cinema")
    Call<CinemaDetailResponse> getCinema(@Query("cinemaId") String cinemaId);

    /**
     * Differs from getNowShoingFilms by one letter of its name, groups by 1 instead of 0 and
     * returns GroupSessionResponse; houseIds is passed as a single string.
     */
    @NonNull
    @GET("api/v3/movies?groupBy=1")
    Call<GroupSessionResponse> getNowShowingFilms(@Query("cinemaId") String cinemaId, @Query("houseIds") String houseIds);


    /*** Cinemas ***/
    @NonNull
    @GET("api/v2/cinemaGroups")
    Call<CinemaGroupsResponse> getCinemaGroups();


    /*** Tickets & Concessions ***/
    @NonNull
    @GET("api/v2/warningMessage")
    Call<WarningMessageResponse> getWarningMessage(@Query("cinemaId") String cinemaId,
                                                   @Query("sessionId") String sessionId);

    @NonNull
    @GET("api/v2/tickets")
    Call<TicketPriceResponse> getTicketsForSession(@Query("cinemaId") String cinemaId,
                                                   @Query("sessionId") String sessionId,
                                                   @Query("userSessionId") String userSessionId);

    /**
     * The Gson converter serializes the map into the JSON request body; addConcessions and
     * setSelectedSeat take the same kind of map and return the same OrderTicketResponse type.
     */
    @NonNull
    @POST("api/v2/tickets")
    Call<OrderTicketResponse> addTickets(@Body Map<String, Object> params);

    @NonNull
    @POST("api/v2/concessions")
    Call<OrderTicketResponse> addConcessions(@Body Map<String, Object> params);

    @NonNull
    @GET("api/v2/concessions")
    Call<ConcessionResponse> getConcession(@Query("cinemaId") String cinemaId);

    @NonNull
    @POST("api/v2/order/seats")
    Call<OrderTicketResponse> setSelectedSeat(@Body Map<String, Object> params);

    /**
     * The userSessionId is placed into the URL path, where Retrofit URL-encodes it.
     */
    @NonNull
    @DELETE("api/v2/tickets/{Id}")
    Call<CancelOrderResponse> cancelOrder(@Path("Id") String userSessionId);

    @NonNull
    @POST("api/v2/payment/checkCardBin")
    Call<ResponseBody> checkCardBin(@Body Map<String, Object> params);

    /**
     * This path has no api/ prefix, and the call takes a map of strings only.
     */
    @NonNull
    @POST("RESTTicketing.svc/order")
    Call<OrderDetailResponse> getOrder(@Body Map<String, String> params);

    @NonNull
    @GET("api/v2/checkUpdate")
    Call<CheckUpdateResponse> checkUpdate(@Query("os") String os,
                                          @Query("lang") String lang,
                                          @Query("ver") String currentVersion);

    @GET("strings")
    Call<ResponseBody> getLocaleStrings();
}
