/*
 * Builds a Patient, whose fields are inherited from AppUser, from a JSON object or array, and
 * writes its id, name, gender and header back to JSON. Null input throws IllegalArgumentException
 * instead of producing an empty result.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Patient extends AppUser {

    /**
     * A missing gender falls back to Gender.NULL's name, while any gender text that is not a
     * Gender constant makes valueOf throw. Missing id, name or header become "".
     */
    public static Patient fromJSONObject(JSONObject json){
        if(json == null){
            throw new IllegalArgumentException("输入参数为空");
        }
        Patient patient = new Patient();
        patient.setId(json.optString("id", ""));
        patient.setName(json.optString("name", ""));
        String gender = json.optString("gender", Gender.NULL.toString());
        patient.setGender(Gender.valueOf(gender));
        patient.setHeader(json.optString("header", ""));
        return patient;
    }

    public static List<Patient> fromJSONObjects(JSONArray array){
        if(array == null){
            throw new IllegalArgumentException("输入参数为空");
        }
        int size = array.length();
        List<Patient> patients = new ArrayList<Patient>(size);
        for (int i=0; i<size; i++ ) {
            // An element that is not a JSON object becomes null through optJSONObject, so
            // fromJSONObject throws IllegalArgumentException for it.
            patients.add(fromJSONObject(array.optJSONObject(i)));
        }
        return patients;
    }

    /**
     * A null gender is omitted, and parsing the result back gives Gender.NULL.
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("id", getId());
            json.put("name", getName());
            Gender gender = getGender();
            if(gender != null){
                json.put("gender", gender.toString());
            }
            json.put("header", getHeader());
        } catch (JSONException ignored) {

        }
        return json;
    }
}
