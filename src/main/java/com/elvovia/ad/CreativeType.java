/*
 * The creative kinds that Ad parses from the upper-cased creative_type string.
 */
package com.elvovia.ad;

public enum CreativeType {
    IMAGE,
    MOVIE
}
