package com.daltarex.model;

/**
 * A picked image: its local file path and, once uploaded, its url.
 */
public class ImageMode {
    public String path;
    public String url;
}
