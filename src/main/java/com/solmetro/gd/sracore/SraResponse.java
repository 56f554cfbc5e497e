package com.solmetro.gd.sracore;

import java.util.HashMap;

import com.solmetro.gd.sra.RiskAssessment;
import org.json.JSONObject;

/**
 * Model of a parsed SRA response.
 */
public class SraResponse {
    private String operatingMode;
    private JSONObject effectivePolicy;
    private SisActions sisActions;
    private JSONObject geoBlockInfo;
    private JSONObject geoInfo;

    public String getOperatingMode() {
        return operatingMode;
    }

    public void setOperatingMode(String operatingMode) {
        this.operatingMode = operatingMode;
    }

    public void setRiskAssessment(RiskAssessment riskAssessment) {
    }

    public void setAssessment(Assessment assessment) {
    }

    public JSONObject getEffectivePolicy() {
        return effectivePolicy;
    }

    public void setEffectivePolicy(JSONObject effectivePolicy) {
        this.effectivePolicy = effectivePolicy;
    }

    public SisActions getSisActions() {
        return sisActions;
    }

    public void setSisActions(SisActions sisActions) {
        this.sisActions = sisActions;
    }

    public JSONObject getGeoBlockInfo() {
        return geoBlockInfo;
    }

    public JSONObject getGeoInfo() {
        return geoInfo;
    }

    /**
     * Assessment section of the response.
     */
    public static class Assessment {
        public void setAssessmentData(JSONObject assessmentData) {
        }
    }

    /**
     * SIS actions of the response, keyed by action type.
     */
    public static class SisActions {
        private HashMap<String, SisAction> actions;

        public HashMap<String, SisAction> getActions() {
            return actions;
        }

        public void setActions(HashMap<String, SisAction> actions) {
            this.actions = actions;
        }

        /**
         * One SIS action: its type and the attributes needed to perform it.
         */
        public static class SisAction {
            private String actionType;
            private JSONObject actionAttributes;

            public String getActionType() {
                return actionType;
            }

            public void setActionType(String actionType) {
                this.actionType = actionType;
            }

            public JSONObject getActionAttributes() {
                return actionAttributes;
            }

            public void setActionAttributes(JSONObject actionAttributes) {
                this.actionAttributes = actionAttributes;
            }
        }
    }
}
