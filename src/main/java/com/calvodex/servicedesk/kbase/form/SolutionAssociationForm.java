/*
 * Carries the request id, SolutionToRequest mapping id and association type that
 * SolutionAssociationUtil uses to choose which associations to remove; any field may be null.
 */
package com.calvodex.servicedesk.kbase.form;

/**
 * One association (or all associations of a type) between a request and knowledge-base
 * solutions: the request, the SolutionToRequest mapping and the type ("applied" / "tried").
 */
public class SolutionAssociationForm {

    /**
     * Required for removing all associations, and an extra match when removing one mapping.
     */
    private Long requestID;
    private Long mappingID;
    /**
     * A null type removes associations of every type.
     */
    private String associationType;

    public Long getRequestID() {
        return requestID;
    }

    public void setRequestID(Long requestID) {
        this.requestID = requestID;
    }

    public Long getMappingID() {
        return mappingID;
    }

    public void setMappingID(Long mappingID) {
        this.mappingID = mappingID;
    }

    public String getAssociationType() {
        return associationType;
    }

    public void setAssociationType(String associationType) {
        this.associationType = associationType;
    }
}
