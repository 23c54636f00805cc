/*
 * Holds one entry of a cloud storage listing: its display text, kind, path and the ICloudStorage
 * that produced it. These are set only through the constructor and read through getters.
 */
package com.solvelio.vk.player.model;

import com.solvelio.vk.player.cloud.ICloudStorage;

public class CloudItem {
    private String title;
    private String description;
    private CloudItemType type;
    private ICloudStorage processor;
    private String path;
    private String id;

    public CloudItem(String title, String description, CloudItemType type, String path, ICloudStorage processor) {
        this.title = title;
        this.description = description;
        this.type = type;
        this.path = path;
        this.processor = processor;
    }

    public CloudItemType getType() {
        return type;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getPath() {
        return path;
    }

    public ICloudStorage getProcessor() {
        return processor;
    }

    /**
     * The kind fixed at construction; getType returns it so callers can branch on what sort of
     * entry this is.
     */
    public enum CloudItemType {
        Folder,
        UpFolder,
        Playlist,
        MediaFile,
        RootElement
    }

}
