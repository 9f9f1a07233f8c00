/*
 * Resource type names that ResourceHelper passes to Resources.getIdentifier as defType, through
 * toString.
 */
package com.bellerel.ovpnplugin.helpers.resource;

public enum  EDefResType {

    DRAWABLE {
        @Override
        public String toString() {
            return "drawable";
        }
    },

    STRING {
        @Override
        public String toString() {
            return "string";
        }
    },
}
