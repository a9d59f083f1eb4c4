/*
 * Holds two public, mutable static string codes shared app-wide.
 */
package app.config;

public class Codes {
    public static String firstCode = "19";


    public static String secondCode = "20";
}
