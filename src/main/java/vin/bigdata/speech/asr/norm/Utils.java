/*
 * Static helpers that read asset files line by line as UTF-8 into lists or ordered maps, plus
 * plain array join and slice routines. If opening or reading a file throws an IOException, the
 * trace is printed and whatever was collected so far is returned, possibly empty.
 */
package vin.bigdata.speech.asr.norm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Each line is "word:number", with both sides trimmed. Lines without a colon are skipped, and
     * a non-integer number throws NumberFormatException. A repeated key takes the later value but
     * keeps its first position.
     */
    public static Map<String, Integer> readVNNumDict(Context context, String path){
        Map<String, Integer> dict = new LinkedHashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null){
                String[] parts = line.split(":");
                if(parts.length >= 2){
                    dict.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return dict;
    }

    /**
     * The map is reversed relative to the file: for the line "a:b", key "b" maps to "a".
     */
    public static Map<String, String> readMeasureDict(Context context, String path){
        Map<String, String> measureDict = new LinkedHashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while((line = br.readLine()) != null){
                String[] tokens = line.split(":");
                measureDict.put(tokens[1].trim(), tokens[0].trim());
            }
        }
        catch (IOException ioException){
            ioException.printStackTrace();
        }
        return measureDict;
    }

    /**
     * Lines are trimmed and kept in file order, and blank lines become empty strings.
     */
    public static List<String> readPronouns(Context context, String path){
        List<String> pronouns = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            String line;
            while((line = br.readLine()) != null){
                pronouns.add(line.trim());
            }
        }
        catch (IOException ioException){
            ioException.printStackTrace();
        }
        return pronouns;
    }

    // Only entries made of at least two words are kept
    public static List<String> readEntity(Context context, String path) {
        List<String> entity = new ArrayList<>();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(path), StandardCharsets.UTF_8))) {
            while ((line = br.readLine()) != null) {
                if (line.split(" ").length >= 2) {
                    entity.add(line.trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Joins the elements in the range [start, end) with single spaces; if start is not less than
     * end, it returns "".
     */
    public static String joinString(String[] text_arr, int start, int end) {
        StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            result.append(text_arr[i]).append(" ");
        }
        return result.toString().trim();
    }

    /**
     * Copies the elements in the range [start, end). If end exceeds the array length, trailing
     * slots stay null, and if start is greater than end, the array allocation throws
     * NegativeArraySizeException.
     */
    public static String[] getSubArray(String[] arr, int start, int end) {
        String[] result = new String[end-start];
        int count = 0;
        for (int i = 0; i < arr.length; i++) {
            if (i >= start && i < end) {
                result[count] = arr[i];
                count ++;
            }
        }
        return result;
    }
}
