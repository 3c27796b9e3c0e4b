/*
 * Models an emergency help card: a person's medical details, an optional blood type and a list of
 * emergency contacts (Friend), which it converts to and from org.json objects. fromJSONObject and
 * fromJSONObjects build cards from server or stored JSON, and toJSONObject writes the same keys
 * back, so the two sides must keep matching key names. isCompleted checks that the card and every
 * contact carry the fields required for a filled-in card, and it relies on the same null and blank
 * rules that the parsers produce.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 急救卡
 *
 */
public class HelpCard {

    /**
     * 血型
     */
    public static enum BloodType {
        /**
         * Constant names are the stored form: fromJSONObject parses them with valueOf and
         * toJSONObject writes toString(), so renaming a constant makes previously saved cards fail
         * to parse.
         */
        A,B,AB,O
    }

    /**
     * 紧急联系人
     */
    public static class Friend {

        /**
         * 姓名
         */
        private String name;

        /**
         * 关系
         */
        private String relationship;

        /**
         * 电话
         */
        private String mobile;

        public Friend(){
        }

        /**
         * Missing keys become "" rather than null, so a contact parsed from {"name":"Li"} has a
         * blank relationship and mobile and isCompleted returns false for it.
         */
        public static Friend fromJSONObject(JSONObject json){
            Friend friend = new Friend();
            friend.setName(json.optString("name", ""));
            friend.setRelationship(json.optString("relationship", ""));
            friend.setMobile(json.optString("mobile", ""));
            return friend;
        }

        /**
         * A null array gives an empty list instead of throwing; entries are read in index order,
         * so the list keeps the JSON order.
         */
        public static List<Friend> fromJSONObjects(JSONArray array) {
            List<Friend> friends = new ArrayList<Friend>();
            if(array != null){
                int length = array.length();
                for (int i=0; i<length; i++ ) {
                    friends.add(fromJSONObject(array.optJSONObject(i)));
                }
            }
            return friends;
        }

        /**
         * All three fields must be non-null and non-blank after trimming: a mobile of "   " trims
         * to length 0 and makes the contact incomplete even though the field is set.
         */
        public boolean isCompleted(){
            boolean rslt = true;
            if(name == null || name.trim().length() == 0){
                rslt = false;
            }
            if(mobile == null || mobile.trim().length() == 0){
                rslt = false;
            }
            if(relationship == null || relationship.trim().length() == 0){
                rslt = false;
            }
            return rslt;
        }

        /**
         * 获取姓名
         *
         * @return
         */
        public String getName() {
            return name;
        }

        /**
         * 设置姓名
         *
         * @param name 姓名
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 获取关系
         *
         * @return
         */
        public String getRelationship() {
            return relationship;
        }

        /**
         * 设置关系
         *
         * @param relationship 关系
         */
        public void setRelationship(String relationship) {
            this.relationship = relationship;
        }

        /**
         * 获取电话
         *
         * @return
         */
        public String getMobile() {
            return mobile;
        }

        /**
         * 设置电话
         *
         * @param mobile 电话
         */
        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * org.json drops a key when put is given null, so a contact with unset fields serialises
         * without those keys, and fromJSONObject reads them back as "".
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", getName());
                json.put("relationship", getRelationship());
                json.put("mobile", getMobile());
            } catch (JSONException ignored) {

            }
            return json;
        }
    }

    /**
     * ID
     */
    private String id;

    /**
     * 头像图片URL
     */
    private String headerImageUrl;

    /**
     * 头像图片文件ID
     */
    private String headerImageFileId;

    /**
     * 姓名
     */
    private String name;

    /**
     * 出生日期
     */
    private long birthday = Long.MIN_VALUE;

    /**
     * 血型
     */
    private BloodType bloodType;

    /**
     * 病史
     */
    private String diseaseHistory;

    /**
     * 药物过敏
     */
    private String drugAllergy;

    /**
     * 急救药盒
     */
    private String firstAidKit;

    /**
     * 急救方式
     */
    private String firstAidMethod;

    /**
     * 联系人
     */
    private List<Friend> friends;

    /**
     * 记录时间
     */
    private long recordTime;

    /**
     * Every string field defaults to "" and birthday and record time default to 0 when their keys
     * are absent. The friends list stays null unless "friends" is present and is a JSON array.
     */
    public static HelpCard fromJSONObject(JSONObject json){
        HelpCard helpCard = new HelpCard();
        helpCard.setId(json.optString("id", ""));
        helpCard.setHeaderImageUrl(json.optString("headerImageUrl", ""));
        helpCard.setHeaderImageFileId(json.optString("headerImageFileId", ""));
        helpCard.setName(json.optString("name", ""));
        helpCard.setBirthday(json.optLong("birthday", 0));
        // 血型可能未填写
        String bloodType = json.optString("bloodType", "");
        // An empty or missing value leaves bloodType null. Any other text must be exactly A, B, AB
        // or O, otherwise valueOf throws IllegalArgumentException and the whole card fails to
        // parse.
        if(bloodType.length() > 0){
            helpCard.setBloodType(BloodType.valueOf(bloodType));
        }
        helpCard.setDiseaseHistory(json.optString("diseaseHistory",""));
        helpCard.setDrugAllergy(json.optString("drugAllergy",""));
        helpCard.setFirstAidKit(json.optString("firstAidKit",""));
        helpCard.setFirstAidMethod(json.optString("firstAidMethod", ""));
        JSONArray friendsArray = json.optJSONArray("friends");
        if(friendsArray != null){
            helpCard.setFriends(Friend.fromJSONObjects(friendsArray));
        }
        // The record time is stored under the key "time", not "recordTime", and toJSONObject
        // writes that same key.
        helpCard.setRecordTime(json.optLong("time", 0));
        return helpCard;
    }

    /**
     * A null array yields an empty list, and the cards keep the array's order.
     */
    public static List<HelpCard> fromJSONObjects(JSONArray array) {
        List<HelpCard> helpCards = new ArrayList<HelpCard>();
        if(array != null){
            int length = array.length();
            for (int i=0; i<length; i++ ) {
                helpCards.add(fromJSONObject(array.optJSONObject(i)));
            }
        }
        return helpCards;
    }

    /**
     * Returns true only when every check passes. At least one contact must be present and every
     * contact must be complete. Birthday must differ from its initial Long.MIN_VALUE, blood type
     * must be set, and disease history, first-aid kit and first-aid method must be non-blank.
     * Name, drug allergy, id and image fields are not checked. For example, two contacts where the
     * second has a blank mobile give false.
     */
    public boolean isCompleted(){
        boolean rslt = true;
        if(friends == null || friends.size() == 0){
            rslt = false;
        }
        // A card made with the no-arg constructor keeps birthday at Long.MIN_VALUE until
        // setBirthday is called and fails here, whereas a birthday of 0 passes.
        if(birthday == Long.MIN_VALUE || bloodType == null){
            rslt = false;
        }
        if(diseaseHistory == null || diseaseHistory.trim().length() == 0){
            rslt = false;
        }
        if(firstAidKit == null || firstAidKit.trim().length() == 0){
            rslt = false;
        }
        if(firstAidMethod == null || firstAidMethod.trim().length() == 0){
            rslt = false;
        }
        if(friends == null || friends.size() == 0){
            rslt = false;
        } else {
            // The loop stops at the first incomplete contact, since one is enough to make the
            // result false.
            for (Friend friend : friends) {
                if(!friend.isCompleted()) {
                    rslt = false;
                    break;
                }
            }
        }
        return rslt;
    }

    /**
     * 获取ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 设置ID
     *
     * @param id ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取头像图片URL
     *
     * @return
     */
    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    /**
     * 设置头像图片URL
     *
     * @param headerImageUrl 头像图片URL
     */
    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    /**
     * 获取头像图片文件ID
     *
     * @return
     */
    public String getHeaderImageFileId() {
        return headerImageFileId;
    }

    /**
     * 设置头像图片文件ID
     *
     * @param headerImageFileId 头像图片文件ID
     */
    public void setHeaderImageFileId(String headerImageFileId) {
        this.headerImageFileId = headerImageFileId;
    }

    /**
     * 获取姓名
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置姓名
     *
     * @param name 姓名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 出生日期
     *
     * @return
     */
    public long getBirthday() {
        return birthday;
    }

    /**
     * 设置出生日期
     *
     * @param birthday 出生日期
     */
    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    /**
     * 获取血型
     *
     * @return
     */
    public BloodType getBloodType() {
        return bloodType;
    }

    /**
     * 设置血型
     *
     * @param bloodType 血型
     */
    public void setBloodType(BloodType bloodType) {
        this.bloodType = bloodType;
    }

    /**
     * 获取病史
     *
     * @return
     */
    public String getDiseaseHistory() {
        return diseaseHistory;
    }

    /**
     * 设置病史
     *
     * @param diseaseHistory 病史
     */
    public void setDiseaseHistory(String diseaseHistory) {
        this.diseaseHistory = diseaseHistory;
    }

    /**
     * 获取药物过敏
     *
     * @return
     */
    public String getDrugAllergy() {
        return drugAllergy;
    }

    /**
     * 设置药物过敏
     *
     * @param drugAllergy 药物过敏
     */
    public void setDrugAllergy(String drugAllergy) {
        this.drugAllergy = drugAllergy;
    }

    /**
     * 获取急救药盒
     *
     * @return
     */
    public String getFirstAidKit() {
        return firstAidKit;
    }

    /**
     * 设置急救药盒
     *
     * @param firstAidKit 急救药盒
     */
    public void setFirstAidKit(String firstAidKit) {
        this.firstAidKit = firstAidKit;
    }

    /**
     * 获取急救方式
     *
     * @return
     */
    public String getFirstAidMethod() {
        return firstAidMethod;
    }

    /**
     * 设置急救方式
     *
     * @param firstAidMethod
     */
    public void setFirstAidMethod(String firstAidMethod) {
        this.firstAidMethod = firstAidMethod;
    }

    /**
     * 获取联系人
     *
     * @return
     */
    public List<Friend> getFriends() {
        return friends;
    }

    /**
     * 设置联系人
     *
     * @param friends 联系人
     */
    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    /**
     * 增加联系人
     *
     * @param friend 联系人
     */
    public void addFriend(Friend friend) {
        // The list is created on first use, so contacts can be added to a new card or to one
        // parsed without "friends". Otherwise it adds to whatever list setFriends stored.
        if(friends == null){
            friends = new ArrayList<Friend>();
        }
        friends.add(friend);
    }

    /**
     * 获取记录时间
     *
     * @return
     */
    public long getRecordTime() {
        return recordTime;
    }

    /**
     * 设置记录时间
     *
     * @param recordTime 记录时间
     */
    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * Delegates with false, so the header image URL is included.
     */
    public JSONObject toJSONObject() {
        return toJSONObject(false);
    }

    /**
     * With ignoreImageUrl true, only headerImageUrl is dropped and headerImageFileId is still
     * written. Null string fields are left out by org.json's put. If any put throws, the keys
     * after it are missing from the returned object.
     */
    public JSONObject toJSONObject(boolean ignoreImageUrl){
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            if(!ignoreImageUrl){
                json.put("headerImageUrl", getHeaderImageUrl());
            }
            json.put("headerImageFileId",getHeaderImageFileId());
            json.put("name", getName());
            json.put("birthday", getBirthday());
            // A null blood type is omitted rather than written as null; fromJSONObject then reads
            // "" and keeps it null.
            if(getBloodType() != null){
                json.put("bloodType", getBloodType().toString());
            }
            json.put("diseaseHistory", getDiseaseHistory());
            json.put("drugAllergy", getDrugAllergy());
            json.put("firstAidKit", getFirstAidKit());
            json.put("firstAidMethod", getFirstAidMethod());
            // "friends" is always written, as [] when the list is null. Reading it back gives an
            // empty list rather than null, and either way isCompleted reports the card as
            // incomplete.
            JSONArray friendsArray = new JSONArray();
            if(friends != null){
                for (Friend friend : friends) {
                    friendsArray.put(friend.toJSONObject());
                }
            }
            json.put("friends", friendsArray);
            json.put("time", recordTime);
        } catch (JSONException ignored) {

        }
        return json;
    }

}
