/*
 * Represents one medical record image as a file id plus a URL, and converts it to and from JSON
 * with "fileId" and "url" keys.
 */
package com.talrerio.health.patient.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordImage {

    private String fileId;

    private String url;

    public MedicalRecordImage(){

    }

    public MedicalRecordImage(String fileId, String url) {
        this.fileId = fileId;
        this.url = url;
    }

    /**
     * Missing keys become "" rather than null.
     */
    public static MedicalRecordImage fromJSONObject(JSONObject json){
        MedicalRecordImage image = new MedicalRecordImage();
        image.setFileId(json.optString("fileId", ""));
        image.setUrl(json.optString("url", ""));
        return image;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public JSONObject toJSONObject(){
        return toJSONObject(false);
    }

    /**
     * When ignoreImageUrl is true, only "fileId" is written. A null field is left out by
     * org.json's put.
     */
    public JSONObject toJSONObject(boolean ignoreImageUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("fileId", fileId);
            if(!ignoreImageUrl){
                json.put("url", url);
            }
        } catch (JSONException ignored) {

        }
        return json;
    }

}
