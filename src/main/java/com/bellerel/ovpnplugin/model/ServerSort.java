/*
 * Sort orders for the server list: by country or by score, each ascending or descending.
 */
package com.bellerel.ovpnplugin.model;

public enum ServerSort {
    COUNTRY_ASC,
    COUNTRY_DSC,
    SCORE_ASC,
    SCORE_DSC
}
