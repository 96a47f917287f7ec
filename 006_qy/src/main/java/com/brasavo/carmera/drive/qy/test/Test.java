/*
 * Empty class in the test package; it declares no fields or methods.
 */
package com.brasavo.carmera.drive.qy.test;

public class Test {
}
