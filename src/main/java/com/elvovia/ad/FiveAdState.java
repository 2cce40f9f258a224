/*
 * The load state of FiveAdImpl; handleError sets ERROR whatever the earlier state was.
 */
package com.elvovia.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADED,
    ERROR
}
