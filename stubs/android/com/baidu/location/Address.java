// Stand-in for the Baidu location SDK (not served by Maven Central): the members BU4G calls.
package com.baidu.location;

/**
 * The street address of a fix; the stand-in's fixes carry none.
 */
public class Address {
    public String address;
}
