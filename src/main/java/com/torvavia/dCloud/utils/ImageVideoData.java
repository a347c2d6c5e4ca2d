/*
 * Holds one image address taken from the launch Intent's imgList.
 */
package com.torvavia.dCloud.utils;

public class ImageVideoData {
    private String imageUrl;

    public ImageVideoData(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
