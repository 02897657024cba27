/*
 * Mutable holder for the note state of one API request; its move flag is never null.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Note state carried by one API request (transient value "NOTES_TRANSIENT_OBJECT").
 */
public class NotesTransientObject {

    private Boolean forMoveRequest = Boolean.FALSE;

    /**
     * True while the notes of a request are copied to the request's new portal on a move.
     */
    public Boolean getForMoveRequest() {
        return forMoveRequest;
    }

    public void setForMoveRequest(Boolean forMoveRequest) {
        // Null and FALSE both store FALSE, so the getter never returns null.
        this.forMoveRequest = Boolean.TRUE.equals(forMoveRequest);
    }
}
