/*
 * Response body telling where a store filter's archive can be downloaded and which core effects
 * the filter applies. The effects use the same CoreFilter type as bundled filters, so each one
 * carries its effect id, fixed parameters and user-changeable settings.
 */
package com.dalmenix.app.data.entity.retrofit;

import com.dalmenix.app.data.filters.gson.CoreFilter;

import java.util.List;

/**
 * Where to download a store filter's archive and the filter's effects.
 */
public class ResponseGetFilterFiles {
    private String downloadLink;
    private List<CoreFilter> effects;

    public ResponseGetFilterFiles() {
    }

    public ResponseGetFilterFiles(String downloadLink, List<CoreFilter> effects) {
        this.downloadLink = downloadLink;
        this.effects = effects;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public List<CoreFilter> getEffects() {
        return effects;
    }

    public void setEffects(List<CoreFilter> effects) {
        this.effects = effects;
    }
}
