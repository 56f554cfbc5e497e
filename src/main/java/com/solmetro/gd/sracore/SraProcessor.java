package com.solmetro.gd.sracore;

import java.util.HashMap;

import com.solmetro.gd.network.ResultCallback;
import org.json.JSONObject;

/**
 * Base of the processors that parse and apply an SRA response.
 */
public abstract class SraProcessor {

    public abstract SraResponse parseResponse(String sraRawResponse);

    public abstract void handleResponse(boolean isAsyncPolicyEmail, SraResponse sraResponse, ResultCallback publicCallback);

    /**
     * Fills the assessment from its JSON section; null when the section is empty.
     */
    public static SraResponse.Assessment parseAssessment(SraResponse.Assessment assessment, JSONObject assessmentData) {
        if (assessmentData.length() > 0) {
            assessment.setAssessmentData(assessmentData);
            return assessment;
        } else {
            return null;
        }
    }

    /**
     * Whether the response holds a SIS action of the given type.
     */
    public static boolean hasSisAction(SraResponse sraResponse, String actionType) {
        if (sraResponse == null || sraResponse.getSisActions() == null) {
            return false;
        }
        HashMap<String, SraResponse.SisActions.SisAction> actions = sraResponse.getSisActions().getActions();
        return actions != null && actions.get(actionType) != null;
    }
}
