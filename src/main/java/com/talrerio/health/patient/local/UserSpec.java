/*
 * Keeps per-user app data in device preferences through one shared Toolbox, with one stored JSON
 * string per category. Most categories are a JSON object keyed by the user id as a decimal string.
 * Each setter reads and parses the whole string, replaces one entry and writes the whole object
 * back. Each getter parses it and returns one entry, or null or false when it is missing. The
 * mobile identity flag is keyed by mobile number and expires after ten minutes, the last health
 * indexes add a second level keyed by index class name, and the time-range data uses one flat
 * composite key. Nothing is cached in memory between calls, so every call sees the latest stored
 * string.
 */
package com.talrerio.health.patient.local;

import android.content.Context;

import com.talrerio.health.patient.base.toolbox.Toolbox;
import com.talrerio.health.patient.obj.BMI;
import com.talrerio.health.patient.obj.BO;
import com.talrerio.health.patient.obj.BP;
import com.talrerio.health.patient.obj.BS;
import com.talrerio.health.patient.obj.HR;
import com.talrerio.health.patient.obj.HealthIndex;
import com.talrerio.health.patient.obj.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used through its class and cannot be
 * instantiated directly.
 */
public abstract class UserSpec {
   /**
    * Every key, public or private, is built from this class's fully qualified name plus a suffix.
    * Renaming or moving the class changes all keys, and data written earlier stays under the old
    * keys, unreachable from here. These five are public, so other code can read or write the same
    * stored strings.
    */
   public static final String RECOMMENDED_DOCTORS_KEY = UserSpec.class.getName() + ".recommendedDoctors";
   public static final String FOOD_ADVICES_KEY = UserSpec.class.getName() + ".foodAdvices";
   public static final String SPORT_ADVICES_KEY = UserSpec.class.getName() + ".sportAdvices";
   public static final String RELATED_DOCTORS_KEY = UserSpec.class.getName() + ".relatedDoctors";
   public static final String HEALTH_INDEX_TIME_RANGE_DATA_KEY = UserSpec.class.getName() + ".healthIndexTimeRangeData";

   /**
    * These keys are private, so their stored strings are reached only through the methods below.
    */
   private static final String MOBILES_IDENTITY_REQUIRED = UserSpec.class.getName() + ".mobilesIdentityRequired";
   private static final String PROFILES_KEY = UserSpec.class.getName() + ".profiles";
   private static final String WEEKLY_EXCISE_PLAN_KEY = UserSpec.class.getName() + ".weeklyExcisePlan";
   private static final String ONE_CLICK_CHECK_SCORES_KEY = UserSpec.class.getName() + ".oneClickCheckScores";
   private static final String FAVORITE_FUNCTIONS_KEY = UserSpec.class.getName() + ".favoriteFunctions";
   private static final String FAMILY_HEALTH_DATA_KEY = UserSpec.class.getName() + ".familyHealthData";
   private static final String FAMILY_MEMBERS_TIPS_DISPLAYED = UserSpec.class.getName() + ".familyMembersTipsDisplayed";
   private static final String LAST_HEALTH_INDEXES_KEY = UserSpec.class.getName() + ".lastHealthIndexes";
   private static final String TIMER_ATTENTIONS_KEY = UserSpec.class.getName() + ".timerAttentions";
   private static final String MEDICINE_PLANS_KEY = UserSpec.class.getName() + ".medicinePlans";
   private static final String MEDICAL_RECORDS_KEY = UserSpec.class.getName() + ".medicalRecords";
   private static final String HELP_CARDS_KEY = UserSpec.class.getName() + ".helpCards";

   /**
    * One Toolbox instance shared by all static methods; every preference read, preference write
    * and JSON parse in this class goes through it.
    */
   private static final Toolbox toolbox = new Toolbox();

   /**
    * Marks or clears a per-mobile requirement in a JSON object keyed by the mobile string. Marking
    * stores the current time in milliseconds rather than true, which lets the getter below expire
    * the mark. Marking again restarts the ten-minute window.
    */
   public static void setMobileIdentityRequired(Context context, String mobile, boolean required) {
      JSONObject allRequired = null;
      String all = toolbox.getSharedPreference(context, MOBILES_IDENTITY_REQUIRED);
      if (toolbox.isEmptyString(all)) {
         allRequired = new JSONObject();
      } else {
         try {
            allRequired = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      if (required) {
         try {
            allRequired.put(mobile, System.currentTimeMillis());
         } catch (JSONException jex) {
         }
      } else if (allRequired.has(mobile)) {
         allRequired.remove(mobile);
      }
      // Runs on both branches, so clearing a mobile that had no entry still writes the unchanged
      // object back.
      toolbox.setSharedPreference(context, MOBILES_IDENTITY_REQUIRED, allRequired.toString());
   }

   /**
    * Returns true only while the mark set by setMobileIdentityRequired is younger than ten
    * minutes. This getter also writes: it removes an expired mark and stores the result.
    */
   public static boolean isMobileIdentityRequired(Context context, String mobile) {
      long now = System.currentTimeMillis();
      JSONObject allRequired = null;
      String all = toolbox.getSharedPreference(context, MOBILES_IDENTITY_REQUIRED);
      if (toolbox.isEmptyString(all)) {
         allRequired = new JSONObject();
      } else {
         try {
            allRequired = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      // A mobile with no entry yields 0. Then now minus 0 is far above the threshold, so the
      // result is false. The time > 0 check below skips a needless write in that case.
      long time = allRequired.optLong(mobile, 0L);
      // ten minutes
      long threshold = 600000L;
      // Example: marked at 1,000,000 ms and checked at 1,300,000 gives 300,000 < 600,000, so true.
      // Checked at 1,700,000 it gives 700,000, so false. A mark stored with a time later than now
      // gives a negative difference and counts as required.
      boolean isRequired = now - time < threshold;
      // Expired marks are pruned lazily here on read, not when they expire, and only for the
      // mobile being checked.
      if (!isRequired && time > 0) {
         allRequired.remove(mobile);
         toolbox.setSharedPreference(context, MOBILES_IDENTITY_REQUIRED, allRequired.toString());
      }

      return isRequired;
   }

   /**
    * Stores the latest reading per user and per index type as a nested object: user id, then index
    * class name, then the index's mapping. Unlike most setters here, a stored string that fails to
    * parse throws JSONException to the caller instead of being swallowed.
    */
   public static void setUserLastHealthIndex(Context context, int userId, HealthIndex healthIndex) throws JSONException {
      String all = toolbox.getSharedPreference(context, LAST_HEALTH_INDEXES_KEY);
      JSONObject allHealthIndexes;
      if (toolbox.isEmptyString(all)) {
         allHealthIndexes = new JSONObject();
      } else {
         allHealthIndexes = toolbox.buildJSONObject(all);
      }

      // optJSONObject gives null both for a missing user and for a value that is not an object. In
      // either case a fresh object is inserted. Because put keeps the reference, filling it below
      // also updates allHealthIndexes.
      JSONObject userHealthIndexes = allHealthIndexes.optJSONObject(String.valueOf(userId));
      if (userHealthIndexes == null) {
         userHealthIndexes = new JSONObject();
         allHealthIndexes.put(String.valueOf(userId), userHealthIndexes);
      }

      // The key is the runtime class name of the instance. A later getUserLastHealthIndex call
      // finds it only when passed that same class.
      userHealthIndexes.put(healthIndex.getClass().getName(), healthIndex.getMapping());
      toolbox.setSharedPreference(context, LAST_HEALTH_INDEXES_KEY, allHealthIndexes.toString());
   }

   /**
    * Rebuilds the stored index for the given type. Returns null when nothing is stored, when the
    * user has no entry, or when the class is none of the five handled below. When the user exists
    * but has no entry for this type, a null mapping is still passed to the constructor. Parse
    * failures propagate as JSONException.
    */
   public static HealthIndex getUserLastHealthIndex(Context context, int userId, Class<? extends HealthIndex> typeClass) throws JSONException {
      HealthIndex healthIndex = null;
      String all = toolbox.getSharedPreference(context, LAST_HEALTH_INDEXES_KEY);
      if (!toolbox.isEmptyString(all)) {
         JSONObject allHealthIndexes = toolbox.buildJSONObject(all);
         JSONObject userHealthIndexes = allHealthIndexes.optJSONObject(String.valueOf(userId));
         if (userHealthIndexes != null) {
            String typeClassName = typeClass.getName();
            JSONObject healthIndexMapping = userHealthIndexes.optJSONObject(typeClassName);
            // Dispatches on the class name string to pick the concrete constructor. A new
            // HealthIndex subclass needs its own branch here, or this returns null for it.
            if (typeClassName.equals(HR.class.getName())) {
               healthIndex = new HR(healthIndexMapping);
            } else if (typeClassName.equals(BP.class.getName())) {
               healthIndex = new BP(healthIndexMapping);
            } else if (typeClassName.equals(BS.class.getName())) {
               healthIndex = new BS(healthIndexMapping);
            } else if (typeClassName.equals(BO.class.getName())) {
               healthIndex = new BO(healthIndexMapping);
            } else if (typeClassName.equals(BMI.class.getName())) {
               healthIndex = new BMI(healthIndexMapping);
            }
         }
      }

      return healthIndex;
   }

   /**
    * Replaces the user's whole profile object. Putting a null profile removes the user's key,
    * because org.json drops a name whose value is null.
    */
   public static void setUserProfile(Context context, int userId, JSONObject profile) {
      JSONObject allProfiles = null;
      String all = toolbox.getSharedPreference(context, PROFILES_KEY);
      if (toolbox.isEmptyString(all)) {
         allProfiles = new JSONObject();
      } else {
         try {
            allProfiles = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allProfiles.put(String.valueOf(userId), profile);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, PROFILES_KEY, allProfiles.toString());
   }

   /**
    * Returns null when nothing is stored, when the user has no entry, when the entry is not an
    * object, or when parsing fails, since that exception is swallowed.
    */
   public static JSONObject getUserProfile(Context context, int userId) {
      JSONObject profile = null;
      String all = toolbox.getSharedPreference(context, PROFILES_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allProfiles = toolbox.buildJSONObject(all);
            profile = allProfiles.optJSONObject(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return profile;
   }

   /**
    * Same read-modify-write pattern as setUserProfile, under its own key, keeping one plan object
    * per user.
    */
   @Deprecated
   public static void setUserRecentWeeklyExcisePlan(Context context, int userId, JSONObject plan) {
      JSONObject allPlans = null;
      String all = toolbox.getSharedPreference(context, WEEKLY_EXCISE_PLAN_KEY);
      if (toolbox.isEmptyString(all)) {
         allPlans = new JSONObject();
      } else {
         try {
            allPlans = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allPlans.put(String.valueOf(userId), plan);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, WEEKLY_EXCISE_PLAN_KEY, allPlans.toString());
   }

   @Deprecated
   public static JSONObject getUserRecentWeeklyExcisePlan(Context context, int userId) {
      JSONObject plan = null;
      String all = toolbox.getSharedPreference(context, WEEKLY_EXCISE_PLAN_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allPlans = toolbox.buildJSONObject(all);
            plan = allPlans.optJSONObject(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return plan;
   }

   /**
    * Overwrites the user's whole scores object. It does not merge with the scores already stored.
    */
   public static void setUserOneClickCheckScores(Context context, int userId, JSONObject scores) {
      JSONObject allScores = null;
      String all = toolbox.getSharedPreference(context, ONE_CLICK_CHECK_SCORES_KEY);
      if (toolbox.isEmptyString(all)) {
         allScores = new JSONObject();
      } else {
         try {
            allScores = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allScores.put(String.valueOf(userId), scores);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, ONE_CLICK_CHECK_SCORES_KEY, allScores.toString());
   }

   /**
    * Returns the user's scores object, or null when absent, not an object, or unparsable.
    */
   public static JSONObject getUserOneClickCheckScores(Context context, int userId) {
      JSONObject scores = null;
      String all = toolbox.getSharedPreference(context, ONE_CLICK_CHECK_SCORES_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allScores = toolbox.buildJSONObject(all);
            scores = allScores.optJSONObject(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return scores;
   }

   /**
    * Stores a JSON array per user rather than an object, so it must be read back with optJSONArray
    * as the getter does.
    */
   @Deprecated
   public static void setUserFavoriteFunctions(Context context, int userId, JSONArray functions) {
      JSONObject allFunctions = null;
      String all = toolbox.getSharedPreference(context, FAVORITE_FUNCTIONS_KEY);
      if (toolbox.isEmptyString(all)) {
         allFunctions = new JSONObject();
      } else {
         try {
            allFunctions = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allFunctions.put(String.valueOf(userId), functions);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, FAVORITE_FUNCTIONS_KEY, allFunctions.toString());
   }

   @Deprecated
   public static JSONArray getUserFavoriteFunctions(Context context, int userId) {
      JSONArray functions = null;
      String all = toolbox.getSharedPreference(context, FAVORITE_FUNCTIONS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allFunctions = toolbox.buildJSONObject(all);
            // optJSONArray returns null when the stored value is missing or is not an array.
            functions = allFunctions.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return functions;
   }

   /**
    * Stores one array per user, holding all of that user's family-member entries. Each call
    * replaces the whole array.
    */
   public static void setUserFamilyMembersHealthData(Context context, int userId, JSONArray membersHealthData) {
      JSONObject allFamilyHealthData = null;
      String all = toolbox.getSharedPreference(context, FAMILY_HEALTH_DATA_KEY);
      if (toolbox.isEmptyString(all)) {
         allFamilyHealthData = new JSONObject();
      } else {
         try {
            allFamilyHealthData = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allFamilyHealthData.put(String.valueOf(userId), membersHealthData);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, FAMILY_HEALTH_DATA_KEY, allFamilyHealthData.toString());
   }

   /**
    * Returns that user's array, or null when it is missing, not an array, or the stored string
    * cannot be parsed.
    */
   public static JSONArray getUserFamilyMembersHealthData(Context context, int userId) {
      JSONArray membersHealthData = null;
      String all = toolbox.getSharedPreference(context, FAMILY_HEALTH_DATA_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allFamilyHealthData = toolbox.buildJSONObject(all);
            membersHealthData = allFamilyHealthData.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return membersHealthData;
   }

   /**
    * Stores a boolean per user in one object keyed by user id.
    */
   public static void setFamilyMembersTipsDisplayed(Context context, int userId, boolean displayed) {
      JSONObject allTipsDisplayed = null;
      String all = toolbox.getSharedPreference(context, FAMILY_MEMBERS_TIPS_DISPLAYED);
      if (toolbox.isEmptyString(all)) {
         allTipsDisplayed = new JSONObject();
      } else {
         try {
            allTipsDisplayed = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allTipsDisplayed.put(String.valueOf(userId), displayed);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, FAMILY_MEMBERS_TIPS_DISPLAYED, allTipsDisplayed.toString());
   }

   public static boolean isFamilyMembersTipsDisplayed(Context context, int userId) {
      boolean displayed = false;
      String all = toolbox.getSharedPreference(context, FAMILY_MEMBERS_TIPS_DISPLAYED);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allTipsDisplayed = toolbox.buildJSONObject(all);
            // optBoolean falls back to false, so a user never set and an unparsable string both
            // read as not displayed.
            displayed = allTipsDisplayed.optBoolean(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return displayed;
   }

   /**
    * Uses the public RECOMMENDED_DOCTORS_KEY, so the same stored string is reachable from outside
    * this class. Each call replaces the user's whole array.
    */
   public static void setRecommendedDoctors(Context context, int userId, JSONArray recommended) {
      JSONObject allRecommendedDoctors = null;
      String all = toolbox.getSharedPreference(context, RECOMMENDED_DOCTORS_KEY);
      if (toolbox.isEmptyString(all)) {
         allRecommendedDoctors = new JSONObject();
      } else {
         try {
            allRecommendedDoctors = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allRecommendedDoctors.put(String.valueOf(userId), recommended);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, RECOMMENDED_DOCTORS_KEY, allRecommendedDoctors.toString());
   }

   /**
    * Returns the user's array, or null when it is missing, not an array, or unparsable.
    */
   public static JSONArray getRecommendedDoctors(Context context, int userId) {
      JSONArray recommended = null;
      String all = toolbox.getSharedPreference(context, RECOMMENDED_DOCTORS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allRecommendedDoctors = toolbox.buildJSONObject(all);
            recommended = allRecommendedDoctors.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return recommended;
   }

   /**
    * Keeps one JSON object per user under the public FOOD_ADVICES_KEY, and each call replaces that
    * object.
    */
   public static void setFoodAdvices(Context context, int userId, JSONObject advice) {
      JSONObject allFoodAdvices = null;
      String all = toolbox.getSharedPreference(context, FOOD_ADVICES_KEY);
      if (toolbox.isEmptyString(all)) {
         allFoodAdvices = new JSONObject();
      } else {
         try {
            allFoodAdvices = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allFoodAdvices.put(String.valueOf(userId), advice);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, FOOD_ADVICES_KEY, allFoodAdvices.toString());
   }

   /**
    * Returns null when nothing is stored for the user, the entry is not an object, or parsing
    * fails.
    */
   public static JSONObject getFoodAdvices(Context context, int userId) {
      JSONObject advice = null;
      String all = toolbox.getSharedPreference(context, FOOD_ADVICES_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allFoodAdvices = toolbox.buildJSONObject(all);
            advice = allFoodAdvices.optJSONObject(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return advice;
   }

   /**
    * Same pattern as setFoodAdvices, under the public SPORT_ADVICES_KEY.
    */
   public static void setSportAdvices(Context context, int userId, JSONObject advice) {
      JSONObject allSportAdvices = null;
      String all = toolbox.getSharedPreference(context, SPORT_ADVICES_KEY);
      if (toolbox.isEmptyString(all)) {
         allSportAdvices = new JSONObject();
      } else {
         try {
            allSportAdvices = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allSportAdvices.put(String.valueOf(userId), advice);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, SPORT_ADVICES_KEY, allSportAdvices.toString());
   }

   /**
    * Returns the user's object or null, in the same cases as getFoodAdvices.
    */
   public static JSONObject getSportAdvices(Context context, int userId) {
      JSONObject advice = null;
      String all = toolbox.getSharedPreference(context, SPORT_ADVICES_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allSportAdvices = toolbox.buildJSONObject(all);
            advice = allSportAdvices.optJSONObject(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return advice;
   }

   /**
    * Replaces the user's array under the public RELATED_DOCTORS_KEY.
    */
   public static void setRelatedDoctors(Context context, int userId, JSONArray doctors) {
      JSONObject allRelatedDoctors = null;
      String all = toolbox.getSharedPreference(context, RELATED_DOCTORS_KEY);
      if (toolbox.isEmptyString(all)) {
         allRelatedDoctors = new JSONObject();
      } else {
         try {
            allRelatedDoctors = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allRelatedDoctors.put(String.valueOf(userId), doctors);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, RELATED_DOCTORS_KEY, allRelatedDoctors.toString());
   }

   /**
    * Returns the user's array, or null when missing, not an array, or unparsable.
    */
   public static JSONArray getRelatedDoctors(Context context, int userId) {
      JSONArray doctors = null;
      String all = toolbox.getSharedPreference(context, RELATED_DOCTORS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allRelatedDoctors = toolbox.buildJSONObject(all);
            doctors = allRelatedDoctors.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return doctors;
   }

   /**
    * Entries for all users, index types and time units share one object under the public
    * HEALTH_INDEX_TIME_RANGE_DATA_KEY. Every call therefore rewrites that object, however many
    * entries it holds.
    */
   public static void setHealthIndexTimeRangeData(Context context, int userId, Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory, JSONObject data) {
      JSONObject allDatas = null;
      String all = toolbox.getSharedPreference(context, HEALTH_INDEX_TIME_RANGE_DATA_KEY);
      if (toolbox.isEmptyString(all)) {
         allDatas = new JSONObject();
      } else {
         try {
            allDatas = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         // This category is flat, with one composite key per user, index class and time unit, not
         // nested per user. For user 12 and BP, the key is
         // "12.com.talrerio.health.patient.obj.BP." followed by timeCategory.toString(). The
         // getter must build the same string. Renaming the class or changing the TimeUnit's string
         // form makes old entries unreachable.
         allDatas.put(String.valueOf(userId) + "." + healthIndex.getName() + "." + timeCategory.toString(), data);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, HEALTH_INDEX_TIME_RANGE_DATA_KEY, allDatas.toString());
   }

   /**
    * Returns null when nothing is stored, when no entry has the composite key, or when parsing
    * fails. The class passed must be the same one used by the setter.
    */
   public static JSONObject getHealthIndexTimeRangeData(Context context, int userId, Class<? extends HealthIndex> healthIndex, TimeUnit timeCategory) {
      JSONObject data = null;
      String all = toolbox.getSharedPreference(context, HEALTH_INDEX_TIME_RANGE_DATA_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allDatas = toolbox.buildJSONObject(all);
            data = allDatas.optJSONObject(String.valueOf(userId) + "." + healthIndex.getName() + "." + timeCategory.toString());
         } catch (JSONException jex) {
         }
      }

      return data;
   }

   /**
    * Replaces the user's whole array of plans. Its getter, getMedicinePlans, comes after the
    * timer-attention pair below.
    */
   public static void setMedicinePlans(Context context, int userId, JSONArray plans) {
      JSONObject allDatas = null;
      String all = toolbox.getSharedPreference(context, MEDICINE_PLANS_KEY);
      if (toolbox.isEmptyString(all)) {
         allDatas = new JSONObject();
      } else {
         try {
            allDatas = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allDatas.put(String.valueOf(userId), plans);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, MEDICINE_PLANS_KEY, allDatas.toString());
   }

   /**
    * Reads the array that setTimerAttentions stored for the user, or null when missing, not an
    * array, or unparsable.
    */
   public static JSONArray getTimerAttentions(Context context, int userId) {
      JSONArray data = null;
      String all = toolbox.getSharedPreference(context, TIMER_ATTENTIONS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allDatas = toolbox.buildJSONObject(all);
            data = allDatas.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return data;
   }

   /**
    * Replaces the user's whole array under TIMER_ATTENTIONS_KEY, which getTimerAttentions above
    * reads.
    */
   public static void setTimerAttentions(Context context, int userId, JSONArray attentions) {
      JSONObject allDatas = null;
      String all = toolbox.getSharedPreference(context, TIMER_ATTENTIONS_KEY);
      if (toolbox.isEmptyString(all)) {
         allDatas = new JSONObject();
      } else {
         try {
            allDatas = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allDatas.put(String.valueOf(userId), attentions);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, TIMER_ATTENTIONS_KEY, allDatas.toString());
   }

   /**
    * Reads back what setMedicinePlans stored. Returns null when the user has no array or parsing
    * fails.
    */
   public static JSONArray getMedicinePlans(Context context, int userId) {
      JSONArray data = null;
      String all = toolbox.getSharedPreference(context, MEDICINE_PLANS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allDatas = toolbox.buildJSONObject(all);
            data = allDatas.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {
         }
      }

      return data;
   }


   /**
    * Replaces the user's whole records array under MEDICAL_RECORDS_KEY.
    */
   public static void setMedicalRecords(Context context, int userId, JSONArray records) {
      JSONObject allDatas = null;
      String all = toolbox.getSharedPreference(context, MEDICAL_RECORDS_KEY);
      if (toolbox.isEmptyString(all)) {
         allDatas = new JSONObject();
      } else {
         try {
            allDatas = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allDatas.put(String.valueOf(userId), records);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, MEDICAL_RECORDS_KEY, allDatas.toString());
   }

   /**
    * Returns the user's records array, or null when missing, not an array, or unparsable.
    */
   public static JSONArray getMedicalRecords(Context context, int userId) {
      JSONArray data = null;
      String all = toolbox.getSharedPreference(context, MEDICAL_RECORDS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allDatas = toolbox.buildJSONObject(all);
            data = allDatas.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {

         }
      }

      return data;
   }

   /**
    * Replaces the user's whole cards array under HELP_CARDS_KEY.
    */
   public static void setHelpCards(Context context, int userId, JSONArray cards) {
      JSONObject allDatas = null;
      String all = toolbox.getSharedPreference(context, HELP_CARDS_KEY);
      if (toolbox.isEmptyString(all)) {
         allDatas = new JSONObject();
      } else {
         try {
            allDatas = toolbox.buildJSONObject(all);
         } catch (JSONException jex) {
         }
      }
      try {
         allDatas.put(String.valueOf(userId), cards);
      } catch (JSONException jex) {
      }
      toolbox.setSharedPreference(context, HELP_CARDS_KEY, allDatas.toString());
   }

   /**
    * Returns the user's cards array, or null when missing, not an array, or unparsable.
    */
   public static JSONArray getHelpCards(Context context, int userId) {
      JSONArray data = null;
      String all = toolbox.getSharedPreference(context, HELP_CARDS_KEY);
      if (!toolbox.isEmptyString(all)) {
         try {
            JSONObject allDatas = toolbox.buildJSONObject(all);
            data = allDatas.optJSONArray(String.valueOf(userId));
         } catch (JSONException jex) {

         }
      }

      return data;
   }
}
