/*
 * Holds one page of reported sensor states and the total page count. A caller compares the count
 * with the current page to decide whether to fetch another page.
 */
package com.galrelia.smarthome.service.model.device.door;

import java.util.List;

/**
 * A page of the states a sensor reported.
 */
public class DoorStatus {
    private List<Content> content;

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    /**
     * totalPages has no setter and stays 0 unless filled from outside.
     */
    private int totalPages;

    public int getTotalPages() {
        return totalPages;
    }
}
