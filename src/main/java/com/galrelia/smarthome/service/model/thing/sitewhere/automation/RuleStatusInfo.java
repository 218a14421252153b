package com.galrelia.smarthome.service.model.thing.sitewhere.automation;

import java.io.Serializable;

/**
 * The run state of a rule as the rule engine reports it.
 */
public class RuleStatusInfo implements Serializable {
    private String status;
    private String statusDetail;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public void setStatusDetail(String statusDetail) {
        this.statusDetail = statusDetail;
    }
}
