package com.torvavia.dCloud.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What is shared: a base64 poster, a video or a list of images, and the material they belong to.
 */
public class ShareModel {
    private String base64Url;
    private String videoUrl;
    private String materialId;
    /**
     * This is null until setImgList is called.
     */
    private List<ImageVideoData> imgList;
    /**
     * Paths of the files saved on this device for the share.
     */
    private final List<String> localPaths = new ArrayList<>();

    public String getBase64Url() {
        return base64Url;
    }

    public void setBase64Url(String base64Url) {
        this.base64Url = base64Url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public List<ImageVideoData> getImgList() {
        return imgList;
    }

    public void setImgList(List<ImageVideoData> imgList) {
        this.imgList = imgList;
    }

    /**
     * The live list, not a copy. Callers add to it and it is never cleared here, so paths pile up
     * over several shares of one model.
     */
    public List<String> getLocalPaths() {
        return localPaths;
    }
}
