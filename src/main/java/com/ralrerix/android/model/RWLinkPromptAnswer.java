/*
 * Holds one prompt answer for a link drill. populate fills the public fields from a JSON object,
 * and buildLinkdrillAnswer then writes them as a prm element through an XMLBuilder. The mode
 * string read from "m" becomes an AnswerModes value through parseAnswerModes, and that value
 * decides what goes inside prm: a static element list taken from the JSON, elements picked from a
 * caller's map by matching the parent object id, or nothing. populate must run before
 * buildLinkdrillAnswer, because the switch there reads answerMode.
 */
package com.ralrerix.android.model;

import android.util.Pair;

import com.ralrerix.android.model.prompt.EnumWebPromptType;
import com.ralrerix.android.utils.xml.XMLBuilder;
import com.ralrerix.android.utils.xml.XMLBuilderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RWLinkPromptAnswer implements Serializable {

    /**
     * AnswerMode
     */
    public enum AnswerModes
    {
        /**
         *  not specify
         */
        EnumAnswerModeNONE,
        /**
         * Codes "1" to "8" in parseAnswerModes follow declaration order, so each constant's
         * ordinal equals its code, and EnumAnswerModeNONE at ordinal 0 covers all other input.
         */
        EnumAnswerModeSamePrompt,
        EnumAnswerModeDoNotAnswer,
        EnumAnswerModeClose,
        /**
         *  for hiper-drill answer
         */
        EnumAnswerModeDynamic,
        /**
         *  for hiper-drill answer
         */
        EnumAnswerModeStatic,
        EnumAnswerModeCurrentUnit,
        EnumAnswerModeAllValidUnits,
        EnumAnswerModeDefaultAnswer
    }

    public String id;  // prompt id
    /**
     * Raw mode code from "m", kept as read so buildLinkdrillAnswer can write it back as the am
     * attribute; it is empty when the key is missing.
     */
    public String am;
    public String baseFormId;
    public AnswerModes answerMode;

    /**
     * Prompt type from "pt", or 0 when absent; in dynamic mode it chooses between text answers and
     * an element list.
     */
    public int pt;

    public ArrayList<String> dunits; // display units
    public String poId; // parent object id
    public String poType; // parent object type
    /**
     * Pairs of element id ("id") and display name ("n"), used only by the static answer mode; null
     * when "es" is absent.
     */
    public ArrayList<Pair<String,String>> elements;

    public void populate(JSONObject json) {
        pt = json.optInt("pt");
        id = json.optString("pid");
        am = json.optString("m");

        // Unlike the other strings, a missing "bfi" gives null rather than an empty string.
        baseFormId = json.optString("bfi", null);

        answerMode = parseAnswerModes(am);

        JSONArray ja = json.optJSONArray("dunits");
        if (ja == null) {
            dunits = null;
        } else {
            dunits = new ArrayList<String>();
            int len = ja.length();
            for (int j = 0; j < len;j++) {
                JSONObject jsonDunit = ja.optJSONObject(j);
                dunits.add(jsonDunit.optString("id"));
            }
        }

        // When "po" is absent, poId and poType keep their earlier values, which are null on a
        // fresh object, so the orid and ortp attributes are left out.
        JSONObject jo =json.optJSONObject("po");
        if (jo != null) {
            poId = jo.optString("did");
            poType = jo.optString("t");
        }

        ja = json.optJSONArray("es");
        if (ja == null) {
            elements = null;
        } else {
            elements = new ArrayList<Pair<String,String>>();
            int len = ja.length();
            for (int j = 0; j < len;j++) {
                JSONObject jsonEle = ja.optJSONObject(j);
                elements.add(Pair.create(jsonEle.optString("id"),jsonEle.optString("n")));
            }
        }
    }

    /**
     * Matches the digit codes exactly, so "4" gives EnumAnswerModeDynamic while null, "", "9" or "
     * 4" all give EnumAnswerModeNONE.
     */
    public static AnswerModes parseAnswerModes(String am) {
        AnswerModes answerMode = AnswerModes.EnumAnswerModeNONE;

        if(am!=null){
            if (am.equalsIgnoreCase("1")){
                answerMode = AnswerModes.EnumAnswerModeSamePrompt;
            }
            else if (am.equalsIgnoreCase("2")){
                answerMode = AnswerModes.EnumAnswerModeDoNotAnswer;
            }
            else if (am.equalsIgnoreCase("3")){
                answerMode = AnswerModes.EnumAnswerModeClose;
            }
            else if (am.equalsIgnoreCase("4")){
                answerMode = AnswerModes.EnumAnswerModeDynamic;
            }
            else if (am.equalsIgnoreCase("5")){
                answerMode = AnswerModes.EnumAnswerModeStatic;
            }
            else if (am.equalsIgnoreCase("6")){
                answerMode = AnswerModes.EnumAnswerModeCurrentUnit;
            }
            else if (am.equalsIgnoreCase("7")){
                answerMode = AnswerModes.EnumAnswerModeAllValidUnits;
            }
            else if (am.equalsIgnoreCase("8")){
                answerMode = AnswerModes.EnumAnswerModeDefaultAnswer;
            }
        }

        return answerMode;
    }

    /**
     * Opens prm with id, am and pt and closes it with the last closeElement; each case closes
     * every child it opens, so the builder ends at its starting depth. Modes other than static and
     * dynamic produce an empty prm.
     */
    public void buildLinkdrillAnswer(XMLBuilder builder,Map<String,String> iElementMap) throws XMLBuilderException {
        builder.addChild("prm");
        builder.addAttribute("id", id);
        builder.addAttribute("am", am);
        builder.addAttribute("pt", pt);
        if(poId != null)
            builder.addAttribute("orid", poId);
        if(poType!=null)
            builder.addAttribute("ortp", poType);

        switch (answerMode){

            case EnumAnswerModeStatic:
            {
                // Static answers nest e elements in es inside pa, one per stored pair, each with
                // emt="1"; when elements is null, pa and es are still written but empty.
                builder.addChild("pa");
                builder.addAttribute("ia", "1");
                builder.addChild("es");
                builder.addAttribute("dispForms", "");
                if (elements != null) {
                    for (int j=0;j<elements.size();j++) {
                        builder.addChild("e");
                        builder.addAttribute("ei", elements.get(j).first);
                        builder.addAttribute("disp_n", elements.get(j).second);
                        builder.addAttribute("emt","1");
                        builder.closeElement();
                    }
                }
                builder.closeElement();
                builder.closeElement();
            }
            break;

            case EnumAnswerModeDynamic:
            {
                // Keys match by substring: with poId "P7", both "P7" and "xP7y" match, and output
                // follows the map's key iteration order.
                if(pt == EnumWebPromptType.WebPromptTypeConstant){
                    // Constant prompts get one pa per matching key, holding the map value as text,
                    // so two matches give two pa elements; the map must be non-null here.
                    for(String elementID:iElementMap.keySet())
                    {
                        if((elementID!=null)&&(poId!=null)&&(elementID.contains(poId)))
                        {
                            builder.addChild("pa");
                            builder.addAttribute("ia", "1");
                            builder.addText(iElementMap.get(elementID));
                            builder.closeElement();
                        }
                    }
                }
                else
                {
                    // Other prompt types get a single pa and es, with one e per matching key that
                    // carries the key as ei and its value as disp_n.
                    builder.addChild("pa");
                    builder.addAttribute("ia", "1");
                    builder.addChild("es");
                    builder.addAttribute("dispForms", "");
                    for(String elementID:iElementMap.keySet())
                    {
                        if((elementID!=null)&&(poId!=null)&&(elementID.contains(poId)))
                        {
                            builder.addChild("e");
                            builder.addAttribute("ei",elementID);
                            builder.addAttribute("disp_n",iElementMap.get(elementID));
                            builder.addAttribute("emt","1");
                            builder.closeElement();
                        }
                    }
                    builder.closeElement();
                    builder.closeElement();
                }
            }
            break;

            default:
                break;
        }

        builder.closeElement();
    }
}
