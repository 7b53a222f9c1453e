/*
 * Holds one album's display name, photo count and photo list.
 */
package com.calberio.ai.photoalbum;

import java.util.List;

public class AlbumInfo {
    public String name;
    public int count = 0;
    public List<PhotoInfo> photos;
}
