/*
 * Holds a single public string constant whose value is "product_name".
 */
package org.bellebex.splitter.utils;

public class Analytics {

    public static final String PRODUCT_NAME = "product_name";
}
