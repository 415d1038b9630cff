/*
 * Its ordinal is stored as a new part's status.
 */
package com.pe.videodownloader.type;

public enum TaskStatus {
    DOWNLOADING, FINISHED
}
