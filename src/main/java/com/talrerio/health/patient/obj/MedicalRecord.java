/*
 * Holds a medical record whose images are grouped under named directories. An ordered list of
 * unique directory names is kept alongside a map from directory name to its images. A directory
 * must be added before images can be put into it or read from it; removing a directory deletes its
 * map entry as well. fromJSONObject rebuilds this structure from nested "directories" and "images"
 * arrays, and toJSONObject writes it back in directory list order.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecord {

    /**
     * 病例ID
     */
    private String id;

    /**
     * 标题
     */
    private String title;

    /**
     * 目录
     */
    private List<String> directories = new ArrayList<String>();

    /**
     * 所有图片的列表
     */
    private Map<String, List<MedicalRecordImage>> allImages = new HashMap<String, List<MedicalRecordImage>>();

    /**
     * 记录时间
     */
    private long recordTime = 0;

    /**
     * Missing id or title become "", and a missing "time" gives 0. Directories are added in array
     * order, and each directory's images are appended in order.
     */
    public static MedicalRecord fromJSONObject(JSONObject json){
        MedicalRecord record = new MedicalRecord();
        record.setId(json.optString("id", ""));
        record.setTitle(json.optString("title", ""));
        JSONArray array = json.optJSONArray("directories");
        if(array != null){
            int length = array.length();
            for (int i=0; i<length; i++ ) {
                JSONObject jo = array.optJSONObject(i);
                String name = jo.optString("name", "");
                JSONArray images = jo.optJSONArray("images");
                // A duplicate directory name is not added again, and its images are skipped. For
                // example, [{"name":"X","images":[a]},{"name":"X","images":[b]}] keeps only image
                // a under X.
                boolean rslt = record.addDirectory(name);
                if(rslt && images != null){
                    int l = images.length();
                    for (int k=0; k<l; k++ ) {
                        JSONObject image = images.optJSONObject(k);
                        String imageId = image.optString("fileId", "");
                        String imageUrl = image.optString("url", "");
                        record.putRecordImage(name, imageId, imageUrl);
                    }
                }
            }
        }

        record.setRecordTime(json.optLong("time", 0));
        return record;
    }

    /**
     * The array must not be null; array.length() is called before any check.
     */
    public static List<MedicalRecord> fromJSONObjects(JSONArray array){
        int length = array.length();
        List<MedicalRecord> records = new ArrayList<MedicalRecord>();
        for (int i=0; i<length; i++ ) {
            JSONObject json = array.optJSONObject(i);
            records.add(fromJSONObject(json));
        }
        return records;
    }

    /**
     * 获取病例ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 设置病例ID
     *
     * @param id 病例ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取病例标题
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置病例标题
     *
     * @param title 病例标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The names replace the list but keep the first occurrence order. For example, ["a","b","a"]
     * gives [a, b]. Image entries already in the map are not cleared here.
     */
    public void setDirectories(String[] directories) {
        this.directories.clear();
        int length = directories.length;
        for (int i=0; i<length; i++ ) {
            if(!this.directories.contains(directories[i])){
                this.directories.add(directories[i]);
            }
        }
    }

    public boolean addDirectory(String directory){
        boolean rslt = false;
        if(!directories.contains(directory)){
            directories.add(directory);
            rslt = true;
        }
        return rslt;
    }

    public boolean isDirectoryExist(String directory){
        return directories.contains(directory);
    }

    /**
     * Returns false if the directory is unknown; otherwise it removes both the name and its image
     * list.
     */
    public boolean removeDirectory(String direcory){
        boolean rslt = false;
        int index = directories.indexOf(direcory);
        if(index >= 0){
            directories.remove(index);
            allImages.remove(direcory);
            rslt = true;
        }
        return rslt;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the duplicate check in
     * addDirectory.
     */
    public List<String> getDirectories(){
        return directories;
    }

    /**
     * Throws IllegalStateException for a directory that was not added first. The image list is
     * created on the first put for a directory.
     */
    public void putRecordImage(String directory, String imageFileId, String imageUrl){
        if(!directories.contains(directory)){
            throw new IllegalStateException("无效的目录名称");
        }
        List<MedicalRecordImage> images = getMedicalRecordImages(directory);
        if(images == null){
            images = new ArrayList<MedicalRecordImage>();
            allImages.put(directory, images);
        }
        images.add(new MedicalRecordImage(imageFileId, imageUrl));
    }

    /**
     * Throws for an unknown directory, but returns null for a known directory that has no images
     * yet.
     */
    public List<MedicalRecordImage> getMedicalRecordImages(String directory){
        int index = directories.indexOf(directory);
        if(index < 0){
            throw new IllegalStateException("无效的目录名称");
        }
        return allImages.get(directory);
    }

    /**
     * 获取记录时间
     *
     * @return 记录时间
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

    public JSONObject toJSONObject() {
        return toJSONObject(false);
    }

    /**
     * Every directory is written, including ones without images, which get an empty "images"
     * array. The flag is passed to each image so that URLs can be dropped while file ids are kept.
     */
    public JSONObject toJSONObject(boolean ignoreImageUrl){
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            JSONArray array = new JSONArray();
            for (String directory : directories) {
                JSONObject jo = new JSONObject();
                jo.put("name", directory);
                List<MedicalRecordImage> images = allImages.get(directory);
                JSONArray jsonArray = new JSONArray();
                if(images != null){
                    for (MedicalRecordImage image : images) {
                        jsonArray.put(image.toJSONObject(ignoreImageUrl));
                    }
                }
                jo.put("images", jsonArray);
                array.put(jo);
            }
            json.put("directories", array);
            json.put("time", recordTime);
        } catch (JSONException ignored) {

        }
        return json;
    }

}
