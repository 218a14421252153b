/*
 * Builds a list of multi-word person and place names from asset files and uses it, together with a
 * Word2Num helper, to post-process recognized text. The constructor gathers the names, sorts them
 * so names with more words come first, and creates the Word2Num helper. normAll strips an optional
 * trailing "[SEP]" token, lowercases the text, converts number words, restores the capitalization
 * of known names and tidies spaces, in that order.
 */
package vin.bigdata.speech.asr.norm;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Norm {

    /**
     * Person names are added first, then place names, and the list is then sorted by word count in
     * descending order.
     */
    private List<String> entities;

    private Word2Num w2nController;

    public Norm(Context context) {
        // Each file keeps only lines of two or more words, so single-word names are never
        // restored.
        List<String> huyen = Utils.readEntity(context, "loc/huyen.txt");
        List<String> phuong = Utils.readEntity(context, "loc/phuong.txt");
        List<String> quan = Utils.readEntity(context, "loc/quan.txt");
        List<String> thanhpho = Utils.readEntity(context, "loc/thanhpho.txt");
        List<String> thitran = Utils.readEntity(context, "loc/thitran.txt");
        List<String> thixa = Utils.readEntity(context, "loc/thixa.txt");
        List<String> tinh = Utils.readEntity(context, "loc/tinh.txt");
        List<String> xa = Utils.readEntity(context, "loc/xa.txt");
        List<String> per = Utils.readEntity(context, "per/all_name_vietnamese.txt");

        List<String> loc = new ArrayList<>();
        loc.addAll(huyen);
        loc.addAll(phuong);
        loc.addAll(quan);
        loc.addAll(thanhpho);
        loc.addAll(thitran);
        loc.addAll(thixa);
        loc.addAll(tinh);
        loc.addAll(xa);

        entities = new ArrayList<>();
        entities.addAll(per);
        entities.addAll(loc);

        // Entities with more words come first, so longer names are restored before their parts
        Comparator<String> stringComparator = new Comparator<String>() {
            @Override
            public int compare(String p1, String p2) {
                // Words are counted by splitting on single spaces, so "Ho Chi Minh" counts as 3.
                Integer l1 = p1.split(" ").length;
                Integer l2 = p2.split(" ").length;
                return l2.compareTo(l1);
            }
        };
        System.out.println("entity before: " + entities);
        // Collections.sort is stable, so among names with equal word counts, person names stay
        // ahead of place names.
        Collections.sort(entities, stringComparator);
        System.out.println("entity after: " + entities);
        w2nController = new Word2Num(context, "vn_num_dict.txt", "measure.txt", "pronouns.txt");
    }

    // Restores the original capitalization of known entities found as whole words in the text
    private String normEntity(String text) {
        String entity;
        // Padding the text and each name with spaces makes a match only on whole words, including
        // at the start and end of the text.
        text = " " + text + " ";
        for(int i = 0; i < entities.size(); i++) {
            entity = entities.get(i).trim();
            entity = " " + entity + " ";
            // The lowercased name is replaced by its stored spelling; the input was lowercased in
            // normAll, so the lowercase form is what appears.
            text = text.replace(entity.toLowerCase(), entity);
        }
        return text.trim();
    }

    private String word2num(String text){
        text = this.w2nController.normMeasure(text);

        StringBuilder converted_text = new StringBuilder();
        List<Pair<String, String>> converted_texts = this.w2nController.grabText(text);
        for(int i = 0; i < converted_texts.size();i++){
            String word = converted_texts.get(i).first;
            // Only tokens tagged "cardinal" are converted: digit strings go through normDigit, and
            // spelled-out numbers go through word2num.
            if(converted_texts.get(i).second.equals("cardinal")){
                String w;
                if(w2nController.isDigit(word)){
                    w = w2nController.normDigit(word);
                }
                else{
                    w = w2nController.word2num(word) + "";
                    if(Float.parseFloat(w) % 1 == 0){
                        // Whole results lose their decimal suffix, for example "25.0" becomes
                        // "25".
                        w = w.replace(".0", "");
                    }
                }
                // Every token is followed by a space, so the result ends with a space; normOutput
                // and the trim in normEntity remove the extra spaces.
                converted_text.append(w).append(" ");
            }
            else {
                converted_text.append(word).append(" ");
            }
        }
        return converted_text.toString();
    }

    private String normOutput(String text) {
        // Runs of spaces collapse to one, and a space before a period is dropped, so "3 ." becomes
        // "3.".
        text = text.replaceAll(" +", " ");
        return text.replaceAll(" \\.", ".");
    }

    public String normAll(String text) {
        if (text.equals("")) {
            return "";
        }
        String suffix = "";
        String[] text_arr = text.split(" ");
        // A final "[SEP]" token is removed before normalization and turned into a newline after
        // it.
        if (text_arr[text_arr.length-1].equals("[SEP]")) {
            text = Utils.joinString(text_arr, 0, text_arr.length-1);
            suffix = "\n";
        }
        // Names are restored after number conversion and lowercasing, so their capitals are not
        // lowercased again.
        return normOutput(normEntity(word2num(text.toLowerCase()))) + suffix;
    }
}
