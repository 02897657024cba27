/*
 * Plain holder of a knowledge base solution's id, title, description, topic and author name.
 * SolutionUtil.getSolutionDetails fills it, and callers read it through its getters. It holds no
 * logic.
 */
package com.adventnet.servicedesk.kbase.form;

/**
 * One solution of the knowledge base as the solution pages and the bot show it.
 */
public class SolutionForm {

    private Long solutionID;
    private String title;
    private String description;
    private String topic;
    /**
     * Holds the author's display name as text, not the user id.
     */
    private String createdBy;

    public Long getSolutionID() {
        return solutionID;
    }

    public void setSolutionID(Long solutionID) {
        this.solutionID = solutionID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
