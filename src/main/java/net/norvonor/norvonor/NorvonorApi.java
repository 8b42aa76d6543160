/*
 * Retrofit interface declaring the backend's HTTP endpoints; each method returns a Call that the
 * caller executes or enqueues. Every endpoint except register and login sends an auth_token query
 * parameter; those two send fbtoken as fbaccess_token instead. @Body objects are serialized by the
 * Retrofit converter, and @Path values are substituted into the URL. Call<Void> endpoints have
 * their response body ignored.
 */
package net.norvonor.norvonor;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NorvonorApi {
  @POST("register/norvonor")
  Call<NorvonorTokens> register(@Body HashMap<String, String> map, @Query("fbaccess_token") String fbtoken);

  /**
   * fb_id becomes a path segment, so login("x"...) posts to login/norvonor/x.
   */
  @POST("login/norvonor/{fb_id}")
  Call<NorvonorTokens> login(@Body HashMap<String, String> map, @Path("fb_id") String fb_id, @Query("fbaccess_token") String fbtoken);

  @GET("jobcats")
  Call<JobCats> jobcats(@Query("auth_token") String authtoken);

  @POST("jobs")
  Call<JobsResponse> jobs(@Body JobsEvent jobsevent, @Query("auth_token") String authtoken);

  @POST("selects")
  Call<JSelectSuccess> selects(@Body JSelect jsel, @Query("auth_token") String authtoken);

  @POST("userChat")
  Call<PostChatMessagesResponse> userChat(@Body PostChatMessages msg, @Query("auth_token") String authtoken);

  /**
   * All four path values fill the URL in order: chatarchive("j1","u2","0",20,t) requests
   * chatarchive/j1/u2/0/20 with auth_token t.
   */
  @GET("chatarchive/{juuid}/{usrid}/{start}/{d}")
  Call<ChatHistory> chatarchive(@Path("juuid") String juuid,@Path("usrid") String usrid,
                                @Path("start") String start,
                                @Path("d") int d, @Query("auth_token") String authtoken);

  /**
   * Retrofit leaves out a null query value, so passing a null mdate sends the request without an
   * mdate parameter.
   */
  @GET("allacceptsuser")
  Call<Accepts> allacceptsuser(@Query("auth_token") String authtoken, @Query("mdate") Long mdate);

  @GET("allarchivesuser")
  Call<Accepts> allarchivesuser(@Query("auth_token") String authtoken, @Query("mdate") Long mdate);

  /**
   * A PUT with no body; the job identifier travels only in the path.
   */
  @PUT("chatRead/{juuid}/all")
  Call<Void> chatRead(@Path("juuid") String juuid,@Query("auth_token") String authtoken);

  @GET("uinfo")
  Call<UInfo> uinfo(@Query("auth_token") String authtoken);

  @GET("myid")
  Call<MyId> myid(@Query("auth_token") String authtoken);

  @GET("bizinfo/{bizid}")
  Call<BizResponse> bizinfo(@Path("bizid") String bizid, @Query("auth_token") String authtoken);

  @GET("uprops")
  Call<UserAttrs> uprops(@Query("auth_token") String authtoken);

  @POST("updUprops")
  Call<Void> updateUprops(@Body UserAttrs ua, @Query("auth_token") String authtoken);

  @POST("pushRegister")
  Call<Void> pushRegister(@Body PushRegistrationEvent pushregister, @Query("auth_token") String authtoken);

  @GET("getPromoCount")
  Call<PromoCountResponseEvent> promoCount(@Query("auth_token") String authtoken);

  @POST("oneJobInfo")
  Call<OneJob> oneJob(@Body JobEvent je, @Query("auth_token") String at);

  @GET("eduworkhist")
  Call<DbEduWorkHist> eduWorkHist(@Query("auth_token") String authtoken);

  @GET("jobinfo/{juuid}")
  Call<DbChat> jobinfo(@Path("juuid") String juuid, @Query("auth_token") String authtoken);

  @GET("readChats")
  Call<ReadChats> readChats(@Query("auth_token") String authtoken);

  @POST("promos/norvonor")
  Call<PromosNowResponseHolder> promos(@Body PromosNowEvent pne, @Query("auth_token") String at);

  @POST("storePromo")
  Call<Void> storePromo(@Body StorePromoEvent spr,@Query("auth_token") String at);

  @POST("usePromo")
  Call<Void> usePromo(@Body UsePromoEvent ubr, @Query("auth_token") String at);
}
