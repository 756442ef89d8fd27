// Plain stand-in, written from the app's callers (PointActivity switches on SUCCESS and CANCEL).
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
