/*
 * Eight categories in fixed order, All first and Others last.
 */
package com.pe.videodownloader.type;

public enum FileCategory {
    All,
    Compressed,
    Document,
    Video,
    Music,
    Programs,
    Image,
    Others
}
