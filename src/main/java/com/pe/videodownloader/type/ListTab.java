/*
 * Two tabs: Queue has ordinal 0, Finished ordinal 1.
 */
package com.pe.videodownloader.type;

public enum ListTab {
    Queue, Finished
}
