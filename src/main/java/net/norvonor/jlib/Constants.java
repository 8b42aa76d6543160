/*
 * Shared string keys, request codes, limits, job category names and Facebook Graph picture URL
 * templates used across the app.
 */
package net.norvonor.jlib;

/**
 * Application constants.
 */

public class Constants {
    public static final String RESULT = "result";
    public static final String PIC = "pic";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String CAT = "change.category";
    public static final String NEXT_ID = "next_id";
    public static final String PREV_ID = "prev_id";
    public static final String FBACCESS_TOKEN = "access_token";
    public static final String JUSER_ID = "user_id";
    public static final String BIZPERMS = "email";
    /**
     * A comma-separated list of Facebook permission names; BIZPERMS holds only the first one.
     */
    public static final String FBPERMS = "email,user_friends,user_photos,user_location,user_work_history,user_education_history";
    public final static int  BIZ_SEARCH_RADIUS = 500000;
    public final static int DEFAULT_RADIUS = 10;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String LOGIN_OR_REGISTER = "loginOrRegister";
    public static final String TOPIC_NAME = "topicName";
    public static final String USER_CONFIRMED = "confirmed";
    public static final String USER_VERIFIED = "verified";
    public static final int MAX_TOOLTIP_COUNTER = 5;
    public static final int MAX_TOOLTIP_RANDOM = 4;
    public static final String JOB_TOOLTIP_COUNTER = "JOB_TOOLTIP_COUNTER";
    /**
     * SEL_EDU_RESULT through SEL_JOB_CAT take the distinct values 1 to 6, so no two of these codes
     * collide.
     */
    public static final int SEL_EDU_RESULT = 1;
    public static final int SEL_WORK_RESULT = 2;
    public static final int SEL_PIC2_RESULT = 3;
    public static final int SEL_PIC3_RESULT = 4;
    public static final int SEL_PIC_RESULT = 5;
    public static final int SEL_JOB_CAT = 6;
    /**
     * Twelve category names whose order fixes each name's array index.
     */
    public static final String[] JOB_CATS = {"Bar", "Floor","Barista",  "Kitchen", "Management", "Hotel", "Retail", "Corporate", "Sales", "Fast Food", "Service", "Gig"};
    /**
     * AppSettings reads PROMO_START and PROMO_END as seconds since the epoch and shows PROMO_COUNT
     * as the user's points.
     */
    public static final String PROMO_CODE    = "promoCode";
    public static final String PROMO_START   = "promoStart";
    public static final String PROMO_END     = "promoEnd";
    public static final String PROMO_COUNT   = "promoCount";
    public static final String AUTH_TOKEN   = "auth_token";
    public static final String AUTH_EXPIRES   = "expires";

    public static final String FB_VER = "v2.8";
    /**
     * Each template takes two %s arguments, in this order: the object id, then the access token.
     * FB_ALBUM_PHOTO and FB_ALBUM_COVER are the same string.
     */
    public static final String FB_ALBUM_PHOTO   = "https://graph.facebook.com/"+FB_VER+"/%s/picture?type=album&access_token=%s";
    public static final String FB_ALBUM_COVER   = "https://graph.facebook.com/"+FB_VER+"/%s/picture?type=album&access_token=%s";
    public static final String FB_PROFILE_PHOTO = "https://graph.facebook.com/"+FB_VER+"/%s/picture?type=square&access_token=%s";
    
}
