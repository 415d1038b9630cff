/*
 * Item states compared by ordinal; only DOWNLOADING keeps a part worker reading.
 */
package com.pe.videodownloader.type;

public enum PartStatus {
    PENDING, DOWNLOADING,
    PAUSE
    ,
    FINISHED
}
