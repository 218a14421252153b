/*
 * Turns spoken Vietnamese number words into tagged spans and numeric values, using dictionaries
 * that the constructor loads once and no method reassigns. grabText splits a sentence on spaces
 * and gathers runs of number words. filterGrabText splits each run around month, year and "năm"
 * patterns, and filterGrabText2 then retags pairs by their neighbours, yielding (text, "cardinal"
 * or "normal") pairs in sentence order. word2num separately reads a span as a float: it cuts at a
 * decimal word and at the tỷ, triệu and nghìn or ngàn scale words, reads each group below a
 * thousand with hundred2num and reads the fraction with getDecimalSum. normMeasure and normPercent
 * rewrite unit phrases in a sentence string.
 */
package vin.bigdata.speech.asr.norm;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Word2Num {
    /**
     * Maps a single word or a two-word phrase to its value. hundred2num looks up pairs joined by
     * one space, so phrase keys must use that form. A missing key yields null, which the unboxing
     * arithmetic turns into a NullPointerException.
     */
    private Map<String,Integer> w2nDict;
    /**
     * Maps a unit phrase to its replacement text for normMeasure; the key "phần trăm" goes through
     * normPercent instead.
     */
    private Map<String,String> measureDict;
    /**
     * Units after which a standalone "không" keeps its earlier tag in filterGrabText2; anywhere
     * else it becomes normal.
     */
    private final List<String> zeroExceptions;
    private final List<String> pronouns;
    /**
     * Digit words one to nine, used to spot month numbers and year digits after "tháng".
     */
    private final List<String> wordNum;
    /**
     * Digit words zero to nine that getDecimalSum accepts when it reads a fraction word by word.
     */
    private final List<String> decimalWords;
    /**
     * Words that filterGrabText2 retags normal unless the pair before them is cardinal.
     */
    private final List<String> wordNumException;
    /**
     * A run made of exactly one of these words is tagged normal rather than cardinal.
     */
    private final List<String> wordNormal;
    /**
     * When one of these words comes just before a trailing "năm", that "năm" stays inside the
     * number as the digit five, as in "một trăm linh năm".
     */
    private final List<String> namFinalExceptions;
    private final List<String> nghinTrieuTy;
    /**
     * A standalone "năm" followed by one of these words becomes a normal word, as in "năm nay".
     */
    private final List<String> yearCompoundException;
    /**
     * Tag strings placed in the second slot of each output pair.
     */
    private final String numTag = "cardinal";
    private final String normalTag = "normal";

    public Word2Num(Context context, String fileNum, String fileMeasure, String filePronoun) {
        w2nDict = Utils.readVNNumDict(context, fileNum);
        measureDict = Utils.readMeasureDict(context, fileMeasure);
        pronouns = Utils.readPronouns(context, filePronoun);
        zeroExceptions = new ArrayList<>(Arrays.asList("giờ","phút","giây"));
        wordNum = new ArrayList<String>(Arrays.asList("một","hai","ba", "bốn", "năm", "sáu", "bảy", "tám", "chín"));
        wordNumException = new ArrayList<String>(Arrays.asList("tư","trăm", "triệu", "nghìn", "tỷ", "lẻ", "linh"));
        decimalWords = new ArrayList<String>(Arrays.asList("không","một","hai","ba", "bốn", "năm", "sáu", "bảy", "tám", "chín"));
        wordNormal = new ArrayList<String>(Arrays.asList("chấm", "phẩy", "phảy", "lẻ", "linh", "mốt", "lăm", "mươi"));
        namFinalExceptions = new ArrayList<String>(Arrays.asList("linh", "lẻ", "không", "phảy", "phẩy", "chấm"));
        nghinTrieuTy = new ArrayList<String>(Arrays.asList("nghìn","ngàn","triệu","tỷ","tỉ"));
        yearCompoundException = new ArrayList<String>(Arrays.asList("nay", "ngoái", "kia", "trước", "nữa", "đó", "nào"));
    }

    /**
     * Returns one pair for each plain token and one or more pairs for each number run, in sentence
     * order. A run ends at the first token that is neither a dictionary word nor a decimal word,
     * and the run is flushed before that token is added.
     */
    public List<Pair<String,String>> grabText(String sent) {
        String[] tokens = sent.trim().split(" ");
        List<Pair<String,String>> grabbedSent = new ArrayList<>();
        int pos = 0;
        String posPrv = "";
        StringBuilder strBuilderNum = new StringBuilder();
        while (pos < tokens.length) {
            // A number word right after a pronoun goes to the else branch: it is emitted as a
            // normal token and becomes posPrv. Grouping then resumes at the next word unless that
            // word is also a pronoun.
            if ((w2nDict.containsKey(tokens[pos]) || tokens[pos].equals("chấm") || tokens[pos].equals("phẩy") || tokens[pos].equals("phảy"))
                    && !pronouns.contains(posPrv)) {
                strBuilderNum.append(tokens[pos]).append(" ");
            } else {
                if (strBuilderNum.length() > 0) {
                    // posPrv is the plain token just before the run, which filterGrabText needs to
                    // detect the "tháng" date patterns.
                    List<Pair<String,String>> normNum = filterGrabText(strBuilderNum.toString().trim(), posPrv);
                    grabbedSent.addAll(normNum);
                }
                grabbedSent.add(new Pair<String, String>(tokens[pos], normalTag));
                strBuilderNum = new StringBuilder();
                posPrv = tokens[pos];
            }
            pos++;
        }
        // A run at the end of the sentence has no closing token, so it is flushed here.
        if (strBuilderNum.length() > 0) {
            List<Pair<String,String>> normNum = filterGrabText(strBuilderNum.toString().trim(), posPrv);
            grabbedSent.addAll(normNum);
        }
        // second pass over the grabbed tokens
        grabbedSent = filterGrabText2(grabbedSent);
        return grabbedSent;
    }

    /**
     * Splits one number run into tagged pairs, using the plain token before the run. The cases are
     * tried in order and the first match wins, so the date patterns take precedence over the "năm"
     * rules.
     */
    private List<Pair<String,String>> filterGrabText(String sent, String prvString) {
        // special cases
        List<Pair<String,String>> newGrabbedSent = new ArrayList<>();
        // Compares the whole run, so only a run of a single such word is affected; a "lăm" inside
        // a longer run stays in the number.
        if (wordNormal.contains(sent)) {
            newGrabbedSent.add(new Pair<String, String>(sent, normalTag));
            return newGrabbedSent;
        }

        // After "tháng", cases one to six separate the month number, the word "năm" meaning year,
        // and the year. For example, "ba năm hai nghìn hai mươi" matches case 1 and gives ("ba",
        // cardinal), ("năm", normal) and ("hai nghìn hai mươi", cardinal).
        String[] tokens = sent.split(" ");
        // case 1
        if (tokens.length>=4 && prvString.equals("tháng") && wordNum.contains(tokens[0]) &&
                tokens[1].equals("năm") && (tokens[2].equals("hai")||tokens[2].equals("một")) &&
                (tokens[3].equals("nghìn")||tokens[3].equals("ngàn"))) {
            newGrabbedSent.add(new Pair<String, String>(tokens[0], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[1],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 2, tokens.length), numTag));
            return newGrabbedSent;
        }
        // case 2
        else if (tokens.length>=5 && prvString.equals("tháng") && tokens[0].equals("mười") && wordNum.contains(tokens[1]) &&
                tokens[2].equals("năm") && (tokens[3].equals("hai")||tokens[3].equals("một")) &&
                (tokens[4].equals("nghìn")||tokens[4].equals("ngàn"))) {
            // Case 2 is case 1 with a two-word month "mười X", so the year starts one index later.
            newGrabbedSent.add(new Pair<String, String>(tokens[0] + " " + tokens[1], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[2],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 3, tokens.length), numTag));
            return newGrabbedSent;
        }
        // case 3
        else if (tokens.length == 6 && prvString.equals("tháng") && wordNum.contains(tokens[0]) &&
                tokens[1].equals("năm") && (tokens[2].equals("hai")||tokens[2].equals("một")) && wordNum.contains(tokens[3]) &&
                wordNum.contains(tokens[4]) && wordNum.contains(tokens[5])) {
            // Case 3 needs exactly six tokens, with the year read digit by digit, as in "ba năm
            // một chín chín tám".
            newGrabbedSent.add(new Pair<String, String>(tokens[0], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[1],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 2, tokens.length), numTag));
            return newGrabbedSent;
        }
        // case 4
        else if (tokens.length == 6 && prvString.equals("tháng") && wordNum.contains(tokens[0]) &&
                tokens[1].equals("năm") && (tokens[2].equals("hai")||tokens[2].equals("một")) && wordNum.contains(tokens[3]) &&
                tokens[4].equals("mười") && wordNum.contains(tokens[5])) {
            // Case 4 ends the year with "mười X", as in "ba năm một chín mười chín".
            newGrabbedSent.add(new Pair<String, String>(tokens[0], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[1],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 2, tokens.length), numTag));
            return newGrabbedSent;
        }
        // case 5
        else if (tokens.length == 7 && prvString.equals("tháng") && tokens[0].equals("mười") && wordNum.contains(tokens[1]) &&
                tokens[2].equals("năm") && (tokens[3].equals("hai")||tokens[3].equals("một")) && wordNum.contains(tokens[4]) &&
                wordNum.contains(tokens[5]) && wordNum.contains(tokens[6])) {
            // Cases 5 and 6 repeat cases 3 and 4 with a month "mười X", giving seven tokens.
            newGrabbedSent.add(new Pair<String, String>(tokens[0] + " " + tokens[1], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[2],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 3, tokens.length), numTag));
            return newGrabbedSent;
        }
        // case 6
        else if (tokens.length == 7 && prvString.equals("tháng") && tokens[0].equals("mười") && wordNum.contains(tokens[1]) &&
                tokens[2].equals("năm") && (tokens[3].equals("hai")||tokens[3].equals("một")) && wordNum.contains(tokens[4]) &&
                tokens[5].equals("mười") && wordNum.contains(tokens[6])) {
            newGrabbedSent.add(new Pair<String, String>(tokens[0] + " " + tokens[1], numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[2],normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 3, tokens.length), numTag));
            return newGrabbedSent;
        }

        // special cases for năm
        if (tokens.length >= 2 && tokens[tokens.length - 1].equals("năm") && !namFinalExceptions.contains(tokens[tokens.length - 2])) {
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 0, tokens.length-1), numTag));
            newGrabbedSent.add(new Pair<String, String>(tokens[tokens.length-1],normalTag));
        } else if (tokens.length >= 3 && tokens[0].equals("năm") && !tokens[1].equals("trăm") && !tokens[1].equals("mươi")
                && !Arrays.asList(tokens).contains("nghìn") && !Arrays.asList(tokens).contains("ngàn")
                && !Arrays.asList(tokens).contains("triệu") && !Arrays.asList(tokens).contains("tỷ") &&
                !Arrays.asList(tokens).contains("tỉ")) {
            // A leading "năm" followed by a short number with no scale word is split off as the
            // word for year, as in "năm một chín chín tám". "năm trăm" and "năm mươi" are
            // excluded, since there "năm" is the digit five.
            newGrabbedSent.add(new Pair<String, String>(tokens[0], normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 1, tokens.length),numTag));
        } else if (tokens.length >= 3 && tokens[0].equals("năm") && (tokens[1].equals("một") || tokens[1].equals("hai")) &&
                (tokens[2].equals("nghìn") || tokens[2].equals("ngàn")) && !Arrays.asList(tokens).contains("triệu") && !Arrays.asList(tokens).contains("tỷ") &&
                !Arrays.asList(tokens).contains("tỉ")) {
            // A leading "năm" before "một nghìn" or "hai nghìn", with no larger scale word, is
            // also taken as year, so "năm hai nghìn hai mươi" splits into ("năm", normal) and
            // ("hai nghìn hai mươi", cardinal).
            newGrabbedSent.add(new Pair<String, String>(tokens[0], normalTag));
            newGrabbedSent.add(new Pair<String, String>(Utils.joinString(tokens, 1, tokens.length),numTag));
        } else {
            // Any other run becomes one cardinal span.
            newGrabbedSent.add(new Pair<String, String>(sent, numTag));
        }

        return newGrabbedSent;
    }

    /**
     * Retags pairs in place by looking at their neighbours. The list keeps its size and order and
     * is also returned.
     */
    private List<Pair<String,String>> filterGrabText2(List<Pair<String,String>> grabbedSent){

        // Starts empty, so a first token from wordNumException is always made normal.
        String lastTag = "";
        for (int pos = 0; pos < grabbedSent.size();pos++){
            String token = grabbedSent.get(pos).first;
            String tag = grabbedSent.get(pos).second;

            // Matches only a pair whose whole text is "không"; a "không" inside a longer cardinal
            // span is untouched. It keeps its tag only before giờ, phút or giây, as in "không
            // giờ".
            if (token.equals("không")){
                if (pos == grabbedSent.size()-1){ // case 'không' appear in the last position
                    grabbedSent.set(pos,new Pair<String,String>(token,normalTag));
                }
                else {
                    String nextToken = grabbedSent.get(pos+1).first;
                    String nextTag = grabbedSent.get(pos+1).second;
                    if(!zeroExceptions.contains(nextToken)){
                        grabbedSent.set(pos,new Pair<String,String>(token,normalTag));
                    }
                }
            }

            // A standalone "năm" before a word such as "nay" or "ngoái" becomes normal. A "năm" in
            // the last pair has no next pair and keeps its tag.
            if (token.equals("năm")){
                if (pos<grabbedSent.size()-1){
                    String nextToken = grabbedSent.get(pos+1).first;
                    String nextTag = grabbedSent.get(pos+1).second;
                    if (yearCompoundException.contains(nextToken)){
                        grabbedSent.set(pos,new Pair<String,String>(token,normalTag));
                    }
                }
            }

            // A lone run such as "tư" after a plain word is tagged cardinal by filterGrabText and
            // turned normal here, because the pair before it is normal.
            if (wordNumException.contains(token) && !lastTag.equals(numTag)){
                grabbedSent.set(pos,new Pair<String,String>(token,normalTag));
                tag = normalTag;
            }
            // The first two rules update the list but not tag, so for "không" and "năm" lastTag
            // carries the tag read at the top of the loop; only this third rule carries its change
            // forward.
            lastTag = tag;
        }

        return grabbedSent;
    }

    /**
     * Words not in w2nDict are dropped first. An ArithmeticException is thrown for repeated or
     * misordered scale words, and for a group that hundred2num cannot read.
     */
    public float word2num(String sent) {
        // preprocessing the input sent
        sent = sent.toLowerCase();
        // Splitting happens after lowercasing, so only lowercase dictionary keys can match.
        String[] wordList = sent.trim().split(" ");
        List<String> wordListFilter = new ArrayList<>();
        List<String> wordListPoint = new ArrayList<>();
        for (int i = 0; i < wordList.length; i++) {
            // Only dictionary words survive, so the decimal words count only if the dictionary
            // holds them, and any other word, such as a unit, is ignored.
            if (w2nDict.containsKey(wordList[i])) {
                wordListFilter.add(wordList[i]);
            }
        }
        int freqNgh = Collections.frequency(wordListFilter, "nghìn");
        int freqNg = Collections.frequency(wordListFilter, "ngàn");
        int freqTri = Collections.frequency(wordListFilter, "triệu");
        int freqTy = Collections.frequency(wordListFilter, "tỷ");
        int freqChamm = Collections.frequency(wordListFilter, "chấm");
        int freqPhay = Collections.frequency(wordListFilter, "phẩy");
        int freqPhai = Collections.frequency(wordListFilter, "phảy");
        // Each word is counted on its own, so each scale or decimal word may appear at most once.
        if (freqNgh > 1 || freqNg > 1 || freqTri > 1 || freqTy > 1 || freqChamm > 1 || freqPhay > 1 || freqPhai > 1) {
            throw new ArithmeticException("Redundant number word! Please enter a valid number word (eg. hai triệu hai mươi ba nghìn bốn mươi chín)");
        }
        // find the decimal separator
        if (Collections.frequency(wordListFilter, "chấm") == 1) {
            wordListPoint = wordListFilter.subList(wordListFilter.indexOf("chấm") + 1, wordListFilter.size());
            wordListFilter = wordListFilter.subList(0, wordListFilter.indexOf("chấm"));
        } else if (Collections.frequency(wordListFilter, "phẩy") == 1) {
            wordListPoint = wordListFilter.subList(wordListFilter.indexOf("phẩy") + 1, wordListFilter.size());
            wordListFilter = wordListFilter.subList(0, wordListFilter.indexOf("phẩy"));
        } else if (Collections.frequency(wordListFilter, "phảy") == 1) {
            wordListPoint = wordListFilter.subList(wordListFilter.indexOf("phảy") + 1, wordListFilter.size());
            wordListFilter = wordListFilter.subList(0, wordListFilter.indexOf("phảy"));
        }
        // find ty, trieu, nghin
        int tyPos = -1;
        int trieuPos = -1;
        int nghinPos = -1;
        float num = 0;
        // Positions stay -1 when the word is absent. When both thousand words appear, the position
        // of "ngàn" is used.
        if (wordListFilter.contains("tỷ")) tyPos = wordListFilter.indexOf("tỷ");
        if (wordListFilter.contains("triệu")) trieuPos = wordListFilter.indexOf("triệu");
        if (wordListFilter.contains("ngàn")) {
            nghinPos = wordListFilter.indexOf("ngàn");
        } else if (wordListFilter.contains("nghìn")) nghinPos = wordListFilter.indexOf("nghìn");
        // Scale words must appear in descending order. "hai nghìn ba triệu" has nghinPos 1 and
        // trieuPos 3, so it throws.
        if (nghinPos > -1 && (nghinPos < trieuPos || nghinPos < tyPos) || trieuPos > -1 && trieuPos < tyPos) {
            throw new ArithmeticException("Malformed number! Please enter a valid number word (eg. hai triệu hai mươi ba nghìn bốn mươi chín)");
        }
        // convert
        String[] wordListFilter_ = wordListFilter.toArray(new String[wordListFilter.size()]);
        // An empty integer part, as in "chấm năm", leaves num at 0, so only the fraction is added.
        if (wordListFilter_.length > 0) {
            if (wordListFilter_.length == 1) {
                // A single word, even a scale word on its own, is taken straight from the
                // dictionary.
                num = num + w2nDict.get(wordListFilter_[0]);
            } else {
                if (tyPos > -1) {
                    // Starting the product with 1000f makes it float arithmetic, so a group up to
                    // 999 reaches 9.99e11 without int overflow.
                    num = num + (1000f * 1000 * 1000 * hundred2num(Utils.getSubArray(wordListFilter_, 0, tyPos)));
                }
                if (trieuPos > -1) {
                    // Millions read the group after tỷ when tỷ is present, and otherwise the group
                    // from the start.
                    if (tyPos > -1)
                        num = num + (1000 * 1000 * (hundred2num(Utils.getSubArray(wordListFilter_, tyPos + 1, trieuPos))));
                    else
                        num = num + (1000 * 1000 * (hundred2num(Utils.getSubArray(wordListFilter_, 0, trieuPos))));
                }
                if (nghinPos > -1) {
                    // Thousands read the group after the nearest larger scale word present, or
                    // from the start if there is none.
                    if (trieuPos > -1)
                        num = num + 1000 * (hundred2num(Utils.getSubArray(wordListFilter_, trieuPos + 1, nghinPos)));
                    else if (tyPos > -1 && trieuPos == -1)
                        num = num + 1000 * (hundred2num(Utils.getSubArray(wordListFilter_, tyPos + 1, nghinPos)));
                    else
                        num = num + 1000 * (hundred2num(Utils.getSubArray(wordListFilter_, 0, nghinPos)));
                }
                // The units group follows the lowest scale word present and is skipped when that
                // word ends the list; with no scale word the whole list is one group. For "hai
                // triệu hai mươi ba nghìn bốn mươi chín", trieuPos is 1 and nghinPos is 5, giving
                // 2 × 1,000,000 + 23 × 1000 + 49 = 2,023,049 when "hai mươi" and "bốn mươi" are
                // dictionary pairs.
                if (nghinPos > -1 && nghinPos != wordListFilter_.length - 1)
                    num = num + hundred2num(Utils.getSubArray(wordListFilter_, nghinPos + 1, wordListFilter_.length));
                else if (nghinPos == -1 && trieuPos > -1 && trieuPos != wordListFilter_.length - 1)
                    num = num + hundred2num(Utils.getSubArray(wordListFilter_, trieuPos + 1, wordListFilter_.length));
                else if (nghinPos == -1 && trieuPos == -1 && tyPos > -1 && tyPos != wordListFilter_.length - 1)
                    num = num + hundred2num(Utils.getSubArray(wordListFilter_, tyPos + 1, wordListFilter_.length));
                else if (nghinPos == -1 && trieuPos == -1 && tyPos == -1)
                    num = num + hundred2num(wordListFilter_);
            }
        }
        String[] wordListPoint_ = wordListPoint.toArray(new String[wordListPoint.size()]);
        // The fraction is added after the integer part, so "ba chấm một bốn" gives 3 + 0.14.
        if (wordListPoint_.length > 0) {
            num = num + getDecimalSum(wordListPoint_);
        }
        return num;
    }

    /**
     * Reads one to five words as a number below a thousand, or four digit words as a digit string.
     * For example, "một chín chín tám" gives 1×1000 + 9×100 + 9×10 + 8 = 1998 when the digit words
     * map to their digits. A word combination missing from the dictionary throws an
     * ArithmeticException.
     */
    public int hundred2num(String[] wordList) {
        // Stays 0 for an empty array and for more than five words, since no branch matches.
        int num = 0;
        try {
            // A missing key makes get return null, and unboxing it throws NullPointerException,
            // which the catch below turns into an ArithmeticException.
            if (wordList.length == 1) {
                num = w2nDict.get(wordList[0]);
            } else if (wordList.length == 2) {
                // A stored two-word phrase wins. Otherwise "ba trăm" multiplies 3 by the value of
                // "trăm", and two digit words read as tens and units, so "chín tám" gives 98.
                if (w2nDict.containsKey(wordList[0] + " " + wordList[1])) {
                    num = w2nDict.get(wordList[0] + " " + wordList[1]);
                } else if (wordList[1].equals("trăm")) {
                    num = w2nDict.get(wordList[0]) * w2nDict.get(wordList[1]);
                } else {
                    num = w2nDict.get(wordList[0]) * 10 + w2nDict.get(wordList[1]);
                }
            } else if (wordList.length == 3) {
                // With "trăm" in the middle and a last word below 10, the last word counts tens:
                // "hai trăm năm" gives 2 × 100 + 5 × 10 = 250 when "trăm" maps to 100.
                if (wordList[1].equals("trăm") && w2nDict.get(wordList[2]) < 10) {
                    num = w2nDict.get(wordList[0]) * w2nDict.get(wordList[1]) + w2nDict.get(wordList[2]) * 10;
                } else if (w2nDict.containsKey(wordList[0] + " " + wordList[1])) {
                    num = w2nDict.get(wordList[0] + " " + wordList[1]) + w2nDict.get(wordList[2]);
                } else if (w2nDict.containsKey(wordList[1] + " " + wordList[2])) {
                    num = w2nDict.get(wordList[0]) * 100 + w2nDict.get(wordList[1] + " " + wordList[2]);
                } else {
                    num = w2nDict.get(wordList[0]) * 100 + w2nDict.get(wordList[1]) * 10 + w2nDict.get(wordList[2]);
                }
            } else if (wordList.length == 4) {
                // With a stored pair at the end, "ba trăm hai mươi" gives 300 + 20. Without "trăm"
                // in second place, the first two words become the thousands and hundreds digits.
                if (w2nDict.containsKey(wordList[2] + " " + wordList[3])) {
                    if (wordList[1].equals("trăm")) {
                        num = w2nDict.get(wordList[0]) * w2nDict.get(wordList[1]) + w2nDict.get(wordList[2] + " " + wordList[3]);
                    } else if (w2nDict.get(wordList[0]) * w2nDict.get(wordList[1]) == 0) {
                        num = w2nDict.get(wordList[0]) * 1000 + w2nDict.get(wordList[1]) * 100
                                + w2nDict.get(wordList[2] + " " + wordList[3]);
                    } else {
                        num = w2nDict.get(wordList[0]) * 1000 + w2nDict.get(wordList[1]) * 100
                                + w2nDict.get(wordList[2] + " " + wordList[3]);
                    }
                } else if (wordList[1].equals("trăm")) {
                    // Without a stored final pair, "X trăm Y Z" reads Y as tens and Z as units, so
                    // "ba trăm bốn lăm" gives 300 + 40 + 5 = 345 when "lăm" maps to 5.
                    num = w2nDict.get(wordList[0]) * w2nDict.get(wordList[1]) + w2nDict.get(wordList[2]) * 10
                            + w2nDict.get(wordList[3]);
                } else if (w2nDict.containsKey(wordList[2] + " " + wordList[3])) {
                    num = w2nDict.get(wordList[0]) * 1000 + w2nDict.get(wordList[1]) * 100
                            + w2nDict.get(wordList[2] + " " + wordList[3]);
                } else
                    num = w2nDict.get(wordList[0]) * 1000 + w2nDict.get(wordList[1]) * 100 + w2nDict.get(wordList[2]) * 10
                            + w2nDict.get(wordList[3]);
            } else if (wordList.length == 5) {
                // Five words read as "X trăm" plus a stored pair plus a unit, so "ba trăm hai mươi
                // mốt" gives 300 + 20 + 1 = 321.
                num = (w2nDict.get(wordList[0]) * w2nDict.get(wordList[1])) + w2nDict.get(wordList[2] + " " + wordList[3]) +
                        w2nDict.get(wordList[4]);
            }
        } catch (NullPointerException e) {
            throw new ArithmeticException("Malformed number! Please enter a valid number word (eg. hai triệu hai mươi ba nghìn bốn mươi chín)");
        }
        return num;
    }

    /**
     * Turns the words after the decimal word into a value below one by building the string "0."
     * followed by digits and parsing it.
     */
    public float getDecimalSum(String[] wordList) {
        // When every word is a digit word, each is copied digit for digit, so leading zeros
        // survive: "không năm" gives 0.05.
        if (isDigit(Utils.joinString(wordList, 0, wordList.length))) {
            String digit = normDigit(Utils.joinString(wordList, 0, wordList.length));
            return Float.parseFloat("0." + digit);
        } else {
            StringBuilder number = new StringBuilder();
            // Other runs of up to five words are read as one whole number, so "hai mươi lăm" gives
            // 0.25.
            if (wordList.length <= 5) {
                number = number.append("" + hundred2num(wordList));
            } else {
                // Longer runs reach this loop only when some word is not a digit word, so the
                // method returns 0 at that word.
                for (int i = 0; i < wordList.length; i++) {
                    if (decimalWords.contains(wordList[i])) {
                        number.append("" + String.valueOf(w2nDict.get(wordList[i])));
                    } else {
                        return 0;
                    }
                }
            }
            return Float.parseFloat("0." + number.toString());
        }
    }

    /**
     * True only when every space-separated token is one of the ten digit words; an empty string
     * splits into one empty token and gives false.
     */
    public boolean isDigit(String str) {
        List<String> decimals = new ArrayList<>(Arrays.asList("không","một","hai","ba", "bốn", "năm", "sáu", "bảy", "tám", "chín"));
        String[] tokens = str.split(" ");
        for (int i=0;i<tokens.length;i++){
            if (!decimals.contains(tokens[i])){
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the dictionary value of each token in order, so the result has one character per
     * word only when each word maps to a single digit.
     */
    public String normDigit(String str){
        StringBuilder number = new StringBuilder();
        String[] tokens = str.split(" ");
        for (int i=0;i<tokens.length;i++){
            number.append(""+String.valueOf(w2nDict.get(tokens[i])));
        }
        return number.toString().trim();
    }

    /**
     * Replaces "phần trăm" with "%" only when it follows a number word, and keeps the spacing in
     * between, so "năm mươi phần trăm" becomes "năm mươi %".
     */
    public String normPercent(String str){
        Pattern pattern = Pattern.compile("(mốt|mươi|không|một|hai|ba|bốn|năm|sáu|bảy|tám|chín|mười|lăm)\\s+phần trăm");
        Matcher matcher = pattern.matcher(str);
        // The matcher scans the original text while str is rewritten. String.replace swaps every
        // copy of the matched phrase at once, so later finds of the same phrase change nothing
        // further.
        while(matcher.find()){
            String tmp = matcher.group().replace("phần trăm","%");
            str=str.replace(matcher.group(),tmp);
        }
        return str;
    }

    /**
     * Applies each dictionary entry in turn to the whole sentence, so the output of one entry can
     * be matched by a later one.
     */
    public String normMeasure(String sent){
        Iterator<Map.Entry<String, String>> iter = measureDict.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if (entry.getKey().equals("phần trăm")){
                sent = normPercent(sent);
                continue;
            }
            // Wrapping the key in spaces matches whole words only, so a unit at the very start or
            // end of the sentence is not replaced unless the caller pads it. The key is used as a
            // regular expression and the value as a replacement string, in which $ and \ have
            // special meaning.
            sent = sent.replaceAll(" "+entry.getKey()+" "," "+entry.getValue()+" ");
        }
        return sent;
    }

}
